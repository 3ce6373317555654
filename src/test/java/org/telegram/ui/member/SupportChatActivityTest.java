/*
 * Robolectric tests of SupportChatActivity and SupportChatClient, the online support chat, run
 * against the HelpDeskServer started and reset in setUp. The UI tests open the chat from the top
 * fragment through MemberSupportHelper and wait until the desk has a socket registered. They then
 * type, send, long-press or pick an image, and check both the bubbles shown and the last message
 * the desk stored. Bubbles are found by a tag that is a SupportChatClient.Message, and side()
 * reads which edge a bubble's gravity pins it to. The other tests call SupportChatClient directly
 * to check socket replacement, message parsing and plain previews of inline tokens.
 */
package org.telegram.ui.member;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.telegram.testing.Screens.str;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.translate.membership.MemberSupportHelper;
import org.telegram.messenger.translate.membership.SupportChatClient;
import org.telegram.testing.Screens;
import org.telegram.ui.LaunchActivity;

import standin.HelpDeskServer;

@RunWith(RobolectricTestRunner.class)
public class SupportChatActivityTest {

    /**
     * Started, then reset, in setUp; tests read its stored messages, socket count and uploaded
     * files.
     */
    private HelpDeskServer desk;
    /**
     * Set by openSupport; its shadow exposes the image picker's intent and takes the picker's
     * result.
     */
    private LaunchActivity activity;

    @Before
    public void setUp() throws Exception {
        Screens.reset();
        desk = HelpDeskServer.start();
        desk.reset();
    }

    @After
    public void tearDown() {
        // Closing the screen clears the client's listener and drops its socket.
        if (LaunchActivity.getLastFragment() instanceof SupportChatActivity) {
            LaunchActivity.getLastFragment().finishFragment();
        }
    }

    /** Opens support from the fragment on top of LaunchActivity's stack, once the socket is live. */
    private void openSupport() {
        // Launches and keeps the activity, then opens the chat from its top fragment.
        activity = Screens.launch();
        MemberSupportHelper.openOnlineChat(LaunchActivity.getLastFragment());
        assertTrue(LaunchActivity.getLastFragment() instanceof SupportChatActivity);
        // Waiting for a socket registration means agent messages the desk adds afterwards can
        // reach the open screen.
        Screens.waitUntil(() -> desk.socketRegistrations() > 0);
    }

    private void send(String text) {
        Screens.type(str(R.string.LingoSupportInputHint), text);
        Screens.click(str(R.string.LingoSupportSend));
    }

    /** The field is emptied once a message is sent. */
    private static boolean inputEmptied() {
        return Screens.texts(Screens.root()).contains("[" + str(R.string.LingoSupportInputHint) + "]");
    }

    private JSONObject lastDeskMessage() throws Exception {
        List<JSONObject> messages = desk.messages();
        // The desk's newest message is last; with none stored, get(-1) throws instead of returning
        // null.
        return messages.get(messages.size() - 1);
    }

    /** Gravity of the bubble holding the text: END for the visitor's own, START for the agent's. */
    private static int side(String text) {
        // The text view's parent is the bubble. The mask drops vertical bits and keeps START or
        // END, so END combined with CENTER_VERTICAL yields END.
        View bubble = (View) Screens.find(Screens.root(), text).getParent();
        return ((FrameLayout.LayoutParams) bubble.getLayoutParams()).gravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK;
    }

    @Test
    public void openingSupportShowsHistoryOwnMessagesRight() throws Exception {
        // A separate client sends as the visitor before the screen exists, so this message and the
        // agent's answer reach the screen only as loaded history.
        SupportChatClient earlier = new SupportChatClient();
        earlier.sendMessage("My order is missing", 0);
        desk.addAgentMessage("Let me check that for you");

        openSupport();
        Screens.waitUntil(() -> Screens.shows("Let me check that for you"));
        assertEquals(Gravity.END, side("My order is missing"));
        assertEquals(Gravity.START, side("Let me check that for you"));
    }

    @Test
    public void sentTextIsShownAndReachesTheDesk() throws Exception {
        openSupport();
        send("Hello there");
        // Waiting for the emptied field means the send went through before the desk is read.
        Screens.waitUntil(SupportChatActivityTest::inputEmptied);
        assertTrue(Screens.shows("Hello there"));
        JSONObject stored = lastDeskMessage();
        assertEquals("Hello there", stored.getString("message"));
        assertEquals("visitor", stored.getString("sender_type"));
    }

    @Test
    public void replyCarriesTheQuote() throws Exception {
        // Registers the visitor first; the desk then adds an agent message whose id the reply must
        // carry.
        new SupportChatClient().ensureRegistered();
        long agentId = desk.addAgentMessage("Your plan renews on May 1");
        openSupport();
        Screens.waitUntil(() -> Screens.shows("Your plan renews on May 1"));

        // A long press on the agent's message starts a reply, shown as a bar built from
        // LingoSupportReplyTo with the agent's name and text.
        Screens.longClick("Your plan renews on May 1");
        String replyBar = LocaleController.formatString(R.string.LingoSupportReplyTo, "小安", "Your plan renews on May 1");
        assertTrue(Screens.shows(replyBar));
        send("Thanks");
        // The quote bar goes away once the reply is sent; the sent message shows the quote.
        Screens.waitUntil(() -> !Screens.shows(replyBar));
        assertTrue(Screens.shows("小安: Your plan renews on May 1"));

        JSONObject stored = lastDeskMessage();
        // The stored message names the quoted message by id and carries the text with the quote
        // packed in by formatOutgoingPayload.
        assertEquals(agentId, stored.getLong("reply_to_message_id"));
        assertEquals(SupportChatClient.formatOutgoingPayload("Thanks", "小安", "Your plan renews on May 1"), stored.getString("message"));
    }

    @Test
    public void pickedImageIsUploadedAndShown() throws Exception {
        openSupport();
        Screens.click(str(R.string.LingoSupportImage));
        // The image button starts a GET_CONTENT picker for images, which the shadow captures
        // instead of showing.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 6×4 PNG is served at a content URI and returned as the picker's result, so the screen
        // reads exactly these bytes.
        Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/42");
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));

        Screens.waitUntil(() -> shownImage() != null);
        String payload = lastDeskMessage().getString("message");
        // The payload is the __CHAT_IMAGE__: marker followed by the desk's /static/ URL of the
        // upload, and the file stored there must match the PNG bytes.
        assertTrue(payload, payload.startsWith("__CHAT_IMAGE__:" + desk.url("/static/")));
        assertArrayEquals(png.toByteArray(), desk.file(payload.substring("__CHAT_IMAGE__:".length())));
    }

    private static ImageView shownImage() {
        List<View> found = new ArrayList<>();
        for (View bubble : bubbles()) {
            collect(bubble, v -> v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable, found);
        }
        // The first visible bitmap image inside any bubble, or null while none is shown.
        return found.isEmpty() ? null : (ImageView) found.get(0);
    }

    /** The message bubbles shown, top to bottom. */
    private static List<View> bubbles() {
        List<View> found = new ArrayList<>();
        // Bubbles are the views tagged with their SupportChatClient.Message.
        collect(Screens.root(), v -> v.getTag() instanceof SupportChatClient.Message, found);
        return found;
    }

    private static void collect(View view, Predicate<View> match, List<View> out) {
        // A hidden view is skipped with its whole subtree, so only what is on screen counts.
        if (!view.isShown()) {
            return;
        }
        // A match still has its children searched, so nested matches are collected too.
        if (match.test(view)) {
            out.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), match, out);
            }
        }
    }

    @Test
    public void agentMessageFromTheSocketAppears() throws Exception {
        openSupport();
        // Added once the chat is already open, so it must reach the screen without the chat being
        // reopened.
        desk.addAgentMessage("We are looking into it");
        Screens.waitUntil(() -> Screens.shows("We are looking into it"));
        assertEquals(Gravity.START, side("We are looking into it"));
    }

    @Test
    public void connectingAgainReplacesTheSocketOnce() throws Exception {
        // A bare client whose listener ignores every callback, driven without any screen.
        SupportChatClient client = new SupportChatClient();
        client.ensureRegistered();
        client.setListener(new SupportChatClient.Listener() {
            @Override
            public void onAgentMessage(SupportChatClient.Message message) {
            }

            @Override
            public void onStatus(String status) {
            }

            @Override
            public void onConversationId(int conversationId) {
            }
        });
        client.connectWebSocket();
        Screens.waitUntil(() -> desk.socketRegistrations() == 1);
        // A second connect registers a new socket, taking the count from 1 to 2.
        client.connectWebSocket();
        Screens.waitUntil(() -> desk.socketRegistrations() == 2);
        // Past the 1.5 s reconnect delay: the cancelled socket asks for no reconnect.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        // Clears the listener and closes the socket so nothing outlives the test.
        client.setListener(null);
        client.disconnectWebSocket();
        assertEquals(2, desk.socketRegistrations());
    }

    @Test
    public void emptyMessageIsNotSent() throws Exception {
        openSupport();
        // A whitespace-only message must be dropped, with no request and no bubble.
        send("   ");
        // Sends run one after another, so once a later one arrives an earlier one would have too.
        send("after");
        Screens.waitUntil(SupportChatActivityTest::inputEmptied);
        // One stored message and one bubble, both from "after", show that the blank send did
        // nothing.
        assertEquals(1, desk.messages().size());
        assertEquals(1, bubbles().size());
    }

    @Test
    public void failedSendShowsItsMessage() throws Exception {
        openSupport();
        // The desk refuses this visitor's sends with this text; the screen must show it as a toast
        // and add no bubble.
        desk.blockVisitor("You are blocked by the agent");
        send("Hi");
        Screens.waitUntil(() -> "You are blocked by the agent".equals(Screens.toast()));
        assertTrue(desk.messages().isEmpty());
        assertTrue(bubbles().isEmpty());
    }

    @Test
    public void messageParsingReadsQuotesAndTheSender() throws Exception {
        // Own messages are recognised by their sender matching this visitor id.
        String visitor = "android_0123abcd";
        SupportChatClient.Message own = SupportChatClient.parseMessageObject(new JSONObject()
                .put("id", 9).put("sender", visitor)
                .put("message", SupportChatClient.formatOutgoingPayload("ok", "小安", "Time: 10：00")), visitor);
        assertTrue(own.self);
        assertEquals("ok", own.text);
        assertEquals("小安", own.quotedSender);
        assertEquals("Time: 10：00", own.quotedText);

        SupportChatClient.Message agent = SupportChatClient.parseMessageObject(new JSONObject()
                .put("sender_type", "agent").put("sender", "agent").put("message", "「not a quote」")
                .put("reply_to", new JSONObject().put("sender", "Me").put("preview", " hi ").put("message_id", 5)), visitor);
        assertFalse(agent.self);
        assertEquals("「not a quote」", agent.text);
        assertEquals("hi", agent.quotedText);
        assertEquals(5, agent.replyToMessageId);

        // A message of spaces only parses to null.
        assertNull(SupportChatClient.parseMessageObject(new JSONObject().put("message", "  "), visitor));
    }

    @Test
    public void inlineTokensBecomeReadableText() {
        // The image token becomes the given placeholder, the newline a space, the labelled link
        // its label and the bare link its URL.
        assertEquals("See [img] and the guide or https://b.example/x",
                SupportChatClient.plainPreview("See [[img:/static/a.png]]\nand [[link:https://a.example/g|the guide]] or [[link:https://b.example/x]]", "[img]"));
        // A relative /static/ path resolves against the desk's base URL.
        assertEquals(desk.url("/static/a.png"), SupportChatClient.resolveStaticImageUrl("/static/a.png"));
    }
}
