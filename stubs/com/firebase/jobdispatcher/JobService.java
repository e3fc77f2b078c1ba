// Stand-in for firebase-jobdispatcher's JobService: a Service that GooglePlayDriver starts with a
// job's tag; it runs onStartJob and stops when the job is finished. See stubs/README.md.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {

    static final String EXTRA_TAG = "com.firebase.jobdispatcher.TAG";

    /** Runs the job; return true if work goes on in the background and jobFinished will be called. */
    public abstract boolean onStartJob(JobParameters job);

    /** The job is being stopped before it finished; return true to have it run again later. */
    public abstract boolean onStopJob(JobParameters job);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!onStartJob(new JobParameters(intent.getStringExtra(EXTRA_TAG)))) {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    /** Ends a job started by onStartJob. */
    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
