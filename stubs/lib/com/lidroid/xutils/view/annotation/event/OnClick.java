/*
 * Stand-in for xUtils 2's @OnClick (com.lidroid.xutils), a library no registry serves.
 * Written from the app's callers: marks a method that ViewUtils.inject binds as the click
 * listener of the views with these ids.
 */
package com.lidroid.xutils.view.annotation.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface OnClick {
    /** Ids of the views whose clicks call the method. */
    int[] value();
}
