/*
 * A bound service that owns at most one MediaPlayer at a time. Clients bind through LocalBinder,
 * get the service object and call playCommand and stopCommand on it directly. Each new play
 * releases the previous player, and destroying the service releases the last one.
 */
package com.daldeza.ringtones;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;

public class SoundPlayerService extends Service {
    private final IBinder mBinder = new LocalBinder();
    private MediaPlayer mMediaPlayer;

    public class LocalBinder extends Binder {
        SoundPlayerService getService() {
            return SoundPlayerService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public boolean isMediaPlayerPlaying() {
        return mMediaPlayer != null && mMediaPlayer.isPlaying();
    }

    // Plays raw sound s<position+1>, the same naming as MainActivity.setAs
    public void playCommand(int position, boolean isLooping) {
        // Stopping first keeps a single player: without it, the old player would keep sounding and
        // would never be released.
        stopCommand();
        mMediaPlayer = MediaPlayer.create(this, getResources().getIdentifier("s" + (position + 1), "raw", getPackageName()));
        mMediaPlayer.setLooping(isLooping);
        mMediaPlayer.start();
    }

    public void stopCommand() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    @Override
    public void onDestroy() {
        stopCommand();
        super.onDestroy();
    }
}
