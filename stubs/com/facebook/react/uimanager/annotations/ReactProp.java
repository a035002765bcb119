// Stand-in for React Native's ReactProp: React Native can't run on a JVM.
package com.facebook.react.uimanager.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a view manager's setter for the prop of this name; the defaults apply when it is removed. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ReactProp {
    /**
     * Lacks React Native's customType and defaultDouble members.
     */
    String name();

    boolean defaultBoolean() default false;

    float defaultFloat() default 0f;

    int defaultInt() default 0;
}
