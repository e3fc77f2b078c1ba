// Stand-in for firebase-jobdispatcher's GooglePlayDriver: the device's scheduler, which runs a
// job at once by starting its JobService on this device; see stubs/README.md.
package com.firebase.jobdispatcher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class GooglePlayDriver implements Driver {

    private static final int SCHEDULE_RESULT_UNKNOWN_ERROR = 1;

    private final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    @Override
    public int schedule(Job job) {
        Intent intent = JobService.intentFor(context, job);
        try {
            ComponentName started = context.startService(intent);
            return started != null ? 0 : SCHEDULE_RESULT_UNKNOWN_ERROR;
        } catch (IllegalStateException | SecurityException e) {
            // The system refused to start the service (e.g. from the background on API 26+).
            return SCHEDULE_RESULT_UNKNOWN_ERROR;
        }
    }
}
