// Plain stand-in for the host app's fragment stack: a view that shows the top BaseFragment of a
// stack, each with its ActionBar above its view.
package org.telegram.ui.ActionBar;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import org.telegram.ui.Components.LayoutHelper;

public class ActionBarLayout extends FrameLayout {

    private final ArrayList<BaseFragment> fragmentsStack = new ArrayList<>();
    /** False between onPause and onResume of the activity. */
    private boolean active = true;

    public ActionBarLayout(Context context) {
        super(context);
    }

    public Activity getActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /** Bottom first. */
    public List<BaseFragment> getFragmentStack() {
        return new ArrayList<>(fragmentsStack);
    }

    public BaseFragment getLastFragment() {
        return fragmentsStack.isEmpty() ? null : fragmentsStack.get(fragmentsStack.size() - 1);
    }

    /**
     * Puts the fragment on top: gives it an ActionBar, calls createView, shows its view (below the
     * bar unless setAddToContainer(false)), hides and pauses the previous top, resumes the new one.
     */
    public boolean presentFragment(BaseFragment fragment) {
        if (fragment == null || fragmentsStack.contains(fragment)) {
            return false;
        }
        Context context = getContext();
        fragment.parentLayout = this;
        fragment.actionBar = new ActionBar(context);
        View view = fragment.createView(context);
        if (view == null) {
            view = fragment.fragmentView;
        }
        if (view == null) {
            view = new FrameLayout(context);
        }
        fragment.fragmentView = view;
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }

        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        if (!fragment.hasOwnBackground && view.getBackground() == null) {
            container.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        }
        if (fragment.actionBar.getAddToContainer()) {
            container.addView(fragment.actionBar, LayoutHelper.createLinear(-1, 56));
        }
        container.addView(view, LayoutHelper.createLinear(-1, 0, 1f));
        fragment.containerView = container;

        BaseFragment previous = getLastFragment();
        fragmentsStack.add(fragment);
        addView(container, LayoutHelper.createFrame(-1, -1));
        if (previous != null) {
            pause(previous);
            previous.containerView.setVisibility(GONE);
        }
        if (active) {
            resume(fragment);
        }
        return true;
    }

    /** Shows the fragment as the only one: the others are removed and destroyed. */
    public void showFragmentAlone(BaseFragment fragment) {
        ArrayList<BaseFragment> old = new ArrayList<>(fragmentsStack);
        if (!presentFragment(fragment)) {
            return;
        }
        for (int i = old.size() - 1; i >= 0; i--) {
            destroy(old.get(i));
        }
    }

    /**
     * Removes the fragment and calls onFragmentDestroy; if it was on top, the one below is shown
     * and resumed. With no fragment left the activity finishes.
     */
    public void removeFragment(BaseFragment fragment) {
        int index = fragmentsStack.indexOf(fragment);
        if (index < 0) {
            return;
        }
        boolean wasTop = index == fragmentsStack.size() - 1;
        destroy(fragment);
        if (!wasTop) {
            return;
        }
        BaseFragment top = getLastFragment();
        if (top != null) {
            top.containerView.setVisibility(VISIBLE);
            if (active) {
                resume(top);
            }
        } else {
            Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    /** Back key: asks the top fragment, then closes it if it agrees. False when the stack is empty. */
    public boolean onBackPressed() {
        BaseFragment top = getLastFragment();
        if (top == null) {
            return false;
        }
        if (top.onBackPressed(true)) {
            removeFragment(top);
        }
        return true;
    }

    public void onResume() {
        active = true;
        BaseFragment top = getLastFragment();
        if (top != null) {
            resume(top);
        }
    }

    public void onPause() {
        active = false;
        BaseFragment top = getLastFragment();
        if (top != null) {
            pause(top);
        }
    }

    /** Destroys every fragment, top first, without finishing the activity. */
    public void clear() {
        for (int i = fragmentsStack.size() - 1; i >= 0; i--) {
            destroy(fragmentsStack.get(i));
        }
    }

    private void resume(BaseFragment fragment) {
        if (!fragment.resumed) {
            fragment.resumed = true;
            fragment.onResume();
        }
    }

    private void pause(BaseFragment fragment) {
        if (fragment.resumed) {
            fragment.resumed = false;
            fragment.onPause();
        }
    }

    private void destroy(BaseFragment fragment) {
        if (!fragmentsStack.remove(fragment)) {
            return;
        }
        pause(fragment);
        if (fragment.containerView != null) {
            removeView(fragment.containerView);
        }
        fragment.onFragmentDestroy();
        fragment.parentLayout = null;
        fragment.containerView = null;
    }
}
