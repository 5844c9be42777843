package app.heartbeat;

/**
 * Marks a component that takes heartbeats; HeartbeatController is handed the set of them.
 */
public interface HeartbeatConsumer {
}
