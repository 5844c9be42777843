/*
 * Builds HeartbeatInfo through a ComponentRuntime that runs its tasks on the calling thread and
 * holds the application Context and HeartbeatController's component. It then checks each
 * checkHeartbeat answer against what HeartbeatStorage has recorded.
 */
package app.heartbeat;

import android.content.Context;

import com.evritro.Ui;
import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRuntime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import static app.heartbeat.HeartbeatInfo.HeartbeatResult.*;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class HeartbeatControllerTest {
    @Test
    public void answersFromWhatTheStorageRecordsPerTagAndOverall() throws Exception {
        Ui.freshInstall(); // the app's sync at start ends before the next test's app starts
        Context context = RuntimeEnvironment.getApplication();
        HeartbeatInfo info = new ComponentRuntime(Runnable::run, Collections.emptyList(),
                Component.of(context, Context.class), HeartbeatController.component()).get(HeartbeatInfo.class);
        // On a new install the first tag gets both heartbeats, a second tag only its own, and a
        // repeated tag none.
        assertEquals(COMBINED, info.checkHeartbeat("fire-a"));
        assertEquals(SDK, info.checkHeartbeat("fire-b"));
        assertEquals(NONE, info.checkHeartbeat("fire-a"));
        // the overall heartbeat last sent two days ago
        context.getSharedPreferences(HeartbeatStorage.PREFS, Context.MODE_PRIVATE).edit()
                .putLong(HeartbeatStorage.GLOBAL, System.currentTimeMillis() - 2 * 24 * 3600 * 1000L).commit();
        // With the overall timestamp moved back two days, only the overall heartbeat is due,
        // because fire-a's own record is still fresh.
        assertEquals(GLOBAL, info.checkHeartbeat("fire-a"));
    }
}
