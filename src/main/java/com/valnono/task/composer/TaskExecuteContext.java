/*
 * Named value store passed to each task when it executes.
 */
package com.valnono.task.composer;

public interface TaskExecuteContext {
	Object getValue(String name);

	void setValue(String name, Object value);
}
