/*
 * Runtime-visible field annotation with a byte id, a size defaulting to -1, a key flag defaulting
 * to false, and a fieldtype chosen from the nested enum, defaulting to Object.
 */
package com.brilerix.ticommon.tiutil;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface TiFieldAnnotation {
	byte id() default 0;
	int size() default -1;
	boolean key() default false;
	TiFieldType fieldtype() default TiFieldType.Object;
	
	public enum TiFieldType {
		StringArray,
		IntArray,
		LongArray,
		BytesArray,
		ObjectArray,
		Object
	}
}
