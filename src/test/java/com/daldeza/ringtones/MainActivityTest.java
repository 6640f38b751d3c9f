/*
 * Exercises MainActivity through its screen in Robolectric. It covers the sound list, preview
 * playback through SoundPlayerService, and the context menu that copies a sound to public storage
 * and makes it the default ringtone, notification or alarm. It also covers the rate dialog driven
 * by the launch counters in shared preferences, the drawer and options links, and the back key.
 * Every test launches through Phone.launch. The helpers at the end open the drawer or the context
 * menu, pick an entry by id and run the looper until the drawer's closing animation ends.
 */
package com.daldeza.ringtones;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.RingtoneManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * These are the same default preferences from which MainActivity reads its counters and the
     * "remove_ads" flag. Robolectric resets them between tests.
     */
    private final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Test
    public void launchShowsToolbarWithToggleAndEverySound() {
        ActivityController<MainActivity> controller = Phone.launch();
        MainActivity activity = controller.get();
        assertNotNull(((Toolbar) activity.findViewById(R.id.toolbar)).getNavigationIcon());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        String[] titles = activity.getResources().getStringArray(R.array.sounds_array);
        ListView list = activity.findViewById(R.id.myList);
        // getChildCount counts only the rows laid out, so this also requires every row to fit on
        // Robolectric's default screen.
        assertEquals(titles.length, list.getChildCount());
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], ((TextView) list.getChildAt(i).findViewById(R.id.icon_title)).getText().toString());

        controller.pause().stop().destroy();
        assertEquals(2, pref.getInt(MainActivity.LAUNCH_NUMBER, 0));
    }

    @Test
    public void playIconPreviewsStopsAndSwitchesSounds() {
        MainActivity activity = Phone.launch().get();
        final ShadowMediaPlayer[] created = new ShadowMediaPlayer[1];
        // The listener captures the shadow of each MediaPlayer the app creates. created[0] always
        // holds the latest one, so after a switch it is the second sound's player.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created[0] = shadow);
        ImageView first = icon(activity, 0), second = icon(activity, 1);

        first.performClick();
        // Row 0 plays raw s1 because playCommand resolves the name "s" + (position + 1).
        assertEquals(R.raw.s1, created[0].getSourceResId());
        assertTrue(created[0].isReallyPlaying());
        assertEquals(R.drawable.media_pause, shadowOf(first.getDrawable()).getCreatedFromResId());

        // A second tap on the playing row stops it and puts the play icon back.
        first.performClick();
        assertFalse(created[0].isReallyPlaying());
        assertEquals(R.drawable.media_play, shadowOf(first.getDrawable()).getCreatedFromResId());

        // Restarts row 0, then taps row 1. The service drops the first player, row 0 must return
        // to the play icon and row 1 must show pause.
        first.performClick();
        second.performClick();
        assertEquals(R.raw.s2, created[0].getSourceResId());
        assertTrue(created[0].isReallyPlaying());
        assertEquals(R.drawable.media_play, shadowOf(first.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.media_pause, shadowOf(second.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void contextMenuSetsSoundAsRingtoneNotificationAndAlarm() throws Exception {
        // Set-as writes only when external storage reports mounted. The next test covers the
        // unmounted case.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity activity = Phone.launch().get();
        String[] titles = activity.getResources().getStringArray(R.array.sounds_array);
        int[] entries = {R.id.context_menu_ringtone, R.id.context_menu_notification, R.id.context_menu_alarm};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
        int[] texts = {R.string.set_as_ringtone_text, R.string.set_as_notification_text, R.string.set_as_alarm_text};

        // Row k is set with menu entry k, so row 0 becomes the ringtone, row 1 the notification
        // and row 2 the alarm. Each pass checks its own copy, insert and default.
        for (int k = 0; k < 3; k++) {
            chooseFromContextMenu(activity, k, entries[k]);

            // The copy is named after the sound's title plus ".mp3" and sits in the public folder
            // for that type.
            File copy = new File(Environment.getExternalStoragePublicDirectory(dirs[k]), titles[k] + ".mp3");
            // R.raw.s1 + k stands for s1, s2 or s3 only while those three resource ids run
            // consecutively.
            try (InputStream raw = activity.getResources().openRawResource(R.raw.s1 + k)) {
                assertArrayEquals(raw.readAllBytes(), Files.readAllBytes(copy.toPath()));
            }
            ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
            // get(k) works because each pass adds exactly one insert, so the k-th statement
            // belongs to row k.
            ContentValues values = resolver.getInsertStatements().get(k).getContentValues();
            assertEquals(copy.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals(titles[k], values.getAsString(MediaStore.MediaColumns.TITLE));
            assertEquals(copy.length(), (long) values.getAsLong(MediaStore.MediaColumns.SIZE));
            assertEquals("audio/mpeg", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
            // Exactly one of the three type flags is true: the one that matches this pass's entry.
            for (String flag : flags)
                assertEquals(flag.equals(flags[k]), values.getAsBoolean(flag));
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, types[k]));
            // The toast is the title in double quotes followed by the type's text, for example the
            // quoted title followed by set_as_ringtone_text.
            assertEquals("\"" + titles[k] + "\"" + activity.getString(texts[k]), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void setAsWithoutMountedStorageOrAWritableCopySetsNothing() {
        MainActivity activity = Phone.launch().get();
        // Storage has not been set to mounted yet, so the app must stop at the sdcard message.
        chooseFromContextMenu(activity, 0, R.id.context_menu_ringtone);
        assertEquals(activity.getString(R.string.set_as_sdcard_text), ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A directory made at the copy's own path makes writing the file fail. The app must then
        // set nothing: no success toast, no insert and no default ringtone.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES),
                activity.getResources().getStringArray(R.array.sounds_array)[0] + ".mp3");
        assertTrue(copy.mkdirs());   // a folder where the copy should be: it can't be written
        chooseFromContextMenu(activity, 0, R.id.context_menu_ringtone);
        assertFalse(ShadowToast.getTextOfLatestToast().endsWith(activity.getString(R.string.set_as_ringtone_text)));
        assertTrue(shadowOf(activity.getContentResolver()).getInsertStatements().isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void rateDialogOnThirdLaunchOpensStoreOrAsksTenLaunchesLater() {
        // LAUNCH_NUMBER 3 before launch makes the rate dialog appear. The assertions below trace
        // how each answer moves CONTROL_LAUNCH_NUMBER.
        pref.edit().putInt(MainActivity.LAUNCH_NUMBER, 3).commit();
        ActivityController<MainActivity> controller = Phone.launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(controller.get().getString(R.string.rate_dialog_title), shadowOf(dialog).getTitle().toString());
        // Positive opens the app's own store page, after which CONTROL_LAUNCH_NUMBER reads 3, the
        // launch on which the dialog was shown.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // AlertDialog button clicks are delivered as looper messages, so the looper runs before
        // anything is checked.
        ShadowLooper.idleMainLooper();
        assertEquals(ownStorePage(controller.get()), shadowOf(controller.get()).getNextStartedActivity().getDataString());
        controller.destroy();
        assertEquals(3, pref.getInt(MainActivity.CONTROL_LAUNCH_NUMBER, 0));

        pref.edit().putInt(MainActivity.LAUNCH_NUMBER, 3).commit();
        controller = Phone.launch();
        // Negative asks again ten launches later: 3 + 10 = 13.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        controller.destroy();
        assertEquals(13, pref.getInt(MainActivity.CONTROL_LAUNCH_NUMBER, 0));

        pref.edit().putInt(MainActivity.LAUNCH_NUMBER, 13).commit();
        controller = Phone.launch();
        // The dialog reappears at LAUNCH_NUMBER 13, and cancelling counts like negative: the next
        // ask moves to 13 + 10 = 23. The lifecycle raises LAUNCH_NUMBER from 13 to 14.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        ShadowLooper.idleMainLooper();
        controller.destroy();
        assertEquals(23, pref.getInt(MainActivity.CONTROL_LAUNCH_NUMBER, 0));
        assertEquals(14, pref.getInt(MainActivity.LAUNCH_NUMBER, 0));
    }

    @Test
    public void drawerItemsOpenStorePagesShareAndRemoveAdsThenClose() {
        MainActivity activity = Phone.launch().get();
        String market = activity.getString(R.string.market_rate_link);
        int[] items = {R.id.nav_app1, R.id.nav_app2, R.id.nav_app3, R.id.nav_app4, R.id.nav_app5};
        int[] apps = {R.string.market_app1, R.string.market_app2, R.string.market_app3, R.string.market_app4, R.string.market_app5};
        // Each app item opens market_rate_link + that app's id + utm_link. Rate opens the own
        // page, all-apps opens its own link, and remove-ads starts RemoveAdsActivity by class.
        for (int i = 0; i < items.length; i++)
            assertEquals(market + activity.getString(apps[i]) + activity.getString(R.string.utm_link),
                    pickFromDrawer(activity, items[i]).getDataString());
        assertEquals(ownStorePage(activity), pickFromDrawer(activity, R.id.nav_rate).getDataString());
        assertEquals(activity.getString(R.string.market_all_apps_link), pickFromDrawer(activity, R.id.nav_all_apps).getDataString());
        assertEquals(RemoveAdsActivity.class.getName(), pickFromDrawer(activity, R.id.nav_remove_ads).getComponent().getClassName());
        // The started intent carries the actual send in EXTRA_INTENT, as a chooser intent does.
        // That send is plain text holding the own store page.
        Intent share = pickFromDrawer(activity, R.id.nav_share).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(ownStorePage(activity), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void optionsMenuOpensRemoveAds() {
        MainActivity activity = Phone.launch().get();
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_remove_ads, 0);
        assertEquals(RemoveAdsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backClosesAnOpenDrawerElseFinishes() {
        MainActivity activity = Phone.launch().get();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // false opens the drawer without animation, so it is open at once.
        drawer.openDrawer(GravityCompat.START, false);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // Back with the drawer open only starts closing it. settle must run the frames before the
        // drawer reads closed, and the activity stays alive.
        activity.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void removedAdsHideBannersFromTheStartAndBackFinishes() {
        pref.edit().putBoolean("remove_ads", true).commit();
        MainActivity activity = Phone.launch().get();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.adView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.fb_container).getVisibility());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    // The frames that a phone draws and Robolectric does not: they move the drawer until it settles.
    private static void settle(DrawerLayout drawer) {
        // 100 frames of 16 ms give 1.6 s of looper clock. Each computeScroll advances the drawer's
        // slide by one step.
        for (int frame = 0; frame < 100; frame++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            drawer.computeScroll();
        }
    }

    /**
     * The own store page is market_rate_link followed by the package name. Both rate and share use
     * it.
     */
    private static String ownStorePage(MainActivity activity) {
        return activity.getString(R.string.market_rate_link) + activity.getPackageName();
    }

    /**
     * Opens the drawer, runs one item and waits for the close, asserting that the item closed the
     * drawer. Returns the intent the item started, or null if it started none.
     */
    private static Intent pickFromDrawer(MainActivity activity, int item) {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Returns the play/pause icon of a row. Rows are the ListView's laid-out children, so the row
     * must be on screen.
     */
    private static ImageView icon(MainActivity activity, int row) {
        return ((ListView) activity.findViewById(R.id.myList)).getChildAt(row).findViewById(R.id.icon_image);
    }

    /**
     * Tapping a row opens the sound's context menu as an AlertDialog that lists MenuItems. The
     * entry is found by item id rather than position, so the test holds whatever order the menu
     * uses.
     */
    private static void chooseFromContextMenu(MainActivity activity, int row, int entry) {
        ListView list = activity.findViewById(R.id.myList);
        list.performItemClick(list.getChildAt(row), row, row);
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView entries = menu.getListView();
        for (int i = 0; i < entries.getCount(); i++)
            if (((MenuItem) entries.getItemAtPosition(i)).getItemId() == entry)
                shadowOf(menu).clickOnItem(i);
    }
}
