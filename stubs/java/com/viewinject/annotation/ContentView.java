/*
 * Stand-in for the annotation of the same name of the view injector the app was written against
 * (no registry serves it); written for this build.
 */
package com.viewinject.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 布局 id：ViewUtils.inject(Activity) 以它调用 setContentView。
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ContentView {
	int value();
}
