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
      synchronized (RequestFactory.class) {
        if (executor == null || executor.isShutdown()) {
          byte corePoolSize = 5;
          byte maxPoolQuantity = 5;
          short aliveTime = 60;

          executor = new ThreadPoolExecutor(corePoolSize, maxPoolQuantity, (long) aliveTime, TimeUnit.MILLISECONDS, new LinkedBlockingQueue());
        }
      }
    }

    return executor;
  }

  public static Scheduler getExecutor() {
    ExecutorService executor = createExecutor();
    return Schedulers.from(executor);
  }
}
