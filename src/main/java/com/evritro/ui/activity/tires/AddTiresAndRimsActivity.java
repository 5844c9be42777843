/*
 * Runs a form screen that adds or edits one garage item of the current car: tires (type 1) or
 * disks (type 2), with a subtype, brand, model, size, mileage and note. onCreate loads the car
 * and, when a uid was passed, the stored item on App.dbQueue, then posts the form fill to the main
 * thread. onClick drives the pickers, checks the required fields and saves. Saving queues, in
 * order on the main handler, the insert or update, a garage_items sync and a check-mark animation
 * whose end closes the screen. itemType, itemSubtype, itemUid and auto are shared by the load, the
 * pickers and the save.
 */
package com.evritro.ui.activity.tires;

import android.animation.Animator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.db.AppDatabase;
import app.db.GarageItemDao;

import app.network.SyncManager;

import app.util.MiscUtils;
import app.util.ViewUtils;

import com.evritro.App;
import com.evritro.R;
import com.evritro.ui.activity.ActivityUtils;
import com.evritro.ui.activity.BaseActivity;
import com.evritro.ui.widget.AutoResizeTextView;
import com.evritro.ui.widget.CircleCheckBox;
import com.evritro.ui.widget.FieldLinearLayout;

import model.Auto;
import model.GarageItem;

import dialog.MultiChoiceDialog;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class AddTiresAndRimsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Column values for the disk size dialog; onSelected indexes this same array with the chosen
     * position, so the dialog column and the lookup must use one array.
     */
    private String[] rimWidths = {"3.5", "4", "4.5", "5", "5.25", "5.5", "6", "6.5", "6.75", "7", "7.5", "8", "8.25", "8.5", "8.75", "9", "9.5", "10", "10.5", "10.75", "11", "11.5", "11.75", "12", "12.5", "13", "14"};
    private String[] rimDiameters = {"R12", "R13", "R14", "R15", "R16", "R17", "R17.5", "R18", "R19", "R19.5", "R20", "R21", "R22", "R22.5", "R23", "R24", "R26", "R28"};

    /**
     * Tire size dialog columns, in the order width, profile, diameter; indices 9, 5 and 3 give the
     * text "215 / 50 / R15".
     */
    private String[] tireWidths = {"125", "135", "145", "155", "165", "175", "185", "195", "205", "215", "225", "235", "245", "255", "265", "275", "285", "295", "305", "315", "325", "335", "345", "355", "365", "375", "385", "395", "405", "455"};
    private String[] tireProfiles = {"25", "30", "35", "40", "45", "50", "55", "60", "65", "70", "75", "80", "85", "90", "95", "105"};
    private String[] tireDiameters = {"R12", "R13", "R14", "R15", "R16", "R16.5", "R17", "R18", "R19", "R20", "R21", "R22", "R23", "R24", "R25", "R26", "R28", "R30"};

    /**
     * Filled on the background thread in onCreate from the current car; its uid links a newly
     * inserted item to that car.
     */
    private Auto auto;
    /**
     * Read from the EXTRA_UID extra; null or empty puts the screen in add mode, anything else in
     * edit mode.
     */
    private String itemUid;

    /**
     * 0 until chosen, then 1 to 3 for tire subtypes and 4 to 6 for disk subtypes.
     */
    private int itemSubtype;
    /**
     * 0 until chosen, 1 for tires, 2 for disks; it is set from the popup position plus one, or
     * parsed from the stored item.
     */
    private int itemType;

    private GarageItemDao repository;

    private ImageView closeButton;
    private TextView saveButton;
    private CircleCheckBox circleCheckBox;
    private FrameLayout circleCheckBoxContainer;
    private TextView whatToAddText;
    private AutoResizeTextView whatToAddValue;
    private FieldLinearLayout whatToAddContainer;
    private TextView tireSeasonLabel;
    private AutoResizeTextView tireSeasonValue;
    private FieldLinearLayout tireSeasonContainer;
    private EditText tireBrandValue;
    private FieldLinearLayout tireBrandContainer;
    private EditText modelValue;
    private FieldLinearLayout modelContainer;
    private TextView sizeValue;
    private FieldLinearLayout sizeContainer;
    private TextView mileageLabel;
    private EditText mileageValue;
    private FieldLinearLayout mileageContainer;
    private EditText noteValue;
    private FieldLinearLayout noteContainer;
    private LinearLayout contentLayout;
    private TextView titleView;

    /**
     * Looks up the views and makes this activity the click listener for close, save and every
     * field container; a container tap focuses its text field or opens a picker.
     */
    private void initViews() {
        closeButton = findViewById(R.id.close_btn);
        closeButton.setOnClickListener(this);

        saveButton = findViewById(R.id.save);
        saveButton.setOnClickListener(this);

        circleCheckBox = findViewById(R.id.circle_check_box);
        circleCheckBoxContainer = findViewById(R.id.circle_check_box_container);

        whatToAddText = findViewById(R.id.what_to_add_text);
        whatToAddValue = findViewById(R.id.what_to_add_value);
        whatToAddContainer = findViewById(R.id.what_to_add_container);
        whatToAddContainer.setOnClickListener(this);

        tireSeasonLabel = findViewById(R.id.tire_season);
        tireSeasonValue = findViewById(R.id.tire_season_value);
        tireSeasonContainer = findViewById(R.id.tire_season_container);
        tireSeasonContainer.setOnClickListener(this);

        TextView tireBrandLabel = findViewById(R.id.tire_brand);
        tireBrandValue = findViewById(R.id.tire_brand_value);
        tireBrandContainer = findViewById(R.id.tire_brand_container);
        tireBrandContainer.setOnClickListener(this);

        TextView modelLabel = findViewById(R.id.model);
        modelValue = findViewById(R.id.model_value);
        modelContainer = findViewById(R.id.model_container);
        modelContainer.setOnClickListener(this);

        TextView sizeLabel = findViewById(R.id.size);
        sizeValue = findViewById(R.id.size_value);
        sizeContainer = findViewById(R.id.size_container);
        sizeContainer.setOnClickListener(this);

        mileageLabel = findViewById(R.id.probeg);
        mileageValue = findViewById(R.id.probeg_value);
        mileageContainer = findViewById(R.id.probeg_container);
        mileageContainer.setOnClickListener(this);

        TextView noteLabel = findViewById(R.id.note);
        noteValue = findViewById(R.id.note_value);
        noteContainer = findViewById(R.id.note_container);
        noteContainer.setOnClickListener(this);

        contentLayout = findViewById(R.id.content);

        // Ending the check-mark animation is what closes the screen after a successful save.
        circleCheckBox.setAnimatorListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                finish();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        // The form starts visible and the check mark hidden; the save path swaps the two.
        contentLayout.setVisibility(View.VISIBLE);
        circleCheckBoxContainer.setVisibility(View.GONE);

        titleView = findViewById(R.id.title);
    }

    /**
     * The uid goes under the EXTRA_UID key that onCreate reads; passing null opens the screen in
     * add mode.
     */
    public static void start(Activity activity, String uid) {
        activity.startActivity(new Intent(activity, AddTiresAndRimsActivity.class).putExtra("EXTRA_UID", uid));
    }

    /**
     * Relabels the subtype field for the current type and leaves it as is for type 0. Save is
     * shown only once both type and subtype are chosen, so type 1 with subtype 0 keeps it hidden.
     */
    private void updateViews() {
        if (itemType == 1)
            tireSeasonLabel.setText(R.string.tire_season);
        else if (itemType == 2)
            tireSeasonLabel.setText(R.string.garageItem_type);

        saveButton.setVisibility(itemType != 0 && itemSubtype != 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the tapped view id; each branch matches an id registered in initViews.
        if (v.getId() == R.id.close_btn)
            finish();
        else if (v.getId() == R.id.save) {
            // Brand and size are required. Both errors are cleared first so a fixed field loses
            // its mark, and both are checked so two empty fields are marked in one tap.
            boolean error = false;

            tireBrandContainer.setError(false);
            sizeContainer.setError(false);

            if (MiscUtils.isNullOrEmpty(tireBrandValue.getText().toString())) {
                tireBrandContainer.setError(true);
                error = true;
            }
            if (MiscUtils.isNullOrEmpty(sizeValue.getText().toString())) {
                sizeContainer.setError(true);
                error = true;
            }

            if (error)
                return;

            // The keyboard is hidden before the form is replaced by the check mark.
            ViewUtils.hideKeyboard(this);

            // The work is queued on dbQueue, but each step is posted back to the main handler,
            // which runs posts in the order they were made: write, then sync, then animation. The
            // field texts are read inside the posted runnables on the main thread.
            App.dbQueue.execute(new Runnable() {
                @Override
                public void run() {
                    // No uid means a new item is being added, otherwise the existing one is edited
                    if (MiscUtils.isNullOrEmpty(itemUid)) {
                        App.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Inserts under a new random uid, with the user id from settings,
                                // type and subtype as strings, the text fields, and the mileage
                                // parsed from its field.
                                repository.insertItem(
                                        MiscUtils.randomString(),
                                        App.getSettings().getLong("USER_ID"),
                                        String.valueOf(itemType),
                                        String.valueOf(itemSubtype),
                                        noteValue.getText().toString(),
                                        tireBrandValue.getText().toString(),
                                        modelValue.getText().toString(),
                                        sizeValue.getText().toString(),
                                        0,
                                        MiscUtils.parseInt(mileageValue.getText().toString()),
                                        0,
                                        auto.uid,
                                        0
                                );
                            }
                        });
                    } else {
                        App.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The update covers subtype and text fields but not type, which
                                // onCreate locks in edit mode by disabling the type field.
                                repository.updateGarage(
                                        String.valueOf(itemSubtype),
                                        noteValue.getText().toString(),
                                        tireBrandValue.getText().toString(),
                                        modelValue.getText().toString(),
                                        sizeValue.getText().toString(),
                                        MiscUtils.parseInt(mileageValue.getText().toString()),
                                        0,
                                        itemUid
                                );
                            }
                        });
                    }

                    // Starts a sync of the garage_items table once the posted write above has run.
                    App.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Queued after the insert or update post, so the sync runs once the
                            // write has been made.
                            SyncManager.syncTable(0, "garage_items", false, null);
                        }
                    });

                    // Hides the form and checks the box; the listener from initViews calls finish
                    // when the check animation ends.
                    App.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            contentLayout.setVisibility(View.GONE);
                            circleCheckBoxContainer.setVisibility(View.VISIBLE);
                            circleCheckBox.setChecked(true);
                        }
                    });
                }
            });

        } else if (v.getId() == R.id.what_to_add_container) {
            // Only two choices exist, so the popup position maps straight onto type 1 or 2.
            final List<String> items = new ArrayList<>();
            items.add(getString(R.string.garageItem_tires));
            items.add(getString(R.string.garageItem_disks));

            popupWindow = ActivityUtils.showStringPopup(this, v, items, new ActivityUtils.ItemSelectListener() {
                @Override
                public void onItemSelected(int which) {
                    // Popup position 0 gives type 1 (tires) and position 1 gives type 2 (disks).
                    // Type 0 means nothing has been chosen yet. Another type clears the subtype and
                    // size chosen for the old one.
                    if (itemType != which + 1) {
                        // For example, switching from tires with subtype 2 to disks resets the
                        // subtype to 0, which hides save until a disk subtype is picked.
                        itemSubtype = 0;
                        tireSeasonValue.setText(null);
                        sizeValue.setText(null);
                    }
                    itemType = which + 1;
                    whatToAddValue.setText(items.get(which));
                    // Refreshes the subtype label for the new type and the save button visibility.
                    updateViews();
                }
            });
        } else if (v.getId() == R.id.tire_season_container) {
            // The list depends on the type; with type 0 it stays empty.
            final List<String> items = new ArrayList<>();
            if (itemType == 1) {
                items.add(getString(R.string.garage_subtypes_1));
                items.add(getString(R.string.garage_subtypes_2));
                items.add(getString(R.string.garage_subtypes_3));
            } else if (itemType == 2) {
                items.add(getString(R.string.garage_subtypes_4));
                items.add(getString(R.string.garage_subtypes_5));
                items.add(getString(R.string.garage_subtypes_6));
            }

            popupWindow = ActivityUtils.showStringPopup(this, v, items, new ActivityUtils.ItemSelectListener() {
                @Override
                public void onItemSelected(int which) {
                    // Tire subtypes are numbered from 1, disk subtypes from 4
                    itemSubtype = (itemType == 2 ? 4 : 1) + which;
                    // For example, disks at position 1 give 4 + 1 = 5, which onCreate maps back to
                    // garage_subtypes_5 when the item is edited.
                    tireSeasonValue.setText(items.get(which));
                    updateViews();
                }
            });
        } else if (v.getId() == R.id.tire_brand_container) {
            // These containers pass a tap to their text field so the whole row is tappable.
            tireBrandValue.requestFocus();
        } else if (v.getId() == R.id.model_container) {
            modelValue.requestFocus();
        } else if (v.getId() == R.id.probeg_container) {
            mileageValue.requestFocus();
        } else if (v.getId() == R.id.note_container) {
            noteValue.requestFocus();
        } else if (v.getId() == R.id.size_container) {
            // A size cannot be picked without a type, since the columns depend on it; the type
            // field is marked instead and no dialog opens.
            whatToAddContainer.setError(false);

            if (itemType == 0) {
                whatToAddContainer.setError(true);
                return;
            }

            // One column per size part, each starting at its first value.
            MultiChoiceDialog.Choice[] choices = null;
            if (itemType == 1) {
                choices = new MultiChoiceDialog.Choice[]{
                        new MultiChoiceDialog.Choice(0, tireWidths),
                        new MultiChoiceDialog.Choice(0, tireProfiles),
                        new MultiChoiceDialog.Choice(0, tireDiameters)
                };
            } else if (itemType == 2) {
                choices = new MultiChoiceDialog.Choice[]{
                        new MultiChoiceDialog.Choice(0, rimWidths),
                        new MultiChoiceDialog.Choice(0, rimDiameters)
                };
            }

            // Any type other than 1 gets the disk title; this branch only runs with type 1 or 2.
            MultiChoiceDialog.Builder builder = new MultiChoiceDialog.Builder(this)
                    .setTitle(itemType == 1 ? R.string.garageItem_tireSize : R.string.garageItem_diskSize)
                    .setCallback(new MultiChoiceDialog.Callback() {
                        @Override
                        public void onSelected(int[] checked, int userIndex) {
                            // checked holds one chosen index per column, in the order the columns
                            // were built; parts are joined with " / ".
                            String newValue = "";
                            if (itemType == 1) {
                                newValue = tireWidths[checked[0]] + " / ";
                                newValue += tireProfiles[checked[1]] + " / ";
                                newValue += tireDiameters[checked[2]];
                            } else if (itemType == 2) {
                                newValue = rimWidths[checked[0]] + " / ";
                                newValue += rimDiameters[checked[1]];
                            }

                            sizeValue.setText(newValue);
                        }
                    });
            // The choices built above are handed to the dialog here, after the callback, before it
            // is shown.
            builder.setChoices(choices);
            builder.setColor(ContextCompat.getColor(this, R.color.white_text)).show();
        }
    }

    /**
     * Sets the layout and views, reads the uid, then loads the data off the main thread.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_add_tires_and_rims);
        initViews();

        itemUid = getIntent().getStringExtra("EXTRA_UID");

        repository = new GarageItemDao();

        // Reads the current car and, in edit mode, the stored item on dbQueue; type and subtype
        // are parsed here before any UI update is posted.
        App.dbQueue.execute(new Runnable() {
            @Override
            public void run() {
                auto = AppDatabase.getInstance().getCurrentAuto();

                if (!MiscUtils.isNullOrEmpty(itemUid)) {
                    final GarageItem item = repository.selectByUid(itemUid);
                    if (item != null) {
                        itemType = MiscUtils.parseInt(item.type);
                        itemSubtype = MiscUtils.parseInt(item.subtype);
                    }

                    App.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Edit mode shows the edit title and disables the type field so the
                            // type of an existing item stays fixed.
                            titleView.setText(R.string.garageItem_titleEdit);
                            whatToAddContainer.setEnabled(false);
                            whatToAddText.setVisibility(View.INVISIBLE);

                            // With no stored item the screen keeps the edit title but leaves every
                            // field blank.
                            if (item == null)
                                return;

                            // Maps stored codes to labels; a type or subtype code outside these
                            // values leaves its field empty.
                            if (item.type != null) {
                                if (item.type.equals("1")) {
                                    whatToAddValue.setText(R.string.garageItem_tires);
                                    if (item.subtype != null) {
                                        if (item.subtype.equals("1")) {
                                            tireSeasonValue.setText(R.string.garage_subtypes_1);
                                        } else if (item.subtype.equals("2")) {
                                            tireSeasonValue.setText(R.string.garage_subtypes_2);
                                        } else if (item.subtype.equals("3")) {
                                            tireSeasonValue.setText(R.string.garage_subtypes_3);
                                        }
                                    }
                                } else if (item.type.equals("2")) {
                                    whatToAddValue.setText(R.string.garageItem_disks);
                                    if (item.subtype != null) {
                                        if (item.subtype.equals("4")) {
                                            tireSeasonValue.setText(R.string.garage_subtypes_4);
                                        } else if (item.subtype.equals("5")) {
                                            tireSeasonValue.setText(R.string.garage_subtypes_5);
                                        } else if (item.subtype.equals("6")) {
                                            tireSeasonValue.setText(R.string.garage_subtypes_6);
                                        }
                                    }
                                }
                            }

                            // Loads the stored text and numbers into the fields so an unchanged
                            // save writes them back as they were.
                            tireBrandValue.setText(item.brand);
                            modelValue.setText(item.model);
                            sizeValue.setText(item.size);
                            mileageValue.setText(String.valueOf(item.probegCur));
                            noteValue.setText(item.comment);
                        }
                    });
                }

                // Runs in both modes after the load; the mileage label takes the car's distance
                // unit, and updateViews then matches the label and save button to the loaded type
                // and subtype.
                App.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mileageLabel.setText(String.format(getString(R.string.garageItem_probeg), AppDatabase.getDistanceUnit(auto)));
                        updateViews();
                    }
                });
            }
        });
    }
}
