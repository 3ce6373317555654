package org.telegram.ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.telegram.testing.Screens;

import standin.CallProxyStandIn;
import standin.ChatCompletionsServer;
import standin.HelpDeskServer;
import standin.MembershipServer;
import standin.VendorProxyServer;

/**
 * The program's start (README): launches LaunchActivity under Robolectric with the server
 * stand-ins on loopback, and prints what the screen shows, top to bottom. Not part of the tests.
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
        Screens.launch();
        System.out.println("---- screen ----");
        for (String text : Screens.texts(Screens.root())) {
            System.out.println(text);
        }
    }
}
