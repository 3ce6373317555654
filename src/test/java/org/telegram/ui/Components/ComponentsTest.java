/*
 * Checks three hooks with Robolectric. The first is the AI editor's share callback, which posts
 * one bulletin per send into the editor's bulletin container. The second is the VIP drawable,
 * rendered into a bitmap and read back pixel by pixel. The third is the PiP source params, which
 * clamp the aspect ratio. Native graphics mode is what makes Canvas drawing produce real pixels
 * for the icon test. Each test starts from Screens.reset() and uses the application context,
 * without launching an activity.
 */
package org.telegram.ui.Components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.PictureInPictureParams;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Rational;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.collection.LongSparseArray;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.pip.utils.PipSourceParams;
import org.telegram.testing.Screens;
import org.telegram.tgnet.TLRPC;

import java.util.ArrayList;

/** Host hooks drawn or shown by the add-on: the AI editor's share bulletins, the VIP icon, PiP params. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ComponentsTest {

    private Context context;

    @Before
    public void setUp() {
        Screens.reset();
        context = ApplicationLoader.applicationContext;
    }

    @Test
    public void aiEditorShareShowsBulletinForRecipients() {
        int account = UserConfig.selectedAccount;
        // Own user id, so a send to 911_401 later reads as Saved Messages rather than as a user.
        UserConfig.getInstance(account).clientUserId = 911_401;
        TLRPC.User user = new TLRPC.User();
        user.id = 911_402;
        user.first_name = "Anna";
        // Registered users and chats give the bulletins their names; chats are stored under a
        // positive id, while the dialog ids passed to onSend negate it.
        MessagesController.getInstance(account).putUser(user);
        TLRPC.Chat chat = new TLRPC.Chat();
        chat.id = 911_403;
        chat.title = "Team";
        MessagesController.getInstance(account).putChat(chat);
        TLRPC.TL_forumTopic topic = new TLRPC.TL_forumTopic();
        topic.title = "Releases";

        AIEditorAlert editor = new AIEditorAlert(context);
        // The editor's share callback; only its onSend is exercised, with an empty list, nulls and
        // false for the other constructor arguments.
        AIEditorAlert$2 share = new AIEditorAlert$2(editor, context, new ArrayList(), null, false, null, false, null);
        ViewGroup container = (ViewGroup) editor.bulletinContainer;

        // With the last argument false nothing is added; with true each send leaves exactly one
        // bulletin, which shown() insists on, so each new one replaces the last.
        share.onSend(dids(user.id), 1, null, false);
        assertEquals(0, container.getChildCount());
        share.onSend(dids(user.id), 1, null, true);
        assertEquals("Style shared with Anna.", shown(container));
        share.onSend(dids(911_401), 1, null, true);
        assertEquals("Style saved to Saved Messages.", shown(container));
        share.onSend(dids(-chat.id), 1, null, true);
        assertEquals("Style shared with Team.", shown(container));
        share.onSend(dids(-chat.id), 1, topic, true);
        assertEquals("Style shared with Releases.", shown(container));
        // Two dialogs with a count of 2 switch to the counted form instead of a name.
        share.onSend(dids(user.id, -chat.id), 2, null, true);
        assertEquals("Style shared with 2 chats.", shown(container));
    }

    /**
     * Builds the dialog map onSend takes, keyed by each id with an empty Dialog as value; a
     * repeated id collapses into one entry.
     */
    private static LongSparseArray<TLRPC.Dialog> dids(long... ids) {
        LongSparseArray<TLRPC.Dialog> dids = new LongSparseArray<>();
        for (long id : ids) {
            dids.put(id, new TLRPC.Dialog());
        }
        return dids;
    }

    private static String shown(ViewGroup container) {
        assertEquals(1, container.getChildCount());
        return ((TextView) container.getChildAt(0)).getText().toString();
    }

    @Test
    public void vipIconDrawsBothPathsScaledIntoBounds() {
        // The 256x256 bitmap starts fully transparent, so any non-zero alpha below comes from the
        // icon.
        Drawable icon = EmbeddedVipIcon.create(context);
        Bitmap bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        icon.setBounds(0, 0, 256, 256);
        icon.draw(new Canvas(bitmap));
        // Outer disc painted, the person cut out of it, and the V drawn in its badge.
        assertTrue(Color.alpha(bitmap.getPixel(128, 20)) > 0);
        assertEquals(0, Color.alpha(bitmap.getPixel(104, 84)));
        assertTrue(Color.alpha(bitmap.getPixel(156, 172)) > 0);
        assertEquals(0, Color.alpha(bitmap.getPixel(2, 2)));
    }

    @Test
    public void pipParamsClampRatioAndDropEmptySource() {
        PipSourceParams source = new PipSourceParams();
        // 100 by 300 is a ratio of 1/3, below the lower bound, so both ratios come out clamped to
        // 45/100; with no position set, the source rect hint is null.
        source.setRatio(100, 300);
        PictureInPictureParams params = source.build().build();
        assertEquals(new Rational(45, 100), params.getAspectRatio());
        assertEquals(new Rational(45, 100), params.getExpandedAspectRatio());
        assertNull(params.getSourceRectHint());

        // 300 by 100 is 3/1, above the upper bound, so it clamps to 235/100, and a set position
        // passes through as the source rect hint.
        source.setRatio(300, 100);
        source.setPosition(new Rect(0, 0, 300, 100));
        params = source.build().build();
        assertEquals(new Rational(235, 100), params.getAspectRatio());
        assertEquals(new Rect(0, 0, 300, 100), params.getSourceRectHint());
    }
}
