// Stand-in for firebase-jobdispatcher's JobService: a Service that GooglePlayDriver starts with a
// job's tag; it runs onStartJob and stops once every started job is finished. See stubs/README.md.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public abstract class JobService extends Service {

    private static final String EXTRA_TAG = "com.firebase.jobdispatcher.TAG";
    /** First wait before a job that asked to be rescheduled runs again. */
    private static final long RETRY_DELAY_MILLIS = 30_000;

    /** Jobs that were started and not finished yet, with the start id that brought each. */
    private final Map<JobParameters, Integer> running = new IdentityHashMap<>();

    static Intent intentFor(Context context, Job job) {
        return new Intent(context, job.getService()).putExtra(EXTRA_TAG, job.getTag());
    }

    /** Runs the job; return true if work goes on in the background and jobFinished will be called. */
    public abstract boolean onStartJob(JobParameters job);

    /** The job is being stopped before it finished; return true to have it run again later. */
    public abstract boolean onStopJob(JobParameters job);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String tag = intent != null ? intent.getStringExtra(EXTRA_TAG) : null;
        if (tag == null) {
            stopIfIdle(startId);
            return START_NOT_STICKY;
        }
        JobParameters job = new JobParameters(tag);
        synchronized (running) {
            running.put(job, startId);
        }
        if (!onStartJob(job)) {
            jobFinished(job, false);
        }
        return START_NOT_STICKY;
    }

    /** Ends a job started by onStartJob; the service stops when no job is left. */
    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        Integer startId;
        synchronized (running) {
            startId = running.remove(job);
        }
        if (startId == null) {
            return;
        }
        if (needsReschedule) {
            retryLater(job.getTag());
        }
        stopIfIdle(startId);
    }

    @Override
    public void onDestroy() {
        List<JobParameters> unfinished;
        synchronized (running) {
            unfinished = new ArrayList<>(running.keySet());
            running.clear();
        }
        for (JobParameters job : unfinished) {
            if (onStopJob(job)) {
                retryLater(job.getTag());
            }
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void stopIfIdle(int startId) {
        synchronized (running) {
            if (!running.isEmpty()) {
                return;
            }
        }
        // Stops only if no later start request came in meanwhile.
        stopSelf(startId);
    }

    private void retryLater(String tag) {
        final Context context = getApplicationContext();
        final Intent intent = new Intent(context, getClass()).putExtra(EXTRA_TAG, tag);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                context.startService(intent);
            }
        }, RETRY_DELAY_MILLIS);
    }
}
