/*
 * Shared ThreadFactory that gives every thread the same fixed name. Other settings, such as daemon
 * status, are inherited from the creating thread.
 */
package app.heartbeat;

import java.util.concurrent.ThreadFactory;

final class HeartbeatThreadFactory implements ThreadFactory {
    private static final HeartbeatThreadFactory INSTANCE = new HeartbeatThreadFactory();

    private HeartbeatThreadFactory() {
    }

    public static ThreadFactory getInstance() {
        return INSTANCE;
    }

    @Override
    public Thread newThread(Runnable r) {
        return new Thread(r, "heartbeat-information-executor");
    }
}
