package ru.prileria.rateme.fcm;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

/**
 * The job that MyFirebaseMessagingService schedules for a data message. No work is named for it,
 * so each job finishes at once.
 */
public class MyJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters job) {
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        return false;
    }
}
