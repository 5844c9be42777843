/*
 * Lets the user choose the action each of five main-screen buttons shows. Each container is tied
 * to a config code from BUTTON1 to BUTTON5, and updateButtons resolves every code through
 * MainButton, then paints the container's background and label from the result. Tapping a
 * container opens a list of MainButton titles and saves the chosen entry under that container's
 * code. Reset restores the default configuration, and both paths then repaint all five buttons.
 */
package com.evritro.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import dialog.MultiChoiceDialog;

import com.evritro.App;
import com.evritro.R;

public class SettingsMainButtonsActivity extends BaseActivity implements View.OnClickListener {
    TextView serviceTextView;
    TextView financeTextView;
    ImageView closeButton;
    FrameLayout resetButton;
    View washContainer;
    View petrolContainer;
    View parkContainer;
    View serviceContainer;
    View financeContainer;
    TextView washTextView;
    TextView petrolTextView;
    TextView tripTextView;

    /**
     * The park container shows its label in tripTextView; these pairings, not the field names,
     * decide which text goes where.
     */
    private void updateButtons() {
        updateButton(washContainer, washTextView, MainButton.resolve("BUTTON1"));
        updateButton(petrolContainer, petrolTextView, MainButton.resolve("BUTTON2"));
        updateButton(parkContainer, tripTextView, MainButton.resolve("BUTTON3"));
        updateButton(serviceContainer, serviceTextView, MainButton.resolve("BUTTON4"));
        updateButton(financeContainer, financeTextView, MainButton.resolve("BUTTON5"));
    }

    /**
     * A null result from resolve leaves that container untouched, so it keeps its previous style
     * and text.
     */
    private void updateButton(View view, TextView textView, MainButton button) {
        if (button != null) {
            view.setBackgroundResource(button.buttonStyle);
            textView.setText(getButtonLabel(button));
        }
    }

    /**
     * For a title without "+", the first loop pass returns the section format. For a title with
     * "+", the loop finds the first value sharing its buttonStyle and returns that value's title,
     * a colon, a line break and the plain title. With no style match the result is an empty
     * string.
     */
    private String getButtonLabel(MainButton button) {
        for (int i = 0; i < MainButton.values().length; ++i) {
            MainButton candidate = MainButton.values()[i];

            if (candidate.buttonStyle == button.buttonStyle && button.title.contains("+")) {
                return candidate.title + ":\n" + button.getPlainTitle();
            }
            else if (!button.title.contains("+")) {
                return String.format(App.getInstance().getString(R.string.settingsBtns_section), button.title);
            }
        }

        return "";
    }

    private void initViews() {
        closeButton = findViewById(R.id.close_btn);
        closeButton.setOnClickListener(this);
        resetButton = findViewById(R.id.reset_btn);
        resetButton.setOnClickListener(this);
        washContainer = findViewById(R.id.wash_container);
        washContainer.setOnClickListener(this);
        petrolContainer = findViewById(R.id.petrol_container);
        petrolContainer.setOnClickListener(this);
        parkContainer = findViewById(R.id.park_container);
        parkContainer.setOnClickListener(this);
        serviceContainer = findViewById(R.id.service_container);
        serviceContainer.setOnClickListener(this);
        financeContainer = findViewById(R.id.finance_container);
        financeContainer.setOnClickListener(this);
        washTextView = findViewById(R.id.wash_textView);
        petrolTextView = findViewById(R.id.petrol_textView);
        tripTextView = findViewById(R.id.trip_textView);
        serviceTextView = findViewById(R.id.service_textView);
        financeTextView = findViewById(R.id.finance_textView);
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.close_btn) {
            finish();
        }
        else if (v.getId() == R.id.reset_btn) {
            // Reset changes the stored configuration, so all five buttons are repainted.
            MainButton.resetConfig();
            updateButtons();
        }
        else if (v.getId() == R.id.wash_container || v.getId() == R.id.petrol_container ||
                v.getId() == R.id.park_container || v.getId() == R.id.service_container ||
                v.getId() == R.id.finance_container)
        {

            new MultiChoiceDialog.Builder(this)
                    .setTitle(R.string.settingsBtns_chooseAction)
                    .setCallback(new MultiChoiceDialog.Callback() {
                        @Override
                        public void onSelected(int[] which, int i) {
                            // The view id picks the config code. The null branch only covers an id
                            // outside the five, which the outer check already rules out.
                            String configCode;

                            if (v.getId() == R.id.wash_container) {
                                configCode = "BUTTON1";
                            } else if (v.getId() == R.id.petrol_container) {
                                configCode = "BUTTON2";
                            } else if (v.getId() == R.id.park_container) {
                                configCode = "BUTTON3";
                            } else if (v.getId() == R.id.service_container) {
                                configCode = "BUTTON4";
                            } else if (v.getId() == R.id.finance_container) {
                                configCode = "BUTTON5";
                            } else {
                                configCode = null;
                            }

                            // Only the first selected index is used, as an index into getAll, so
                            // getTitles must list its titles in the same order as getAll.
                            MainButton.getAll()[which[0]].saveConfig(configCode);

                            updateButtons();
                        }
                    })
                    .setChoices(new MultiChoiceDialog.Choice(0, MainButton.getTitles()))
                    .setColor(ContextCompat.getColor(this, R.color.white_text))
                    .show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_settings_main_buttons);
        initViews();

        // Paints the saved configuration once after the views are bound; initViews must run first.
        updateButtons();
    }
}
