package endpoint;

import android.app.job.JobParameters;
import android.util.Log;

import app.dorronex.lite.IdleSurveyJob;

/**
 * Runs one of several job actions chosen by kind. Kind 0 runs the idle survey and then finishes
 * the job without rescheduling, whatever happened.
 */
public final class SurveyTask implements Runnable {

    public final IdleSurveyJob job;

    public final JobParameters params;

    public final int kind;

    public SurveyTask(IdleSurveyJob job, JobParameters params, int kind) {
        this.job = job;
        this.params = params;
        this.kind = kind;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                try {
                    this.job.runSurvey(this.params);
                } catch (Throwable th) {
                    Log.w("RvpnAuto", "idle survey failed", th);
                } finally {
                    this.job.jobFinished(this.params, false);
                }
                break;
        }
    }
}
