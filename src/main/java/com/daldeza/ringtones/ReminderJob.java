/*
 * Posts a notification that opens MainActivity when tapped, each time the job library runs this
 * job. RingtonesApplication builds the job for TAG. On Android O and later a channel named after
 * the app is created under the same id first, because a notification built for a channel that does
 * not exist is not shown there.
 */
package com.daldeza.ringtones;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;

import com.evernote.android.job.Job;

// The periodic reminder to open the App
public class ReminderJob extends Job {
    /**
     * This string is both the job tag and the notification channel id. ReminderTest looks up the
     * scheduled request by this same value.
     */
    public static final String TAG = "ze_job_tag";

    @NonNull
    @Override
    protected Result onRunJob(@NonNull Params params) {
        Context context = getContext();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            manager.createNotificationChannel(new NotificationChannel(TAG, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), 0);
        // The fixed id 1 makes a later run replace the earlier notification instead of stacking a
        // second one. setAutoCancel removes it once it is tapped.
        manager.notify(1, new NotificationCompat.Builder(context, TAG)
                .setSmallIcon(R.drawable.media_play)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.reminder_text))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build());
        return Result.SUCCESS;
    }
}
