/*
 * Supplies an RxJava Scheduler backed by one shared pool of five threads, which is rebuilt lazily
 * after a shutdown.
 */
package com.fenreria.sdk;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ExecutorProvider {
  private static volatile ExecutorService executor;

  private static ExecutorService createExecutor() {
    if (executor == null || executor.isShutdown()) {
      // Double-checked creation under a class lock. The volatile field lets the second check see a
      // pool built by another thread.
      synchronized (RequestFactory.class) {
        if (executor == null || executor.isShutdown()) {
          int corePoolSize = 5;
          int maxPoolSize = 5;
          long aliveTime = 60;

          executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, aliveTime, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
        }
      }
    }

    return executor;
  }

  public static Scheduler getScheduler() {
    // Each call wraps the same pool in a new Scheduler.
    return Schedulers.from(createExecutor());
  }
}
