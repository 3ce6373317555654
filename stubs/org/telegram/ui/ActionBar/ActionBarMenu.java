// Plain stand-in for the host app's ActionBarMenu: a row of icon items at the bar's end.
package org.telegram.ui.ActionBar;

import android.content.Context;
import android.widget.LinearLayout;

import org.telegram.ui.Components.LayoutHelper;

public class ActionBarMenu extends LinearLayout {

    private final ActionBar parentActionBar;

    public ActionBarMenu(Context context, ActionBar actionBar) {
        super(context);
        setOrientation(HORIZONTAL);
        parentActionBar = actionBar;
    }

    public ActionBarMenuItem addItem(int id, int icon) {
        ActionBarMenuItem item = new ActionBarMenuItem(getContext(), this, id, icon);
        addView(item, LayoutHelper.createLinear(48, -1));
        parentActionBar.onMenuItemsChanged();
        return item;
    }

    /** The item added with this id, or null. */
    public ActionBarMenuItem getItem(int id) {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof ActionBarMenuItem && ((ActionBarMenuItem) getChildAt(i)).getItemId() == id) {
                return (ActionBarMenuItem) getChildAt(i);
            }
        }
        return null;
    }

    void onItemClick(int id) {
        ActionBar.ActionBarMenuOnItemClick listener = parentActionBar.getActionBarMenuOnItemClick();
        if (listener != null) {
            listener.onItemClick(id);
        }
    }
}
