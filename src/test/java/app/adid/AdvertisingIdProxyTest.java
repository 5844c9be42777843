/*
 * Checks AdvertisingIdProxy against an in-process Binder whose onTransact answers both calls. The
 * reply to the flag query depends on the test's limited field, so changing that field between
 * calls must change the proxy's answer.
 */
package app.adid;

import android.os.Binder;
import android.os.Parcel;

import com.evritro.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AdvertisingIdProxyTest {
    boolean limited = true;

    @Test
    public void readsTheIdAndTheLimitTrackingFlagThroughTheBinder() throws Exception {
        Ui.freshInstall(); // the app's sync at start ends before the next test's app starts
        Binder service = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                // enforceInterface fails the call if the proxy wrote a different interface token,
                // so the proxy's token is checked too.
                data.enforceInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                reply.writeNoException();
                if (code == 1) {
                    reply.writeString("38400000-8cf0-11bd-b23e-10b96e40000d");
                } else {
                    // Any code other than 1 is taken as the flag query, and the proxy must have
                    // written its true argument as the int 1.
                    assertEquals(1, data.readInt());
                    reply.writeInt(limited ? 1 : 0);
                }
                return true;
            }
        };
        AdvertisingIdProxy proxy = new AdvertisingIdProxy(service);
        assertEquals("38400000-8cf0-11bd-b23e-10b96e40000d", proxy.getId());
        assertTrue(proxy.isLimitAdTrackingEnabled(true));
        limited = false;
        assertFalse(proxy.isLimitAdTrackingEnabled(true));
    }
}
