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
 * 控件 id：ViewUtils.inject 把找到的控件放进这个字段。
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ViewInject {
	int value();
}
