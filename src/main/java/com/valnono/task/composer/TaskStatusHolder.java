package com.valnono.task.composer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A task in the graph with its id, the tasks it depends on and its run status; the status is read
 * and set by several workers.
 */
public class TaskStatusHolder {
	private final long id;
	private final Task task;
	private final List<TaskStatusHolder> depends = new ArrayList<>();
	/**
	 * Status is volatile because one worker sets it while others read it.
	 */
	private volatile TaskStatus status = TaskStatus.waiting;
	/**
	 * message and throwable are not volatile; configError writes them before the volatile status,
	 * so a thread that reads failed also sees them.
	 */
	private String message;
	private Throwable throwable;

	public TaskStatusHolder(long id, Task task) {
		this.id = id;
		this.task = task;
	}

	public long getId() {
		return id;
	}

	public Task getTask() {
		return task;
	}

	public TaskStatus getStatus() {
		return status;
	}

	public void setStatus(TaskStatus status) {
		this.status = status;
	}

	/**
	 * A task with several outputs is reached once per output, so a dependency is kept only once.
	 */
	public void addDepend(TaskStatusHolder depend) {
		// contains uses equals, which this class does not override, so duplicates are judged by
		// identity.
		if (!depends.contains(depend)) {
			depends.add(depend);
		}
	}

	public List<TaskStatusHolder> getDepends() {
		return depends;
	}

	public Stream<TaskStatusHolder> dependStream() {
		return depends.stream();
	}

	public void configError(String message, Throwable throwable) {
		this.message = message;
		this.throwable = throwable;
		this.status = TaskStatus.failed;
	}

	public String getMessage() {
		return message;
	}

	public Throwable getThrowable() {
		return throwable;
	}

	/**
	 * One item per holder, in the collection's iteration order; dependency ids are already free of
	 * duplicates.
	 */
	public static List<DependItem> genDependGraphItems(Collection<TaskStatusHolder> holders) {
		return holders.stream()
				.map(holder -> new DependItem(
						holder.getId(),
						holder.getTask().outputNames(),
						holder.dependStream().map(TaskStatusHolder::getId).collect(Collectors.toList())))
				.collect(Collectors.toList());
	}
}
