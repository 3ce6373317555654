// Plain stand-in for the host app's BaseFragment: a screen shown by an ActionBarLayout.
package org.telegram.ui.ActionBar;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import org.telegram.messenger.FileLog;

public class BaseFragment {

    protected ActionBar actionBar;
    protected View fragmentView;
    protected Bundle arguments;
    protected boolean hasOwnBackground;

    // Set by ActionBarLayout while the fragment is in its stack.
    ActionBarLayout parentLayout;
    View containerView;
    boolean resumed;

    private Dialog visibleDialog;

    public BaseFragment() {
    }

    /** Builds the fragment's view; it may also just assign fragmentView. */
    public View createView(Context context) {
        return null;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    /** Called once when the fragment leaves the stack. */
    public void onFragmentDestroy() {
        if (visibleDialog != null) {
            try {
                if (visibleDialog.isShowing()) {
                    visibleDialog.dismiss();
                }
            } catch (Exception e) {
                FileLog.e(e);
            }
            visibleDialog = null;
        }
    }

    /** Back key: true lets the stack close this fragment, false keeps it. */
    public boolean onBackPressed(boolean invokeAccessibilityEvent) {
        return true;
    }

    public boolean isSwipeBackEnabled(MotionEvent event) {
        return true;
    }

    public ActionBar getActionBar() {
        return actionBar;
    }

    public ActionBarLayout getParentLayout() {
        return parentLayout;
    }

    /** The activity of the stack, or null when the fragment is not in one. */
    public Activity getParentActivity() {
        return parentLayout != null ? parentLayout.getActivity() : null;
    }

    public Context getContext() {
        return parentLayout != null ? parentLayout.getContext() : null;
    }

    public Bundle getArguments() {
        return arguments;
    }

    public View getFragmentView() {
        return fragmentView;
    }

    public boolean presentFragment(BaseFragment fragment) {
        return parentLayout != null && parentLayout.presentFragment(fragment);
    }

    public void finishFragment() {
        if (parentLayout != null) {
            parentLayout.removeFragment(this);
        }
    }

    /** Starts an activity whose result comes back to onActivityResultFragment. */
    public void startActivityForResult(Intent intent, int requestCode) {
        Activity activity = getParentActivity();
        if (activity != null) {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /** A result for startActivityForResult, passed on by the activity to the top fragment. */
    public void onActivityResultFragment(int requestCode, int resultCode, Intent data) {
    }

    /** Shows the dialog and returns it; null if there is no live activity. */
    public Dialog showDialog(Dialog dialog) {
        Activity activity = getParentActivity();
        if (dialog == null || activity == null || activity.isFinishing()) {
            return null;
        }
        try {
            dialog.show();
        } catch (Exception e) {
            FileLog.e(e);
            return null;
        }
        visibleDialog = dialog;
        return dialog;
    }
}
