// Stand-in for firebase-jobdispatcher's FirebaseJobDispatcher: builds jobs and hands them to a
// Driver; see stubs/README.md.
package com.firebase.jobdispatcher;

public class FirebaseJobDispatcher {

    private final Driver driver;

    public FirebaseJobDispatcher(Driver driver) {
        this.driver = driver;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    /** 0 when the driver took the job, another value when it did not. */
    public int schedule(Job job) {
        return driver.schedule(job);
    }
}
