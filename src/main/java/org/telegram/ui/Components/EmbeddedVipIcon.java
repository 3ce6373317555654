/*
 * Builds a Drawable that fills two vector paths, parsed from path data, with one white paint that
 * callers can tint with setColorFilter or fade with setAlpha. The path coordinates are laid out in
 * a 1024-unit square. draw scales that square to the smaller side of the bounds and centres it. If
 * neither path parses, a filled circle is drawn instead. The intrinsic size is 24dp converted to
 * pixels.
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.core.graphics.PathParser;

/**
 * Renders the embedded VIP icon paths as a tintable drawable.
 */
public abstract class EmbeddedVipIcon {

    /**
     * Each call returns a new drawable and parses both paths again, so bounds, alpha and tint are
     * never shared between returned icons.
     */
    public static Drawable create(Context context) {
        return new SvgCanvasDrawable(context);
    }

    private static final class SvgCanvasDrawable extends Drawable {

        /**
         * Each path is null when its data failed to parse, and draw checks each one separately.
         */
        private final Path pathV;
        private final Path pathMain;
        /**
         * One paint serves both paths and the fallback circle. It starts opaque white so that a
         * color filter alone decides the final color.
         */
        private final Paint fillPaint;
        private final int intrinsicPx;

        SvgCanvasDrawable(Context context) {
            // Anti-aliasing keeps the curved edges smooth when the 1024-unit shapes are shrunk to
            // icon size.
            fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            fillPaint.setColor(0xFFFFFFFF);
            fillPaint.setStyle(Paint.Style.FILL);
            // A parse failure leaves this path null.
            pathV = parsePath("M701.304 577.715c-6.502-2.394-13.006-2.567-19.51-0.512-6.502 2.054-11.292 7.359-14.374 15.914a1117.326 1117.326 0 0 1-4.878 16.177 608.006 608.006 0 0 0-4.621 15.655c-1.54 5.48-3.42 11.382-5.647 17.717-2.224 6.33-5.05 13.605-8.472 21.817-3.422 8.898-8.3 13.093-14.632 12.577-6.332-0.513-11.208-4.191-14.631-11.038-3.767-6.845-7.275-14.203-10.524-22.073a7523.773 7523.773 0 0 1-9.5-23.104c-3.082-7.53-5.82-14.378-8.214-20.537-2.395-6.162-4.449-11.124-6.163-14.893-2.736-5.475-7.27-8.553-13.601-9.237-6.332-0.685-12.497 0.255-18.484 2.822-5.99 2.566-10.952 6.591-14.887 12.066-3.937 5.476-4.538 11.466-1.8 17.968a2786.847 2786.847 0 0 0 8.214 23.104 1284.4 1284.4 0 0 0 9.756 26.185c3.424 8.897 6.67 17.626 9.754 26.184 3.082 8.556 5.817 15.915 8.214 22.075 5.135 13.005 12.921 22.762 23.36 29.264 10.44 6.505 21.39 9.925 32.857 10.27 11.465 0.34 22.419-2.228 32.859-7.703 10.44-5.475 18.055-13.691 22.845-24.642a1774.441 1774.441 0 0 0 11.55-27.98 2418.295 2418.295 0 0 0 11.3-28.496c3.59-9.24 6.93-18.141 10.008-26.696 3.078-8.558 5.645-15.915 7.698-22.077 2.057-6.841 1.113-13.089-2.822-18.74-3.933-5.65-9.15-9.67-15.655-12.067z");
            pathMain = parsePath("M512 4.376C231.647 4.376 4.376 231.646 4.376 512c0 280.353 227.271 507.624 507.626 507.624 280.352 0 507.624-227.27 507.624-507.624C1019.624 231.646 792.353 4.376 512 4.376zM445.117 736.87c-9.925 0-21.476-0.34-34.654-1.024-13.175-0.685-26.781-1.629-40.814-2.826a1650.854 1650.854 0 0 1-41.843-4.106c-13.863-1.539-26.44-3.166-37.735-4.879-11.297-1.709-20.88-3.42-28.75-5.135-7.874-1.707-12.836-3.422-14.888-5.133-3.765-2.738-6.588-11.208-8.472-25.41-1.88-14.207-1.112-32.434 2.31-54.678 1.366-8.558 4.194-15.577 8.47-21.051 4.28-5.479 9.499-10.181 15.661-14.117 6.16-3.94 13.006-7.102 20.537-9.499a737.214 737.214 0 0 1 23.104-6.933 396.97 396.97 0 0 0 22.842-7.189c7.361-2.566 14.12-5.73 20.281-9.495 7.186-4.451 12.75-8.815 16.685-13.093 3.936-4.278 6.763-8.469 8.473-12.578a33.053 33.053 0 0 0 2.566-12.836c0-4.45-0.17-9.41-0.514-14.887-0.684-7.871-3.42-14.116-8.213-18.738-4.793-4.62-10.095-9.33-15.915-14.118-2.739-2.396-5.218-5.734-7.445-10.014a127.675 127.675 0 0 1-5.903-13.09 886.304 886.304 0 0 1-5.133-15.918c-2.397-0.682-4.793-1.88-7.189-3.593-2.054-1.708-4.277-4.104-6.673-7.185-2.398-3.082-4.447-7.531-6.16-13.352-1.712-5.817-2.399-11.12-2.054-15.911 0.342-4.793 1.366-9.073 3.079-12.836 1.372-3.766 3.593-7.362 6.676-10.782 0-13.006 0.683-26.012 2.052-39.019 1.369-10.955 3.766-22.76 7.189-35.424 3.423-12.667 8.727-23.961 15.914-33.887 6.846-9.585 14.205-17.37 22.076-23.36 7.874-5.99 16.086-10.696 24.645-14.116 8.556-3.426 17.025-5.733 25.41-6.933 8.387-1.199 16.515-1.797 24.385-1.797 9.927 0 19.766 1.112 29.522 3.337 9.755 2.226 18.911 5.218 27.468 8.983 8.56 3.766 16.17 8.043 22.848 12.836 6.671 4.793 11.892 9.583 15.656 14.375 8.9 10.952 15.402 23.018 19.51 36.193 4.108 13.178 7.018 25.757 8.725 37.738a334.383 334.383 0 0 1 2.569 41.584c2.396 1.712 4.277 3.935 5.647 6.674 1.37 2.396 2.483 5.478 3.338 9.24 0.858 3.766 0.944 8.386 0.26 13.863-0.685 7.532-2.142 13.435-4.365 17.713-2.227 4.278-4.708 7.615-7.448 10.01-3.079 2.737-6.33 4.622-9.753 5.648a159.817 159.817 0 0 0-2.052 6.672l-2.568 7.192c-0.685 2.394-1.542 4.96-2.567 7.701-17.456 7.187-33.457 16.769-48.005 28.748-14.548 11.98-27.126 25.67-37.735 41.071-10.61 15.404-18.825 32.26-24.643 50.572-5.82 18.312-8.727 37.566-8.727 57.758 0 17.799 2.31 34.823 6.93 51.082 4.62 16.257 11.037 31.576 19.253 45.948h-13.863z m329.088-33.627c-8.555 19.68-20.105 36.874-34.653 51.593-14.542 14.72-31.659 26.274-51.34 34.656-19.68 8.386-40.644 12.577-62.893 12.577-22.588 0-43.724-4.193-63.405-12.577-19.677-8.384-36.794-19.936-51.339-34.656-14.545-14.719-26.098-31.915-34.654-51.593-8.558-19.679-12.837-40.643-12.837-62.892 0-22.25 4.279-43.21 12.837-62.893 8.556-19.68 20.109-36.878 34.654-51.595s31.661-26.354 51.34-34.913c19.68-8.556 40.816-12.836 63.404-12.836 22.25 0 43.214 4.28 62.893 12.836 19.68 8.559 36.798 20.195 51.34 34.913 14.548 14.717 26.102 31.915 34.653 51.595 8.558 19.682 12.837 40.644 12.837 62.893 0 22.249-4.276 43.212-12.837 62.892z");
            // Converts 24dp to pixels and truncates, e.g. density 3 gives 72 and density 1.5 gives
            // 36.
            intrinsicPx = (int) (24.0f * context.getResources().getDisplayMetrics().density);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            // The circle appears only when both paths are null; with one path parsed, that path is
            // drawn alone.
            if (pathV == null && pathMain == null) {
                // The radius is 0.48 of the smaller side, e.g. 48x40 bounds give 19.2, which
                // leaves a small margin inside the bounds.
                float r = Math.min(b.width(), b.height()) * 0.48f;
                canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), r, fillPaint);
                return;
            }
            final float vb = 1024f;
            // Using the smaller side keeps the square uncropped and unstretched, e.g. 96x48 bounds
            // give 48 / 1024 = 0.046875, so the drawn square is 48x48.
            float scale = Math.min(b.width(), b.height()) / vb;
            float dw = vb * scale;
            float dh = vb * scale;
            // Centres the scaled square in the leftover space, e.g. 96x48 bounds at (0,0) give
            // left 24 and top 0.
            float left = b.left + (b.width() - dw) * 0.5f;
            float top = b.top + (b.height() - dh) * 0.5f;
            // save and restore confine the translate and scale to this drawable, so the caller's
            // canvas keeps its own transform afterwards.
            canvas.save();
            canvas.translate(left, top);
            canvas.scale(scale, scale);
            // pathV is filled before pathMain with the same paint, so where they overlap the
            // result is one uniform color.
            if (pathV != null) {
                canvas.drawPath(pathV, fillPaint);
            }
            if (pathMain != null) {
                canvas.drawPath(pathMain, fillPaint);
            }
            canvas.restore();
        }

        @Override
        public void setAlpha(int alpha) {
            // Alpha is set on the shared paint, so it applies to both paths and to the fallback
            // circle.
            fillPaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            fillPaint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // Reported as translucent because everything outside the filled shapes is left
            // untouched and alpha can be lowered.
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public int getIntrinsicWidth() {
            // Width and height return the same value, so the icon's natural size is square.
            return intrinsicPx;
        }

        @Override
        public int getIntrinsicHeight() {
            return intrinsicPx;
        }

        /**
         * Catches any Throwable from the parser and returns null, so malformed data never makes
         * the constructor throw; it only removes that path from drawing.
         */
        private static Path parsePath(String data) {
            try {
                return PathParser.createPathFromPathData(data);
            } catch (Throwable ignored) {
                return null;
            }
        }
    }
}
