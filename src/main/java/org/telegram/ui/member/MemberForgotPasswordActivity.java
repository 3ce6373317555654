/*
 * Shows a screen where the user enters an email and asks for a password-reset message. An optional
 * email passed to the constructor travels through the fragment arguments under "email" and
 * pre-fills the field in `createView`. `sendReset` validates the address, shows a non-cancelable
 * spinner, and calls `MembershipApi.forgotPassword` on a background thread. It then returns to the
 * UI thread to show the server's reply and close the screen, or to show the error and keep the
 * screen open. `sendReset` reads the field created in `createView`, so the view must be built
 * before the submit button can call it.
 */
package org.telegram.ui.member;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.translate.membership.MembershipApi;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

public class MemberForgotPasswordActivity extends BaseFragment {
    /**
     * Assigned in `createView` and read by `sendReset` when submit is tapped.
     */
    private EditText emailEdit;

    /**
     * An empty or null email is not stored, so the field starts blank.
     */
    public MemberForgotPasswordActivity(String email) {
        Bundle bundle = new Bundle();
        if (!TextUtils.isEmpty(email)) bundle.putString("email", email);
        arguments = bundle;
    }

    @Override
    public View createView(Context context) {
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setAllowOverlayTitle(true);
        actionBar.setTitle(LocaleController.getString(R.string.LingoForgotPassword));
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            // The menu adds no items, so only the back button's id, -1, is handled.
            @Override public void onItemClick(int id) {
                if (id == -1) finishFragment();
            }
        });
        FrameLayout frameLayout = new FrameLayout(context);
        // The base fragment keeps its root view in `fragmentView`, which is also what this method
        // returns.
        fragmentView = frameLayout;
        frameLayout.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundGray));
        ScrollView scrollView = new ScrollView(context);
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(dp(20), dp(24), dp(20), dp(24));
        scrollView.addView(container, LayoutHelper.createScroll(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP));
        frameLayout.addView(scrollView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        TextView title = new TextView(context);
        title.setText(LocaleController.getString(R.string.LingoResetMemberPassword));
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
        title.setTypeface(AndroidUtilities.bold());
        title.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
        container.addView(title);

        TextView desc = new TextView(context);
        desc.setText(LocaleController.getString(R.string.LingoResetPasswordDesc));
        desc.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        desc.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText2));
        desc.setPadding(0, dp(8), 0, dp(20));
        container.addView(desc);

        TextView label = new TextView(context);
        label.setText(LocaleController.getString(R.string.LingoEmail));
        label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        label.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText2));
        label.setPadding(dp(2), 0, 0, dp(6));
        container.addView(label);

        emailEdit = new EditText(context);
        emailEdit.setHint("name@example.com");
        emailEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailEdit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        emailEdit.setMinHeight(dp(48));
        emailEdit.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
        emailEdit.setHintTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteHintText));
        emailEdit.setBackground(Theme.createRoundRectDrawable(dp(10), Theme.getColor(Theme.key_windowBackgroundWhite)));
        emailEdit.setPadding(dp(14), dp(12), dp(14), dp(12));
        // This is the bundle set in the constructor; the null check also covers a fragment given
        // no arguments.
        Bundle args = getArguments();
        String initialEmail = args != null ? args.getString("email") : null;
        if (!TextUtils.isEmpty(initialEmail)) emailEdit.setText(initialEmail);
        container.addView(emailEdit, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0f, 0f, 0f, 24f));

        TextView submit = new TextView(context);
        submit.setText(LocaleController.getString(R.string.LingoSendResetEmail));
        submit.setGravity(Gravity.CENTER);
        submit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        submit.setTypeface(AndroidUtilities.bold());
        submit.setTextColor(Theme.getColor(Theme.key_featuredStickers_buttonText));
        submit.setBackground(Theme.createSimpleSelectorRoundRectDrawable(dp(10), Theme.getColor(Theme.key_featuredStickers_addButton), Theme.getColor(Theme.key_featuredStickers_addButtonPressed)));
        submit.setOnClickListener(v -> sendReset());
        container.addView(submit, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 48));
        return fragmentView;
    }

    private void sendReset() {
        // Trimming stops leading or trailing spaces from failing the pattern check.
        String email = emailEdit.getText().toString().trim();
        if (TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            toast(LocaleController.getString(R.string.LingoEmailHint));
            return;
        }
        Activity activity = getParentActivity();
        // If the fragment is detached, no spinner is shown and no request is sent.
        if (activity == null) return;
        AlertDialog dialog = new AlertDialog(activity, AlertDialog.ALERT_TYPE_SPINNER);
        dialog.setMessage(LocaleController.getString(R.string.LingoSending));
        // The spinner cannot be dismissed by the user; both the success and failure branches below
        // dismiss it themselves.
        dialog.setCanCancel(false);
        showDialog(dialog);
        new Thread(() -> {
            try {
                // The returned string is shown to the user as is; an empty result shows nothing,
                // because `toast` skips empty text.
                String result = MembershipApi.forgotPassword(email);
                AndroidUtilities.runOnUIThread(() -> {
                    dialog.dismiss();
                    toast(result);
                    // Success closes the screen; the failure branch leaves it open so the user can
                    // correct the address and try again.
                    finishFragment();
                });
            } catch (Exception e) {
                AndroidUtilities.runOnUIThread(() -> {
                    dialog.dismiss();
                    // The exception's message is preferred, with the localized failure text only
                    // when it is null.
                    toast(e.getMessage() != null ? e.getMessage() : LocaleController.getString(R.string.LingoSendFailed));
                });
            }
        }, "forgot-password").start();
    }

    private void toast(String text) {
        // These callbacks arrive after background work, when the fragment may already be detached,
        // so a missing activity or empty text just shows nothing.
        if (getParentActivity() != null && !TextUtils.isEmpty(text)) Toast.makeText(getParentActivity(), text, Toast.LENGTH_LONG).show();
    }
}
