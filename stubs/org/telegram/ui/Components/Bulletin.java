// Plain stand-in for the host app's Bulletin: a TextView added at the bottom of its container
// for a while; one bulletin per container at a time.
package org.telegram.ui.Components;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.WeakHashMap;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.Theme;

/**
 * Keeps at most one visible bulletin per container: show() hides that container's previous
 * bulletin, adds a plain TextView and posts hide() after the duration, and a second show() on the
 * same bulletin does nothing.
 */
public class Bulletin {

    public static final int DURATION_DEFAULT = 2750;

    /** The bulletin shown in each container (main thread only). */
    private static final WeakHashMap<ViewGroup, Bulletin> VISIBLE = new WeakHashMap<>();

    private final ViewGroup container;
    private final CharSequence text;
    private final int duration;
    private boolean hideAfterBottomSheet = true;
    private TextView view;
    private final Runnable hideRunnable = this::hide;

    Bulletin(ViewGroup container, CharSequence text, int duration) {
        this.container = container;
        this.text = text;
        this.duration = duration;
    }

    public Bulletin hideAfterBottomSheet(boolean value) {
        hideAfterBottomSheet = value;
        return this;
    }

    public CharSequence getText() {
        return text;
    }

    public Bulletin show() {
        if (view != null) {
            return this;
        }
        Bulletin previous = VISIBLE.get(container);
        if (previous != null) {
            previous.hide();
        }
        view = new TextView(container.getContext());
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        view.setTextColor(0xFFFFFFFF);
        view.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(12), AndroidUtilities.dp(16), AndroidUtilities.dp(12));
        view.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(10), 0xE6333333));
        if (container instanceof FrameLayout) {
            container.addView(view, LayoutHelper.createFrame(-1, -2, Gravity.BOTTOM, 8, 0, 8, 8));
        } else {
            container.addView(view);
        }
        VISIBLE.put(container, this);
        container.postDelayed(hideRunnable, duration);
        return this;
    }

    public void hide() {
        if (view == null) {
            return;
        }
        container.removeCallbacks(hideRunnable);
        container.removeView(view);
        view = null;
        if (VISIBLE.get(container) == this) {
            VISIBLE.remove(container);
        }
    }
}
