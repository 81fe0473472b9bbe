/*
 * Holds a map from name to TaskStatusHolder, stored by reference rather than copied.
 * createMapForOutput is a static factory taking an output name and a map from name to Task.
 */
package com.valnono.task.composer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TaskExecuteMap {
	private final Map<String, TaskStatusHolder> taskMap;

	public TaskExecuteMap(Map<String, TaskStatusHolder> taskMap) {
		this.taskMap = taskMap;
	}

	public static TaskExecuteMap createMapForOutput(String outputName, Map<String, Task> outputTaskMap) {
		List<TaskStatusHolder> taskHolderToRun = new ArrayList<>();
		Map<String, TaskStatusHolder> taskMap = new HashMap<>();

		Task task = outputTaskMap.get(outputName);

		return new TaskExecuteMap(taskMap);
	}
}
