/*
 * Builds threads from the default executor factory, each given the factory's single name and
 * wrapped so its task first sets the default process thread priority.
 */
package app.concurrent;

import android.os.Process;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import com.google.android.gms.common.internal.Preconditions;

public class NamedThreadFactory implements ThreadFactory {
    private final String threadName;
    private final int priority;
    private final ThreadFactory threadFactory = Executors.defaultThreadFactory();

    public NamedThreadFactory(final String name) {
        this(name, Process.THREAD_PRIORITY_DEFAULT);
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Runnable priorityRunnable = new PriorityRunnable(runnable, Process.THREAD_PRIORITY_DEFAULT);
        final Thread thread = this.threadFactory.newThread(priorityRunnable);
        // All threads from one factory share this name, so their names do not tell them apart.
        thread.setName(threadName);
        return thread;
    }

    private NamedThreadFactory(final String name, final int priority) {
        // A null name is rejected by checkNotNull when the factory is built.
        threadName = Preconditions.checkNotNull(name, "Name must not be null");
        this.priority = Process.THREAD_PRIORITY_DEFAULT;
    }
}
