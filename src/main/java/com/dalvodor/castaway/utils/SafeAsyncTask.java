/*
 * Runs one piece of background work between hooks, so subclasses override only call and the hooks
 * they need. execute runs onPreExecute on the calling thread, then hands call to a shared pool and
 * posts the outcome to the main looper. There, onSuccess runs only if call returned without
 * throwing. Exceptions from these steps are logged, not rethrown.
 */
package com.dalvodor.castaway.utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs call() on a background thread and onPreExecute, onSuccess and onFinally on the UI thread.
 * A failure in any step is logged and onFinally still runs.
 */
public abstract class SafeAsyncTask<ResultT> implements Callable<ResultT> {

    private static final String TAG = "SafeAsyncTask";
    /**
     * Shared by all tasks. A cached pool reuses idle threads and adds new ones, so tasks do not
     * queue behind each other.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    /**
     * Bound to the main looper, so results run on the UI thread whatever thread called execute.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public void execute() {
        try {
            onPreExecute();
        } catch (Exception e) {
            Log.e(TAG, "onPreExecute failed", e);
            // call is skipped, but onFinally still runs so its cleanup always happens.
            onFinally();
            return;
        }
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                ResultT result = null;
                Exception failure = null;
                try {
                    result = call();
                } catch (Exception e) {
                    failure = e;
                }
                // Copied into finals because the inner Runnable can only capture final or
                // effectively final locals.
                final ResultT finalResult = result;
                final Exception finalFailure = failure;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (finalFailure != null) {
                                // Rethrowing sends a call failure to the same catch as an
                                // onSuccess failure, so both are logged alike.
                                throw finalFailure;
                            }
                            onSuccess(finalResult);
                        } catch (Exception e) {
                            Log.e(TAG, "Task failed", e);
                        } finally {
                            onFinally();
                        }
                    }
                });
            }
        });
    }

    protected void onPreExecute() throws Exception {
    }

    protected void onSuccess(ResultT result) throws Exception {
    }

    /**
     * May throw only unchecked exceptions; one thrown here is not caught by execute.
     */
    protected void onFinally() throws RuntimeException {
    }
}
