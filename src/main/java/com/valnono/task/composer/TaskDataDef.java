package com.valnono.task.composer;

import java.lang.reflect.Type;

/**
 * Name and type of one data item that a task reads or writes.
 */
public class TaskDataDef {
	private final String name;
	private final Type type;

	public TaskDataDef(String name, Type type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		// Prints like "b(int)"; missing-input messages in the tests use this form.
		return name + "(" + type.getTypeName() + ")";
	}
}
