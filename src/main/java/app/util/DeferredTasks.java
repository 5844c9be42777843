/*
 * Queues Runnables until a target object is attached, then runs them. Every task is first posted
 * to a main-looper Handler, so the attached-or-not check happens on the main thread. attach with a
 * non-null value runs the queued tasks in the order they were added. detach makes later tasks
 * queue again.
 */
package app.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Collection;
import java.util.LinkedList;

public class DeferredTasks<T> {
    private T target;

    private final static Handler handler = new Handler(Looper.getMainLooper());
    private final Collection<Runnable> pendingTasks = new LinkedList<>();

    public void attach(T t) {
        target = t;
        if (LogHelper.debugEnabled) Log.e("TasksRecord", "attach " + t);
        if (t != null) {
            for (Runnable run : pendingTasks) {
                if (LogHelper.debugEnabled) Log.e("TasksRecord", "run " + run);
                run.run();
            }
            // The queue is cleared only after the loop, because removing items from the LinkedList
            // while iterating it would throw; a task that calls runWhenAttached only posts, so it
            // does not touch the list during the loop.
            pendingTasks.clear();
        }
    }

    public void detach() {
        target = null;
        if (LogHelper.debugEnabled) Log.e("TasksRecord", "detach");
    }

    public void runWhenAttached(final Runnable task) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (target == null) {
                    if (LogHelper.debugEnabled)
                        Log.e("TasksRecord", "add task " + task);
                    pendingTasks.add(task);
                } else {
                    if (LogHelper.debugEnabled)
                        Log.e("TasksRecord", "run task " + task);
                    task.run();
                }
            }
        });
    }
}
