/*
 * Runtime-visible type annotation carrying a byte id, default 0, and a devide flag, default true.
 */
package com.brilerix.ticommon.tiutil;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface TiClassAnnotation {
	byte id() default 0;
	boolean devide() default true;
}
