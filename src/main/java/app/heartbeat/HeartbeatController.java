/*
 * Works out which heartbeat kinds apply to a named SDK. It asks a shared HeartbeatStorage about
 * the SDK-specific heartbeat and the global heartbeat at one timestamp, then folds the two answers
 * into a single HeartbeatResult. component() registers the class with the component system, and
 * its factory supplies the Context and the consumers. The package-private constructor wraps
 * storage lookup in a Lazy provider, so the storage is obtained only when first asked for.
 */
package app.heartbeat;

import android.content.Context;

import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;
import com.google.firebase.components.Lazy;
import com.google.firebase.inject.Provider;

public class HeartbeatController implements HeartbeatInfo {
    private static final ThreadFactory threadFactory = HeartbeatThreadFactory.getInstance();
    private Provider<HeartbeatStorage> storageProvider;

    HeartbeatController(final Context context, Set<HeartbeatConsumer> consumers) {
        this(new Lazy(HeartbeatStorageProvider.create(context)), consumers, new ThreadPoolExecutor(0, 1, 30L, TimeUnit.SECONDS, new LinkedBlockingQueue(), threadFactory));
    }

    public static Component<HeartbeatInfo> component() {
        return Component.builder(HeartbeatInfo.class).add(Dependency.required(Context.class)).add(Dependency.setOf(HeartbeatConsumer.class)).factory(HeartbeatComponentFactory.getInstance()).build();
    }

    @Override
    public HeartbeatInfo.HeartbeatResult checkHeartbeat(String sdkName) {
        // One timestamp is read and passed to both storage queries, so both judge the same moment.
        long currentTimeMillis = System.currentTimeMillis();
        boolean shouldSendSdk = this.storageProvider.get().shouldSendSdkHeartbeat(sdkName, currentTimeMillis);
        boolean shouldSendGlobal = this.storageProvider.get().shouldSendGlobalHeartbeat(currentTimeMillis);
        // Both queries run on every call. For example, SDK true and global false gives SDK, and
        // both true gives COMBINED.
        return (shouldSendSdk && shouldSendGlobal) ? HeartbeatInfo.HeartbeatResult.COMBINED : shouldSendGlobal ? HeartbeatInfo.HeartbeatResult.GLOBAL : shouldSendSdk ? HeartbeatInfo.HeartbeatResult.SDK : HeartbeatInfo.HeartbeatResult.NONE;
    }

    HeartbeatController(Provider<HeartbeatStorage> storageProvider, Set<HeartbeatConsumer> consumers, Executor executor) {
        this.storageProvider = storageProvider;
    }
}
