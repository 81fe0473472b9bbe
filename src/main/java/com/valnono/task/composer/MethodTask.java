package com.valnono.task.composer;

import com.valnono.toolkits.message.MessageRecorderException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

/**
 * A task that invokes an annotated method; the holder is null for a static method.
 */
public class MethodTask implements Task {
	private final Method method;
	private final Object taskHolder;
	private final List<TaskDataDef> inputs;
	private final List<TaskDataDef> outputs;

	private MethodTask(Method method, Object taskHolder, List<TaskDataDef> inputs, List<TaskDataDef> outputs) {
		this.method = method;
		this.taskHolder = taskHolder;
		this.inputs = inputs;
		this.outputs = outputs;
	}

	/**
	 * Detection reads declared methods, private ones included, so each is made accessible.
	 */
	public static MethodTask from(Method method, Object taskHolder, List<TaskDataDef> inputs, List<TaskDataDef> outputs) {
		method.setAccessible(true);
		return new MethodTask(method, taskHolder, inputs, outputs);
	}

	@Override
	public List<TaskDataDef> getInputs() {
		return inputs;
	}

	@Override
	public List<TaskDataDef> getOutputs() {
		return outputs;
	}

	/**
	 * With several outputs the method returns a Map from output name to value; e.g. outputs
	 * "min" and "max" are stored from the entries "min" and "max".
	 */
	@Override
	public void execute(TaskExecuteContext context) {
		// Arguments follow the order of inputs, which must match the method's parameter order.
		Object[] args = new Object[inputs.size()];
		for (int i=0; i<args.length; i++) {
			args[i] = context.getValue(inputs.get(i).getName());
		}

		Object result;
		try {
			// The holder is null for a static method; an instance method with a null holder makes
			// invoke throw NullPointerException.
			result = method.invoke(taskHolder, args);
		} catch (IllegalAccessException | InvocationTargetException e) {
			// The method's own exception arrives as the cause of InvocationTargetException, so it
			// sits two levels below this exception.
			throw new MessageRecorderException("Failed to run task:" + this, e);
		}

		// A single output stores the return value as it is, even when that value is null or a Map.
		if (outputs.size() == 1) {
			context.setValue(outputs.get(0).getName(), result);
			return;
		}

		// With several outputs a non-Map result throws ClassCastException, and a missing key
		// stores null.
		Map<?, ?> values = (Map<?, ?>)result;
		for (TaskDataDef output : outputs) {
			context.setValue(output.getName(), values.get(output.getName()));
		}
	}

	@Override
	public String toString() {
		// For example "pkg.Calc.sum[sum(int)]".
		return method.getDeclaringClass().getName() + "." + method.getName() + outputs;
	}
}
