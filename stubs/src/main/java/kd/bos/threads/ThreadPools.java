/*
 * Stand-in for the host platform's ThreadPools: runs a task on its own thread, named by its key,
 * and not again while a task of the same key still runs.
 */
package kd.bos.threads;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ThreadPools {

    private static final Map<String, Thread> RUNNING = new ConcurrentHashMap<>();

    public static void executeOnce(String key, Runnable task) {
        Thread thread = new Thread(() -> {
            try {
                task.run();
            } finally {
                RUNNING.remove(key);
            }
        }, key);
        if (RUNNING.putIfAbsent(key, thread) == null) {
            thread.start();
        }
    }
}
