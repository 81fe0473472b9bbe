package com.valnono.task.composer;

import java.util.List;

/**
 * One node of the dependency graph: a task's id, its output names and the ids it depends on.
 */
public class DependItem {
	private final long id;
	private final List<String> names;
	private final List<Long> dependIds;

	/**
	 * The lists are kept as given, not copied, and the getters return those same lists.
	 */
	public DependItem(long id, List<String> names, List<Long> dependIds) {
		this.id = id;
		this.names = names;
		this.dependIds = dependIds;
	}

	public long getId() {
		return id;
	}

	public List<String> getNames() {
		return names;
	}

	public List<Long> getDependIds() {
		return dependIds;
	}

	@Override
	public String toString() {
		// For example "3:[min, max] depends on [2]".
		return id + ":" + names + " depends on " + dependIds;
	}
}
