// Stand-in for firebase-jobdispatcher's Driver: the scheduler that FirebaseJobDispatcher hands
// jobs to; see stubs/README.md.
package com.firebase.jobdispatcher;

public interface Driver {

    /** Hands the job over; 0 on success, another value on failure. */
    int schedule(Job job);
}
