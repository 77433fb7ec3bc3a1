/*
 * Stand-in for the annotation of the same name of the view injector the app was written against
 * (no registry serves it); written for this build.
 */
package com.viewinject.annotation.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 列表项点击：方法 (AdapterView, View, int, long)，绑定到 id 为 value 的 AdapterView。
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface OnItemClick {
	int value();
}
