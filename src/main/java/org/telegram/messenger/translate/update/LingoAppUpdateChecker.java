/*
 * Decides when to ask a server for the latest mobile release and, if it is newer than the
 * installed build, shows the update dialog. Automatic checks run scheduleCheckAndShow, wait 2
 * seconds on the UI thread, then go through checkAndShow to performCheck on a background queue.
 * Manual checks call checkAndShowManual, which skips the per-process and cooldown gates and blocks
 * only overlapping manual runs. Three volatile flags hold per-process state, while the last check
 * time and whether it required a forced update persist in private SharedPreferences. Those stored
 * values space automatic checks 6 or 24 hours apart.
 */
package org.telegram.messenger.translate.update;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.Utilities;
import org.telegram.messenger.translate.HttpUtil;

/**
 * 启动后检查 LingoTG 线上版本；有新版时弹窗提示（自动检查限制频率）。
 * 自动检查：同进程只执行一次，且 24 小时内不重复（强制更新为 6 小时）；手动检查不受限制。
 */
public abstract class LingoAppUpdateChecker {

    /**
     * Set once an automatic check starts in this process, or when a manual check finds an update;
     * only resetCheckedThisProcess clears it, after a failed or abandoned automatic check.
     */
    private static volatile boolean checkedThisProcess;
    /**
     * True once a delayed automatic run is posted, and it stays set unless a reset clears it, so
     * repeated calls don't post more runs.
     */
    private static volatile boolean autoScheduled;
    private static volatile boolean manualCheckInFlight;

    public static void scheduleCheckAndShow(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        synchronized (LingoAppUpdateChecker.class) {
            if (autoScheduled || checkedThisProcess) {
                return;
            }
            // Testing the cooldown here as well as in checkAndShow avoids posting a delayed run
            // that would be skipped anyway.
            if (!shouldCheckNow(activity)) {
                FileLog.d("LingoAppUpdateChecker: skip schedule, within cooldown");
                return;
            }
            autoScheduled = true;
        }
        AndroidUtilities.runOnUIThread(() -> {
            // The activity may have finished during the delay; clearing autoScheduled lets a later
            // activity schedule again.
            if (activity.isFinishing()) {
                synchronized (LingoAppUpdateChecker.class) {
                    autoScheduled = false;
                }
                return;
            }
            checkAndShow(activity);
        }, 2000);
    }

    public static void checkAndShow(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        synchronized (LingoAppUpdateChecker.class) {
            if (checkedThisProcess) {
                FileLog.d("LingoAppUpdateChecker: skip, already checked this process");
                return;
            }
            if (!shouldCheckNow(activity)) {
                FileLog.d("LingoAppUpdateChecker: skip, within cooldown");
                return;
            }
            checkedThisProcess = true;
        }
        performCheck(activity, false);
    }

    public static void checkAndShowManual(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        synchronized (LingoAppUpdateChecker.class) {
            if (manualCheckInFlight) {
                FileLog.d("LingoAppUpdateChecker: skip manual, already in flight");
                return;
            }
            manualCheckInFlight = true;
        }
        Toast.makeText(activity, LocaleController.getString(R.string.LingoAppUpdateChecking), Toast.LENGTH_SHORT).show();
        performCheck(activity, true);
    }

    private static void performCheck(Activity activity, boolean manual) {
        Utilities.globalQueue.postRunnable(() -> {
            try {
                LingoAppUpdateInfo info = fetchLatestVersion();
                // A failed response or a non-Android release still records the check time. The
                // automatic path then clears its flags, but shouldCheckNow keeps blocking retries
                // until the cooldown passes.
                if (!info.success || !info.isAndroidMobileVersion()) {
                    FileLog.d("LingoAppUpdateChecker: skip dialog, success=" + info.success
                            + " deviceType=" + info.deviceType + " downloadUrl=" + info.downloadUrl);
                    markCheckCompleted(activity, false);
                    if (manual) {
                        showManualToast(activity, R.string.LingoAppUpdateCheckFailed);
                    } else {
                        resetCheckedThisProcess();
                    }
                    return;
                }
                String currentVersion = AppVersionUtils.currentVersionName(activity);
                if (!AppVersionUtils.isNewVersionAvailable(currentVersion, info.latestVersion)) {
                    FileLog.d("LingoAppUpdateChecker: already latest current=" + currentVersion
                            + " latest=" + info.latestVersion);
                    markCheckCompleted(activity, false);
                    if (manual) {
                        showManualToast(activity, R.string.YourVersionIsLatest);
                    }
                    return;
                }
                boolean forceUpdateRequired = AppVersionUtils.isForceUpdateRequired(
                        currentVersion,
                        info.forceNoticeVersion
                );
                // Nothing is recorded when the activity is gone, so the next automatic attempt is
                // not held back by the cooldown.
                if (activity.isFinishing()) {
                    if (!manual) {
                        resetCheckedThisProcess();
                    }
                    return;
                }
                // Recording whether this update is forced picks the next cooldown: 6 hours instead
                // of 24.
                markCheckCompleted(activity, forceUpdateRequired);
                if (manual) {
                    // A manual check that found an update also stops automatic checks for the rest
                    // of this process.
                    checkedThisProcess = true;
                }
                FileLog.d("LingoAppUpdateChecker: update available current=" + currentVersion
                        + " latest=" + info.latestVersion + " force=" + forceUpdateRequired);
                AndroidUtilities.runOnUIThread(() -> {
                    if (!activity.isFinishing()) {
                        LingoAppUpdateDialog.show(activity, info, forceUpdateRequired);
                    }
                });
            } catch (Exception e) {
                FileLog.e("LingoAppUpdateChecker: version check failed", e);
                // Network or JSON errors record no timestamp, so a newly scheduled automatic check
                // can run again in the same process.
                if (!manual) {
                    resetCheckedThisProcess();
                }
                if (manual) {
                    showManualToast(activity, R.string.LingoAppUpdateCheckFailed);
                }
            } finally {
                if (manual) {
                    // Cleared in finally so every manual outcome, errors included, allows the next
                    // manual check.
                    manualCheckInFlight = false;
                }
            }
        });
    }

    private static LingoAppUpdateInfo fetchLatestVersion() throws IOException, JSONException {
        // The base address comes from a system property with a built-in default. A non-JSON body
        // makes the JSONObject constructor throw, and performCheck catches that.
        String response = HttpUtil.httpGet(System.getProperty("lingo.update.base", "https://updates.example") + "/api/extension/latest?device=mobile", null);
        return LingoAppUpdateInfo.fromJson(new JSONObject(response));
    }

    private static void showManualToast(Activity activity, int textRes) {
        // Posted to the main thread because performCheck calls this from the background queue.
        AndroidUtilities.runOnUIThread(() -> {
            if (activity != null && !activity.isFinishing()) {
                Toast.makeText(activity, LocaleController.getString(textRes), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private static void resetCheckedThisProcess() {
        synchronized (LingoAppUpdateChecker.class) {
            checkedThisProcess = false;
            autoScheduled = false;
        }
    }

    private static boolean shouldCheckNow(Context context) {
        SharedPreferences preferences = prefs(context);
        long lastCheckAt = preferences.getLong(
                "last_check_at_ms", 0L);
        // No stored timestamp means no check has completed yet, so check immediately.
        if (lastCheckAt <= 0) {
            return true;
        }
        boolean lastForceRequired = preferences.getBoolean(
                "last_force_required", false);
        // 强制更新 6 小时，否则 24 小时
        long cooldownMs = lastForceRequired
                ? 21600000L
                : 86400000L;
        // Example: a last check 23 hours ago without force gives 82,800,000 ms, which is below
        // 86,400,000, so the check is skipped. With force the same gap exceeds 21,600,000, so it
        // runs.
        return System.currentTimeMillis() - lastCheckAt >= cooldownMs;
    }

    private static void markCheckCompleted(Context context, boolean forceUpdateRequired) {
        prefs(context).edit()
                .putLong("last_check_at_ms", System.currentTimeMillis())
                .putBoolean("last_force_required", forceUpdateRequired)
                .apply();
    }

    private static SharedPreferences prefs(Context context) {
        // A null context falls back to ApplicationLoader's context; both paths read the same named
        // preferences file.
        Context app = context != null ? context.getApplicationContext() : ApplicationLoader.applicationContext;
        return app.getSharedPreferences("lingo_app_update_checker", Context.MODE_PRIVATE);
    }
}
