/*
 * Tests the pro version screen's buy and restore buttons against ServerStandIn, whose state keeps
 * each purchase report in a purchases array. Before each test it counts the reports already there,
 * so lastPurchaseStatus sees only the reports made during that test. With no PlayStore built, no
 * billing service is bound, and the screen shows its errors. Building a PlayStore before open()
 * swaps App's checkout Billing and binds a proxy IInAppBillingService, which supplies the price,
 * the purchases and a buy intent. A purchase is completed by passing the Intent from pay() to the
 * activity's result under the request code it used.
 */
package com.evritro.ui.activity.proversion;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;

import com.android.vending.billing.IInAppBillingService;
import com.evritro.App;
import com.evritro.R;
import com.evritro.ServerStandIn;
import com.evritro.Ui;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.solovyev.android.checkout.Billing;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Buying and restoring the pro version, with no store and with a store that answers paid. */
@RunWith(RobolectricTestRunner.class)
public class ProVersionActivityTest {
    private ProVersionActivity activity;
    /**
     * The number of purchase reports already on the server when the test began.
     */
    private int reported;

    @Before
    public void startServer() throws Exception {
        ServerStandIn.start();
        reported = ServerStandIn.state().getJSONArray("purchases").length();
    }

    /** The status of the last purchase reported to the server during this test. */
    private String lastPurchaseStatus() {
        try {
            JSONArray purchases = ServerStandIn.state().getJSONArray("purchases");
            // This returns an empty string while no new report exists, so comparing it against a
            // status is simply false until one arrives.
            return purchases.length() == reported ? "" : purchases.getJSONObject(purchases.length() - 1).getString("status");
        } catch (Exception e) {
            // JSON errors are wrapped as assertion failures so the method can be called from a
            // lambda, which may not throw checked exceptions.
            throw new AssertionError(e);
        }
    }

    private static boolean isPro() {
        return App.getSettings().getBoolean("IS_PRO_VERSION");
    }

    private void open() throws Exception {
        activity = Robolectric.buildActivity(ProVersionActivity.class).setup().get();
        // open returns only after the progress view is GONE.
        Ui.until(() -> activity.findViewById(R.id.progress).getVisibility() == View.GONE);
    }

    @Test
    public void buyingWithNoStoreShowsTheErrorAndStaysFree() throws Exception {
        open();
        // With no store bound, the purchase error toast already shows as soon as the screen opens.
        assertEquals(activity.getString(R.string.toast_gp_purchase_error), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.buy_btn).performClick();
        // Buying is still reported to the server, with status "error", and IS_PRO_VERSION stays
        // false.
        Ui.until(() -> lastPurchaseStatus().equals("error"));
        assertEquals(activity.getString(R.string.toast_purchase_error), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(isPro());
    }

    @Test
    public void restoringWithNoPurchaseStaysFree() throws Exception {
        // A PlayStore with nothing bought answers getPurchases with empty lists, so restoring
        // reports "restore" and leaves the buy button visible.
        new PlayStore();
        open();
        activity.findViewById(R.id.recover).performClick();
        Ui.until(() -> lastPurchaseStatus().equals("restore"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buy_btn).getVisibility());
        assertFalse(isPro());
    }

    @Test
    public void aPaidPurchaseTurnsTheProVersionOnAndIsReportedDone() throws Exception {
        PlayStore store = new PlayStore();
        open();
        // The price text comes from the DETAILS_LIST that getSkuDetails returns, "1.99 EUR".
        assertEquals("Buy for 1.99 EUR", ((android.widget.TextView) activity.findViewById(R.id.buy_btn_text)).getText().toString());
        activity.findViewById(R.id.buy_btn).performClick();
        ShadowActivity shadow = shadowOf(activity);
        // The activity launches the PendingIntent from getBuyIntent, which the shadow records as
        // an IntentSender request; its request code is used again when the answer is delivered.
        Ui.until(() -> shadow.getLastIntentSenderRequest() != null);
        // pay also appends the purchase to the bought list, so any later getPurchases call lists
        // it.
        Intent paid = store.pay();
        shadow.callOnActivityResult(shadow.getLastIntentSenderRequest().requestCode, Activity.RESULT_OK, paid);
        Ui.until(() -> lastPurchaseStatus().equals("done"));
        assertTrue(isPro());
        JSONArray purchases = ServerStandIn.state().getJSONArray("purchases");
        JSONObject reported = purchases.getJSONObject(purchases.length() - 1);
        // The server receives exactly the purchase JSON and the signature from the store's reply.
        assertEquals(paid.getStringExtra("INAPP_PURCHASE_DATA"), reported.getString("data"));
        assertEquals(paid.getStringExtra("INAPP_DATA_SIGNATURE"), reported.getString("signature"));
        // The paid toast is waited for in a separate step, after the "done" report.
        Ui.until(() -> activity.getString(R.string.toast_purchase_paid).equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * A Play Store billing service that sells "app.pro" and answers paid, bound in place of the
     * store. It signs what it sells with a key of its own, which the app's billing is rebuilt to
     * trust (the app's own key is a placeholder).
     */
    static final class PlayStore {
        /**
         * A key pair made for each PlayStore: its public half is given to Billing, and its private
         * half signs purchases in pay.
         */
        private final KeyPair keys;
        /**
         * Purchase data and signatures are kept in matching order because getPurchases returns
         * them as two parallel lists.
         */
        private final ArrayList<String> bought = new ArrayList<>();
        private final ArrayList<String> signatures = new ArrayList<>();

        PlayStore() throws Exception {
            keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
            final String publicKey = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
            // App's static checkout field is overwritten by reflection with a new Billing whose
            // configuration returns this store's public key, so the signatures made in pay check
            // out.
            Field checkout = App.class.getDeclaredField("checkout");
            checkout.setAccessible(true);
            checkout.set(null, new Billing(App.getInstance(), new Billing.DefaultConfiguration() {
                @Override
                public String getPublicKey() {
                    return publicKey;
                }
            }));
            // Every interface method is routed to answer by its name alone; the arguments are
            // ignored.
            IInAppBillingService service = (IInAppBillingService) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[]{IInAppBillingService.class}, (proxy, method, args) -> answer(method.getName()));
            // The proxy is attached to a Binder under the billing interface's descriptor, and
            // Robolectric returns that binder when the app binds the com.android.vending
            // InAppBillingService component.
            Binder binder = new Binder();
            binder.attachInterface(service, "com.android.vending.billing.IInAppBillingService");
            shadowOf(App.getInstance()).setComponentNameAndServiceForBindService(
                    new ComponentName("com.android.vending", "InAppBillingService"), binder);
        }

        private Object answer(String method) {
            // Every reply Bundle carries RESPONSE_CODE 0, which the billing API reads as success.
            Bundle reply = new Bundle();
            reply.putInt("RESPONSE_CODE", 0);
            switch (method) {
                case "getSkuDetails":
                    ArrayList<String> details = new ArrayList<>();
                    details.add("{\"productId\":\"app.pro\",\"type\":\"inapp\",\"price\":\"1.99 EUR\",\"title\":\"Pro\"}");
                    reply.putStringArrayList("DETAILS_LIST", details);
                    return reply;
                case "getPurchases":
                    // Copies are handed out, so a later pay call does not change the lists inside
                    // a Bundle already returned.
                    reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(bought));
                    reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(signatures));
                    return reply;
                case "getBuyIntent":
                    // The buy intent is an immutable PendingIntent for an activity; the test
                    // answers its request with pay instead of running it.
                    reply.putParcelable("BUY_INTENT", PendingIntent.getActivity(App.getInstance(), 0,
                            new Intent("com.android.vending.billing.PURCHASE"), PendingIntent.FLAG_IMMUTABLE));
                    return reply;
                case "asBinder":
                    return null;
                default:
                    // isBillingSupported and the other status calls: everything is supported
                    return method.startsWith("is") ? 0 : reply;
            }
        }

        /** The store's answer to the buy screen: "app.pro", paid and signed. */
        Intent pay() throws Exception {
            // purchaseState 0 marks the purchase as paid, and productId matches the "app.pro" item
            // sold in getSkuDetails.
            String data = new JSONObject().put("orderId", "GPA.1").put("packageName", "com.evritro").put("productId", "app.pro")
                    .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0).put("purchaseToken", "token1").toString();
            // The JSON bytes are signed with SHA1withRSA and Base64-encoded without line wraps,
            // the form in which the billing library checks them against the public key.
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(keys.getPrivate());
            signer.update(data.getBytes());
            String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
            bought.add(data);
            signatures.add(signature);
            // The reply has RESPONSE_CODE 0 plus the data and signature extras, in the shape of a
            // buy screen's activity result.
            return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature);
        }
    }
}
