/*
 * Container Java uses for repeated TaskData annotations. The detector types each entry as Object.
 */
package com.valnono.task.composer;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE_USE)
public @interface TaskDatas {
	TaskData[] value();
}
