/*
 * Screen for adding a new auto or editing a stored one; the mode depends on whether the Intent
 * carries a non-empty EXTRA_UID. onCreate builds the views and then loads the currency list on
 * App.dbQueue, plus the stored Auto in edit mode, and posts the results to App.mainHandler to fill
 * the form. A tap on a row either focuses its edit field or opens a dialog or popup, and the
 * callback stores the chosen brand, model, fuel type, currency or units in fields. Save checks
 * that a brand and a fuel type are set, then hands a SaveAutoTask to App.dbQueue. That task and
 * its helpers read the form back through the package-private getters, and the screen closes when
 * the saved check animation ends.
 */
package com.evritro.ui.activity.autos;

import android.animation.Animator;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.db.AppDatabase;
import app.db.AutoBrandTable;
import app.db.AutoDao;
import app.db.AutoModelTable;
import app.db.CurrencyDao;
import app.db.ExpensesTable;
import app.db.PowerTypeDao;

import app.util.FileNameUtil;
import app.util.MiscUtils;
import app.util.PermissionHelper;
import app.util.ViewUtils;

import com.evritro.App;
import com.evritro.R;
import com.evritro.ui.activity.ActivityUtils;
import com.evritro.ui.activity.BaseActivity;
import com.evritro.ui.widget.CircleCheckBox;
import com.evritro.ui.widget.ErrorIndicator;
import com.evritro.ui.widget.OpenSansRegularEditText;
import com.evritro.ui.widget.OpenSansRegularTextView;

import model.Auto;
import model.AutoBrand;
import model.AutoModel;
import model.Currency;
import model.FuelType;

import androidx.core.content.ContextCompat;

import dialog.MultiChoiceDialog;

import media.Attachment;

import picker.ImagePicker;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.AbstractList;
import java.util.ArrayList;

/**
 * One click listener serves every row and button; onClick dispatches on the view id.
 */
public class AddOrEditAutoActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code passed to ImagePicker.start and matched again in onActivityResult.
     */
    private static final int PICK_IMAGE_ID = 1;
    private OpenSansRegularTextView currencyValue;
    private OpenSansRegularTextView fuelTypeValue;
    private OpenSansRegularTextView markValue;
    private OpenSansRegularEditText modelValue;
    private OpenSansRegularEditText yearValue;
    private OpenSansRegularEditText mileageValue;
    private OpenSansRegularEditText vinCodeValue;
    private OpenSansRegularEditText noteValue;
    private OpenSansRegularTextView unitsValue;
    private ImageView avatarImage;
    private View contentView;
    private ViewGroup circleCheckBoxContainer;
    private CircleCheckBox circleCheckBox;

    private LinearLayout modelContainer;
    private LinearLayout markContainer;
    private LinearLayout yearContainer;
    private LinearLayout mileageContainer;
    private LinearLayout fuelContainer;
    private LinearLayout currencyContainer;
    private LinearLayout unitsContainer;
    private LinearLayout vinCodeContainer;
    private LinearLayout noteContainer;
    private LinearLayout changeAvatarContainer;
    private View modelImage;

    private ImageView closeButton;
    private OpenSansRegularTextView saveButton;
    /**
     * Holds the images from the last pick and is passed back to the picker as its preselection.
     * Each successful result replaces it, and only its first entry becomes the avatar.
     */
    private ArrayList<Attachment> selectedMedia = new ArrayList<>();
    private PermissionHelper permissionHelper;
    /**
     * Base name of the avatar file: the auto's uid in edit mode, or a random string for a new
     * auto. buildAvatarFileName turns it into the file name, and InsertAutoTask passes the same
     * string to insertAuto.
     */
    private String avatarFileName;
    /**
     * The chosen currency code: it is set from Currency.code and saved as the currency.
     */
    private String selectedCurrencyCode;
    /**
     * Taken from EXTRA_UID. Null or empty means a new auto is being added; any other value selects
     * edit mode.
     */
    private String autoUid;
    /**
     * The DAOs are created in onCreate. Brand, model and fuel lookups in onClick run on the UI
     * thread, while the currency and auto loads run on App.dbQueue.
     */
    private CurrencyDao currencyDao;
    /**
     * Stays null for a new auto. In edit mode it is set by the background load in onCreate.
     */
    private Auto auto;
    private PowerTypeDao fuelTypeDao;
    /**
     * Required before save. It is set by the fuel popup or loaded with the auto, and the save
     * tasks store id 0 when it is null.
     */
    private FuelType selectedFuelType;
    private AutoModelTable modelDao;
    /**
     * Set by the brand dialog or loaded with the auto. The model picker will not open until it is
     * set.
     */
    private AutoBrand selectedBrand;
    private AutoDao autoDao;
    /**
     * Model picked from the brand's list. It is null when the model was only typed, and then the
     * save tasks store model id 0.
     */
    private AutoModel selectedModel;
    private AutoBrandTable brandDao;
    /**
     * Distance unit code, either "km" or "mi". Add mode starts with "km"; edit mode copies it from
     * auto.metric.
     */
    private String distanceUnit;
    /**
     * Preselected index for the units dialog: 0 for "km" and 1 for anything else. It is recomputed
     * from distanceUnit each time the dialog opens.
     */
    private int distanceUnitIndex;
    /**
     * Same rule for volume: 0 for "l" and 1 otherwise, paired with volumeUnit ("l" or "gal").
     */
    private int volumeUnitIndex;
    private String volumeUnit;
    /**
     * Filled on App.dbQueue in onCreate and read on the UI thread by the currency dialog. Both
     * lists share indexes, so a dialog index selects the matching Currency.
     */
    final AbstractList<Currency> currencies = new ArrayList<>();
    final AbstractList<String> currencyNames = new ArrayList<>();
    /**
     * Used only by UpdateExpensesCurrencyTask, which calls updateCurrency.
     */
    private ExpensesTable expensesTable;

    /**
     * Example: uid "abc" gives "auto-abc.png". The same name is used when copying a picked image
     * and when loading the avatar in edit mode.
     */
    public static String buildAvatarFileName(String auto_uid) {
        return "auto-" + auto_uid + ".png";
    }

    /**
     * Avatars are kept in an AutoAvatars subfolder of the external directory that FileNameUtil
     * returns.
     */
    public static File getAvatarDirectory() {
        return new File(FileNameUtil.getExternalDir(App.getInstance()) + "/AutoAvatars/");
    }

    /**
     * Looks up the views and makes this activity the click listener of each tappable row and
     * button. It must run after setContentView, as it does in onCreate.
     */
    private void initViews() {
        closeButton = (ImageView) findViewById(R.id.close_btn);
        closeButton.setOnClickListener(this);

        TextView title = (OpenSansRegularTextView) findViewById(R.id.title);

        saveButton = (OpenSansRegularTextView) findViewById(R.id.save);
        saveButton.setOnClickListener(this);

        FrameLayout toolbarContainer = (FrameLayout) findViewById(R.id.toolbar_container);
        contentView = findViewById(R.id.content);

        TextView mark = (OpenSansRegularTextView) findViewById(R.id.mark);
        markValue = (OpenSansRegularTextView) findViewById(R.id.mark_value);
        markContainer = (LinearLayout) findViewById(R.id.mark_container);
        markContainer.setOnClickListener(this);

        TextView model = (OpenSansRegularTextView) findViewById(R.id.model);
        modelValue = (OpenSansRegularEditText) findViewById(R.id.model_value);
        modelImage = findViewById(R.id.model_img);
        modelImage.setOnClickListener(this);

        TextView year = (OpenSansRegularTextView) findViewById(R.id.year);
        yearValue = (OpenSansRegularEditText) findViewById(R.id.year_value);
        yearContainer = (LinearLayout) findViewById(R.id.year_container);
        yearContainer.setOnClickListener(this);

        TextView mileage = (OpenSansRegularTextView) findViewById(R.id.mileage);
        mileageValue = (OpenSansRegularEditText) findViewById(R.id.mileage_value);
        mileageContainer = (LinearLayout) findViewById(R.id.mileage_container);
        mileageContainer.setOnClickListener(this);

        TextView fuelType = (OpenSansRegularTextView) findViewById(R.id.fuel_type);
        fuelTypeValue = (OpenSansRegularTextView) findViewById(R.id.fuel_type_value);
        fuelContainer = (LinearLayout) findViewById(R.id.fuel_container);
        fuelContainer.setOnClickListener(this);

        TextView currency = (OpenSansRegularTextView) findViewById(R.id.currency);
        currencyValue = (OpenSansRegularTextView) findViewById(R.id.currency_value);
        currencyContainer = (LinearLayout) findViewById(R.id.currency_container);
        currencyContainer.setOnClickListener(this);

        TextView units = (OpenSansRegularTextView) findViewById(R.id.units);
        unitsValue = (OpenSansRegularTextView) findViewById(R.id.units_value);
        unitsContainer = (LinearLayout) findViewById(R.id.units_container);
        unitsContainer.setOnClickListener(this);

        TextView changeAvatarText = (OpenSansRegularTextView) findViewById(R.id.change_avatar);
        changeAvatarContainer = (LinearLayout) findViewById(R.id.change_avatar_container);
        changeAvatarContainer.setOnClickListener(this);

        TextView vinCode = (OpenSansRegularTextView) findViewById(R.id.vin_code);
        vinCodeValue = (OpenSansRegularEditText) findViewById(R.id.vin_code_value);
        vinCodeContainer = (LinearLayout) findViewById(R.id.vin_code_container);
        vinCodeContainer.setOnClickListener(this);

        TextView note = (OpenSansRegularTextView) findViewById(R.id.note);
        noteValue = (OpenSansRegularEditText) findViewById(R.id.note_value);
        noteContainer = (LinearLayout) findViewById(R.id.note_container);
        noteContainer.setOnClickListener(this);
        modelContainer = (LinearLayout) findViewById(R.id.model_container);
        modelContainer.setOnClickListener(this);

        circleCheckBoxContainer = (ViewGroup) findViewById(R.id.circle_check_box_container);
        circleCheckBox = (CircleCheckBox) findViewById(R.id.circle_check_box);
        // Only the end of the animation matters here; the other callbacks stay empty.
        circleCheckBox.setAnimatorListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Close the screen once the "saved" check animation has finished
                AddOrEditAutoActivity.this.finish();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        // The form starts visible and the check container hidden. ShowSavedTask swaps the two
        // after a save.
        contentView.setVisibility(View.VISIBLE);
        circleCheckBoxContainer.setVisibility(View.GONE);

        avatarImage = (ImageView) findViewById(R.id.avatar_image);
    }

    /**
     * Pass a null or empty uid to add an auto, or a stored uid to edit it. Example: start(this,
     * null) opens add mode with km and litres preselected.
     */
    public static void start(Activity activity, String auto_uid) {
        Intent intent = new Intent(activity, AddOrEditAutoActivity.class)
                .putExtra("EXTRA_UID", auto_uid);
        activity.startActivity(intent);
    }

    /**
     * Opens the picker with camera and folder mode on and the previous selection preselected. The
     * result arrives in onActivityResult under PICK_IMAGE_ID.
     */
    private void openImagePicker() {
        ImagePicker.with(AddOrEditAutoActivity.this)
                .setFolderMode(true)
                .setFolderTitle("Folder")
                .setEmptyMessage("Tap to select")
                .setShowCamera(true)
                .setCameraTitle("Camera")
                .setSelectedImages(selectedMedia)
                .start(PICK_IMAGE_ID);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful pick that returns data is handled here. Other results, including a
        // cancelled pick, go to the superclass.
        if (requestCode == PICK_IMAGE_ID && resultCode == RESULT_OK && data != null) {
            selectedMedia = ImagePicker.getSelectedImages(data);

            // Uses the first picked image: it is shown in the avatar view and copied into the
            // avatar directory as buildAvatarFileName(avatarFileName). Every later pick for the
            // same auto therefore targets the same file name.
            if (selectedMedia != null && !selectedMedia.isEmpty()) {
                String path = selectedMedia.get(0).getPath();
                Glide.with(this).load(path)
                    .centerCrop()
                    .into(avatarImage);
                FileNameUtil.copyFile(new File(path), getAvatarDirectory(), buildAvatarFileName(avatarFileName));
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the clicked view's id; ids not listed below do nothing.
        if (view.getId() == R.id.close_btn) {
            finish();
        } else if (view.getId() == R.id.save) {
            ((ErrorIndicator)markContainer).setError(false);
            // Save needs a brand, checked by the text shown, and a fuel type. The first missing
            // one is flagged and the save stops there.
            if (markValue.getText().length() == 0) {
                ((ErrorIndicator)markContainer).setError(true);
                return;
            }
            if ((null == selectedFuelType)) {
                ((ErrorIndicator)fuelContainer).setError(true);
                return;
            }
            // Year, mileage, vin and note are read here on the UI thread. The other fields are
            // read through the getters when the queued tasks run.
            ViewUtils.hideKeyboard(this);
            int year = MiscUtils.parseInt(yearValue.getText().toString());
            int mileage = MiscUtils.parseInt(mileageValue.getText().toString());
            String vin = vinCodeValue.getText().toString();
            String note = noteValue.getText().toString();
            // The database work and the switch to the saved view both happen later, through
            // SaveAutoTask on App.dbQueue.
            App.dbQueue.execute(new SaveAutoTask(this, year, mileage, vin, note));
            
        } else if (view.getId() == R.id.model_container) {
            Log.d("AddOrEditAutoActivity", "model_container clicked");
            // The model text is typed freely; the model list opens only from model_img.
            modelValue.requestFocus();
        } else if (view.getId() == R.id.mark_container) {
            // Loads all brands sorted by name on the UI thread. autoBrands and autoBrandsStr are
            // filled in the same order, so one dialog index selects both the name and the
            // AutoBrand.
            Cursor autoBrandCursor = brandDao.selectAllSortedByBrand();
            AbstractList<AutoBrand> autoBrands = new ArrayList<>();
            AbstractList<String> autoBrandsStr = new ArrayList<>();
            // Only id, uid and brand are kept on each AutoBrand.
            for (autoBrandCursor.moveToFirst(); !autoBrandCursor.isAfterLast(); autoBrandCursor.moveToNext()) {
                AutoBrand brand = new AutoBrand();
                brand.id = autoBrandCursor.getLong(autoBrandCursor.getColumnIndex("id"));
                brand.uid = autoBrandCursor.getString(autoBrandCursor.getColumnIndex("uid"));
                autoBrandCursor.getString(autoBrandCursor.getColumnIndex("checksum"));
                autoBrandCursor.getInt(autoBrandCursor.getColumnIndex("sync"));
                autoBrandCursor.getLong(autoBrandCursor.getColumnIndex("user_id"));
                brand.brand = autoBrandCursor.getString(autoBrandCursor.getColumnIndex("brand"));
                autoBrands.add(brand);
                autoBrandsStr.add(brand.brand);
                Log.i("AddOrEditAutoActivity", "id = " + brand.id + "; Brand: " + brand.brand + "; uid: " + brand.uid);
            }
            autoBrandCursor.close();

            new MultiChoiceDialog.Builder(this)
                    .setTitle(R.string.autoEditViewCtrlr_chooseBrand)
                    .setCallback(new MultiChoiceDialog.Callback() {

                        @Override
                        public void onSelected(int[] selectedIndexes, int selectedIndex) {
                            // The dialog has a single choice group, so selectedIndexes[0] is the
                            // index of the chosen brand.
                            markValue.setText(autoBrandsStr.get(selectedIndexes[0]));
                            selectedBrand = autoBrands.get(selectedIndexes[0]);
                            ((ErrorIndicator)markContainer).setError(false);
                        }
                    })
                    .setChoices(new MultiChoiceDialog.Choice(0, autoBrandsStr))
                    .setColor(ContextCompat.getColor(this, R.color.white_text))
                    .show();
        } else if (view.getId() == R.id.model_img) {
            // Models are listed per brand, so without a brand the brand row is flagged instead.
            if (null == selectedBrand) {
                ((ErrorIndicator)markContainer).setError(true);
                return;
            }
            Log.i("AddOrEditAutoActivity", "id: " + selectedBrand.id + "; uid: " + selectedBrand.uid);
            // Models are looked up by the brand's uid, not by its numeric id.
            Cursor autoModelCursor = modelDao.selectByBrandId(String.valueOf(selectedBrand.uid));
            Log.i("AddOrEditAutoActivity", "count of models for Brand: " + selectedBrand.id + " = " + autoModelCursor.getCount());
            // autoModels runs parallel to autoModelNames.
            AbstractList<AutoModel> autoModels = new ArrayList<>();
            AbstractList<String> autoModelNames = new ArrayList<>();
            // Only id, brand_id and model are kept on each AutoModel.
            for (autoModelCursor.moveToFirst(); !autoModelCursor.isAfterLast(); autoModelCursor.moveToNext()) {
                AutoModel model = new AutoModel();
                model.id = autoModelCursor.getLong(autoModelCursor.getColumnIndex("id"));
                autoModelCursor.getString(autoModelCursor.getColumnIndex("uid"));
                model.brandId = autoModelCursor.getString(autoModelCursor.getColumnIndex("brand_id"));
                model.model = autoModelCursor.getString(autoModelCursor.getColumnIndex("model"));
                autoModelCursor.getString(autoModelCursor.getColumnIndex("checksum"));
                autoModelCursor.getInt(autoModelCursor.getColumnIndex("sync"));
                autoModelCursor.getLong(autoModelCursor.getColumnIndex("user_id"));
                autoModels.add(model);
                autoModelNames.add(model.model);
                Log.i("AddOrEditAutoActivity", "id = " + model.id + "; Model: " + model.brandId + "; model parent: " + model.model);
            }
            autoModelCursor.close();
            Log.i("AddOrEditAutoActivity", "autoModelNames = " + autoModelNames.toString());

            new MultiChoiceDialog.Builder(this)
                    .setTitle(R.string.autoEditViewCtrlr_chooseModel)
                    .setCallback(new MultiChoiceDialog.Callback() {

                        @Override
                        public void onSelected(int[] selectedIndexes, int selectedIndex) {
                            // Picking a model fills the editable model field. If that text is
                            // edited afterwards, the save tasks store it with model id 0.
                            selectedModel = autoModels.get(selectedIndexes[0]);
                            modelValue.setText(selectedModel.model);
                        }
                    }).setChoices(new MultiChoiceDialog.Choice(0, autoModelNames))
                    .setColor(ContextCompat.getColor(this, R.color.white_text))
                    .show();

        } else if (view.getId() == R.id.year_container) {
            // Rows that wrap an edit field only move focus into that field.
            yearValue.requestFocus();
        } else if (view.getId() == R.id.mileage_container) {
            mileageValue.requestFocus();
        } else if (view.getId() == R.id.fuel_container) {
            fuelTypeValue.requestFocus();

            // Fuel types come from fuelTypeDao on the UI thread, and each display label is taken
            // from string resources by id.
            Cursor cursor = fuelTypeDao.selectAll();

            final AbstractList<FuelType> powerTypes = new ArrayList<>();
            final AbstractList<String> powerTypesStr = new ArrayList<>();
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                FuelType type = new FuelType();
                type.id = cursor.getLong(cursor.getColumnIndex("id"));
                cursor.getString(cursor.getColumnIndex("uid"));
                type.name = cursor.getString(cursor.getColumnIndex("name"));
                cursor.getString(cursor.getColumnIndex("checksum"));
                cursor.getInt(cursor.getColumnIndex("sync"));
                cursor.getLong(cursor.getColumnIndex("user_id"));
                powerTypes.add(type);

                // Display names come from localized resources, keyed by the type id
                String typeName = null;
                // Ids 1 to 6 map to power_types_1 through power_types_6. Any other id leaves a
                // null label, which is still added so powerTypesStr stays index-aligned with
                // powerTypes.
                if (type.id == 1){
                    typeName = App.getInstance().getString(R.string.power_types_1);
                } else if (type.id == 2){
                    typeName = App.getInstance().getString(R.string.power_types_2);
                } else if (type.id == 3){
                    typeName = App.getInstance().getString(R.string.power_types_3);
                } else if (type.id == 4){
                    typeName = App.getInstance().getString(R.string.power_types_4);
                } else if (type.id == 5){
                    typeName = App.getInstance().getString(R.string.power_types_5);
                } else if (type.id == 6){
                    typeName = App.getInstance().getString(R.string.power_types_6);
                }

                powerTypesStr.add(typeName);
            }
            cursor.close();

            // The popup returns the index shared by powerTypes and powerTypesStr. Choosing an
            // entry sets selectedFuelType, which save requires.
            popupWindow = ActivityUtils.showStringPopup(this, view, powerTypesStr, new ActivityUtils.ItemSelectListener() {
                @Override
                public void onItemSelected(int which) {
                    selectedFuelType = powerTypes.get(which);
                    fuelTypeValue.setText(powerTypesStr.get(which));
                }
            });
        } else if (view.getId() == R.id.currency_container) {
            currencyValue.requestFocus();
            // The dialog lists currency names but stores the code at the same index of currencies,
            // and the row then shows that code.
            new MultiChoiceDialog.Builder(this)
                    .setTitle(R.string.autoEditViewCtrlr_chooseCurrency)
                    .setCallback(new MultiChoiceDialog.Callback() {
                        @Override
                        public void onSelected(int[] selectedIndexes, int selectedIndex) {
                            selectedCurrencyCode = currencies.get(selectedIndexes[0]).code;
                            currencyValue.setText(selectedCurrencyCode);
                        }
                    })
                    .setChoices(new MultiChoiceDialog.Choice(0, currencyNames))
                    .setColor(ContextCompat.getColor(this, R.color.white_text))
                    .show();
        } else if (view.getId() == R.id.units_container) {
            // Two choice groups, distance then volume, each with the metric unit at index 0. The
            // dialog opens at the indexes derived from the current unit codes.
            final AbstractList<String> distUnits = new ArrayList<>();
            distUnits.add(getString(R.string.metric_km));
            distUnits.add(getString(R.string.metric_miles));
            final AbstractList<String> volUnits = new ArrayList<>();
            volUnits.add(getString(R.string.metric_litres));
            volUnits.add(getString(R.string.metric_gallons));
            // Example: distanceUnit "mi" gives index 1, so miles is preselected. Any code other
            // than "km" or "l" also maps to index 1.
            distanceUnitIndex = distanceUnit.equals("km") ? 0 : 1;
            volumeUnitIndex = volumeUnit.equals("l") ? 0 : 1;
            new MultiChoiceDialog.Builder(this)
                    .setTitle(R.string.all_metricUnit)
                    .setCallback(new MultiChoiceDialog.Callback() {

                        @Override
                        public void onSelected(int[] selectedIndexes, int selectedIndex) {
                            // selectedIndexes holds one index per group, in order: [0] is distance
                            // and [1] is volume. Example: [1, 0] stores "mi" and "l" and shows
                            // miles / litres.
                            distanceUnitIndex = selectedIndexes[0];
                            distanceUnit = (distanceUnitIndex == 0) ? "km" : "mi";
                            volumeUnitIndex = selectedIndexes[1];
                            volumeUnit = (volumeUnitIndex == 0) ? "l" : "gal";
                            unitsValue.setText(distUnits.get(selectedIndexes[0]) + " / " + volUnits.get(selectedIndexes[1]));
                        }
                    })
                    .setChoices(new MultiChoiceDialog.Choice(distanceUnitIndex, distUnits),
                            new MultiChoiceDialog.Choice(volumeUnitIndex, volUnits))
                    .setColor(ContextCompat.getColor(this, R.color.white_text))
                    .show();

        } else if (view.getId() == R.id.change_avatar_container) {
            // Picking an image needs the storage permission. When it is missing, it is requested
            // with code 7, and the picker opens from onRequestPermissionsResult once the
            // permission is granted.
            if (!permissionHelper.hasPermissions()) {
                Log.i(getClass().getSimpleName(), "Some needed permissions are missing. Requesting them.");
                permissionHelper.requestPermissions(7);
            } else {
                openImagePicker();
            }
        } else if (view.getId() == R.id.vin_code_container) {
            vinCodeValue.requestFocus();
        } else if (view.getId() == R.id.note_container) {
            noteValue.requestFocus();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView must come before initViews, which looks up the views from this layout.
        super.setContentView(R.layout.activity_add_or_edit_auto);
        initViews();
        // The uid fixes the mode for the life of this screen. The DAOs are created before the
        // background loads below use them.
        autoUid = getIntent().getStringExtra("EXTRA_UID");
        currencyDao = new CurrencyDao();
        autoDao = new AutoDao();
        brandDao = new AutoBrandTable();
        fuelTypeDao = new PowerTypeDao();
        modelDao = new AutoModelTable();
        expensesTable = new ExpensesTable();
        // Currencies load on App.dbQueue, and the UI is touched only in the runnable posted to
        // App.mainHandler.
        App.dbQueue.execute(new Runnable() {
            @Override
            public void run() {
                Cursor currencyCursor = currencyDao.selectAll();
                // Only code, disp and name are kept on each Currency; both lists are appended in
                // the same order.
                for (currencyCursor.moveToFirst(); !currencyCursor.isAfterLast(); currencyCursor.moveToNext()) {
                    Currency currency = new Currency();
                    currencyCursor.getLong(currencyCursor.getColumnIndex("id"));
                    currencyCursor.getString(currencyCursor.getColumnIndex("uid"));
                    currency.code = currencyCursor.getString(currencyCursor.getColumnIndex("code"));
                    currency.disp = currencyCursor.getString(currencyCursor.getColumnIndex("disp"));
                    currency.name = currencyCursor.getString(currencyCursor.getColumnIndex("name"));
                    currencyCursor.getInt(currencyCursor.getColumnIndex("ord"));
                    currencyCursor.getString(currencyCursor.getColumnIndex("checksum"));
                    currencyCursor.getInt(currencyCursor.getColumnIndex("sync"));
                    currencyCursor.getLong(currencyCursor.getColumnIndex("user_id"));
                    currencies.add(currency);
                    currencyNames.add(currency.name);
                }
                currencyCursor.close();
                App.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // In add mode the first currency is preselected; in edit mode the other
                        // load sets the stored currency instead. With no currencies the field
                        // stays empty and selectedCurrencyCode stays null.
                        if (MiscUtils.isNullOrEmpty(autoUid) && currencies.size() > 0) {
                            currencyValue.setText(selectedCurrencyCode = currencies.get(0).code);
                        }
                    }
                });
            }
        });
        if (!MiscUtils.isNullOrEmpty(autoUid)) {
            App.dbQueue.execute(new Runnable() {
                @Override
                public void run() {
                    // Runs on App.dbQueue. It loads the auto and then its brand, fuel type and
                    // model by their stored ids before posting the form fill to the UI thread.
                    auto = autoDao.selectByUid(autoUid);
                    avatarFileName = auto.uid;
                    selectedBrand = AppDatabase.findAutoBrand(auto.brandId);
                    selectedFuelType = fuelTypeDao.selectById(auto.powerTypeId);
                    selectedModel = modelDao.selectById(auto.modelId);
                    App.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Brand and fuel type are shown only when their lookups returned a
                            // row. The model text comes from the auto itself, not from
                            // selectedModel.
                            String units = AppDatabase.getDistanceUnit(auto) + " / " + AppDatabase.getVolumeUnit(auto);
                            if (null != selectedBrand) markValue.setText(selectedBrand.brand);
                            modelValue.setText(auto.model);
                            yearValue.setText(String.valueOf(auto.year));
                            mileageValue.setText(String.valueOf(auto.probegCur));
                            if (null != selectedFuelType) fuelTypeValue.setText(selectedFuelType.name);
                            // The stored code becomes the selection directly, whether or not it
                            // appears in the loaded currency list.
                            currencyValue.setText(selectedCurrencyCode = auto.currency);
                            // The unit codes are copied here so the units dialog and the save
                            // tasks start from the stored values.
                            distanceUnit = auto.metric;
                            volumeUnit = auto.metricVol;
                            unitsValue.setText(units);
                            vinCodeValue.setText(auto.vin);
                            noteValue.setText(auto.comment);
                            // An avatar is shown only if a file with this auto's name already
                            // exists in the avatar directory.
                            File avatarFile = new File(getAvatarDirectory(), buildAvatarFileName(avatarFileName));
                            if (avatarFile.exists()) {
                                Glide.with(AddOrEditAutoActivity.this).load(avatarFile).centerCrop().into(avatarImage);
                            }
                        }
                    });
                }
            });
        } else {
            // A new auto gets a random avatar name and km / litres as default units;
            // InsertAutoTask later stores all three.
            avatarFileName = MiscUtils.randomString();
            distanceUnit = "km";
            volumeUnit = "l";
            unitsValue.setText(getString(R.string.metric_km) + " / " + getString(R.string.metric_litres));
        }
        permissionHelper = new PermissionHelper(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i(getClass().getSimpleName(), "onRequestPermissionsResult");
        // The request code is not checked: any result that verifies opens the picker, and
        // otherwise a toast asks for the permission.
        if (permissionHelper.verifyPermissions(permissions, grantResults)) {
            openImagePicker();
        } else {
            Toast.makeText(this, "Please grant permissions to be able to select files", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        modelValue.clearFocus();
        yearValue.clearFocus();
        mileageValue.clearFocus();
        vinCodeValue.clearFocus();
        noteValue.clearFocus();
    }

    /**
     * These package-private getters are read by SaveAutoTask and the tasks it queues. They return
     * the values at the moment a task runs, not at the moment save was tapped.
     */
    String getAutoUid() {
        return autoUid;
    }

    /**
     * Null in add mode, and in edit mode until the background load has set it.
     */
    Auto getAuto() {
        return auto;
    }

    String getSelectedCurrencyCode() {
        return selectedCurrencyCode;
    }

    AutoDao getAutoDao() {
        return autoDao;
    }

    String getAvatarFileName() {
        return avatarFileName;
    }

    AutoBrand getSelectedBrand() {
        return selectedBrand;
    }

    AutoModel getSelectedModel() {
        return selectedModel;
    }

    FuelType getSelectedFuelType() {
        return selectedFuelType;
    }

    String getDistanceUnit() {
        return distanceUnit;
    }

    String getVolumeUnit() {
        return volumeUnit;
    }

    /**
     * The tasks read the model and year text through these views rather than from a copy taken at
     * save time.
     */
    OpenSansRegularEditText getModelValue() {
        return modelValue;
    }

    OpenSansRegularEditText getYearValue() {
        return yearValue;
    }

    ExpensesTable getExpensesTable() {
        return expensesTable;
    }

    View getContentView() {
        return contentView;
    }

    ViewGroup getCircleCheckBoxContainer() {
        return circleCheckBoxContainer;
    }

    CircleCheckBox getCircleCheckBox() {
        return circleCheckBox;
    }
}
