// Plain stand-in for the host app's ActionBarMenuItem: an icon that reports its id when clicked.
package org.telegram.ui.ActionBar;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.telegram.ui.Components.LayoutHelper;

public class ActionBarMenuItem extends FrameLayout {

    private final int itemId;
    private final ImageView iconView;

    public ActionBarMenuItem(Context context, ActionBarMenu menu, int id, int icon) {
        super(context);
        itemId = id;
        setBackground(Theme.createSelectorDrawable(Theme.getColor(Theme.key_listSelector)));
        iconView = new ImageView(context);
        iconView.setScaleType(ImageView.ScaleType.CENTER);
        iconView.setColorFilter(new PorterDuffColorFilter(Theme.getColor(Theme.key_windowBackgroundWhiteGrayIcon), PorterDuff.Mode.SRC_IN));
        if (icon != 0) {
            iconView.setImageResource(icon);
        }
        addView(iconView, LayoutHelper.createFrame(-1, -1, Gravity.CENTER));
        setOnClickListener(v -> {
            // A click always reports the id here, whereas a real item with a sub-menu opens that
            // sub-menu instead.
            if (menu != null) {
                menu.onItemClick(itemId);
            }
        });
    }

    public int getItemId() {
        return itemId;
    }

    public ImageView getIconView() {
        return iconView;
    }
}
