package app.dorronex.lite;

import android.app.job.JobParameters;
import android.app.job.JobService;

import app.dorronex.xray.NotificationHelper;

import callbacks.ResultTask;

/**
 * The periodic notification poll (scheduled by "setToken"). The poll runs on the notification
 * executor and finishes the job itself.
 */
public final class NotifyJob extends JobService {

    public static final int jobId = 604032;

    @Override
    public boolean onStartJob(JobParameters params) {
        NotificationHelper.executor.execute(new ResultTask(3, this, params));
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
