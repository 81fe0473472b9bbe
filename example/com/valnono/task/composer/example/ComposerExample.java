package com.valnono.task.composer.example;

import com.valnono.task.composer.AnnotationTaskDetector;
import com.valnono.task.composer.TaskComposer;
import com.valnono.task.composer.TaskData;

/**
 * Prices an order: subtotal and tax come from an object's instance methods, the total from a
 * static method; price, quantity and tax rate are supplied as values.
 */
public class ComposerExample {
	public static class Pricing {
		public @TaskData("subtotal") double subtotal(@TaskData("price") double price, @TaskData("quantity") int quantity) {
			return price * quantity;
		}

		public @TaskData("tax") double tax(@TaskData("subtotal") double subtotal, @TaskData("taxRate") double taxRate) {
			return subtotal * taxRate;
		}
	}

	public static @TaskData("total") double total(@TaskData("subtotal") double subtotal, @TaskData("tax") double tax) {
		return subtotal + tax;
	}

	public static void main(String[] args) {
		// The Pricing instance contributes its instance methods and the class object contributes
		// the static method total, so both kinds of task join one graph.
		TaskComposer composer = TaskComposer.build(AnnotationTaskDetector.detectTasks(new Pricing(), ComposerExample.class))
				.withValue("price", 12.5)
				.withValue("quantity", 4)
				.withValue("taxRate", 0.2);

		// 12.5 * 4 gives subtotal 50, 50 * 0.2 gives tax 10, so total is 60.0.
		double total = composer.evaluate("total");
		System.out.println("total = " + total);
		System.out.println("tasks = " + composer.dependItemList());
	}
}
