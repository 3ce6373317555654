// Plain stand-in for the host app's ActionBar: a bar with a back button, a title and a menu.
package org.telegram.ui.ActionBar;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.Components.LayoutHelper;

public class ActionBar extends FrameLayout {

    /** Receives clicks: -1 for the back button, otherwise the id given to ActionBarMenu.addItem. */
    public static class ActionBarMenuOnItemClick {
        public void onItemClick(int id) {
        }
    }

    private final ImageView backButton;
    private final TextView titleTextView;
    private ActionBarMenu menu;
    private ActionBarMenuOnItemClick actionBarMenuOnItemClick;
    private boolean addToContainer = true;
    private boolean allowOverlayTitle;

    public ActionBar(Context context) {
        super(context);
        setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        setElevation(AndroidUtilities.dp(2));

        backButton = new ImageView(context);
        backButton.setScaleType(ImageView.ScaleType.CENTER);
        backButton.setColorFilter(new PorterDuffColorFilter(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText), PorterDuff.Mode.SRC_IN));
        backButton.setBackground(Theme.createSelectorDrawable(Theme.getColor(Theme.key_listSelector)));
        backButton.setVisibility(GONE);
        backButton.setOnClickListener(v -> {
            if (actionBarMenuOnItemClick != null) {
                actionBarMenuOnItemClick.onItemClick(-1);
            }
        });
        addView(backButton, LayoutHelper.createFrame(54, 56, Gravity.LEFT | Gravity.TOP));

        titleTextView = new TextView(context);
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 19);
        titleTextView.setTypeface(AndroidUtilities.bold());
        titleTextView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
        titleTextView.setSingleLine(true);
        titleTextView.setEllipsize(TextUtils.TruncateAt.END);
        titleTextView.setGravity(Gravity.CENTER_VERTICAL);
        addView(titleTextView, LayoutHelper.createFrame(-1, 56, Gravity.LEFT | Gravity.TOP, 18, 0, 18, 0));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is fixed at 56dp here, while the real bar's height varies with device and
        // orientation and can include the status bar.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(56), MeasureSpec.EXACTLY));
    }

    public void setBackButtonImage(int resource) {
        backButton.setImageResource(resource);
        backButton.setVisibility(VISIBLE);
        updateTitleMargins();
    }

    public ImageView getBackButton() {
        return backButton;
    }

    public void setTitle(CharSequence title) {
        titleTextView.setText(title);
    }

    public CharSequence getTitle() {
        return titleTextView.getText();
    }

    public void setAllowOverlayTitle(boolean value) {
        // Only stored in this stub; in the real bar it decides whether an overlay title may
        // replace the title.
        allowOverlayTitle = value;
    }

    public void setActionBarMenuOnItemClick(ActionBarMenuOnItemClick listener) {
        actionBarMenuOnItemClick = listener;
    }

    public ActionBarMenuOnItemClick getActionBarMenuOnItemClick() {
        return actionBarMenuOnItemClick;
    }

    /** The bar's menu, made on the first call. */
    public ActionBarMenu createMenu() {
        if (menu == null) {
            menu = new ActionBarMenu(getContext(), this);
            addView(menu, LayoutHelper.createFrame(-2, 56, Gravity.RIGHT | Gravity.TOP));
        }
        return menu;
    }

    /** False: the fragment stack does not put this bar above the fragment's view. */
    public void setAddToContainer(boolean value) {
        addToContainer = value;
    }

    public boolean getAddToContainer() {
        return addToContainer;
    }

    void onMenuItemsChanged() {
        updateTitleMargins();
    }

    private void updateTitleMargins() {
        LayoutParams params = (LayoutParams) titleTextView.getLayoutParams();
        params.leftMargin = AndroidUtilities.dp(backButton.getVisibility() == VISIBLE ? 72 : 18);
        int items = menu != null ? menu.getChildCount() : 0;
        params.rightMargin = AndroidUtilities.dp(items > 0 ? 48 * items + 8 : 18);
        titleTextView.setLayoutParams(params);
    }
}
