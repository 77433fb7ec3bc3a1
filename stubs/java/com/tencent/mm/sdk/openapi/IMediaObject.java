/*
 * Stand-in for the WeChat SDK's IMediaObject (the content of a message), written for this build.
 */
package com.tencent.mm.sdk.openapi;

public interface IMediaObject {
}
