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
 * 列表滚动：方法 (AbsListView, int, int, int)，即 OnScrollListener.onScroll。
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface OnScroll {
	int value();
}
