/*
 * When the process starts, registers the factory that the job library calls with a tag to build a
 * job: ReminderJob for its own TAG, and null for any other tag.
 */
package com.daldeza.ringtones;

import android.app.Application;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;
import com.evernote.android.job.JobManager;

public class RingtonesApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        // Create the JobManager for the periodic reminder that MainActivity schedules
        JobManager.create(this).addJobCreator(new JobCreator() {
            @Override
            public Job create(String tag) {
                return ReminderJob.TAG.equals(tag) ? new ReminderJob() : null;
            }
        });
    }
}
