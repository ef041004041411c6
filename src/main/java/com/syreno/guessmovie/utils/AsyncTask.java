package com.syreno.guessmovie.utils;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The platform AsyncTask with one more executor: DUAL_THREAD_EXECUTOR runs two tasks at a time.
 * SERIAL_EXECUTOR and THREAD_POOL_EXECUTOR are the platform's.
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {

    public static final Executor DUAL_THREAD_EXECUTOR = Executors.newFixedThreadPool(2);
}
