/*
 * Resolves named values by running only the tasks needed to produce them, and serves as the value
 * store those tasks use while running. build gives each task a numeric id and indexes it by every
 * output name, rejecting empty or duplicate outputs, then links each task to the producers of its
 * inputs. Values can be preset with withValue or withValues. executorFor or evaluate then walks
 * back from the requested name's producer, collects the unfinished dependencies and hands them to
 * a TaskExecutor. Holder statuses persist between calls, so resetContext clears both values and
 * statuses before a fresh run.
 */
package com.valnono.task.composer;

import com.valnono.toolkits.message.MessageRecorderException;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class TaskComposer implements TaskExecuteContext {
	/**
	 * Every holder by id. outputHolderMap holds the same holders once per output name, so a task
	 * with two outputs appears twice there.
	 */
	private final Map<Long, TaskStatusHolder> holderMap;
	private final Map<String, TaskStatusHolder> outputHolderMap;
	private final Map<String, Object> outputValues = new HashMap<>();

	public TaskComposer(Map<Long, TaskStatusHolder> holderMap, Map<String, TaskStatusHolder> outputHolderMap) {
		this.holderMap = holderMap;
		this.outputHolderMap = outputHolderMap;
	}

	public TaskComposer resetContext() {
		outputValues.clear();
		for (TaskStatusHolder holder : outputHolderMap.values()) {
			holder.setStatus(TaskStatus.waiting);
		}
		return this;
	}

	public TaskComposer withValues(Map<String, Object> values) {
		outputValues.putAll(values);
		return this;
	}

	public List<DependItem> dependItemList() {
		return TaskStatusHolder.genDependGraphItems(holderMap.values());
	}

	/**
	 * Depth-first walk over every holder reachable from the producer of name, whatever its status.
	 * The id map stops revisits, so a shared or cyclic dependency is visited once.
	 */
	public List<DependItem> dependItemListFor(String name) {
		Stack<TaskStatusHolder> taskStack = new Stack<>();
		taskStack.push(outputHolderFor(name));

		Map<Long, TaskStatusHolder> taskToRun = new HashMap<>();
		while (!taskStack.isEmpty()) {
			TaskStatusHolder curTask = taskStack.pop();
			if (taskToRun.containsKey(curTask.getId())) {
				continue;
			}
			taskToRun.put(curTask.getId(), curTask);

			curTask.dependStream()
				.filter(depend -> !taskToRun.containsKey(depend.getId()))
				.forEach(taskStack::push);
        }
        
        return TaskStatusHolder.genDependGraphItems(taskToRun.values());
    }

	/**
	 * Synchronized because this composer is the context passed to tasks that a TaskExecutor may
	 * run on several threads at once.
	 */
	@Override
	public synchronized Object getValue(String name) {
		return outputValues.get(name);
	}

	@Override
	public synchronized void setValue(String name, Object value) {
		outputValues.put(name, value);
	}

	public static TaskComposer build(Collection<Task> tasks) {
		long nextId = 0;
		Map<String, TaskStatusHolder> outputTaskMap = new HashMap<>();
		Map<Long, TaskStatusHolder> holderMap = new HashMap<>();
		// nextId is passed by value, so ids restart at 0 on each build and are unique only within
		// one composer.
		indexAllTask(tasks, nextId, outputTaskMap, holderMap);

		completeDepends(outputTaskMap);

		return new TaskComposer(holderMap, outputTaskMap);
	}

	private static void completeDepends(Map<String, TaskStatusHolder> outputHolderMap) {
		for (TaskStatusHolder holder : outputHolderMap.values()) {
			List<TaskDataDef> inputs = holder.getTask().getInputs();
			if (inputs == null || inputs.isEmpty()) {
				continue;
			}

			for (TaskDataDef input : inputs) {
				// An input with no producer gets no dependency. It must be preset with withValue,
				// and checkInputExist enforces this when an executor is built.
				TaskStatusHolder inputCreator = outputHolderMap.get(input.getName());
				if (inputCreator != null) {
					holder.addDepend(inputCreator);
				}
			}
		}
	}

	private static void indexAllTask(
			Collection<Task> tasks,
			long nextId,
			Map<String, TaskStatusHolder> outputTaskMap,
			Map<Long, TaskStatusHolder> holderMap)
	{
		for (Task task : tasks) {
			List<TaskDataDef> outputs = task.getOutputs();
			if (outputs == null || outputs.isEmpty()) {
				throw new IllegalArgumentException("Task output should not be empty. task:" + task);
			}
			
			TaskStatusHolder holder = new TaskStatusHolder(nextId++, task);
			holderMap.put(holder.getId(), holder);

			for (TaskDataDef output : outputs) {
				TaskStatusHolder existOutput = outputTaskMap.get(output.getName());
				if (existOutput != null) {
					String message = MessageFormat.format(
							"Duplicate output:{0} in tasks:{1}, {2}",
							output.getName(),
							existOutput.getTask(),
							task);

					throw new IllegalArgumentException(message);
				}

				outputTaskMap.put(output.getName(), holder);
			}
		}
	}

	public TaskComposer withValue(String name, Object value) {
		outputValues.put(name, value);
		return this;
	}

	/**
	 * Returns an executor with nothing to run when the value is already stored or its producer has
	 * finished. Example: after withValue("x", 1), evaluate("x") runs no task and returns 1, even
	 * if some task produces x. An unknown name with no preset value throws.
	 */
	public TaskExecutor executorFor(String outputName) {
		if (outputValues.containsKey(outputName)) {
			return new TaskExecutor(Collections.EMPTY_LIST, this);
		}

		TaskStatusHolder outputHolder = outputHolderFor(outputName);
		if (outputHolder.getStatus() == TaskStatus.finished) {
			return new TaskExecutor(Collections.EMPTY_LIST, this);
		}

		Collection<TaskStatusHolder> taskHolderToRun = collectTasksToRun(outputHolder);
		return new TaskExecutor(taskHolderToRun, this);
	}

	private TaskStatusHolder outputHolderFor(String outputName) {
		TaskStatusHolder outputHolder = outputHolderMap.get(outputName);
		if (outputHolder == null) {
			throw new IllegalArgumentException("No task produces output:" + outputName);
		}
		return outputHolder;
	}

	public <T> T evaluate(String outputName) {
		return executorFor(outputName).getDataValue(outputName);
	}

	/**
	 * Each newly visited holder is reset to waiting so the executor runs it again. Finished
	 * dependencies are not pushed, so their results are reused and count as satisfied. Missing
	 * inputs are gathered over the whole walk and reported together before anything runs.
	 */
	private Collection<TaskStatusHolder> collectTasksToRun(TaskStatusHolder outputHolder) {
		Map<Long, TaskStatusHolder> existedTaskHolder = new HashMap<>();
		Map<String, TaskDataDef> lostInputs = new HashMap<>();
		Stack<TaskStatusHolder> holderStack = new Stack<>();

		holderStack.push(outputHolder);
		while (!holderStack.isEmpty()) {

			TaskStatusHolder holder = holderStack.pop();
			if (existedTaskHolder.containsKey(holder.getId())) {
				continue;
			}

			holder.setStatus(TaskStatus.waiting);
			checkInputExist(holder.getTask().getInputs(), lostInputs);
			
			existedTaskHolder.put(holder.getId(), holder);

			List<TaskStatusHolder> depends = holder.getDepends();
			if (depends == null || depends.isEmpty()) {
				continue;
			}

			for (TaskStatusHolder dependHolder : depends) {
				if (dependHolder.getStatus() != TaskStatus.finished) {
					holderStack.push(dependHolder);
                }
			}
		}

		if (!lostInputs.isEmpty()) {
			throw new MessageRecorderException("These inputs are required:" + lostInputs.values());
		}

		return existedTaskHolder.values();
	}

	private void checkInputExist(List<TaskDataDef> inputs, Map<String, TaskDataDef> lostInputs) {
		if (inputs == null || inputs.isEmpty()) {
			return;
		}

		for (TaskDataDef def : inputs) {
			String inputName = def.getName();
			// An input counts as missing only if no task produces it and no value was preset.
			// Keying lostInputs by name lists each missing input once.
			if (!outputHolderMap.containsKey(inputName) &&
				!lostInputs.containsKey(inputName) &&
				!outputValues.containsKey(inputName))
			{
				lostInputs.put(inputName, def);
			}
		}
	}
}
