/*
 * Method annotation with an optional name, kept in class files but not visible to run-time
 * reflection.
 */
package com.oplus.apm.method;

import androidx.annotation.Keep;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Keep
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.CLASS)
public @interface ConsumeTime {
    String methodName() default "";
}
