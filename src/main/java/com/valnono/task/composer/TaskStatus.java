/*
 * Holder lifecycle: waiting, marked once claimed, running, then finished or failed.
 */
package com.valnono.task.composer;

public enum TaskStatus {
	waiting, marked, running, finished, failed
}
