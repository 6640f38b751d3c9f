/*
 * Checks that the first launch schedules one periodic, persisted reminder whose interval is
 * R.integer.notification_period days. Running that job must succeed and post a notification that
 * opens MainActivity, and a second launch must still leave a single request.
 */
package com.daldeza.ringtones;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;
import com.evernote.android.job.v21.PlatformJobService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    @Test
    public void firstLaunchSchedulesTheReminderWhichNotifiesToOpenTheApp() {
        ActivityController<MainActivity> controller = Phone.launch();
        Context context = controller.get();
        // "ze_job_tag" is ReminderJob.TAG.
        Set<JobRequest> requests = JobManager.instance().getAllJobRequestsForTag("ze_job_tag");
        assertEquals(1, requests.size());
        JobRequest request = requests.iterator().next();
        assertTrue(request.isPeriodic());
        assertTrue(request.isPersisted());
        // For example, a period of 2 days would give 2 × 86,400,000 = 172,800,000 ms.
        assertEquals(TimeUnit.DAYS.toMillis(context.getResources().getInteger(R.integer.notification_period)), request.getIntervalMs());

        // Runs the job the way the library's platform JobService would, without waiting for the
        // scheduler, so onRunJob executes here and now.
        Job.Result result = new JobProxy.Common(Robolectric.setupService(PlatformJobService.class), new JobCat("ReminderTest"), request.getJobId())
                .executeJobRequest(request);
        assertEquals(Job.Result.SUCCESS, result);
        // get(0) is the job's notification, the only one posted in this test.
        Notification notification = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());

        controller.pause().stop().destroy();
        // The new launch goes through scheduling again, and the count proves the existing request
        // was kept or replaced rather than added to.
        Phone.launch();
        assertEquals(1, JobManager.instance().getAllJobRequestsForTag("ze_job_tag").size());
    }
}
