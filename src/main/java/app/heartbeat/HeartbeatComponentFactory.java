/*
 * Builds the HeartbeatController for the component container from the Context and the
 * HeartbeatConsumer set that HeartbeatController.component() declares as dependencies; one shared
 * instance serves every request.
 */
package app.heartbeat;

import android.content.Context;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

final class HeartbeatComponentFactory implements ComponentFactory {
    private static final HeartbeatComponentFactory INSTANCE = new HeartbeatComponentFactory();

    private HeartbeatComponentFactory() {
    }

    public static ComponentFactory getInstance() {
        return INSTANCE;
    }

    @Override
    public Object create(ComponentContainer container) {
        return new HeartbeatController(container.get(Context.class), container.setOf(HeartbeatConsumer.class));
    }
}
