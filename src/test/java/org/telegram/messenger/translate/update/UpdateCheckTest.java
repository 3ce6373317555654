/*
 * Runs LingoAppUpdateChecker against the local UpdateServer in two ways: as the check the launch
 * schedules after a delay, and as the manual check. The tests cover dialogs for a newer release
 * and a forced release, the cooldown that stops a repeat automatic check, and toasts for the
 * manual path. Screens.reset between launches stands for a new process: per-process state is
 * cleared, while the stored last check time stays. server.checks() counts requests, so it can show
 * whether a check ran.
 */
package org.telegram.messenger.translate.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.testing.Screens;
import org.telegram.ui.LaunchActivity;

import standin.UpdateServer;

/** The update check that the start schedules, and the manual check, against the update-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

    /**
     * The download link published in releases, expected back as the data of the opened intent.
     */
    private static final String APK = "https://downloads.example/app-1.2.0.apk";

    private UpdateServer server;

    @Before
    public void setUp() throws Exception {
        Screens.reset();
        // reset clears published releases, counts and outage state left over from an earlier test.
        server = UpdateServer.start();
        server.reset();
    }

    /** Launches the start and lets its 2-second delay pass. */
    private LaunchActivity launchAndWaitForCheck() {
        LaunchActivity activity = Screens.launch();
        // The check runs only after a 2-second delay on the main looper, so the looper is advanced
        // by that much.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return activity;
    }

    @Test
    public void newerVersionOpensDialogWithChangelogAndDownload() throws Exception {
        // A release newer than the installed version with an empty fourth argument is optional:
        // its dialog offers remind-me-later.
        server.publish("mobile", "1.2.0", "Faster captions", "", APK);
        LaunchActivity activity = launchAndWaitForCheck();
        Screens.waitUntil(() -> Screens.dialog() != null);
        assertTrue(Screens.shows(LocaleController.formatString(R.string.LingoAppUpdateNewVersionFound, "1.2.0")));
        assertTrue(Screens.shows("Faster captions"));
        assertTrue(Screens.shows(Screens.str(R.string.AppUpdateRemindMeLater)));
        // The download button opens the link with ACTION_VIEW and closes the dialog.
        Screens.click(Screens.str(R.string.LingoAppUpdateDownloadApk));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(APK, opened.getDataString());
        assertNull(Screens.dialog());
    }

    @Test
    public void forcedVersionOpensDialogThatCannotBeDismissed() throws Exception {
        // Setting the fourth argument to "1.0.0" makes the release forced. The dialog has no
        // remind-me-later, and neither back nor download closes it.
        server.publish("mobile", "1.2.0", "Required fix", "1.0.0", APK);
        launchAndWaitForCheck();
        Screens.waitUntil(() -> Screens.dialog() != null);
        Dialog dialog = Screens.dialog();
        assertFalse(Screens.shows(Screens.str(R.string.AppUpdateRemindMeLater)));
        dialog.onBackPressed();
        Screens.click(Screens.str(R.string.LingoAppUpdateDownloadApk));
        Screens.idle();
        assertTrue(dialog.isShowing());
    }

    @Test
    public void forcedVersionWithoutLinksClosesOnOk() throws Exception {
        // A forced release with no download link offers OK instead, and OK closes the dialog.
        server.publish("mobile", "1.2.0", "Required fix", "1.0.0", "");
        launchAndWaitForCheck();
        Screens.waitUntil(() -> Screens.dialog() != null);
        Screens.click(Screens.str(R.string.OK));
        assertNull(Screens.dialog());
    }

    @Test
    public void automaticCheckDoesNotRepeatWithinCooldown() throws Exception {
        server.publish("mobile", "1.0.0", "Same build", "", APK);
        launchAndWaitForCheck();
        // The first launch must make exactly one check, and its time must be stored, before the
        // simulated restart.
        Screens.waitUntil(() -> server.checks() == 1);
        // A new process: the once-per-process flags start cleared, the stored check time stays.
        Screens.waitUntil(() -> LaunchActivity.instance.getSharedPreferences("lingo_app_update_checker", 0)
                .getLong("last_check_at_ms", 0) > 0);
        Screens.reset();
        server.publish("mobile", "1.2.0", "Faster captions", "", APK);
        // The second launch finds the stored check time inside the cooldown and makes no automatic
        // check. The manual check is then the second request, and it finds the newer release.
        LaunchActivity activity = launchAndWaitForCheck();
        // The manual check queues behind any automatic one, so its answer shows that none ran.
        LingoAppUpdateChecker.checkAndShowManual(activity);
        Screens.waitUntil(() -> Screens.dialog() != null);
        assertEquals(2, server.checks());
    }

    @Test
    public void failedAutomaticCheckStartsNoCooldown() throws Exception {
        server.setOutage(true);
        launchAndWaitForCheck();
        // The outage makes the first check fail. The failure stores no check time, so the next
        // launch checks at once and sees the release.
        Screens.waitUntil(() -> server.checks() == 1);
        Screens.reset();
        server.setOutage(false);
        server.publish("mobile", "1.2.0", "Faster captions", "", APK);
        launchAndWaitForCheck();
        Screens.waitUntil(() -> Screens.dialog() != null);
        assertEquals(2, server.checks());
    }

    @Test
    public void manualCheckOnSameVersionSaysLatest() throws Exception {
        server.publish("mobile", "1.0.0", "Same build", "", APK);
        // No delay is idled here, so the manual check runs first, shows the checking toast, and
        // then, finding the same version, says it is the latest without a dialog.
        LingoAppUpdateChecker.checkAndShowManual(Screens.launch());
        assertEquals(Screens.str(R.string.LingoAppUpdateChecking), Screens.toast());
        Screens.waitUntil(() -> Screens.str(R.string.YourVersionIsLatest).equals(Screens.toast()));
        assertNull(Screens.dialog());
    }

    @Test
    public void manualCheckOnServerFailureSaysCheckFailed() throws Exception {
        server.setOutage(true);
        LingoAppUpdateChecker.checkAndShowManual(Screens.launch());
        // The failed manual request shows the check-failed toast. With no delay idled, the request
        // count stays at one.
        Screens.waitUntil(() -> Screens.str(R.string.LingoAppUpdateCheckFailed).equals(Screens.toast()));
        assertEquals(1, server.checks());
    }
}
