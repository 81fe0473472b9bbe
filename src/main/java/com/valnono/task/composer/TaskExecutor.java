/*
 * Runs a set of task holders in dependency order, then reads the requested value from the context.
 * Under a lock on the holder list, each worker claims a waiting holder whose dependencies have all
 * finished and marks it so no other worker takes it. The worker then executes the task and marks
 * it finished. Later scans prune finished holders, and workers stop once the list is empty.
 */
package com.valnono.task.composer;

import com.valnono.toolkits.message.MessageRecorderException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskExecutor {
    private final static Logger log = LoggerFactory.getLogger(TaskExecutor.class);

	private final List<TaskStatusHolder> tasksRemainToRun;
	private final TaskExecuteContext context;
	/**
	 * volatile so that a failure in one worker thread stops the loops of the others.
	 */
	private volatile boolean canceled = false;
	private int threadCount;
	private int waitTime = 200;

	public TaskExecutor(Collection<TaskStatusHolder> tasksToRun, TaskExecuteContext context) {
		this.tasksRemainToRun = new ArrayList<>(tasksToRun);
		this.context = context;
		this.threadCount = getDefaultThreadCount();
	}

	public List<DependItem> dependItemList() {
		return TaskStatusHolder.genDependGraphItems(tasksRemainToRun);
    }

    public TaskExecutor withThreadCount(int threadCount) {
        this.threadCount = threadCount;
        return this;
    }

    public TaskExecutor withWaitTime(int waitTime) {
        this.waitTime = waitTime;
        return this;
    }

	public <T> T getDataValue(String name) {
		// A single worker runs in the calling thread when threads are limited to one or there is
		// at most one task, and any task exception then reaches the caller directly.
		if (threadCount <= 1 || tasksRemainToRun == null || tasksRemainToRun.size() <= 1) {
			new TaskExecuteWorker().run();
		} else {
			runAllTaskWithMultiThread();
		}

		return (T)context.getValue(name);
	}

	private void runAllTaskWithMultiThread() {
		ExecutorService executor = null;
		try {
			// The pool size is the smaller of threadCount and the task count: threadCount 6 with 3
			// tasks gives 3 threads.
			int curThreadCount = threadCount < tasksRemainToRun.size() ? threadCount : tasksRemainToRun.size();
			executor = Executors.newFixedThreadPool(curThreadCount);
			for (int i=0; i<curThreadCount; i++) {
				executor.submit(new TaskExecuteWorker());
			}

			waitAllFinish(executor);
			// Exceptions from submitted workers stay in their futures, so failure is detected
			// afterwards by scanning for a holder in failed status.
			ensureNoError();
		} finally {
			if (executor != null) {
				executor.shutdown();
			}
		}
	}

	private void ensureNoError() {
		for (TaskStatusHolder holder : tasksRemainToRun) {
			if (holder.getStatus() == TaskStatus.failed) {
				throw new MessageRecorderException(
						"Failed to run task:" + holder.getTask().getOutputs() + ", with message:" + holder.getMessage(),
						holder.getThrowable());
			}
		}
	}

	private void waitAllFinish(ExecutorService executor) {
		// shutdown lets the submitted workers finish. Each 30 seconds without termination, the
		// remaining holders and their statuses are logged.
		executor.shutdown();
		try {
			while (!executor.awaitTermination(30, TimeUnit.SECONDS)) {
				StringBuilder buf = new StringBuilder("Remain Task status:\n");
				synchronized (tasksRemainToRun) {
					for (TaskStatusHolder holder : tasksRemainToRun) {
						buf.append(holder.getStatus()).append('\t').append(holder.getTask().outputNames()).append('\n');
					}
				}
				log.info(buf.toString());
			}
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	private class TaskExecuteWorker implements Runnable {
		@Override
		public void run() {
			// The list shrinks only inside findNoDependTask, so after the last task finishes one
			// more scan is needed to empty it and end the loop.
			while (!tasksRemainToRun.isEmpty() && !canceled) {
				TaskStatusHolder taskHolder = findNoDependTask();
				if (taskHolder == null) {
					// No task is ready yet, so the worker sleeps waitTime milliseconds (default
					// 200) before scanning again.
					try {
						Thread.sleep(waitTime);
					} catch (InterruptedException e) {
						continue;
					}
				} else {
					try {
						taskHolder.setStatus(TaskStatus.running);
						taskHolder.getTask().execute(context);
						taskHolder.setStatus(TaskStatus.finished);
					} catch (Exception e) {
						// Records the error and raises the cancel flag so the other workers stop
						// picking up tasks, then rethrows.
						taskHolder.configError("Unknown error", e);
						canceled = true;
						throw e;
					}
				}
			}
		}

		private TaskStatusHolder findNoDependTask() {
			synchronized (tasksRemainToRun) {
				TaskStatusHolder taskToRun = null;
				Iterator<TaskStatusHolder> it = tasksRemainToRun.iterator();
				while(it.hasNext()) {
					TaskStatusHolder holder = it.next();
					if (holder.getStatus() == TaskStatus.finished) {
						it.remove();
					} else if (holder.getStatus() == TaskStatus.waiting && allIsFinished(holder.getDepends())) {
						taskToRun = holder;
						taskToRun.setStatus(TaskStatus.marked);
						break;
					}
				}

				return taskToRun;
			}
		}

		private boolean allIsFinished(List<TaskStatusHolder> holders) {
			if (holders == null || holders.isEmpty()) {
				return true;
			}

			for (TaskStatusHolder dependHolder : holders) {
				if (dependHolder.getStatus() != TaskStatus.finished) {
					return false;
				}
			}
			return true;
		}
	}

	private int getDefaultThreadCount() {
		int processors = Runtime.getRuntime().availableProcessors();
		// Two processors are left free, with a floor of 2: 8 processors give 6 threads, while 2 or
		// 4 give 2.
		int threadCount = processors - 2;
		if (threadCount < 2) {
			threadCount = 2;
		}
		return threadCount;
	}

	public void setThreadCount(int threadCount) {
		this.threadCount = threadCount;
	}

	public int getWaitTime() {
		return waitTime;
	}

	public void setWaitTime(int waitTime) {
		this.waitTime = waitTime;
	}
}
