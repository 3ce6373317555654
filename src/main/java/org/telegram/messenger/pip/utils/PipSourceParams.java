/*
 * Holds a picture-in-picture source rectangle and aspect ratio and turns them into a platform
 * PictureInPictureParams builder. The setters report whether anything changed, so a caller can
 * rebuild params only when needed. build clamps the ratio into the range it accepts.
 */
package org.telegram.messenger.pip.utils;

import android.app.PictureInPictureParams;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.Rational;

public class PipSourceParams {
    private final Rect position = new Rect();
    private final Point ratio = new Point();

    /**
     * Returns true only when a dimension differs, so repeating the same size reports no change.
     */
    public boolean setRatio(int width, int height) {
        if (ratio.x != width || ratio.y != height) {
            ratio.set(width, height);
            return true;
        }
        return false;
    }

    public boolean setPosition(Rect newPosition) {
        if (!position.equals(newPosition)) {
            position.set(newPosition);
            return true;
        }

        return false;
    }

    /**
     * Needs a non-empty rectangle and both ratio parts positive; a zero or negative side fails.
     */
    public boolean isValid() {
        return !position.isEmpty() && ratio.x > 0 && ratio.y > 0;
    }

    /**
     * Copies into the caller's rectangle, so the stored one is never handed out.
     */
    public void getPosition(Rect out) {
        out.set(position);
    }

    public int getWidth() { return position.width(); }

    public int getHeight() { return position.height(); }

    public PictureInPictureParams.Builder build() {
        final PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder();

        if (ratio.x > 0 && ratio.y > 0) {
            // The ratio is clamped to 0.45..2.35: 100x300 gives 0.333 and becomes 45/100, while
            // 16x9 gives 1.78 and passes through as 16/9.
            final double aspectRatio = (float) ratio.x / ratio.y;
            final Rational rational;
            if (aspectRatio < 0.45)      rational = new Rational(45, 100);
            else if (aspectRatio > 2.35) rational = new Rational(235, 100);
            else rational = new Rational(ratio.x, ratio.y);

            builder.setAspectRatio(rational);
            // The expanded aspect ratio setter only exists from API 33, hence the guard.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                builder.setExpandedAspectRatio(rational);
            }
        } else {
            // Without a positive ratio, null clears any aspect ratio instead of sending a zero
            // one.
            builder.setAspectRatio(null);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                builder.setExpandedAspectRatio(null);
            }
        }

        // An empty rectangle becomes a null hint rather than a zero-size source rectangle.
        if (!position.isEmpty()) {
            builder.setSourceRectHint(position);
        } else {
            builder.setSourceRectHint(null);
        }

        return builder;
    }
}
