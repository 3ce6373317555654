/*
 * Builds an account screen that shows the stored email and device id and lets the user change the
 * password or refresh membership status. createView must run first, because it creates the views
 * that the click handlers later read and update. Both actions go through runBusy. It shows a
 * spinner that cannot be cancelled, runs the network work on a background thread, and then returns
 * to the UI thread. There it runs a success callback, hands an invalid session to
 * MembershipSessionCoordinator, or shows the error as a toast.
 */
package org.telegram.ui.member;

import android.app.Activity;
import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.MalformedURLException;
import java.net.ProtocolException;

import org.json.JSONException;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.translate.membership.MembershipApi;
import org.telegram.messenger.translate.membership.MembershipPrefs;
import org.telegram.messenger.translate.membership.MembershipSessionCoordinator;
import org.telegram.messenger.translate.membership.MembershipStatusSync;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

/**
 * Holds no state besides three views, which are assigned in createView and used only by the button
 * handlers.
 */
public class AccountManageActivity extends BaseFragment {

    /**
     * Kept as a field so refreshStatus can rewrite the email after a sync without rebuilding the
     * layout.
     */
    private TextView emailView;
    /**
     * Read by changePassword when the button is pressed, and cleared only after a successful
     * change.
     */
    private EditText oldPass;
    private EditText newPass;

    @Override
    public View createView(Context context) {
        // Read once to fill the initial email and device id; refreshStatus reads the instance
        // again after syncing.
        MembershipPrefs prefs = MembershipPrefs.getInstance();

        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setAllowOverlayTitle(true);
        actionBar.setTitle(LocaleController.getString(R.string.LingoAccountManage));
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                // Only id -1 closes the fragment; any other menu id is ignored.
                if (id == -1) {
                    finishFragment();
                }
            }
        });

        FrameLayout root = new FrameLayout(context);
        // Assigned before the children are added, so the same root is both stored in the base
        // fragment's field and returned at the end.
        fragmentView = root;
        root.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundGray));

        ScrollView scrollView = new ScrollView(context);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        int pad = AndroidUtilities.dp(16);
        // The bottom padding is larger than the other sides (24dp against 16dp), leaving room
        // below the last button when scrolled to the end.
        content.setPadding(pad, pad, pad, AndroidUtilities.dp(24));
        scrollView.addView(content, LayoutHelper.createScroll(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP));
        root.addView(scrollView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        LinearLayout accountCard = new LinearLayout(context);
        accountCard.setOrientation(LinearLayout.VERTICAL);
        accountCard.setPadding(pad, pad, pad, pad);
        accountCard.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(12), Theme.getColor(Theme.key_windowBackgroundWhite)));
        TextView emailHint = new TextView(context);
        emailHint.setText(LocaleController.getString(R.string.LingoCurrentAccount));
        emailHint.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        emailHint.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText2));
        accountCard.addView(emailHint);
        emailView = new TextView(context);
        // TextUtils.isEmpty treats null and "" alike, so a missing email shows a dash instead of a
        // blank line.
        emailView.setText(TextUtils.isEmpty(prefs.getUserEmail()) ? "—" : prefs.getUserEmail());
        emailView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        emailView.setTypeface(AndroidUtilities.bold());
        emailView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
        emailView.setPadding(0, AndroidUtilities.dp(6), 0, 0);
        accountCard.addView(emailView);
        TextView deviceId = new TextView(context);
        deviceId.setText(LocaleController.formatString(R.string.LingoDeviceId, prefs.getDeviceId()));
        deviceId.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        deviceId.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText3));
        deviceId.setPadding(0, AndroidUtilities.dp(8), 0, 0);
        accountCard.addView(deviceId);
        content.addView(accountCard, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 0, 0, 16));

        content.addView(section(context, LocaleController.getString(R.string.LingoChangePassword)));
        oldPass = field(context, LocaleController.getString(R.string.LingoCurrentPassword), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        content.addView(oldPass, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 0, 0, 10));
        newPass = field(context, LocaleController.getString(R.string.LingoNewPasswordHint), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        content.addView(newPass, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 0, 0, 16));
        // Each lambda ignores the clicked view and just starts the action; the primary flag picks
        // the filled colour scheme for the update button.
        content.addView(button(context, LocaleController.getString(R.string.LingoUpdatePassword), true, view -> changePassword()), LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 48, 0, 0, 0, 12));
        content.addView(button(context, LocaleController.getString(R.string.LingoRefreshMemberStatus), false, view -> refreshStatus()), LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 48));

        return fragmentView;
    }

    private void changePassword() {
        String oldValue = oldPass.getText().toString();
        String newValue = newPass.getText().toString();
        // Both fields are required before the length check. The check counts characters in the new
        // password only: "abc12" (5) is rejected and "abc123" (6) is accepted.
        if (TextUtils.isEmpty(oldValue) || TextUtils.isEmpty(newValue)) {
            toast(LocaleController.getString(R.string.LingoFillPasswords));
            return;
        }
        if (newValue.length() < 6) {
            toast(LocaleController.getString(R.string.LingoNewPasswordMin6));
            return;
        }
        // The values are captured before the thread starts, so later edits to the fields do not
        // change what is sent. The worker returns null because runBusy discards the result.
        runBusy(LocaleController.getString(R.string.LingoSubmitting), () -> {
            MembershipApi.changePassword(oldValue, newValue);
            return null;
        }, () -> {
            // Runs only on success; after a failure both fields keep their text so the user can
            // retry.
            oldPass.setText("");
            newPass.setText("");
            toast(LocaleController.getString(R.string.LingoPasswordUpdated));
        });
    }

    private void refreshStatus() {
        runBusy(LocaleController.getString(R.string.LingoRefreshing), () -> {
            // The true argument is passed straight through to the sync call. The screen does not
            // inspect its result and re-reads prefs in the callback.
            MembershipStatusSync.refreshIfNeeded(true);
            return null;
        }, () -> {
            // The instance is fetched again here, so the email and subscription state shown are
            // whatever prefs hold after the sync.
            MembershipPrefs prefs = MembershipPrefs.getInstance();
            emailView.setText(TextUtils.isEmpty(prefs.getUserEmail()) ? "—" : prefs.getUserEmail());
            // The toast wording depends only on hasValidSubscription at the moment the sync
            // finishes.
            toast(LocaleController.getString(prefs.hasValidSubscription() ? R.string.LingoMemberValid : R.string.LingoMemberInvalidRenew));
        });
    }

    private TextView section(Context context, String value) {
        TextView text = new TextView(context);
        text.setText(value);
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        text.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText2));
        text.setPadding(AndroidUtilities.dp(4), 0, 0, AndroidUtilities.dp(8));
        return text;
    }

    /**
     * The input type comes from the caller. Both uses combine TYPE_CLASS_TEXT with the password
     * variation so the typed characters are masked.
     */
    private EditText field(Context context, String hint, int inputType) {
        EditText input = new EditText(context);
        input.setHint(hint);
        input.setInputType(inputType);
        input.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        input.setMinHeight(AndroidUtilities.dp(48));
        input.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
        input.setHintTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteHintText));
        input.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(10), Theme.getColor(Theme.key_windowBackgroundWhite)));
        input.setPadding(AndroidUtilities.dp(14), AndroidUtilities.dp(12), AndroidUtilities.dp(14), AndroidUtilities.dp(12));
        return input;
    }

    /**
     * Both variants use a pressed-state selector with 10dp corners. Only the text and background
     * colours differ between primary and secondary.
     */
    private TextView button(Context context, String value, boolean primary, View.OnClickListener listener) {
        TextView button = new TextView(context);
        button.setText(value);
        button.setGravity(Gravity.CENTER);
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        button.setTypeface(AndroidUtilities.bold());
        if (primary) {
            button.setTextColor(Theme.getColor(Theme.key_featuredStickers_buttonText));
            button.setBackground(Theme.createSimpleSelectorRoundRectDrawable(AndroidUtilities.dp(10), Theme.getColor(Theme.key_featuredStickers_addButton), Theme.getColor(Theme.key_featuredStickers_addButtonPressed)));
        } else {
            button.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlueText4));
            button.setBackground(Theme.createSimpleSelectorRoundRectDrawable(AndroidUtilities.dp(10), Theme.getColor(Theme.key_windowBackgroundWhite), Theme.getColor(Theme.key_listSelector)));
        }
        button.setOnClickListener(listener);
        return button;
    }

    /**
     * Lists the checked exceptions MembershipApi calls can throw, so the lambdas in changePassword
     * and refreshStatus compile without wrapping them. The return value is unused.
     */
    private interface Worker {
        Object run() throws MalformedURLException, ProtocolException, JSONException, MembershipApi.SessionInvalidException;
    }

    /**
     * Does nothing, with no dialog and no work, when the fragment is detached from its activity.
     * setCanCancel(false) keeps the spinner up until the thread posts back.
     */
    private void runBusy(String message, Worker worker, Runnable afterSuccess) {
        Activity activity = getParentActivity();
        if (activity == null) {
            return;
        }
        AlertDialog progress = new AlertDialog(activity, AlertDialog.ALERT_TYPE_SPINNER);
        progress.setMessage(message);
        progress.setCanCancel(false);
        showDialog(progress);
        // The work runs on a new thread named "account" so the UI thread is not blocked. Each
        // outcome posts to the UI thread and dismisses the dialog before doing anything else.
        new Thread(() -> {
            try {
                worker.run();
                AndroidUtilities.runOnUIThread(() -> {
                    progress.dismiss();
                    afterSuccess.run();
                });
            } catch (MembershipApi.SessionInvalidException e) {
                AndroidUtilities.runOnUIThread(() -> {
                    progress.dismiss();
                    MembershipSessionCoordinator.handleSessionInvalid(this, e);
                });
            } catch (Exception e) {
                AndroidUtilities.runOnUIThread(() -> {
                    progress.dismiss();
                    toast(e.getMessage() != null ? e.getMessage() : LocaleController.getString(R.string.LingoRequestFailed));
                });
            }
        }, "account").start();
    }

    /**
     * Also guards callbacks that arrive after the user has left the screen. An exception whose
     * message is "" reaches here non-null and is silently dropped, because isEmpty rejects it.
     */
    private void toast(String message) {
        if (getParentActivity() == null || TextUtils.isEmpty(message)) {
            return;
        }
        Toast.makeText(getParentActivity(), message, Toast.LENGTH_SHORT).show();
    }
}
