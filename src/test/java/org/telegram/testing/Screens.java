package org.telegram.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.translate.EngineLatencyProbe;
import org.telegram.messenger.translate.TranslationPreferenceStore;
import org.telegram.messenger.translate.TranslationPrefs;
import org.telegram.messenger.translate.membership.MembershipPrefs;
import org.telegram.messenger.translate.membership.MembershipStatusSync;
import org.telegram.messenger.translate.membership.NetworkTimeService;
import org.telegram.messenger.translate.update.LingoAppUpdateChecker;
import org.telegram.ui.LaunchActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Drives the program's screens in Robolectric tests: what a person sees, top to bottom, and
 * taps and typing by the text on screen.
 */
public final class Screens {

    private Screens() {
    }

    /**
     * Drops the prefs singletons, which would keep the previous test's application, and the
     * latency probe's results, which it would reuse for a minute, and the membership status and
     * network time caches, which would keep its clock, and the update checker's per-process flags,
     * as a new process starts them.
     */
    public static void reset() {
        MembershipStatusSync.clear();
        NetworkTimeService.clearCache();
        for (Class<?> c : new Class<?>[]{MembershipPrefs.class, TranslationPrefs.class, TranslationPreferenceStore.class}) {
            try {
                Field f = c.getDeclaredField("instance");
                f.setAccessible(true);
                f.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        try {
            Field statuses = EngineLatencyProbe.class.getDeclaredField("statuses");
            statuses.setAccessible(true);
            statuses.set(EngineLatencyProbe.getInstance(), new LinkedHashMap<>());
            Field atMs = EngineLatencyProbe.class.getDeclaredField("atMs");
            atMs.setAccessible(true);
            atMs.setLong(EngineLatencyProbe.getInstance(), 0L);
            for (String flag : new String[]{"checkedThisProcess", "autoScheduled", "manualCheckInFlight"}) {
                Field f = LingoAppUpdateChecker.class.getDeclaredField(flag);
                f.setAccessible(true);
                f.setBoolean(null, false);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static LaunchActivity launch() {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, while background work goes on. */
    public static void waitUntil(BooleanSupplier condition) {
        waitUntil(condition, 15000);
    }

    public static void waitUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time; screen shows " + texts(root()));
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The open dialog's window if one shows, else the activity's. */
    public static View root() {
        Dialog dialog = dialog();
        if (dialog != null) {
            return dialog.getWindow().getDecorView();
        }
        return LaunchActivity.instance.getWindow().getDecorView();
    }

    /** The last shown dialog that still shows, so closing a dialog opened over another shows that one. */
    public static Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        return null;
    }

    /** The app's string, as the screens show it. */
    public static String str(int resId) {
        return LocaleController.getString(resId);
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Visible texts top to bottom; an empty field shows its hint in brackets. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    public static boolean shows(String text) {
        return find(root(), text) != null;
    }

    /**
     * The first shown view whose text or hint is the given text, else the first whose text or hint
     * contains it.
     */
    public static TextView find(View root, String text) {
        TextView exact = find(root, text, true);
        return exact != null ? exact : find(root, text, false);
    }

    private static TextView find(View root, String text, boolean exact) {
        if (!root.isShown()) {
            return null;
        }
        if (root instanceof TextView) {
            TextView tv = (TextView) root;
            String shown = tv.getText().toString();
            String hint = tv.getHint() != null ? tv.getHint().toString() : null;
            if (exact ? shown.equals(text) || text.equals(hint)
                    : shown.contains(text) || (hint != null && hint.contains(text))) {
                return tv;
            }
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = find(group.getChildAt(i), text, exact);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static void click(String text) {
        View view = find(root(), text);
        if (view == null) {
            throw new AssertionError("no \"" + text + "\" on screen: " + texts(root()));
        }
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    /** Clicks the view showing {@code text} inside the nearest enclosing group that also shows {@code anchor}. */
    public static void clickNear(String anchor, String text) {
        View view = find(root(), anchor);
        while (view != null && find(view, text) == null) {
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        if (view == null) {
            throw new AssertionError("no \"" + text + "\" near \"" + anchor + "\": " + texts(root()));
        }
        find(view, text).performClick();
        idle();
    }

    /** Long-presses the first shown view with the text, or the nearest ancestor that takes long presses. */
    public static void longClick(String text) {
        View view = find(root(), text);
        if (view == null) {
            throw new AssertionError("no \"" + text + "\" on screen: " + texts(root()));
        }
        while (!view.isLongClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performLongClick();
        idle();
    }

    /** Types into the field that shows the given hint. */
    public static void type(String hint, String value) {
        TextView field = find(root(), hint);
        if (!(field instanceof EditText)) {
            throw new AssertionError("no field \"" + hint + "\" on screen: " + texts(root()));
        }
        field.setText(value);
    }

    private static void collect(View view, List<String> out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            String text = tv.getText().toString().trim();
            if (text.isEmpty() && view instanceof EditText && tv.getHint() != null) {
                text = "[" + tv.getHint() + "]";
            }
            if (!text.isEmpty()) {
                out.add(text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
