// Plain stand-in for the host app's AndroidUtilities.
package org.telegram.messenger;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class AndroidUtilities {

    public static int statusBarHeight = 0;

    private static Handler uiHandler;
    private static Typeface boldTypeface;

    public static int dp(float value) {
        if (value == 0) {
            return 0;
        }
        // The density is read from resources on every call, with system resources when no app
        // context is set. The host app's version multiplies by a stored density field instead.
        return (int) Math.ceil(density() * value);
    }

    private static float density() {
        Context context = ApplicationLoader.applicationContext;
        Resources resources = context != null ? context.getResources() : Resources.getSystem();
        return resources.getDisplayMetrics().density;
    }

    public static Typeface bold() {
        if (boldTypeface == null) {
            boldTypeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
        }
        return boldTypeface;
    }

    private static synchronized Handler uiHandler() {
        // Made again if the main looper was replaced (test runners do that).
        if (uiHandler == null || uiHandler.getLooper() != Looper.getMainLooper()) {
            uiHandler = new Handler(Looper.getMainLooper());
        }
        return uiHandler;
    }

    public static void runOnUIThread(Runnable runnable) {
        runOnUIThread(runnable, 0);
    }

    public static void runOnUIThread(Runnable runnable, long delay) {
        if (delay <= 0) {
            uiHandler().post(runnable);
        } else {
            uiHandler().postDelayed(runnable, delay);
        }
    }

    public static void cancelRunOnUIThread(Runnable runnable) {
        uiHandler().removeCallbacks(runnable);
    }

    public static void hideKeyboard(View view) {
        if (view == null) {
            return;
        }
        try {
            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Exception e) {
            FileLog.e(e);
        }
    }

    public static int getStatusBarHeight(Context context) {
        if (context == null) {
            return 0;
        }
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /** True when the first strong-direction character is right-to-left. */
    public static boolean isRTL(CharSequence text) {
        if (text == null) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            byte dir = Character.getDirectionality(text.charAt(i));
            if (dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT || dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC) {
                return true;
            }
            if (dir == Character.DIRECTIONALITY_LEFT_TO_RIGHT) {
                return false;
            }
        }
        return false;
    }

    /** Turns each **text** pair into bold text without the markers. */
    public static SpannableStringBuilder replaceTags(String str) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        if (str == null) {
            return builder;
        }
        int pos = 0;
        while (true) {
            int start = str.indexOf("**", pos);
            int end = start >= 0 ? str.indexOf("**", start + 2) : -1;
            // Only ** pairs are turned into bold here. The host app's version also turns <br> into
            // line breaks.
            if (start < 0 || end < 0) {
                builder.append(str.substring(pos));
                break;
            }
            builder.append(str, pos, start);
            int spanStart = builder.length();
            builder.append(str, start + 2, end);
            builder.setSpan(new StyleSpan(Typeface.BOLD), spanStart, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            pos = end + 2;
        }
        return builder;
    }
}
