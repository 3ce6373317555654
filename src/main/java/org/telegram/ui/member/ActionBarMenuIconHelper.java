package org.telegram.ui.member;

import org.telegram.ui.ActionBar.ActionBarMenuItem;

/**
 * Holds only static helpers and is never instantiated.
 */
public abstract class ActionBarMenuIconHelper {

    /**
     * Scales down the icon of the given {@link ActionBarMenuItem} so the refresh icon appears compact.
     */
    public static void applyCompactRefreshIcon(ActionBarMenuItem item) {
        // A null item or an item without an icon view is left untouched.
        if (item == null || item.getIconView() == null) {
            return;
        }
        // Scales the icon to 78% on both axes.
        item.getIconView().setScaleX(0.78f);
        item.getIconView().setScaleY(0.78f);
    }
}
