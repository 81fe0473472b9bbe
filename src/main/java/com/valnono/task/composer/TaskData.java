/*
 * Type-use annotation naming one task input or output. Repeating it on one element wraps the
 * copies in TaskDatas.
 */
package com.valnono.task.composer;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Repeatable(TaskDatas.class)
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE_USE)
public @interface TaskData {
	String value();
	Class type() default Object.class;
}
