package com.firebase.jobdispatcher;

/**
 * Stand-in for firebase-jobdispatcher's JobParameters (the old dispatcher is not served): the
 * description of a job handed to JobService. The app reads none of its members.
 */
public interface JobParameters {
}
