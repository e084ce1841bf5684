/*
 * Runs tasks on a thread pool whose queue can order them by priority, and lets a queued task's
 * priority be raised by 2 through the future the caller holds. submit(Callable, int) wraps the
 * callable's task in a ComparableFutureTask and records the wrapper in a static map keyed by the
 * returned future. The wrapper's done() drops that entry again, and reducePriority looks wrappers
 * up in the same map.
 */
package ru.fensazo.android.util;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PriorityExecutorService extends ThreadPoolExecutor {


	/**
	 * Shared by every instance; an entry lives from submit until the wrapper's done() runs.
	 */
	private static Map<Future, ComparableFutureTask<?>> taskMap = new ConcurrentHashMap<>();

	public PriorityExecutorService(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
	}

	public static PriorityExecutorService newFixedThreadPool(int nThreads) {
		return new PriorityExecutorService(nThreads, nThreads, 0L, TimeUnit.MILLISECONDS, new PriorityBlockingQueue<Runnable>());
	}

	public <T> Future<T> submit(Callable<T> callable, int priority) {
		if (callable == null) throw new NullPointerException();
		RunnableFuture<T> ftask = newTaskFor(callable);
		ComparableFutureTask<?> task = new ComparableFutureTask<T>(ftask, null, priority) {
			@Override
			protected void done() {
				taskMap.remove(ftask);
			}
		};
		// Lets reducePriority find this wrapper by the returned future until the task has run.
		taskMap.put(ftask, task);
		super.execute(task);
		return ftask;
	}

	/**
	 * Adds 2 to the stored priority and returns false when the future has no entry. For a frame
	 * loader it refuses at priority 1 or at 20 and above, so 18 becomes 20 but 20 stays.
	 */
	public static boolean reducePriority(Future<?> future, boolean frameLoader) {
		try {
			ComparableFutureTask ftask = taskMap.get(future);
			if (ftask == null) return false;
			if (!frameLoader) {
				ftask.setPriority(ftask.getPriority() + 2);
				return true;
			} else {
				if (ftask.getPriority() == 1) return false;
				if (ftask.getPriority() < 20) {
					ftask.setPriority(ftask.getPriority() + 2);
					return true;
				} else
					return false;
			}
		} catch (ClassCastException e) {
			return false;
		}
	}

	public Future<?> submit(Runnable command, int priority) {
		return super.submit(new ComparableFutureTask<>(command, null, priority));
	}

	@Override
	protected <T> RunnableFuture<T> newTaskFor(Callable<T> callable) {
		return new FutureTask<>(callable);
	}

	@Override
	protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T v) {
		// Casts instead of wrapping, so submit(Runnable, int) queues and returns its own
		// ComparableFutureTask.
		return (RunnableFuture<T>) runnable;
	}
}
