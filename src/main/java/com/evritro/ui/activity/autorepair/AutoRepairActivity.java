/*
 * Shows the entry screen of the repair-request flow, where one button closes the screen and the
 * other opens AutoRepairFormActivity. onCreate sets the layout before initViews, because the view
 * lookups read from it.
 */
package com.evritro.ui.activity.autorepair;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evritro.R;
import com.evritro.ui.activity.BaseActivity;

public class AutoRepairActivity extends BaseActivity implements View.OnClickListener {

    ImageView closeButton;
    FrameLayout makeRequestButton;

    private void initViews() {
        closeButton = findViewById(R.id.close_btn);
        closeButton.setOnClickListener(this);
        makeRequestButton = findViewById(R.id.make_request_btn);
        makeRequestButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Clicks are routed by view id. This listener is attached only to the two views wired in
        // initViews.
        if (view.getId() == R.id.close_btn) {
            finish();
        } else if (view.getId() == R.id.make_request_btn) {
            startActivity(new Intent(this, AutoRepairFormActivity.class));
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        super.setContentView(R.layout.activity_auto_repair);
        initViews();
    }
}
