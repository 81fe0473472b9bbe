package com.valnono.task.composer;

import java.util.List;
import java.util.stream.Collectors;

/**
 * One unit of work: reads its inputs from the context by name and writes its outputs back.
 */
public interface Task {
	List<TaskDataDef> getInputs();

	List<TaskDataDef> getOutputs();

	void execute(TaskExecuteContext context);

	/**
	 * Names keep the order of getOutputs, e.g. [min, max].
	 */
	default List<String> outputNames() {
		return getOutputs().stream().map(TaskDataDef::getName).collect(Collectors.toList());
	}
}
