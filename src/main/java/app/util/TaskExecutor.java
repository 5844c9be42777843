package app.util;

import android.util.Log;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * One background thread that runs its tasks in the order they were given; a task may queue
 * further tasks, which run after it.
 */
public class TaskExecutor extends Thread implements Executor {
    private final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();

    public TaskExecutor(String name) {
        super(name);
        setDaemon(true);
        start();
    }

    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    @Override
    public void run() {
        while (true) {
            try {
                tasks.take().run();
            } catch (InterruptedException e) {
                return;
            } catch (RuntimeException e) {
                Log.e(getName(), "task failed", e);
            }
        }
    }
}
