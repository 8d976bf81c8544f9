/*
 * Picks one of three given strings by the system's first locale, and schedules the periodic idle
 * survey job.
 */
package locale;

import android.app.LocaleManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;

import app.dorronex.lite.IdleSurveyJob;

import java.util.Locale;

/**
 * Texts in the device language (Russian, Chinese, else English) and the idle survey schedule.
 */
public final class LocaleHelper {

    /** Picks by the device language, read as "systemLanguageCode" reads it. */
    public static String localize(Context context, String ru, String en, String zh) {
        LocaleList locales = null;
        // On API 33 and later, LocaleManager gives the system locales even when the app has a
        // locale of its own. Otherwise, or when the manager is missing, the system Resources
        // configuration is used.
        if (Build.VERSION.SDK_INT >= 33) {
            LocaleManager manager = context.getSystemService(LocaleManager.class);
            if (manager != null) {
                locales = manager.getSystemLocales();
            }
        }
        if (locales == null) {
            locales = Resources.getSystem().getConfiguration().getLocales();
        }
        Locale locale = locales.get(0);
        // A null first locale falls through to English. For example, zh_TW has the language "zh"
        // and gets the zh text, while "uk" gets en.
        String language = locale != null ? locale.getLanguage() : "";
        switch (language) {
            case "ru":
                return ru;
            case "zh":
                return zh;
            default:
                return en;
        }
    }

    /** Schedules IdleSurveyJob every 6 hours on any network; a refused schedule throws. */
    public static void scheduleIdleSurvey(Context context) {
        JobInfo job = new JobInfo.Builder(604033, new ComponentName(context, IdleSurveyJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .setPeriodic(6 * 60 * 60 * 1000L)
                .build();
        // A persisted job needs the RECEIVE_BOOT_COMPLETED permission to be scheduled. Scheduling
        // again with the same job id replaces the earlier schedule.
        if (context.getSystemService(JobScheduler.class).schedule(job) != JobScheduler.RESULT_SUCCESS) {
            throw new IllegalStateException("idle survey not scheduled");
        }
    }
}
