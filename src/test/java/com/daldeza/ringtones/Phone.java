/*
 * launch() must run before each MainActivity is built. It declares every media source 1000 ms long
 * with no preparation delay, so players can be created and started. It answers any bind to
 * SoundPlayerService with the binder of a service that Robolectric created, so the activity
 * receives a working LocalBinder.
 */
package com.daldeza.ringtones;

import android.app.Application;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.robolectric.Shadows.shadowOf;

// What the phone does for the app and Robolectric does not: bind SoundPlayerService and decode its sounds.
class Phone {
    static ActivityController<MainActivity> launch() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, SoundPlayerService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                Robolectric.setupService(SoundPlayerService.class).onBind(intent));
        return Robolectric.buildActivity(MainActivity.class).setup();
    }
}
