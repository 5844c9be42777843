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

import billing.PurchaseCallback;

import dialog.DialogBuilder;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import app.util.IntentHelper;
import app.util.LogHelper;
import app.util.ViewUtils;

import org.solovyev.android.checkout.a0_2;
import org.solovyev.android.checkout.k_2;
import org.solovyev.android.checkout.n0_2;
import org.solovyev.android.checkout.t_2;

public class ProVersionActivity extends BaseActivity implements View.OnClickListener {

    final org.solovyev.android.checkout.a_2 billingChecker = k_2.c(this, App.getCheckout());

    ImageView closeButton;
    TextView recoverButton;
    FrameLayout buyButton;
    ProgressBar progressBar;
    TextView discountTextView, buyButtonText;

    t_2.b_2 inappProduct;
    t_2 inventory;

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
        inventory.a(t_2.d_2.b().d().f("inapp", Collections.singletonList("app.pro")), new t_2.a_2() {
            @Override
            public void a(t_2.c_2 products) {
                Log.e(ProVersionActivity.this.tag, "onLoaded " + products);
                inappProduct = products.d("inapp");
                Log.e(ProVersionActivity.this.tag, "onLoaded " + inappProduct);

                progressBar.setVisibility(View.GONE);
                buyButton.setVisibility(View.VISIBLE);
                discountTextView.setVisibility(View.VISIBLE);

                if (!inappProduct.b) {
                    ViewUtils.showToastById(App.getInstance(), R.string.toast_gp_purchase_error);
                    return;
                }

                Log.e(tag, inappProduct.d() + " onLoaded " + inappProduct.b());

                n0_2 appProduct = inappProduct.c("app.pro");
                buyButtonText.setText(String.format(ProVersionActivity.this.getString(R.string.fullVersion_byFor), appProduct == null ? "" : appProduct.b));

                if (inappProduct.f("app.pro")) {
                    progressBar.setVisibility(View.GONE);
                    buyButton.setVisibility(View.GONE);
                    discountTextView.setVisibility(View.GONE);
                    App.getSettings().putBoolean("IS_PRO_VERSION", true);
                }
            }
        });
    }

    private static void showErrorDialog(final Context c) {
        final DialogBuilder dialog = new DialogBuilder(c, R.layout.dialog_pro_version_error);
        View v = dialog.getView();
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
        billingChecker.p(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.close_btn) {
            finish();
        } else if (v.getId() == R.id.recover) {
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
            if (inappProduct.f("app.pro")) {
                ViewUtils.showToastById(App.getInstance(), R.string.toast_you_have_already_purchased_this_purchase);
                return;
            }

            billingChecker.r("inapp", "app.pro", null, new PurchaseCallback<a0_2>() {
                @Override
                public void b(a0_2 purchase) {

                    if (LogHelper.debugEnabled) Log.e("startPurchase success", purchase.b(true));

                    progressBar.setVisibility(View.GONE);
                    buyButton.setVisibility(View.GONE);
                    discountTextView.setVisibility(View.GONE);
                    App.getSettings().putBoolean("IS_PRO_VERSION", true);
                    enqueueRequest(ApiClient.getApiService().sendPurchase("app.pro", "done", purchase.i, purchase.j, null), new ApiManager.Callback<List<String>>() {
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
                public void c(int response, Exception e) {
                    Log.e(tag, "startPurchaseFlow onError " + response);
                    e.printStackTrace();
                    ViewUtils.showToastById(App.getInstance(), R.string.toast_purchase_error);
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
            View v2 = dialog.getView();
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

        FirebaseCrashlytics.a().c("Screen: PRO");

        billingChecker.e();
        inventory = billingChecker.d();

        loadProducts();
    }

    @Override
    protected void onDestroy() {
        billingChecker.g();
        super.onDestroy();
    }

    static void showPurchaseError(Context context) {
        showErrorDialog(context);
    }

}
