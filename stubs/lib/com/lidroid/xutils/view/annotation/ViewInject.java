/*
 * Stand-in for xUtils 2's @ViewInject (com.lidroid.xutils), a library no registry serves.
 * Written from the app's callers: marks a view field that ViewUtils.inject sets from its id.
 */
package com.lidroid.xutils.view.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ViewInject {
    /** Id of the view to look up. */
    int value();
}
