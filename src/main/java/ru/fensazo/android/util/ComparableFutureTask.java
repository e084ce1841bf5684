/*
 * Wraps a Runnable or Callable in a FutureTask that compares by an int priority, so in a priority
 * queue the smallest value comes out first. The priority can be changed later, but a queue that
 * already holds the task does not re-sort it.
 */
package ru.fensazo.android.util;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class ComparableFutureTask<T> extends FutureTask<T> implements Comparable<ComparableFutureTask<T>> {

    volatile int priority = 0;

    public int getPriority() {
        return priority;
    }

    public ComparableFutureTask(Runnable runnable, T result, int priority) {
        super(runnable, result);
        this.priority = priority;
    }

    public ComparableFutureTask(Callable<T> callable, int priority) {
        super(callable);
        this.priority = priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    @Override
    public int compareTo(ComparableFutureTask<T> another) {
        // Ascending order: a task with priority 1 sorts before one with priority 5.
        return Integer.valueOf(priority).compareTo(Integer.valueOf(another.priority));
    }
}
