/*
 * Sells the one-time pro upgrade through the Checkout billing library and reports each outcome to
 * the app's API. billingChecker is bound to the activity when the activity is built and started in
 * onCreate, and it supplies the Inventory that loadProducts queries. It also receives forwarded
 * activity results during a purchase and is stopped in onDestroy. The buy and discount buttons
 * stay hidden behind a progress bar until the inventory loads, and inappProduct is first set at
 * that point. A successful or already-owned purchase sets the IS_PRO_VERSION setting, which the
 * documents screen checks.
 */
package com.evritro.ui.activity.proversion;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.network.ApiClient;
import app.network.ApiManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evritro.App;
import com.evritro.R;
import com.evritro.ui.activity.BaseActivity;
import com.evritro.ui.widget.OpenSansRegularTextView;

import org.solovyev.android.checkout.RequestListener;

import dialog.DialogBuilder;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import app.util.IntentHelper;
import app.util.LogHelper;
import app.util.ViewUtils;

import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.Sku;
import org.solovyev.android.checkout.Inventory;

public class ProVersionActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Built from the activity instance; start() in onCreate has to run before the inventory or
     * purchase flow is used.
     */
    final org.solovyev.android.checkout.ActivityCheckout billingChecker = Checkout.forActivity(this, App.getCheckout());

    ImageView closeButton;
    TextView recoverButton;
    FrameLayout buyButton;
    ProgressBar progressBar;
    TextView discountTextView, buyButtonText;

    /**
     * Null until the first inventory load completes; the buy button is only made visible from that
     * callback.
     */
    Inventory.Product inappProduct;
    Inventory inventory;

    private void initViews() {
        closeButton = (ImageView) findViewById(R.id.close_btn);
        closeButton.setOnClickListener(this);
        recoverButton = (TextView) findViewById(R.id.recover);
        recoverButton.setOnClickListener(this);
        buyButton = (FrameLayout) findViewById(R.id.buy_btn);
        buyButton.setOnClickListener(this);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        discountTextView = (OpenSansRegularTextView) findViewById(R.id.discount_text_view);
        discountTextView.setOnClickListener(this);
        buyButtonText = (OpenSansRegularTextView) findViewById(R.id.buy_btn_text);
    }

    private void loadProducts() {
        // Requests every purchase plus the app.pro SKU details in the inapp product group; the
        // callback runs once the query finishes.
        inventory.load(Inventory.Request.create().loadAllPurchases().loadSkus("inapp", Collections.singletonList("app.pro")), new Inventory.Callback() {
            @Override
            public void onLoaded(Inventory.Products products) {
                Log.e(ProVersionActivity.this.tag, "onLoaded " + products);
                inappProduct = products.get("inapp");
                Log.e(ProVersionActivity.this.tag, "onLoaded " + inappProduct);

                // The buttons appear even when the product is unsupported, so the error toast
                // shows over a visible buy button.
                progressBar.setVisibility(View.GONE);
                buyButton.setVisibility(View.VISIBLE);
                discountTextView.setVisibility(View.VISIBLE);

                if (!inappProduct.supported) {
                    ViewUtils.showToastById(App.getInstance(), R.string.toast_gp_purchase_error);
                    return;
                }

                Log.e(tag, inappProduct.getSkus() + " onLoaded " + inappProduct.getPurchases());

                Sku appProduct = inappProduct.getSku("app.pro");
                // The localized price is put into the button label; a missing SKU gives an empty
                // price.
                buyButtonText.setText(String.format(ProVersionActivity.this.getString(R.string.fullVersion_byFor), appProduct == null ? "" : appProduct.price));

                // An existing app.pro purchase found in the inventory hides all purchase controls
                // and stores the pro flag locally.
                if (inappProduct.isPurchased("app.pro")) {
                    progressBar.setVisibility(View.GONE);
                    buyButton.setVisibility(View.GONE);
                    discountTextView.setVisibility(View.GONE);
                    App.getSettings().putBoolean("IS_PRO_VERSION", true);
                }
            }
        });
    }

    /**
     * The context must be an Activity, because the yes button casts it in order to open the
     * pricing page.
     */
    private static void showErrorDialog(final Context c) {
        final DialogBuilder dialog = new DialogBuilder(c, R.layout.dialog_pro_version_error);
        View v = dialog.getContentView();
        v.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        v.findViewById(R.id.yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                IntentHelper.openUrl((Activity) c, "https://cabinet.carapp.example/pricing");
            }
        });
        dialog.show();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This forwarding lets a purchase flow started from this activity receive its result and
        // reach the listener passed to startPurchaseFlow.
        billingChecker.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.close_btn) {
            finish();
        } else if (v.getId() == R.id.recover) {
            // Restoring reloads the inventory, whose callback sets the pro flag if app.pro is
            // owned, and separately tells the server that a restore was requested. Both server
            // callbacks ignore the outcome.
            loadProducts();
            enqueueRequest(ApiClient.getApiService().sendPurchase("app.pro", "restore", null, null, ""), new ApiManager.Callback<List<String>>() {
                @Override
                public void onSuccess(ApiManager.Result<List<String>> result) {

                }

                @Override
                public void onError(ApiManager.ErrorResult error) {

                }
            });
        } else if (v.getId() == R.id.buy_btn) {
            // Reachable only once onLoaded has made the buy button visible, and inappProduct is
            // assigned in that same callback.
            if (inappProduct.isPurchased("app.pro")) {
                ViewUtils.showToastById(App.getInstance(), R.string.toast_you_have_already_purchased_this_purchase);
                return;
            }

            billingChecker.startPurchaseFlow("inapp", "app.pro", null, new RequestListener<Purchase>() {
                @Override
                public void onSuccess(Purchase purchase) {

                    if (LogHelper.debugEnabled) Log.e("startPurchase success", purchase.toJson(true));

                    progressBar.setVisibility(View.GONE);
                    buyButton.setVisibility(View.GONE);
                    discountTextView.setVisibility(View.GONE);
                    // The pro flag is stored as soon as billing succeeds, before and regardless of
                    // the server's reply.
                    App.getSettings().putBoolean("IS_PRO_VERSION", true);
                    // The purchase data and signature go to the server, which answers with a list.
                    // Only a first element equal to OK shows the paid toast; anything else,
                    // including a null or empty list, shows the unknown-error toast.
                    enqueueRequest(ApiClient.getApiService().sendPurchase("app.pro", "done", purchase.data, purchase.signature, null), new ApiManager.Callback<List<String>>() {
                        @Override
                        public void onSuccess(ApiManager.Result<List<String>> result) {
                            boolean status = false;
                            List<String> data = result.data;
                            if (data != null && !data.isEmpty()) {
                                String statusString = data.get(0);
                                status = statusString != null && statusString.equals("OK");
                            }
                            if (status) {
                                ViewUtils.showToastById(App.getInstance(), R.string.toast_purchase_paid);
                            } else {
                                ViewUtils.showToastById(App.getInstance(), R.string.error_unknown);
                            }
                        }

                        @Override
                        public void onError(ApiManager.ErrorResult error) {

                        }
                    });
                }

                @Override
                public void onError(int response, Exception e) {
                    Log.e(tag, "startPurchaseFlow onError " + response);
                    e.printStackTrace();
                    ViewUtils.showToastById(App.getInstance(), R.string.toast_purchase_error);
                    // The billing response code and the exception message go to the server in the
                    // free-text field. The error dialog below opens whether or not that request
                    // succeeds.
                    enqueueRequest(ApiClient.getApiService().sendPurchase("app.pro", "error", null, null, "response: " + response + " exception: " + e.getMessage()), new ApiManager.Callback<List<String>>() {
                        @Override
                        public void onSuccess(ApiManager.Result<List<String>> result) {

                        }

                        @Override
                        public void onError(ApiManager.ErrorResult error) {

                        }
                    });
                    showPurchaseError(ProVersionActivity.this);
                }
            });
        } else if (v.getId() == R.id.discount_text_view) {
            final DialogBuilder dialog = new DialogBuilder(this, R.layout.dialog_pro_version_discount);
            View v2 = dialog.getContentView();
            Button reviewButton = (Button) v2.findViewById(R.id.review);
            Button discountButton = (Button) v2.findViewById(R.id.get_discount);
            Button cancelButton = (Button) v2.findViewById(R.id.cancel);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            reviewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    IntentHelper.openMarket(ProVersionActivity.this);
                }
            });
            discountButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // The promo page receives the saved login, URL-encoded so that characters such
                    // as @ or + survive, and the device's language code.
                    IntentHelper.openUrl(ProVersionActivity.this, String.format("https://carapp.example/promo50?email=%s&lang=%s", Uri.encode(App.getSettings().getString("USER_LOGIN")), Locale.getDefault().getLanguage()));
                }
            });
            dialog.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pro_version);
        initViews();
        progressBar.setVisibility(View.VISIBLE);
        buyButton.setVisibility(View.GONE);
        discountTextView.setVisibility(View.GONE);

        FirebaseCrashlytics.getInstance().log("Screen: PRO");

        billingChecker.start();
        inventory = billingChecker.makeInventory();

        loadProducts();
    }

    @Override
    protected void onDestroy() {
        billingChecker.stop();
        super.onDestroy();
    }

    /**
     * Package-private, so other classes in this package can show the same error dialog.
     */
    static void showPurchaseError(Context context) {
        showErrorDialog(context);
    }

}
