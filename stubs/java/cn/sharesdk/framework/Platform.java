/*
 * Stand-in for ShareSDK's Platform (a share target), written for this build: the app names the
 * type only, so it holds nothing.
 */
package cn.sharesdk.framework;

public abstract class Platform {
}
