// Plain stand-in for the host app's AIEditorAlert: only the bulletin container. It must hold no
// anonymous or local class: the project's AIEditorAlert$2.java takes the name AIEditorAlert$2.
package org.telegram.ui.Components;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class AIEditorAlert {

    View bulletinContainer;

    public AIEditorAlert(Context context) {
        bulletinContainer = new FrameLayout(context);
    }
}
