/*
 * Turns annotated methods into Task objects by reflection. A Class holder contributes its static
 * declared methods, and any other object contributes its own instance methods bound to that
 * object. A method becomes a task only when TaskData or TaskDatas on its return type or on the
 * method name its outputs. Inputs come from type-use annotations on the parameter types, or else
 * from the parameters' own annotations. Each name becomes a TaskDataDef paired with a type, and
 * MethodTask.from combines the method, holder, inputs and outputs.
 */
package com.valnono.task.composer;

import java.lang.reflect.AnnotatedType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class AnnotationTaskDetector {
	public static List<Task> detectTasks(Object... taskHolders) {
		List<Task> tasks = new ArrayList<>();
		for (Object taskHolder : taskHolders) {
			collectTasks(taskHolder, tasks);
		}

		return tasks;
	}

	public static void collectTasks(Object taskHolder, List<Task> tasks) {
		if (taskHolder instanceof Class) {
			// A null target makes collectTasksFromType keep only static methods, since there is no
			// instance to call the others on.
			collectTasksFromType(null, (Class)taskHolder, tasks);
		} else {
			collectTasksFromType(taskHolder, taskHolder.getClass(), tasks);
		}
	}

	private static void collectTasksFromType(Object taskHolder, Class taskHolderType, List<Task> tasks) {
		boolean needStatic = taskHolder == null;
		// getDeclaredMethods returns only methods declared on this class, so inherited methods are
		// never detected.
		for (Method method : taskHolderType.getDeclaredMethods()) {
			boolean isStatic = (method.getModifiers() & Modifier.STATIC) > 0;
			if (needStatic != isStatic) {
				continue;
			}

			List<TaskDataDef> outputs = collectOutputs(method);
			if (outputs == null || outputs.isEmpty()) {
				continue;
			}

			List<TaskDataDef> inputs = collectInputs(method);

			Task task = MethodTask.from(method, taskHolder, inputs, outputs);
			tasks.add(task);
		}
	}

	private static List<TaskDataDef> collectInputs(Method method) {
		List<TaskDataDef> inputs = collectInputsByAnnTypes(method.getAnnotatedParameterTypes());
		// Parameter annotations are used only when the type-use annotations yield no name at all,
		// so a method mixing both styles gets only the type-use inputs.
		if (inputs == null || inputs.isEmpty()) {
			inputs = collectInputsByParams(method.getParameters());
		}
		return inputs;
	}

	private static List<TaskDataDef> collectInputsByAnnTypes(AnnotatedType[] annotatedParameterTypes) {
		List<TaskDataDef> inputs = new ArrayList<>();
		for (AnnotatedType annotatedType : annotatedParameterTypes) {
			collectTaskDatas(annotatedType, inputs);
		}
		return inputs;
	}

	private static List<TaskDataDef> collectInputsByParams(Parameter[] parameters) {
		List<TaskDataDef> inputs = new ArrayList<>();
		for (Parameter parameter : parameters) {
			collectTaskDatas(
					parameter.getAnnotation(TaskData.class),
					parameter.getType(),
					parameter.getAnnotation(TaskDatas.class),
					inputs);
		}
		return inputs;
	}

	private static List<TaskDataDef> collectOutputs(Method method) {
		AnnotatedType annotatedReturnType = method.getAnnotatedReturnType();
		List<TaskDataDef> outputs = new ArrayList<>();
		collectTaskDatas(
				outputs,
				annotatedReturnType.getType(),
				annotatedReturnType.getAnnotation(TaskData.class),
				annotatedReturnType.getAnnotation(TaskDatas.class),
				method.getAnnotation(TaskData.class),
				method.getAnnotation(TaskDatas.class));

		return outputs;
	}

	private static void collectTaskDatas(List<TaskDataDef> taskDataDefs, Type taskType, Object... anns) {
		for (Object objAnn : anns) {
			if (objAnn == null) {
				continue;
			} else if (objAnn instanceof TaskData) {
				TaskData taskData = (TaskData)objAnn;
				taskDataDefs.add(new TaskDataDef(taskData.value(), taskType));
			} else if (objAnn instanceof TaskDatas) {
				TaskDatas taskDatas = (TaskDatas) objAnn;
				for (TaskData data : taskDatas.value()) {
					taskDataDefs.add(new TaskDataDef(data.value(), Object.class));
				}
			}
		}
	}

	private static void collectTaskDatas(AnnotatedType annotatedType, List<TaskDataDef> taskDataDefs) {
		collectTaskDatas(
				taskDataDefs,
				annotatedType.getType(),
				annotatedType.getAnnotation(TaskData.class),
				annotatedType.getAnnotation(TaskDatas.class));
	}

	/**
	 * Applies the same rule to annotations read from a Parameter, using its erased Class as the
	 * type for a single TaskData.
	 */
	private static void collectTaskDatas(
			TaskData ann,
			Class dataType,
			TaskDatas anns,
			List<TaskDataDef> taskDataDefs)
	{
		if (ann != null) {
			taskDataDefs.add(new TaskDataDef(ann.value(), dataType));
		}

		if (anns != null) {
			for (TaskData data : anns.value()) {
				taskDataDefs.add(new TaskDataDef(data.value(), Object.class));
			}
		}
	}
}
