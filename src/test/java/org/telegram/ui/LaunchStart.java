package org.telegram.ui;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.testing.Screens;

import standin.CallProxyStandIn;
import standin.ChatCompletionsServer;
import standin.HelpDeskServer;
import standin.MembershipServer;
import standin.UpdateServer;
import standin.VendorProxyServer;

/**
 * The program's start (README): launches LaunchActivity under Robolectric with the server
 * stand-ins on loopback, and prints what the screen shows, top to bottom, then the update dialog that
 * the start's check opens 2 seconds later for the version published here. Not part of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchStart {

    @Test
    public void start() throws Exception {
        MembershipServer.start();
        HelpDeskServer.start();
        CallProxyStandIn.start(0);
        VendorProxyServer.start(null);
        ChatCompletionsServer.start(null);
        UpdateServer.start().publish("mobile", "1.1.0", "Subtitles follow the caller's language.", "", "");
        Screens.launch();
        System.out.println("---- screen ----");
        for (String text : Screens.texts(Screens.root())) {
            System.out.println(text);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Screens.waitUntil(() -> Screens.dialog() != null);
        System.out.println("---- update dialog ----");
        for (String text : Screens.texts(Screens.root())) {
            System.out.println(text);
        }
    }
}
