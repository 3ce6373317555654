// Plain stand-in for the host app's BulletinFactory: makes text bulletins for a container view.
package org.telegram.ui.Components;

import android.view.View;
import android.view.ViewGroup;

import org.telegram.ui.ActionBar.Theme;

public class BulletinFactory {

    private final ViewGroup container;
    private final Theme.ResourcesProvider resourcesProvider;

    private BulletinFactory(ViewGroup container, Theme.ResourcesProvider resourcesProvider) {
        this.container = container;
        this.resourcesProvider = resourcesProvider;
    }

    /** Null unless the container is a ViewGroup. */
    public static BulletinFactory of(View container, Theme.ResourcesProvider resourcesProvider) {
        if (!(container instanceof ViewGroup)) {
            return null;
        }
        return new BulletinFactory((ViewGroup) container, resourcesProvider);
    }

    public Bulletin createSimpleBulletin(int iconRawRes, CharSequence text) {
        return createSimpleBulletin(iconRawRes, text, Bulletin.DURATION_DEFAULT);
    }

    /** The icon (a raw animation) is not drawn by this stand-in. */
    public Bulletin createSimpleBulletin(int iconRawRes, CharSequence text, int durationMs) {
        return new Bulletin(container, text, durationMs);
    }
}
