// Plain stand-in for the host app's Theme: one light palette and a few drawable helpers.
package org.telegram.ui.ActionBar;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;

import org.telegram.messenger.AndroidUtilities;

/**
 * Hands out colours from one fixed light palette indexed by the key constants, and builds plain
 * GradientDrawable, StateListDrawable and RippleDrawable objects from them.
 */
public class Theme {

    public interface ResourcesProvider {
    }

    public static final int key_chat_messagePanelIcons = 0;
    public static final int key_chat_messagePanelSend = 1;
    public static final int key_dialogBackground = 2;
    public static final int key_dialogBackgroundGray = 3;
    public static final int key_dialogTextBlack = 4;
    public static final int key_dialogTextGray2 = 5;
    public static final int key_divider = 6;
    public static final int key_featuredStickers_addButton = 7;
    public static final int key_featuredStickers_addButtonPressed = 8;
    public static final int key_featuredStickers_buttonText = 9;
    public static final int key_listSelector = 10;
    public static final int key_text_RedBold = 11;
    public static final int key_text_RedRegular = 12;
    public static final int key_windowBackgroundGray = 13;
    public static final int key_windowBackgroundWhite = 14;
    public static final int key_windowBackgroundWhiteBlackText = 15;
    public static final int key_windowBackgroundWhiteBlueText4 = 16;
    public static final int key_windowBackgroundWhiteGrayIcon = 17;
    public static final int key_windowBackgroundWhiteGrayText = 18;
    public static final int key_windowBackgroundWhiteGrayText2 = 19;
    public static final int key_windowBackgroundWhiteGrayText3 = 20;
    public static final int key_windowBackgroundWhiteGreenText = 21;
    public static final int key_windowBackgroundWhiteHintText = 22;

    /** Indexed by key. */
    private static final int[] COLORS = {
            0xFF8E959B, // chat_messagePanelIcons
            0xFF3E88F7, // chat_messagePanelSend
            0xFFFFFFFF, // dialogBackground
            0xFFF1F3F5, // dialogBackgroundGray
            0xFF222222, // dialogTextBlack
            0xFF757575, // dialogTextGray2
            0xFFDADCE0, // divider
            0xFF3A8EE6, // featuredStickers_addButton
            0xFF2F76C0, // featuredStickers_addButtonPressed
            0xFFFFFFFF, // featuredStickers_buttonText
            0x14000000, // listSelector
            0xFFD32F2F, // text_RedBold
            0xFFE53935, // text_RedRegular
            0xFFF0F2F5, // windowBackgroundGray
            0xFFFFFFFF, // windowBackgroundWhite
            0xFF222222, // windowBackgroundWhiteBlackText
            0xFF1E7ED6, // windowBackgroundWhiteBlueText4
            0xFF7D8389, // windowBackgroundWhiteGrayIcon
            0xFF8A8F94, // windowBackgroundWhiteGrayText
            0xFF7A7F84, // windowBackgroundWhiteGrayText2
            0xFF999DA1, // windowBackgroundWhiteGrayText3
            0xFF2E9E44, // windowBackgroundWhiteGreenText
            0xFFA6AAAE, // windowBackgroundWhiteHintText
    };

    /**
     * Colours come from this one fixed table, with opaque black for a key outside it; the host
     * app's Theme takes them from the theme in use instead.
     */
    public static int getColor(int key) {
        if (key >= 0 && key < COLORS.length) {
            return COLORS[key];
        }
        return 0xFF000000;
    }

    /**
     * Fixed at false, so callers always take their light-theme branch, whatever theme the host app
     * would have in use.
     */
    public static boolean isCurrentThemeDark() {
        return false;
    }

    public static int multAlpha(int color, float multiply) {
        int alpha = Math.round(Color.alpha(color) * multiply);
        alpha = Math.max(0, Math.min(255, alpha));
        return (color & 0x00FFFFFF) | (alpha << 24);
    }

    public static Drawable createRoundRectDrawable(int radius, int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(radius);
        drawable.setColor(color);
        return drawable;
    }

    public static Drawable createSimpleSelectorRoundRectDrawable(int radius, int defaultColor, int pressedColor) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed}, createRoundRectDrawable(radius, pressedColor));
        drawable.addState(new int[]{}, createRoundRectDrawable(radius, defaultColor));
        return drawable;
    }

    public static Drawable createSelectorDrawable(int color) {
        return createSelectorDrawable(color, 1);
    }

    /** A ripple of the colour; mask type 1 keeps it in a rectangle, 2 in a rounded rectangle. */
    public static Drawable createSelectorDrawable(int color, int maskType) {
        Drawable mask = maskType == 2 ? createRoundRectDrawable(AndroidUtilities.dp(10), 0xFFFFFFFF) : new ColorDrawable(0xFFFFFFFF);
        return new RippleDrawable(ColorStateList.valueOf(color), null, mask);
    }

    /** Press highlight in the list-selector colour, on white or on nothing. */
    public static Drawable getSelectorDrawable(boolean whiteBackground) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(whiteBackground ? 0xFFEDEDED : getColor(key_listSelector)));
        drawable.addState(new int[]{}, new ColorDrawable(whiteBackground ? getColor(key_windowBackgroundWhite) : 0));
        return drawable;
    }
}
