/*
 * Holds one process-wide fixed thread pool, created eagerly with 20 threads per available
 * processor (8 processors give 160), and executeTask hands Runnables to it.
 */
package com.alrotia.engine;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPoolManager {

	private static final ThreadPoolManager manager = new ThreadPoolManager();
	private ExecutorService service;

	private ThreadPoolManager() {
		service = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() * 20);
	}

	public static ThreadPoolManager getInstance() {
		return manager;
	}

	public void executeTask(Runnable task) {
		service.execute(task);
	}

}
