// Stand-in for firebase-jobdispatcher's GooglePlayDriver: the device's scheduler, which runs a
// job at once by starting its JobService on this device; see stubs/README.md.
package com.firebase.jobdispatcher;

import android.content.Context;
import android.content.Intent;

public class GooglePlayDriver implements Driver {

    private final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context;
    }

    /** 0 when the service was started. */
    @Override
    public int schedule(Job job) {
        Intent intent = new Intent(context, job.getService()).putExtra(JobService.EXTRA_TAG, job.getTag());
        return context.startService(intent) != null ? 0 : 1;
    }
}
