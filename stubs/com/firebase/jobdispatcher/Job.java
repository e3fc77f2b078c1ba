// Stand-in for firebase-jobdispatcher's Job: which JobService to run, under which tag; see
// stubs/README.md.
package com.firebase.jobdispatcher;

public final class Job {

    private final Class<? extends JobService> service;
    private final String tag;

    private Job(Class<? extends JobService> service, String tag) {
        this.service = service;
        this.tag = tag;
    }

    Class<? extends JobService> getService() {
        return service;
    }

    String getTag() {
        return tag;
    }

    /** Made by FirebaseJobDispatcher.newJobBuilder(). */
    public static final class Builder {
        private Class<? extends JobService> service;
        private String tag;

        Builder() {
        }

        public Builder setService(Class<? extends JobService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        /**
         * No check runs here, so an unset service or tag stays null, whereas the library's build()
         * throws.
         */
        public Job build() {
            return new Job(service, tag);
        }
    }
}
