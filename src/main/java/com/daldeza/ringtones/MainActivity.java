/*
 * Shows a list of bundled sounds that the user can preview through a bound SoundPlayerService, and
 * can copy to public storage and register as the default ringtone, alarm or notification sound
 * through a context menu. onCreate wires up the drawer, the billing query, the ad banners and
 * interstitials, the list adapter and the service binding; onDestroy saves the launch counters,
 * stops playback and unbinds. A remove_ads flag in the default shared preferences, set from the
 * billing inventory, decides whether banners and interstitials are shown. Launch counts stored in
 * the same preferences decide when the rate dialog appears and whether a periodic reminder job is
 * scheduled. The adapter's click handlers and getView share playback state through positionInList
 * and previousView.
 */
package com.daldeza.ringtones;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.appbrain.AdId;
import com.appbrain.AppBrain;
import com.appbrain.InterstitialBuilder;
import com.evernote.android.job.JobRequest;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zdn35.billing.util.IabHelper;
import com.zdn35.billing.util.IabResult;
import com.zdn35.billing.util.Inventory;
import com.zdn35.billing.util.Purchase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Single activity holding all UI, ad, billing and playback state. The anonymous listeners and the
 * inner adapter read these fields directly, so admobBanner and adContainerFB must be assigned in
 * onCreate before any ad callback or onResume can use them.
 */
@SuppressWarnings("deprecation")
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    // My variables
    private SoundPlayerService nSoundService;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or onDestroy.
     * bindService delivers the connection asynchronously after onCreate returns, so nSoundService
     * may be used only while this is true.
     */
    private boolean isBound = false;
    private ListView list_main;
    /**
     * Index of the row whose sound is playing, or -1 when nothing plays. getView uses it to draw
     * the pause icon on that row, and the play-button handler updates it.
     */
    private int positionInList = -1;
    /**
     * Play/pause icon tapped most recently. Each tap resets it to the play icon before drawing the
     * new state, so only one icon shows pause. getView reuses row views, so by then the stored
     * view may be displaying a different position.
     */
    private ImageView previousView;
    /**
     * Static copy of the application package name, filled in onCreate; it stays null until the
     * first onCreate runs.
     */
    public static String PACKAGE_NAME;
    /**
     * Billing helper, created only while ads are not removed. onDestroy sets it to null, so
     * billing callbacks that arrive late can detect disposal and return early.
     */
    protected IabHelper mHelper;
    /**
     * Whether the remove-ads purchase is owned. It is loaded from preferences in onCreate,
     * recomputed from the billing inventory, and reread from preferences by updateUi.
     */
    protected boolean isRemoveAds = false;

    // Share Preferences variables
    private SharedPreferences pref;
    /**
     * Preference key for launchNumber, written in onDestroy.
     */
    protected static String LAUNCH_NUMBER = "LAUNCH_NUMBER";
    /**
     * Preference key for controlLaunchNumber, the launch count at which the rate dialog is shown
     * next.
     */
    protected static String CONTROL_LAUNCH_NUMBER = "CONTROL_LAUNCH_NUMBER";
    /**
     * Starts at 1 on a fresh install and grows by one in each onDestroy, so the third onCreate
     * after install sees 3.
     */
    protected int launchNumber = 1;
    /**
     * Moves forward by 10 whenever the rate dialog is declined or cancelled. With the default of
     * 3, a refusal makes the dialog come back when launchNumber reaches 13.
     */
    protected int controlLaunchNumber = 3; // The first preview dialog must appear on the 3-rd launch.

    // AdMob variables:
    private AdView admobBanner;
    /**
     * One request object reused for the banner, the first interstitial load and every interstitial
     * reload in adMobInterestialAdListener.
     */
    private AdRequest admobRequest;
    private InterstitialAd admobInterstitial;
    /**
     * Counts play/pause taps in this activity instance. It is never reset, so it equals
     * INTERESTIAL_CONST on exactly one tap, and an interstitial is requested from this path at
     * most once per instance.
     */
    private int interestialCounter = 0;
    /**
     * Tap count that triggers the interstitial. With 10, the tenth tap calls displayInterstitial
     * and later taps do not.
     */
    public int INTERESTIAL_CONST = 10;

    // AppBrain interstitial
    private InterstitialBuilder appbrainInterstitialExit;

    // FaceBook Ad Network variables:
    private com.facebook.ads.AdView fbBanner;
    /**
     * Holds the Facebook banner. It is hidden when the AdMob banner loads and shown (unless ads
     * are removed) when the AdMob banner fails, so AdMob is the primary banner and Facebook the
     * fallback.
     */
    private LinearLayout adContainerFB;
    /**
     * Second-choice interstitial, used by displayInterstitial only when the AdMob one is not
     * loaded.
     */
    private com.facebook.ads.InterstitialAd fbInterstitial;

    // Firebase
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Orientation is requested before super.onCreate. Everything else comes after setContentView,
     * because the findViewById calls need the inflated layout. Preferences are read before
     * billing, ads and the rate check, since isRemoveAds and the launch counters control all
     * three.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set orientation depending on the device configuration
        if (getResources().getBoolean(R.bool.portrait_only))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        super.onCreate(savedInstanceState);

        // Full Screen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Ties the toolbar's navigation icon to the drawer. syncState, called after the listener
        // is added, makes the icon match the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        // Drawer item taps are handled in onNavigationItemSelected.
        navigationView.setNavigationItemSelectedListener(this);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Share Preferences
        pref = PreferenceManager.getDefaultSharedPreferences(this);
        // The cached purchase flag is read first, so ads can be hidden at once without waiting for
        // the asynchronous billing query.
        isRemoveAds = pref.getBoolean("remove_ads", false);

        // The defaults of 1 and 3 apply only when nothing has been stored yet, that is, before the
        // first onDestroy.
        launchNumber = pref.getInt(LAUNCH_NUMBER, 1);
        controlLaunchNumber = pref.getInt(CONTROL_LAUNCH_NUMBER, 3);

        // Remove Ads Billing
        if (!isRemoveAds) {
            // load encode public key
            String base64EncodedPublicKey = getResources().getString(R.string.b6_4EPK);

            // Billing is set up only while the cached flag says ads are not removed. Once the flag
            // is true, mHelper stays null for this instance.
            mHelper = new IabHelper(this, base64EncodedPublicKey);
            // Setup finishes asynchronously. The inventory query is chained inside the callback so
            // that it runs only after setup has succeeded.
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    // mHelper is null here if onDestroy disposed of the helper before setup
                    // finished; in that case nothing more is done.
                    if (!result.isSuccess() || mHelper == null)
                        return;

                    // Query the items we own
                    mHelper.queryInventoryAsync(mGotInventoryListener);
                }
            });
        }

        // Init AppBrain
        AppBrain.init(this);
        // Init AppBrain Interstitial before use Exit Interstitial
        appbrainInterstitialExit = InterstitialBuilder.create().setAdId(AdId.EXIT).setFinishOnExit(this).preload(this);

        // Admob
        admobRequest = new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .addTestDevice(getString(R.string.test_device_galaxy4))
                .addTestDevice(getString(R.string.test_device_galaxy5))
                .addTestDevice(getString(R.string.test_device_tab7)).build();
        admobBanner = findViewById(R.id.adView);
        // INVISIBLE rather than GONE keeps the banner's layout space. loadAd runs whatever the
        // flag says, and adMobBannerAdListener switches to the Facebook banner if the load fails.
        admobBanner.setVisibility(isRemoveAds ? View.INVISIBLE : View.VISIBLE);
        admobBanner.setAdListener(adMobBannerAdListener);
        admobBanner.loadAd(admobRequest);

        admobInterstitial = new InterstitialAd(this);
        admobInterstitial.setAdUnitId(getResources().getString(R.string.banner_ad_unit_id));
        admobInterstitial.setAdListener(adMobInterestialAdListener);
        // The first interstitial is loaded only when ads are not removed; later loads come from
        // adMobInterestialAdListener.onAdClosed.
        if (!isRemoveAds) {
            admobInterstitial.loadAd(admobRequest);
        }

        // Facebook Audience Network init
        fbBanner = new com.facebook.ads.AdView(this, getResources().getString(R.string.fb_banner_id)
                , getResources().getBoolean(R.bool.portrait_only) ? AdSize.BANNER_HEIGHT_50 : AdSize.BANNER_HEIGHT_90);
        // The banner height follows the same portrait_only flag as the orientation: 50 when
        // portrait-only, 90 otherwise. The banner is not loaded here; fbBanner.loadAd is called
        // only from the AdMob banner's failure callback.
        fbBanner.setAdListener(fbBannerAdListener);
        adContainerFB = findViewById(R.id.fb_container);
        adContainerFB.addView(fbBanner);
        // GONE takes the container out of the layout entirely when ads are removed.
        adContainerFB.setVisibility(isRemoveAds ? View.GONE : View.VISIBLE);

        // FaceBook Interstitial init
        fbInterstitial = new com.facebook.ads.InterstitialAd(this, getResources().getString(R.string.fb_interestitial_id));
        fbInterstitial.setAdListener(fbInterestitialAdListener);
        // Loaded whatever the flag says; displayInterstitial checks isRemoveAds before showing
        // anything.
        fbInterstitial.loadAd();

        PACKAGE_NAME = getApplicationContext().getPackageName();

        // Rate dialog
        Log.d("ZDNPLX", "launchNumber = " + launchNumber + ", controlLaunchNumber = " + controlLaunchNumber);
        // Equality rather than >=, so the dialog appears only on the launch that matches the
        // stored target. With launchNumber 3 and controlLaunchNumber 3 it shows; declining moves
        // the target to 13.
        if (launchNumber == controlLaunchNumber) {
            showRateUs5StarsDialog();
        }

        list_main = findViewById(R.id.myList);
        // Rows come from R.array.sounds_array. Tapping a row opens the context menu through
        // listListener, while the icon inside each row handles play and pause.
        list_main.setAdapter(new ListSoundAdapter(this));
        list_main.setOnItemClickListener(listListener);
        // Registering the list lets a long press on a row open context_menu.
        registerForContextMenu(list_main);

        Intent intentBind = new Intent(this, SoundPlayerService.class);
        // BIND_AUTO_CREATE creates the service if needed. nSoundService becomes usable only once
        // mConnection.onServiceConnected sets isBound.
        bindService(intentBind, mConnection, BIND_AUTO_CREATE);

        // Schedule if First launch
        if (launchNumber == 1)
            schedulePereodicReminder();
    }

    /**
     * Called from onCreate only when launchNumber is 1, that is, before any onDestroy has stored a
     * count. The job is persisted so the job library keeps it across reboots. The period is
     * notification_period days with a six-hour flex window; a value of 3, for example, gives
     * 259200000 ms.
     */
    private void schedulePereodicReminder() {
        // Schedule a periodic reminder to open the App
        int notifPeriod = getResources().getInteger(R.integer.notification_period);
        new JobRequest.Builder("ze_job_tag")
                .setPeriodic(TimeUnit.DAYS.toMillis(notifPeriod), TimeUnit.HOURS.toMillis(6)) // period in days, flex=`6h`.
                .setPersisted(true)
                .build()
                .schedule();
    }

    /**
     * Shows the AdMob interstitial if it is loaded, otherwise the Facebook one if that is loaded,
     * otherwise nothing; nothing at all is shown when ads are removed. No new ad is requested
     * here; reloading happens in each network's close or dismiss listener.
     */
    public void displayInterstitial() {
        if (!isRemoveAds) {
            if (admobInterstitial.isLoaded())
                admobInterstitial.show();
            else if (fbInterstitial.isAdLoaded())
                fbInterstitial.show();
        }
    }

    /**
     * Yes opens this app's store page. No or cancel only move controlLaunchNumber in memory, and
     * the new value reaches preferences in onDestroy. Accepting leaves controlLaunchNumber as it
     * is, and launchNumber keeps growing past it, so the equality check in onCreate does not match
     * again.
     */
    public void showRateUs5StarsDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.rate_dialog_title)
                .setMessage(R.string.rate_dialog_text)
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Pressed later, Show dialog 10 launches later:
                        controlLaunchNumber += 10;
                    }
                })
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // Built by plain concatenation: the market_rate_link prefix followed
                        // directly by the package name.
                        intent.setData(Uri.parse(getString(R.string.market_rate_link) + getPackageName()));
                        startActivity(intent);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Pressed later, Show dialog 10 launches later:
                    public void onCancel(DialogInterface dialog) {
                        controlLaunchNumber += 10;
                    }
                }).create().show();
    }

    /**
     * Every row gets the same menu. Which row was pressed is recovered later from the item's menu
     * info in onContextItemSelected.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.context_menu, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu info is cast to AdapterContextMenuInfo because the menu was registered on the
        // ListView.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // When no menu info is available, the position stays 0, so the first sound is used.
        int localPosition = 0;
        if (info != null) localPosition = info.position;
        Log.d("ZDNPLX", "localPosition = " + localPosition + ", info = " + info);

        // Each branch logs a SET_AS event naming the chosen kind, then passes the row index, the
        // matching RingtoneManager type and the matching public directory to setAs.
        if (item.getItemId() == R.id.context_menu_alarm) {
            // Firebase log:
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "alarm");
            mFirebaseAnalytics.logEvent("SET_AS", bundle);

            setAs(localPosition, RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS);
            return true;
        } else if (item.getItemId() == R.id.context_menu_ringtone) {
            // Firebase log:
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "ringtone");
            mFirebaseAnalytics.logEvent("SET_AS", bundle);

            setAs(localPosition, RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES);
            return true;
        } else if (item.getItemId() == R.id.context_menu_notification) {
            // Firebase log:
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "notification");
            mFirebaseAnalytics.logEvent("SET_AS", bundle);

            setAs(localPosition, RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS);
            return true;
        }
        // Items not in this menu fall through to the default handling.
        return super.onContextItemSelected(item);
    }

    /**
     * Maps a list position to a raw resource named s plus the one-based index, so position 0 uses
     * s1 and position 4 uses s5. The title comes from the same index of sounds_array, so the array
     * and the resources must be in the same order; getIdentifier returns 0 when no such resource
     * exists. The file is copied only when external storage is mounted; otherwise a toast says
     * storage is needed.
     */
    private void setAs(int position, int type, String dir) {
        int currentResId = getResources().getIdentifier("s" + (position + 1), "raw", getPackageName());
        String currentSoundTitle = getResources().getStringArray(R.array.sounds_array)[position];

        // Firebase log:
        Bundle bundle = new Bundle();
        // ITEM_ID carries the zero-based position as a string.
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "" + position);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, currentSoundTitle);
        mFirebaseAnalytics.logEvent("AUDIO_NAME", bundle);

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // The file name is the sound title, a dot and the mp3 extension from StringUtils,
            // placed in the public directory for this type.
            File soundFile = copySoundToSD(currentSoundTitle + StringUtils.DOT + StringUtils.FILE_EXT_MP3, currentResId, dir);
            // Null means the copy failed and copySoundToSD has already shown the error, so no
            // media entry is created.
            if (soundFile == null)
                return;

            // Each case sets exactly one of the three flags to match the type. Any other type
            // value matches no case, and nothing is registered.
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    setAlarmOrRingtone(currentSoundTitle, soundFile, true, false, false, type);
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    setAlarmOrRingtone(currentSoundTitle, soundFile, false, false, true, type);
                    break;
                case RingtoneManager.TYPE_ALARM:
                    setAlarmOrRingtone(currentSoundTitle, soundFile, false, true, false, type);
                    break;
            }
        } else {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.set_as_sdcard_text), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Registers the copied file with MediaStore and makes it the system default for the given
     * type. The three booleans become the IS_RINGTONE, IS_ALARM and IS_NOTIFICATION columns. They
     * also pick the toast text, checked in the order alarm, ringtone, notification.
     */
    private void setAlarmOrRingtone(String fileName, File soundFile, boolean isRingtone, boolean isAlarm, boolean isNotification, int type) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, soundFile.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, fileName);
        values.put(MediaStore.MediaColumns.SIZE, soundFile.length());
        values.put(MediaStore.MediaColumns.MIME_TYPE, StringUtils.MIME_TYPE_MP3);
        values.put(MediaStore.Audio.Media.IS_RINGTONE, isRingtone);
        values.put(MediaStore.Audio.Media.IS_ALARM, isAlarm);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, isNotification);

        // Chooses the audio content table that matches this file path.
        Uri uri = MediaStore.Audio.Media.getContentUriForPath(soundFile.getAbsolutePath());

        // To delete existing file from media content resolver before insertion
        getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{soundFile.getAbsolutePath()});
        // RingtoneManager stores the Uri of the newly inserted row, not the file path, as the
        // default for this type.
        Uri newUri = getContentResolver().insert(uri, values);
        RingtoneManager.setActualDefaultRingtoneUri(this, type, newUri);

        // TODO: Make multi-language Toast notification strings
        if (isAlarm)
            Toast.makeText(getApplicationContext(),
                    "\"" + fileName + "\"" + getResources().getString(R.string.set_as_alarm_text), Toast.LENGTH_LONG).show();
        else if (isRingtone)
            Toast.makeText(getApplicationContext(),
                    "\"" + fileName + "\"" + getResources().getString(R.string.set_as_ringtone_text), Toast.LENGTH_LONG).show();
        else
            Toast.makeText(getApplicationContext(),
                    "\"" + fileName + "\"" + getResources().getString(R.string.set_as_notification_text), Toast.LENGTH_LONG).show();
    }

    /**
     * Copies a raw resource, addressed by numeric id through an android.resource Uri, into the
     * public directory for dirType in 1024-byte chunks, overwriting any file with the same name.
     * Returns the written file, or null after an IOException while opening or copying, in which
     * case the exception message is shown as a toast.
     */
    private File copySoundToSD(String fileName, int resId, String dirType) {
        File path = Environment.getExternalStoragePublicDirectory(dirType);
        File newSoundFile = new File(path, fileName);
        Uri mUri = Uri.parse("android.resource://" + getPackageName() + "/" + resId);
        ContentResolver mCr = getContentResolver();
        AssetFileDescriptor soundFile = null;
        try {
            soundFile = mCr.openAssetFileDescriptor(mUri, "r");
        } catch (FileNotFoundException e) {
        }
        path.mkdirs();   // Make sure the path directory exists.
        byte[] readData = new byte[1024];
        // try-with-resources closes both streams even when the copy throws.
        try (FileInputStream fis = soundFile.createInputStream();
             FileOutputStream fos = new FileOutputStream(newSoundFile)) {
            int i = fis.read(readData);

            // read returns the number of bytes read, or -1 at end of stream. Only the first i
            // bytes of the buffer are written, so a final short read of 300 bytes writes exactly
            // 300.
            while (i != -1) {
                fos.write(readData, 0, i);
                i = fis.read(readData);
            }
        } catch (IOException io) {
            io.printStackTrace();
            Toast.makeText(getApplicationContext(), io.getMessage(), Toast.LENGTH_SHORT).show();
            return null;
        }
        return newSoundFile;
    }

    /**
     * A launch is counted only when the activity is destroyed: launchNumber is incremented before
     * saving, so a session that started as launch 3 stores 4. The service is told to stop before
     * unbinding, so playback does not outlive the list. mHelper is disposed and set to null so
     * pending billing callbacks see null and return.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dont forget write new date to SharedPrefences:
        launchNumber++;
        // apply writes asynchronously, unlike the commit in saveData.
        pref.edit().putInt(LAUNCH_NUMBER, launchNumber).putInt(CONTROL_LAUNCH_NUMBER, controlLaunchNumber).apply();

        if (isBound) {
            nSoundService.stopCommand();
            unbindService(mConnection);   // Detach existing connection
            isBound = false;
        }

        if (mHelper != null) mHelper.dispose();
        mHelper = null;
    }

    @Override
    public void onResume() {
        // The AdMob banner is resumed before super.onResume. updateUi then rereads the flag from
        // preferences each time the activity returns to the foreground, so a flag stored while
        // this screen was in the background takes effect on the banner.
        admobBanner.resume();
        super.onResume();

        updateUi();
    }

    /**
     * Back first closes an open drawer. Otherwise, when ads are not removed, it tries the
     * preloaded exit interstitial, and only if show returns false does the normal back handling
     * run.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if (!isRemoveAds) {
                if (!appbrainInterstitialExit.show(this))
                    super.onBackPressed();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    /**
     * Only the remove-ads item is handled here; it opens RemoveAdsActivity and reports the event
     * as consumed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnResult = false;
        // Handle item selection
        if (item.getItemId() == R.id.action_remove_ads) {
            // Remove Ads Activity
            Intent intent = new Intent(this, RemoveAdsActivity.class);
            startActivity(intent);
            returnResult = true;
        } else {
            returnResult = super.onOptionsItemSelected(item);
        }
        return returnResult;
    }

    /**
     * The five suggestion items open store pages and log drawer_suggestion with a fixed id and the
     * drawer label. The other items log drawer_menu and open remove-ads, a share chooser, this
     * app's store page or the market_all_apps_link page.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        if (id == R.id.nav_app1) {
            // Firebase log:
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "id_1");
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, getString(R.string.drawer_app1));
            mFirebaseAnalytics.logEvent("drawer_suggestion", bundle);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Concatenation order matters: the link prefix, then the per-item market id, then the
            // utm_link suffix.
            intent.setData(Uri.parse(getString(R.string.market_rate_link) + getString(R.string.market_app1) + getString(R.string.utm_link)));
            startActivity(intent);

        } else if (id == R.id.nav_app2) {
            // Firebase log:
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "id_2");
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, getString(R.string.drawer_app2));
            mFirebaseAnalytics.logEvent("drawer_suggestion", bundle);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(getString(R.string.market_rate_link) + getString(R.string.market_app2) + getString(R.string.utm_link)));
            startActivity(intent);

        } else if (id == R.id.nav_app3) {
            // Firebase log:
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "id_3");
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, getString(R.string.drawer_app3));
            mFirebaseAnalytics.logEvent("drawer_suggestion", bundle);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(getString(R.string.market_rate_link) + getString(R.string.market_app3) + getString(R.string.utm_link)));
            startActivity(intent);

        } else if (id == R.id.nav_app4) {
            // Firebase log:
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "id_4");
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, getString(R.string.drawer_app4));
            mFirebaseAnalytics.logEvent("drawer_suggestion", bundle);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(getString(R.string.market_rate_link) + getString(R.string.market_app4) + getString(R.string.utm_link)));
            startActivity(intent);

        } else if (id == R.id.nav_app5) {
            // Firebase log:
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "id_5");
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, getString(R.string.drawer_app5));
            mFirebaseAnalytics.logEvent("drawer_suggestion", bundle);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(getString(R.string.market_rate_link) + getString(R.string.market_app5) + getString(R.string.utm_link)));
            startActivity(intent);

        } else if (id == R.id.nav_remove_ads) {
            // Firebase log:
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "remove_ads");
            mFirebaseAnalytics.logEvent("drawer_menu", bundle);

            Intent intent = new Intent(this, RemoveAdsActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_share) {
            // Firebase log:
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "share");
            mFirebaseAnalytics.logEvent("drawer_menu", bundle);

            // Shares the store link as plain text; the null chooser title leaves the system's
            // default title.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.market_rate_link) + getPackageName());
            startActivity(Intent.createChooser(intent, null));

        } else if (id == R.id.nav_rate) {
            // Firebase log:
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "rate");
            mFirebaseAnalytics.logEvent("drawer_menu", bundle);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(getString(R.string.market_rate_link) + getPackageName()));
            startActivity(intent);

        } else if (id == R.id.nav_all_apps) {
            // Firebase log:
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "all_apps");
            mFirebaseAnalytics.logEvent("drawer_menu", bundle);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(getString(R.string.market_all_apps_link)));
            startActivity(intent);
        }

        // The drawer is closed and true is returned for every item, including ids not matched
        // above.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Tapping a row opens the same context menu as a long press, so Set as is one tap away; the
     * play icon inside the row has its own listener.
     */
    private AdapterView.OnItemClickListener listListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            openContextMenu(v);
        }
    };

    /**
     * Non-static inner class, so it reads the activity's resources, positionInList, previousView
     * and the bound service directly.
     */
    public class ListSoundAdapter extends BaseAdapter {
        Context mContext;
        /**
         * Number of sounds, captured when the adapter is built; getCount reads the array again
         * instead of using it.
         */
        public final int ICONS_CREATE = getResources().getStringArray(R.array.sounds_array).length;

        public ListSoundAdapter(Context c) {
            mContext = c;
        }

        /**
         * Row count is the length of sounds_array, which setAs maps to the raw resources s1
         * through sN.
         */
        public int getCount() {
            return getResources().getStringArray(R.array.sounds_array).length;
        }

        public Object getItem(int position) {
            // Items and ids are just the position; callers get indices, not sound data.
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("InflateParams")
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v;
            if (convertView == null) {
                LayoutInflater li = getLayoutInflater();
                v = li.inflate(R.layout.icon, null);
            } else {
                v = convertView;
            }

            TextView tv = v.findViewById(R.id.icon_title);
            // Same array index that setAs uses for the title.
            tv.setText(getResources().getStringArray(R.array.sounds_array)[position]);
            ImageView iv = v.findViewById(R.id.icon_image);
            iv.setImageResource(R.drawable.media_play);
            if (positionInList == position)
                iv.setImageResource(R.drawable.media_pause);

            // Listener for each image buttons
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    interestialCounter++;
                    Log.d("ZDNPLX", "interestialCounter = " + interestialCounter + ", launchNumber = " + launchNumber);
                    // With INTERESTIAL_CONST at 10, the tenth tap calls displayInterstitial.
                    // launchNumber starts at 1 and only grows, so the second condition holds.
                    if ((interestialCounter == INTERESTIAL_CONST) && (launchNumber > 0))
                        displayInterstitial();

                    // On the first tap there is no previous icon, so the tapped one stands in;
                    // then whichever icon was tapped before goes back to play.
                    if (previousView == null)
                        previousView = (ImageView) view;
                    previousView.setImageResource(R.drawable.media_play);

                    // Taps do nothing to playback until the service is bound. Anything playing is
                    // stopped first. Tapping the playing row again leaves it stopped with
                    // positionInList at -1; tapping another row starts that row. Example: row 2 is
                    // playing and row 5 is tapped, so playback stops, positionInList becomes 5,
                    // row 5 shows pause and playCommand(5, true) runs.
                    if (isBound) {
                        if (nSoundService.isMediaPlayerPlaying()) {
                            ((ImageView) view).setImageResource(R.drawable.media_play);
                            nSoundService.stopCommand();
                            if (positionInList == position) {
                                positionInList = -1;
                            } else {
                                positionInList = position;
                                ((ImageView) view).setImageResource(R.drawable.media_pause);
                                nSoundService.playCommand(position, true);
                            }
                        } else {
                            positionInList = position;
                            ((ImageView) view).setImageResource(R.drawable.media_pause);
                            nSoundService.playCommand(position, true);
                        }
                    }
                    // Remembered so the next tap can reset this icon.
                    previousView = (ImageView) view;
                }
            });
            return v;
        }
    }

    /**
     * The binder is cast to SoundPlayerService.LocalBinder, so the service must return that binder
     * type in this process. onServiceDisconnected only clears isBound. nSoundService keeps its
     * last reference but is not used while isBound is false.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        // Called when the connection between service and sctivity are established:
        public void onServiceConnected(ComponentName className, IBinder service) {
            SoundPlayerService.LocalBinder binder = (SoundPlayerService.LocalBinder) service;
            nSoundService = binder.getService();
            isBound = true;
        }

        // Called when the connection between service and activity are suddenly lost
        public void onServiceDisconnected(ComponentName className) {
            isBound = false;
        }
    };

    // Listener that's called when we finish querying the items and subscriptions we own
    private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Runs once the asynchronous inventory query finishes. It returns silently if the helper
        // was disposed and shows an error dialog on failure. Otherwise it sets isRemoveAds from
        // whether a remove_ads purchase exists and passes verifyDeveloperPayload. saveData must
        // run before updateUi, because updateUi rereads the flag from preferences.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                complain("Failed to query inventory: " + result);
                return;
            }

            Purchase removeAdsPurchase = inventory.getPurchase("remove_ads");
            isRemoveAds = (removeAdsPurchase != null && verifyDeveloperPayload(removeAdsPurchase));
            saveData();
            updateUi();
        }
    };

    /**
     * Prefixes the message with Error: and shows it through alert.
     */
    public void complain(String message) {
        alert("Error: " + message);
    }

    /**
     * Modal message whose single OK button only dismisses it.
     */
    public void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        bld.create().show();
    }

    /**
     * Verifies the developer payload of a purchase.
     */
    boolean verifyDeveloperPayload(Purchase p) {
        return true; // No server-side verification, every purchase is accepted
    }

    /**
     * Stores the flag under the same remove_ads key that onCreate and updateUi read. commit writes
     * synchronously, before updateUi rereads the value.
     */
    void saveData() {
        pref.edit().putBoolean("remove_ads", isRemoveAds).commit();
    }

    /**
     * Preferences are the source of truth here: isRemoveAds is overwritten from them, and only the
     * AdMob banner's visibility follows. The Facebook container and the interstitials are not
     * touched.
     */
    private void updateUi() {
        // Update banner visibility
        isRemoveAds = pref.getBoolean("remove_ads", false);
        admobBanner.setVisibility(isRemoveAds ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Only logs; the Facebook banner's visibility is driven by the AdMob banner listener.
     */
    AdListener fbBannerAdListener = new AdListener() {
        @Override
        public void onError(Ad ad, AdError adError) {
            // Ad error callback
            Log.d("ZDNPLX", "AdListener FB onError: " + adError.getErrorMessage());
        }

        @Override
        public void onAdLoaded(Ad ad) {
            // Ad loded callback
            Log.d("ZDNPLX", "AdListener FB onAdLoaded");
        }

        @Override
        public void onAdClicked(Ad ad) {
            // Ad clicked callback
            Log.d("ZDNPLX", "AdListener FB onAdClicked");
        }

        @Override
        public void onLoggingImpression(Ad ad) {
            // Ad impression logged callback
            Log.d("ZDNPLX", "AdListener FB onLoggingImpression");
        }
    };

    /**
     * Logs each event. The one action is reloading after dismissal, so a fresh ad can be ready for
     * the next displayInterstitial.
     */
    InterstitialAdListener fbInterestitialAdListener = new InterstitialAdListener() {
        @Override
        public void onError(Ad ad, AdError adError) {
            // Ad error callback
            Log.d("ZDNPLX", "AdListener FB FULL onError: " + adError.getErrorMessage());
        }

        @Override
        public void onAdLoaded(Ad ad) {
            // Interstitial ad is loaded and ready to be displayed
            Log.d("ZDNPLX", "AdListener FB FULL onAdLoaded");
        }

        @Override
        public void onAdClicked(Ad ad) {
            // Ad clicked callback
            Log.d("ZDNPLX", "AdListener FB FULL onAdClicked");
        }

        @Override
        public void onLoggingImpression(Ad ad) {
            // Ad impression logged callback
            Log.d("ZDNPLX", "AdListener FB FULL onLoggingImpression");
        }

        @Override
        public void onInterstitialDisplayed(Ad ad) {
            // Interstitial ad displayed callback
            Log.d("ZDNPLX", "AdListener FB FULL onInterstitialDisplayed");
        }

        @Override
        public void onInterstitialDismissed(Ad ad) {
            // Interstitial dismissed callback
            Log.d("ZDNPLX", "AdListener FB FULL onInterstitialDismissed");
            fbInterstitial.loadAd(); // Loading new ad when dismissed old one.
        }
    };

    /**
     * Makes AdMob the primary banner. A successful load hides the Facebook container; a failure
     * shows it (unless ads are removed) and only then loads the Facebook banner.
     */
    com.google.android.gms.ads.AdListener adMobBannerAdListener = new com.google.android.gms.ads.AdListener() {
        @Override
        public void onAdLoaded() {
            // Code to be executed when an ad finishes loading.
            Log.d("ZDNPLX", "AdListener AdMob onAdLoaded");

            adContainerFB.setVisibility(View.GONE);
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            // Code to be executed when an ad request fails: fall back to the Facebook banner.
            Log.d("ZDNPLX", "AdListener AdMob onAdFailedToLoad, errorCode = " + errorCode);

            // Uses isRemoveAds as it stands at the moment of the failure.
            adContainerFB.setVisibility(isRemoveAds ? View.GONE : View.VISIBLE);
            fbBanner.loadAd();
        }

        @Override
        public void onAdOpened() {
            // Code to be executed when an ad opens an overlay that
            // covers the screen.
            Log.d("ZDNPLX", "AdListener AdMob onAdOpened");
        }

        @Override
        public void onAdLeftApplication() {
            // Code to be executed when the user has left the app.
            Log.d("ZDNPLX", "AdListener AdMob onAdLeftApplication");
        }

        @Override
        public void onAdClosed() {
            // Code to be executed when when the user is about to return
            // to the app after tapping on an ad.
            Log.d("ZDNPLX", "AdListener AdMob onAdClosed");
        }
    };

    /**
     * Keeps one AdMob interstitial ready: after each close a new one is loaded with the shared
     * request, so displayInterstitial can prefer it next time. Failures are only logged, which
     * leaves displayInterstitial to fall back to the Facebook interstitial.
     */
    com.google.android.gms.ads.AdListener adMobInterestialAdListener = new com.google.android.gms.ads.AdListener() {
        @Override
        public void onAdLoaded() {
            // Code to be executed when an ad finishes loading.
            Log.d("ZDNPLX", "AdListener AdMob FULL onAdLoaded");
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            // Code to be executed when an ad request fails.
            Log.d("ZDNPLX", "AdListener AdMob FULL onAdFailedToLoad, errorCode = " + errorCode);
        }

        @Override
        public void onAdOpened() {
            // Code to be executed when an ad opens an overlay that
            // covers the screen.
            Log.d("ZDNPLX", "AdListener AdMob FULL onAdOpened");
        }

        @Override
        public void onAdLeftApplication() {
            // Code to be executed when the user has left the app.
            Log.d("ZDNPLX", "AdListener AdMob FULL onAdLeftApplication");
        }

        @Override
        public void onAdClosed() {
            // Code to be executed when when the user is about to return
            // to the app after tapping on an ad.
            Log.d("ZDNPLX", "AdListener AdMob FULL onAdClosed");

            // Reload interstitial ads:
            admobInterstitial.loadAd(admobRequest);   // loading new interstitial
        }
    };
}
