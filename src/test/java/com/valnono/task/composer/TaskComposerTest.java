/*
 * Tests the composer end to end on the annotated Calc and Failing classes: task detection,
 * evaluation on a pool and on one thread, the dependency listing, reset, duplicate outputs,
 * missing inputs, task failures and supplied values. Calc forms the chain a,b to sum to double,
 * then double with c to min and max, then max to negative, which most tests walk. The shared calc
 * instance counts sum calls so a test can check that a task never ran.
 */
package com.valnono.task.composer;

import com.valnono.toolkits.message.MessageRecorderException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class TaskComposerTest {
	static class Calc {
		/**
		 * Incremented by sum; the last test expects it to stay zero when sum is supplied as a
		 * value.
		 */
		int sumCalls;

		@TaskData("sum") int sum(@TaskData("a") int a, @TaskData("b") int b) {
			sumCalls++;
			return a + b;
		}

		@TaskData("double") int twice(@TaskData("sum") int sum) {
			return sum * 2;
		}

		/**
		 * Two outputs, so the returned Map is keyed by those names; with double 6 and c 5 it
		 * yields min 5 and max 6.
		 */
		@TaskData("min") @TaskData("max") Map<String, Object> range(@TaskData("double") int value, @TaskData("c") int c) {
			return Map.of("min", Math.min(value, c), "max", Math.max(value, c));
		}

		/**
		 * Without an annotation it is not detected, so only four tasks appear.
		 */
		int notATask(int a) {
			return a;
		}

		/**
		 * Static, so it is found only when Calc.class is passed, not through the calc instance
		 * alone.
		 */
		static @TaskData("negative") int negate(@TaskData("max") int max) {
			return -max;
		}
	}

	static class Failing {
		/**
		 * Needs double, so sum and double run before it throws.
		 */
		static @TaskData("boom") int boom(@TaskData("double") int value) {
			throw new IllegalStateException("boom " + value);
		}
	}

	private final Calc calc = new Calc();

	private TaskComposer compose(Object... holders) {
		return TaskComposer.build(AnnotationTaskDetector.detectTasks(holders));
	}

	/**
	 * Maps each output name to its item, so min and max share one entry.
	 */
	private static Map<String, DependItem> byName(List<DependItem> items) {
		Map<String, DependItem> map = new HashMap<>();
		items.forEach(item -> item.getNames().forEach(name -> map.put(name, item)));
		return map;
	}

	/**
	 * Walks the whole cause chain, since the task's exception arrives wrapped.
	 */
	private static boolean hasCause(Throwable throwable, Class<? extends Throwable> type) {
		for (Throwable cause = throwable; cause != null; cause = cause.getCause()) {
			if (type.isInstance(cause)) {
				return true;
			}
		}
		return false;
	}

	@Test
	void detectsInstanceAndStaticTasks() {
		Map<String, Task> tasks = AnnotationTaskDetector.detectTasks(calc, Calc.class).stream()
				.collect(Collectors.toMap(task -> String.join(",", task.outputNames()), task -> task));

		// Sorted because the map's key order is not fixed.
		assertEquals(List.of("double", "min,max", "negative", "sum"), tasks.keySet().stream().sorted().collect(Collectors.toList()));
		assertEquals(List.of("a", "b"), tasks.get("sum").getInputs().stream().map(TaskDataDef::getName).collect(Collectors.toList()));
		assertEquals("max", tasks.get("negative").getInputs().get(0).getName());
	}

	@Test
	void evaluatesChainOnPoolAndOnOneThread() {
		// 1 + 2 gives sum 3, doubled to 6.
		TaskComposer composer = compose(calc, Calc.class).withValue("a", 1).withValue("b", 2).withValue("c", 5);
		assertEquals(6, (int)composer.evaluate("double"));

		composer = compose(calc, Calc.class).withValues(Map.of("a", 1, "b", 2, "c", 5));
		// Double 6 against c 5 gives max 6, so negative is -6 and min is 5.
		assertEquals(-6, (int)composer.executorFor("negative").withThreadCount(1).getDataValue("negative"));
		assertEquals(5, (int)composer.getValue("min"));
	}

	@Test
	void listsDependencyGraphOncePerDependency() {
		TaskComposer composer = compose(calc, Calc.class);
		List<DependItem> items = composer.dependItemList();
		Map<String, DependItem> graph = byName(items);

		// Four items because the two-output task appears once.
		assertEquals(4, items.size());
		assertEquals(List.of(graph.get("double").getId()), graph.get("min").getDependIds());
		assertEquals(List.of(graph.get("sum").getId()), graph.get("double").getDependIds());
		assertEquals(List.of(), graph.get("sum").getDependIds());

		// Listing for one target holds only it and the tasks it needs.
		assertEquals(List.of("double", "sum"), composer.dependItemListFor("double").stream()
				.map(item -> item.getNames().get(0)).sorted().collect(Collectors.toList()));
	}

	@Test
	void evaluatesAgainAfterReset() {
		TaskComposer composer = compose(calc).withValue("a", 1).withValue("b", 2);
		assertEquals(6, (int)composer.evaluate("double"));

		composer.resetContext().withValue("a", 10).withValue("b", 20);
		assertEquals(60, (int)composer.evaluate("double"));
	}

	@Test
	void rejectsDuplicateOutput() {
		// A second Calc produces the same output names as calc.
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> compose(calc, new Calc()));
		assertTrue(e.getMessage().startsWith("Duplicate output:"), e.getMessage());
	}

	@Test
	void namesAllMissingInputsTogether() {
		// Only a is given, so b and c must both be named in one failure.
		TaskComposer composer = compose(calc, Calc.class).withValue("a", 1);
		MessageRecorderException e = assertThrows(MessageRecorderException.class, () -> composer.evaluate("negative"));

		assertTrue(e.getMessage().contains("b(int)") && e.getMessage().contains("c(int)"), e.getMessage());
		assertFalse(e.getMessage().contains("a(int)"), e.getMessage());
	}

	@Test
	void taskFailureReachesCaller() {
		TaskComposer composer = compose(calc, Failing.class).withValue("a", 1).withValue("b", 2);
		MessageRecorderException onPool = assertThrows(MessageRecorderException.class, () -> composer.evaluate("boom"));
		assertTrue(hasCause(onPool, IllegalStateException.class), "cause of " + onPool);

		composer.resetContext().withValue("a", 1).withValue("b", 2);
		// The one-thread path is expected to surface the same cause, though maybe as a different
		// exception type.
		RuntimeException onOneThread = assertThrows(RuntimeException.class,
				() -> composer.executorFor("boom").withThreadCount(1).getDataValue("boom"));
		assertTrue(hasCause(onOneThread, IllegalStateException.class), "cause of " + onOneThread);
	}

	@Test
	void suppliedOutputIsReturnedWithoutRunningItsTask() {
		// Supplying sum means the sum task should never be invoked.
		TaskComposer composer = compose(calc).withValue("sum", 7);

		assertEquals(7, (int)composer.evaluate("sum"));
		assertEquals(0, calc.sumCalls);
	}
}
