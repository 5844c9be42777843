/*
 * Trip cost calculator: the user types a distance and the screen shows the fuel volume and two
 * cost estimates for it, using figures held statically on MainActivity and the current car from
 * AppDatabase. onCreate first checks that a cost per distance unit and an average consumption
 * exist, and if either is missing it shows an info dialog whose closing finishes the activity.
 * Otherwise a text watcher recomputes the results on every edit and hides both result containers
 * while the input is blank or zero.
 */
package com.evritro.ui.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evritro.R;

import app.db.AppDatabase;
import model.Auto;
import app.util.MiscUtils;

public class TripCostActivity extends BaseActivity implements View.OnClickListener {

    ImageView closeButton;
    EditText distanceInput;
    TextView litreValue;
    TextView costValue;
    TextView cost2Value;
    TextView hint1;
    TextView hint2;
    TextView hint3;
    ViewGroup firstContainer;
    ViewGroup secondContainer;

    private void initViews() {
        closeButton = findViewById(R.id.close_btn);
        closeButton.setOnClickListener(this);
        distanceInput = findViewById(R.id.distance_value);
        litreValue = findViewById(R.id.litre_value);
        costValue = findViewById(R.id.cost_value);
        cost2Value = findViewById(R.id.cost2_value);
        hint1 = findViewById(R.id.hint1);
        hint2 = findViewById(R.id.hint2);
        hint3 = findViewById(R.id.hint3);
        firstContainer = findViewById(R.id.first_container);
        secondContainer = findViewById(R.id.second_container);
    }

    @Override
    public void onClick(View view) {
        // Only the close button is registered with this listener.
        switch (view.getId()) {
            case R.id.close_btn:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_trip_cost);
        initViews();

        firstContainer.setVisibility(View.GONE);
        secondContainer.setVisibility(View.GONE);

        final Auto auto = AppDatabase.getInstance().getCurrentAuto();
        final double costPerDistance = MainActivity.calcCostPerKm(auto);

        final ActivityUtils.DismissListener listener = new ActivityUtils.DismissListener() {
            @Override
            public void onDismiss() {
                finish();
            }
        };

        // A cost of zero or below counts as missing data; the return skips the hint and watcher
        // setup, and the dialog's listener then finishes the activity whether it is closed by its
        // button or otherwise.
        if (costPerDistance <= 0) {
            ActivityUtils.showInfoDialogWithListener(this, getString(R.string.tripCalc_notEnoughData), getString(R.string.tripCalc_notEnoughDataExpensTip), listener);
            return;
        }
        if (TextUtils.isEmpty(MainActivity.avgLitres)) {
            ActivityUtils.showInfoDialogWithListener(this, getString(R.string.tripCalc_notEnoughData), getString(R.string.tripCalc_notEnoughDataConsumpTip), listener);
            return;
        }

        hint1.setText(String.format(getString(R.string.tripCalc_typeDistToCalculate), AppDatabase.getDistanceUnit(auto)));
        hint2.setText(String.format(getString(R.string.tripCalc_averConsumpTip), MiscUtils.parseDouble(MainActivity.avgLitres), AppDatabase.getVolumeUnit(auto), AppDatabase.getDistanceUnit(auto)));
        hint3.setText(String.format(getString(R.string.tripCalc_totalExpenseTip2), MiscUtils.formatMoney(costPerDistance), AppDatabase.getDistanceUnit(auto)));

        distanceInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int dist = MiscUtils.parseInt(s.toString());
                // Blank input or a distance of 0 returns before any figures are computed, so no
                // zero results are shown.
                if (s.toString().trim().length() == 0 || dist == 0) {
                    firstContainer.setVisibility(View.GONE);
                    secondContainer.setVisibility(View.GONE);
                    return;
                }
                firstContainer.setVisibility(View.VISIBLE);
                secondContainer.setVisibility(View.VISIBLE);

                // avgLitres is consumption per 100 distance units, hence the division: 8.5 over
                // 250 gives 8.5 * 250 / 100 = 21.25.
                litreValue.setText(MiscUtils.formatDecimal(MiscUtils.parseDouble(MainActivity.avgLitres) * dist / 100) + " " + AppDatabase.getVolumeUnit(auto));
                // avgMoney and costPerDistance are per single distance unit and are multiplied
                // directly: 3.2 per km over 250 km gives 800.
                costValue.setText(MiscUtils.formatMoney(MiscUtils.parseDouble(MainActivity.avgMoney) * dist));
                cost2Value.setText(MiscUtils.formatMoney(costPerDistance * dist));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Takes focus off the distance field each time the screen returns to the foreground.
        distanceInput.clearFocus();
    }
}
