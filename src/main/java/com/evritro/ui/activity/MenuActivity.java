/*
 * Shows the app's side menu: links to the autos, documents, reminders, pro-version and
 * button-settings screens, two display switches backed by app settings, a language picker, support
 * links, and account sign-in. The sign row opens either a logout dialog or a login dialog, and the
 * login dialog can open registration and password recovery. Each network reply is a list of
 * strings whose first element is a status code, and on success the user id, login, password value
 * and name are written to App settings. Login and logout both wipe local data and the database
 * cache, while registration may instead offer to upload existing local data. The four data stores
 * are created in onCreate and are read only to count records for that upload prompt.
 */
package com.evritro.ui.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import app.db.AppDatabase;
import app.db.AutoDao;
import app.db.ExpensesTable;
import app.db.GarageItemDao;
import app.db.UserReminders;

import app.network.ApiClient;
import app.network.ApiManager;
import app.network.PasswordHasher;
import app.network.SyncManager;

import dialog.DialogBuilder;

import app.util.IntentHelper;
import app.util.LocaleHelper;
import app.util.LogHelper;
import app.util.MiscUtils;
import app.util.ViewUtils;

import com.github.nitrico.stickyscrollview.StickyScrollView;
import com.evritro.App;
import com.evritro.R;
import com.evritro.ui.activity.alerts.AlertsActivity;
import com.evritro.ui.activity.autos.MyAutosActivity;
import com.evritro.ui.activity.documents.MyDocumentsActivity;
import com.evritro.ui.activity.proversion.ProVersionActivity;

import java.util.List;
import java.util.Locale;

/**
 * Serves as the click listener for every tappable row registered in initViews; onClick tells them
 * apart by view id.
 */
public class MenuActivity extends BaseActivity implements View.OnClickListener
{
    /**
     * View references are bound once in initViews, which needs the layout set by setContentView
     * first.
     */
    private ImageView closeButton;
    private TextView titleView;
    private TextView versionButton;
    private TextView myAutoButton;
    private TextView myDocsButton;
    private TextView mainButtonsSettingsButton;
    private TextView signButton;
    private SwitchCompat showPennySwitch;
    private SwitchCompat showMileageSwitch;
    private ViewGroup changeLangContainer;
    private TextView supportButton;
    private TextView remindersButton;
    private TextView vkButton;

    private TextView versionValueView;

    /**
     * Hidden in onResume once the pro flag is set; nothing in this class makes it visible again.
     */
    private TextView proVersionView;

    /**
     * The four stores are created in onCreate after initViews and are read only by the
     * registration sync prompt, to count local records.
     */
    private AutoDao autosStore;

    private ExpensesTable expensesStore;

    private UserReminders remindersStore;

    private GarageItemDao garageItemsStore;


    /**
     * Binds the menu views, registers this activity as their click listener, and wires the two
     * switches to settings. It must run after setContentView, as onCreate does, or the lookups
     * return null.
     */
    private void initViews() {
        closeButton = findViewById(R.id.close_btn);
        closeButton.setOnClickListener(this);
        titleView = findViewById(R.id.title);
        proVersionView = findViewById(R.id.pro_version);
        proVersionView.setOnClickListener(this);
        signButton = findViewById(R.id.sign);
        signButton.setOnClickListener(this);
        myAutoButton = findViewById(R.id.my_auto);
        myAutoButton.setOnClickListener(this);
        myDocsButton = findViewById(R.id.my_docs);
        myDocsButton.setOnClickListener(this);
        remindersButton = findViewById(R.id.reminders);
        remindersButton.setOnClickListener(this);
        mainButtonsSettingsButton = findViewById(R.id.main_buttons_settings);
        mainButtonsSettingsButton.setOnClickListener(this);
        showPennySwitch = findViewById(R.id.show_penny);
        showMileageSwitch = findViewById(R.id.show_milage);
        changeLangContainer = findViewById(R.id.change_lang_container);
        changeLangContainer.setOnClickListener(this);
        TextView lang = findViewById(R.id.lang);
        supportButton = findViewById(R.id.support);
        supportButton.setOnClickListener(this);
        // These two rows are not kept in fields; onClick matches them by id alone.
        findViewById(R.id.review_container).setOnClickListener(this);
        findViewById(R.id.websupport_container).setOnClickListener(this);
        vkButton = findViewById(R.id.vk);
        vkButton.setOnClickListener(this);
        versionButton = findViewById(R.id.version);
        versionButton.setOnClickListener(this);
        versionValueView = findViewById(R.id.version_value);
        StickyScrollView stickyScroll = findViewById(R.id.sticky);
        // The same version text is repeated in the support email body built in onClick, so the two
        // must change together.
        versionValueView.setText("2.4.11");

        // Each switch gets its stored state before its listener is attached, so setting the
        // initial state does not write the value back. Every later toggle writes the new state
        // straight to settings under the same key.
        showPennySwitch.setChecked(App.getSettings().getBoolean("SHOW_PENNY"));
        showPennySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                App.getSettings().putBoolean("SHOW_PENNY", isChecked);
            }
        });

        // The key is read and written with this exact spelling, so any other reader of the flag
        // must spell it the same way.
        showMileageSwitch.setChecked(App.getSettings().getBoolean("SHOW_MILLAGE"));
        showMileageSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                App.getSettings().putBoolean("SHOW_MILLAGE", isChecked);
            }
        });

    }

    /**
     * Confirms sign-out. Confirming removes the stored account keys, clears local data and the
     * database cache, then starts MainActivity in a fresh task; cancel only closes the dialog.
     */
    private void showLogoutDialog()
    {
        DialogBuilder dialog = new DialogBuilder(this, R.layout.dialog_logout);
        View dialogView = dialog.getContentView();
        Button logoutButton = dialogView.findViewById(R.id.logout);
        Button cancelButton = dialogView.findViewById(R.id.cancel);
        dialog.show();
        logoutButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                dialog.dismiss();
                // Every account-bound key is removed, including the pro flag and the push
                // registration state, so the next session starts without them.
                App.getSettings().remove("USER_ID");
                App.getSettings().remove("USER_PASS");
                App.getSettings().remove("USER_NAME");
                App.getSettings().remove("USER_LOGIN");
                App.getSettings().remove("IS_PRO_VERSION");
                App.getSettings().remove("RIBBON_PROMO_CLICKED");
                App.getSettings().remove("CAN_DOWNLOAD_ATTACHMENTS");
                App.getSettings().remove("PUSH_REGISTERED");
                App.getSettings().remove("MY_DOCUMENTS_SHOW_COUNTER");

                // Local data and the cache are cleared before MainActivity starts, so the new task
                // does not read the signed-out account's records.
                SyncManager.clearLocalData();
                AppDatabase.getInstance().clearCache();

                // NEW_TASK together with CLEAR_TASK drops every existing activity, this menu
                // included, so back navigation cannot return to screens of the old session;
                // NO_ANIMATION skips the transition.
                startActivity(new Intent(MenuActivity.this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION));
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });
    }

    /**
     * Asks for an email and sends a recovery request tagged with the android platform. The first
     * element of the reply picks the toast: EMAIL_NOTEXIST, OK or ERROR. Only OK also closes the
     * dialog; any other status, an empty list or an error leaves it open.
     */
    private void showRecoveryDialog() {
        DialogBuilder dialog = new DialogBuilder(this, R.layout.dialog_login_recovery);
        View dialogView = dialog.getContentView();
        final EditText email = dialogView.findViewById(R.id.email_edit);
        Button sendButton = dialogView.findViewById(R.id.send);
        Button cancelButton = dialogView.findViewById(R.id.cancel);
        dialog.show();
        sendButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                MenuActivity.this.enqueueRequest(ApiClient.getApiService().recoverPassword(email.getText().toString(), "android"), new ApiManager.Callback<List<String>>()
                {
                    @Override
                    public void onError(ApiManager.ErrorResult error) {}

                    @Override
                    public void onSuccess(ApiManager.Result<List<String>> result)
                    {
                        List<String> reply = result.data;
                        if (reply != null && !reply.isEmpty())
                        {
                            String status = reply.get(0);
                            if (status.equals("EMAIL_NOTEXIST"))
                            {
                                ViewUtils.showToastById(App.getInstance(), R.string.error_wrongEmailFormat);
                            }
                            else if (status.equals("OK"))
                            {
                                ViewUtils.showToastById(App.getInstance(), R.string.forgot_emailSent);
                                dialog.dismiss();
                            }
                            else if (status.equals("ERROR"))
                            {
                                ViewUtils.showToastById(App.getInstance(), R.string.error_unknown);
                            }
                        }
                    }
                });
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });
    }
    /**
     * Registers with name, login and password. On OK the reply is read by position: index 1 is the
     * user id, 2 the login and 4 the stored password value, so a successful reply needs at least
     * five elements. USER_EXIST and ERROR show toasts, and any other status does nothing.
     */
    private void showRegisterDialog() {

        DialogBuilder dialog = new DialogBuilder(this, R.layout.dialog_login_reg);
        View dialogView = dialog.getContentView();
        final EditText name = dialogView.findViewById(R.id.name_edit);
        final EditText login = dialogView.findViewById(R.id.login_edit);
        final EditText pass = dialogView.findViewById(R.id.pass_edit);
        Button signButton = dialogView.findViewById(R.id.reg);
        Button cancelButton = dialogView.findViewById(R.id.cancel);
        dialog.show();
        signButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                MenuActivity.this.enqueueRequest(ApiClient.getApiService().register(login.getText().toString(), pass.getText().toString(), name.getText().toString()), new ApiManager.Callback<List<String>>()
                {
                    @Override
                    public void onError(ApiManager.ErrorResult error) {}

                    @Override
                    public void onSuccess(ApiManager.Result<List<String>> result)
                    {
                        List<String> reply = result.data;
                        if (reply != null && !reply.isEmpty())
                        {
                            String status = reply.get(0);
                            if (status.equals("OK"))
                            {
                                App.getSettings().putString("USER_PASS", reply.get(4));
                                App.getSettings().putLong("USER_ID", Long.parseLong(reply.get(1)));
                                App.getSettings().putString("USER_LOGIN", reply.get(2));
                                dialog.dismiss();
                                ViewUtils.showToastById(App.getInstance(), R.string.reg_registerDone);
                                // Local data exists: offer to upload it to the new account
                                if (AppDatabase.getInstance().getCurrentAuto() != null)
                                {
                                    // Builds one line per store after the found-data heading:
                                    // pending autos, all expenses, reminders and garage items,
                                    // each as its label directly followed by the count. For
                                    // example, three pending autos give the autos label followed
                                    // by 3, and the text ends with the sync question.
                                    String dataSummary = getString(R.string.sync_foundData) + "\n" + getString(R.string.sync_foundAutos) + autosStore.countPending() + "\n" + getString(R.string.sync_foundExpenses) + expensesStore.countAll() + "\n" + getString(R.string.sync_foundReminders) + remindersStore.count() + "\n" + getString(R.string.sync_foundGarageItems) + garageItemsStore.selectCount() + "\n" + getString(R.string.sync_doYouWantSync) + "?";
                                    final DialogBuilder syncDialog = new DialogBuilder(MenuActivity.this, R.layout.dialog_data_found);
                                    View syncView = syncDialog.getContentView();
                                    TextView textView = syncView.findViewById(R.id.text_textView);
                                    Button yesButton = syncView.findViewById(R.id.yes);
                                    Button cancelButton = syncView.findViewById(R.id.cancel);
                                    textView.setText(dataSummary);
                                    cancelButton.setOnClickListener(new View.OnClickListener()
                                    {
                                        public void onClick(View v)
                                        {
                                            syncDialog.dismiss();
                                        }
                                    });
                                    yesButton.setOnClickListener(new View.OnClickListener()
                                    {
                                        public void onClick(View v)
                                        {
                                            syncDialog.dismiss();
                                            ViewUtils.showToastById(App.getInstance(), R.string.sync_sync);
                                            // pushLocalChanges is called before syncAll, and then
                                            // the menu closes. Declining only closes the prompt
                                            // and keeps the menu open.
                                            SyncManager.pushLocalChanges();
                                            SyncManager.syncAll();
                                            MenuActivity.this.finish();
                                        }
                                    });
                                    // The prompt is shown only after both of its buttons are
                                    // wired. With no current auto, the register dialog is still
                                    // dismissed but no prompt appears and the menu stays open.
                                    syncDialog.show();
                                }

                            }
                            else if (status.equals("USER_EXIST"))
                            {
                                ViewUtils.showToastById(App.getInstance(), R.string.error_emailRegistered);
                            }
                            else if (status.equals("ERROR"))
                            {
                                ViewUtils.showToastById(App.getInstance(), R.string.error_unknown);
                            }
                        }
                    }
                });
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });

    }

    /**
     * Dispatches on the clicked view's id. Each row either closes the menu, starts a screen, opens
     * a dialog or fires an external intent.
     */
    @Override
    public void onClick(View v)
    {

        if (v.getId() == R.id.close_btn) {
            finish();
        }
        else if (v.getId() == R.id.pro_version) {
            startActivity(new Intent(this, ProVersionActivity.class));
        }
        else if (v.getId() == R.id.sign)
        {
            // A signed-in user gets only the logout confirmation; the login dialog is built only
            // for signed-out users.
            if (SyncManager.isLoggedIn()) {
                showLogoutDialog();
                return;
            }
            final DialogBuilder dialog = new DialogBuilder(this, R.layout.dialog_login);
            View dialogView = dialog.getContentView();
            final EditText login = dialogView.findViewById(R.id.login_edit);
            final EditText pass = dialogView.findViewById(R.id.pass_edit);
            Button loginButton = dialogView.findViewById(R.id.login);
            Button regButton = dialogView.findViewById(R.id.reg);
            Button recoveryButton = dialogView.findViewById(R.id.forgot);
            Button cancelButton = dialogView.findViewById(R.id.cancel);
            dialog.show();
            // Prefill test credentials in debug builds
            if(LogHelper.debugEnabled)
            {
                login.setText("tester@mail.example");
                pass.setText("PASSWORD_PLACEHOLDER");
            }
            loginButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    // The password goes through PasswordHasher before it is sent, and the request
                    // is tagged with the android platform.
                    MenuActivity.this.enqueueRequest(ApiClient.getApiService().login(login.getText().toString(), PasswordHasher.hash(pass.getText().toString()), "android"), new ApiManager.Callback<List<String>>()
                    {
                        @Override
                        public void onError(ApiManager.ErrorResult paramAnonymous2ErrorResult) {}

                        @Override
                        public void onSuccess(ApiManager.Result<List<String>> paramAnonymous2Result)
                        {
                            // Reply layout read here: 0 status, 1 user id, 2 login, 4 password
                            // value, 5 name and an optional 6 pro flag. NOAUTH and ERROR show
                            // toasts, and any other status does nothing.
                            List<String> local = paramAnonymous2Result.data;
                            if (local != null && !local.isEmpty())
                            {
                                String str = local.get(0);
                                if (str.equals("OK"))
                                {
                                    dialog.dismiss();
                                    App.getSettings().putString("USER_PASS", local.get(4));
                                    // A non-numeric id is printed and skipped, so USER_ID keeps
                                    // its previous value while the other keys are still saved.
                                    try
                                    {
                                        App.getSettings().putLong("USER_ID", Long.parseLong(local.get(1)));
                                    }
                                    catch (NumberFormatException ex)
                                    {
                                        ex.printStackTrace();
                                    }
                                    App.getSettings().putString("USER_LOGIN", local.get(2));
                                    App.getSettings().putString("USER_NAME", local.get(5));
                                    boolean isPro = false;
                                    // The pro flag is true only when a seventh element exists and
                                    // equals "1". A six-element reply, an empty value or any other
                                    // value stores false; for example, a reply ending in "0"
                                    // stores false.
                                    if (local.size() > 6 && !TextUtils.isEmpty(local.get(6))) {
                                        if (local.get(6).equals("1")) {
                                            isPro = true;
                                        }
                                    }
                                    App.getSettings().putBoolean("IS_PRO_VERSION", isPro);
                                    ViewUtils.showToastById(App.getInstance(), R.string.login_loginDone);

                                    // Local data and the cache are wiped before syncAll runs, so
                                    // the account's data replaces whatever was stored while signed
                                    // out. Unlike registration, login offers no upload.
                                    SyncManager.clearLocalData();
                                    AppDatabase.getInstance().clearCache();
                                    SyncManager.syncAll();
                                    finish();
                                }
                                else if (str.equals("NOAUTH")) {
                                    ViewUtils.showToastById(App.getInstance(), R.string.error_wrongEmailPass);
                                }
                                else if (str.equals("ERROR")) {
                                    ViewUtils.showToastById(App.getInstance(), R.string.error_unknown);
                                }
                            }
                        }
                    });

                }
            });
            // Registration and recovery open their own dialogs on top of the login dialog, which
            // is not dismissed and stays open underneath.
            regButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    openRegisterDialog(MenuActivity.this);
                }
            });
            recoveryButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    openRecoveryDialog(MenuActivity.this);
                }
            });
            cancelButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    dialog.dismiss();
                }
            });
        }

        else if (v.getId() == R.id.my_auto) {
            startActivity(new Intent(this, MyAutosActivity.class));
        }
        else if (v.getId() == R.id.my_docs) {
            startActivity(new Intent(this, MyDocumentsActivity.class));
        }
        else if (v.getId() == R.id.main_buttons_settings) {
            startActivity(new Intent(this, SettingsMainButtonsActivity.class));
        }
        else if (v.getId() == R.id.change_lang_container) {

            // Offers the two languages other than the persisted one, each labelled with its
            // language string looked up in that language's own locale.
            final DialogBuilder dialog = new DialogBuilder(this, R.layout.dialog_change_lang);
            View dialogView = dialog.getContentView();
            Button btnLang1 = dialogView.findViewById(R.id.btnLang1);
            Button btnLang2 = dialogView.findViewById(R.id.btnLang2);
            Button cancel = dialogView.findViewById(R.id.cancel);
            dialog.show();

            // Any persisted value other than en or ru, such as uk, falls through to the last
            // branch, which offers en and ru.
            if (LocaleHelper.getPersistedLanguage(this).equals("en"))
            {
                btnLang1.setText(LocaleHelper.getLocalizedString(new Locale("ru"),R.string.language,this));
                btnLang2.setText(LocaleHelper.getLocalizedString(new Locale("uk"),R.string.language,this));
                btnLang1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        // The locale is set on the application context before restart() is called,
                        // and the dialog is dismissed first. The other language buttons below
                        // follow the same order.
                        LocaleHelper.setLocale(App.getInstance(), "ru");
                        restart();
                    }
                });
                btnLang2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        LocaleHelper.setLocale(App.getInstance(), "uk");
                        restart();
                    }
                });
            } else if (LocaleHelper.getPersistedLanguage(this).equals("ru")) {
                btnLang1.setText(LocaleHelper.getLocalizedString(new Locale("en"),R.string.language,this));
                btnLang2.setText(LocaleHelper.getLocalizedString(new Locale("uk"),R.string.language,this));
                btnLang1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        LocaleHelper.setLocale(App.getInstance(), "en");
                        restart();
                    }
                });
                btnLang2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        LocaleHelper.setLocale(App.getInstance(), "uk");
                        restart();
                    }
                });
            }
            else
            {
                btnLang1.setText(LocaleHelper.getLocalizedString(new Locale("en"),R.string.language,this));
                btnLang2.setText(LocaleHelper.getLocalizedString(new Locale("ru"),R.string.language,this));
                btnLang1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        LocaleHelper.setLocale(App.getInstance(), "en");
                        restart();
                    }
                });
                btnLang2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        LocaleHelper.setLocale(App.getInstance(), "ru");
                        restart();
                    }
                });
            }
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });

        }
        else if (v.getId() == R.id.reminders) {
            startActivity(new Intent(this, AlertsActivity.class));
        }
        else if (v.getId() == R.id.support) {
            // Opens an email draft whose body appends the stored account id, the app version, the
            // Android release and the device name after a separator line.
            IntentHelper.sendEmail(MenuActivity.this, "support@app.example", "Запрос", "\n------\nAccount: "+App.getSettings().getLong("USER_ID")+"\nApp ver.: 2.4.11\nAndroid version.: "+Build.VERSION.RELEASE+"\nDevice: "+ MiscUtils.getDeviceName());
        }
        else if (v.getId() == R.id.review_container) {
            IntentHelper.openMarket(this);
        }
        else if (v.getId() == R.id.vk) {
            IntentHelper.openUrl(MenuActivity.this, "https://vk.com/example_community");
        }
        else if (v.getId() == R.id.websupport_container) {
            IntentHelper.openUrl(MenuActivity.this, "https://helpdesk.example/support/home");
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);
        initViews();
        // The stores are created here, after initViews. The registration prompt only opens from a
        // click, so they already exist by the time it reads them.
        this.autosStore = new AutoDao();
        this.expensesStore = new ExpensesTable();
        this.remindersStore = new UserReminders();
        this.garageItemsStore = new GarageItemDao();
        boolean loggedIn = SyncManager.isLoggedIn();
        // The greeting shows only when logged in.
        this.titleView.setVisibility(loggedIn ? View.VISIBLE : View.GONE);
        if (loggedIn)
        {
            String name = App.getSettings().getString("USER_NAME");
            // With a stored name the title is the greeting string followed by a comma, a space and
            // the name; an empty name leaves just the greeting.
            titleView.setText(new StringBuilder().append(getString(R.string.all_hello)).append(TextUtils.isEmpty(name) ? "" : ", "+name).toString());
        }
        // The label reflects the sign-in state at creation only; onResume does not refresh it.
        this.signButton.setText(!loggedIn ? R.string.settings_loginReg : R.string.settings_logoff);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Replaces the exit transition with a slide-down while the menu is leaving.
        overridePendingTransition(0, R.anim.slide_out_down);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
        // Only hides the row. When the flag is false, the row keeps whatever visibility it already
        // had.
        if (App.getSettings().getBoolean("IS_PRO_VERSION"))
            proVersionView.setVisibility(View.GONE);
    }

    /**
     * Static entry points that forward to the private dialog methods; the login dialog's buttons
     * call them with this activity.
     */
    static void openRecoveryDialog(MenuActivity activity)
    {
        activity.showRecoveryDialog();
    }

    static void openRegisterDialog(MenuActivity activity)
    {
        activity.showRegisterDialog();
    }
}
