/*
 * Shows a sign-in screen for a membership service that can also switch into a registration form,
 * optionally topped by a banner explaining why the user was logged out. createView builds every
 * widget once, and setRegisterMode then flips labels and the confirm-password row between the two
 * modes without rebuilding anything. Submitting goes through onPrimary to doLogin or doRegister,
 * which check the inputs locally and then hand the network call to runBusy. runBusy runs the call
 * on a background thread and posts the outcome back to the UI thread, where the shared busy flag,
 * spinner and button state are restored. Success, failure and the device-limit case each take
 * their own path.
 */
package org.telegram.ui.member;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.net.MalformedURLException;
import java.net.ProtocolException;

import org.json.JSONException;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.Utilities;
import org.telegram.messenger.translate.membership.MembershipApi;
import org.telegram.messenger.translate.membership.MembershipLaunchCoordinator;
import org.telegram.messenger.translate.membership.MembershipSessionCoordinator;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

public class MembershipLaunchLoginActivity extends BaseFragment {

    /**
     * Lets the background lambdas passed to runBusy throw these checked exceptions directly;
     * runBusy catches them instead of each caller wrapping them.
     */
    private interface Worker {
        Object run() throws MalformedURLException, ProtocolException, JSONException, MembershipApi.DeviceLimitException;
    }

    /**
     * True while the form shows registration; onPrimary reads it to choose between doRegister and
     * doLogin.
     */
    private boolean registerMode;
    /**
     * Set on the UI thread when a request starts and cleared on every completion path; onPrimary
     * ignores taps while it is set, so only one request runs at a time.
     */
    private boolean busy;
    /**
     * Separate visibility states for the two password fields, so toggling one field never changes
     * the other; setRegisterMode does not reset them.
     */
    private boolean passwordVisible;
    private boolean confirmPasswordVisible;

    private TextView bannerView;
    private TextView sloganView;
    /**
     * Holds the whole wrapped confirm-password row, so registration mode can show or hide the
     * field together with its icon and toggle.
     */
    private View confirmRow;
    private TextView messageView;
    private EditText emailEdit;
    private EditText passwordEdit;
    private EditText confirmPasswordEdit;
    private TextView primaryButton;
    private TextView switchHint;
    private TextView switchAction;
    private ImageView backBtn;
    private ProgressBar progressBar;

    /**
     * Stores the logout reason in the fragment arguments, where applyLogoutBanner later reads it
     * under the same key with a default of 0.
     */
    public MembershipLaunchLoginActivity(int logoutReason) {
        Bundle args = new Bundle();
        args.putInt("logout_reason", logoutReason);
        this.arguments = args;
    }

    @Override
    public boolean onBackPressed(boolean invokeAccessibilityEvent) {
        // In registration mode, back returns to the login form; both branches return the same
        // value, so the result does not depend on the mode.
        if (registerMode) {
            setRegisterMode(false);
            return false;
        }
        return false;
    }

    @Override
    public View createView(Context context) {
        // The fragment paints its own background, and the action bar is kept out of the container
        // so the form fills the screen.
        hasOwnBackground = true;
        actionBar.setAddToContainer(false);

        FrameLayout root = new FrameLayout(context);
        fragmentView = root;
        root.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        // Tapping empty space outside the inputs dismisses the soft keyboard.
        root.setOnClickListener(v -> AndroidUtilities.hideKeyboard(fragmentView));

        ScrollView scrollView = new ScrollView(context);
        scrollView.setFillViewport(true);
        scrollView.setVerticalScrollBarEnabled(false);

        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        // Uses the larger of the two status-bar heights so the content starts below the status bar
        // even if one source reports 0.
        int statusInset = Math.max(AndroidUtilities.statusBarHeight, AndroidUtilities.getStatusBarHeight(context));
        column.setPadding(dp(24), statusInset + dp(52), dp(24), dp(24));
        scrollView.addView(column, LayoutHelper.createScroll(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP));
        root.addView(scrollView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        bannerView = new TextView(context);
        bannerView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f);
        bannerView.setTextColor(0xff8b4513);
        bannerView.setBackground(Theme.createRoundRectDrawable(dp(10), 0xfffff3cd));
        bannerView.setPadding(dp(12), dp(10), dp(12), dp(10));
        bannerView.setVisibility(View.GONE);
        column.addView(bannerView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0f, 0f, 0f, 12f));
        // Must run after bannerView exists, because it sets that view's text and visibility from
        // the stored logout reason.
        applyLogoutBanner();

        backBtn = new ImageView(context);
        backBtn.setImageResource(R.drawable.ic_ab_back);
        backBtn.setColorFilter(new PorterDuffColorFilter(0xff1a2b4a, PorterDuff.Mode.SRC_IN));
        backBtn.setOnClickListener(v -> setRegisterMode(false));
        backBtn.setVisibility(View.GONE);
        column.addView(backBtn, LayoutHelper.createLinear(36, 36, Gravity.LEFT, 0, 0, 0, 4));

        TextView brand = new TextView(context);
        brand.setText(LocaleController.getString(R.string.LingoAppBrandName));
        brand.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 45f);
        brand.setTypeface(AndroidUtilities.bold());
        brand.setGravity(Gravity.CENTER);
        brand.setTextColor(0xffffffff);
        column.addView(brand, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        // Posted rather than called directly, because the gradient needs the view's measured
        // width, which is still 0 while createView runs.
        brand.post(() -> applyBrandGradient(brand));

        TextView tagline = new TextView(context);
        tagline.setText(LocaleController.getString(R.string.LingoAppTagline));
        tagline.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
        tagline.setTextColor(0xff6b7280);
        tagline.setGravity(Gravity.CENTER);
        tagline.setPadding(0, dp(6), 0, 0);
        column.addView(tagline, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));

        sloganView = new TextView(context);
        sloganView.setText(LocaleController.getString(R.string.LingoAppSlogan));
        sloganView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f);
        sloganView.setTextColor(0xff9ca3af);
        sloganView.setGravity(Gravity.CENTER);
        sloganView.setPadding(0, dp(4), 0, 0);
        column.addView(sloganView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));

        column.addView(createTrialBanner(context), LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0f, 24f, 0f, 0f));

        emailEdit = authField(context, R.drawable.msg2_email, LocaleController.getString(R.string.LingoEmailAddressHint), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        column.addView(wrapField(emailEdit), LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0f, 20f, 0f, 0f));

        passwordEdit = authField(context, R.drawable.msg_secret, LocaleController.getString(R.string.LingoPasswordHint), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Sets an explicit transformation method so the visibility toggle starts from a known
        // hidden state; the typeface is reset so the hint and text keep the default font.
        passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        passwordEdit.setTypeface(Typeface.DEFAULT);
        passwordEdit.setImeOptions(EditorInfo.IME_ACTION_GO);
        // Both DONE and GO submit, so the keyboard's action key works whichever action it reports.
        passwordEdit.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
                onPrimary();
                return true;
            }
            return false;
        });
        column.addView(wrapWithToggle(context, passwordEdit, true), LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0f, 12f, 0f, 0f));

        confirmPasswordEdit = authField(context, R.drawable.msg_secret, LocaleController.getString(R.string.LingoConfirmPassword), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        confirmPasswordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        confirmPasswordEdit.setTypeface(Typeface.DEFAULT);
        // false marks this as the confirm field, so its toggle flips confirmPasswordVisible rather
        // than passwordVisible.
        confirmRow = wrapWithToggle(context, confirmPasswordEdit, false);
        // Hidden in login mode; setRegisterMode shows it only for registration.
        confirmRow.setVisibility(View.GONE);
        column.addView(confirmRow, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0f, 12f, 0f, 0f));

        messageView = new TextView(context);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
        messageView.setVisibility(View.GONE);
        messageView.setPadding(0, dp(8), 0, 0);
        column.addView(messageView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));

        // Only visible while runBusy has a request in flight.
        progressBar = new ProgressBar(context);
        progressBar.setVisibility(View.GONE);
        column.addView(progressBar, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL, 0, 8, 0, 0));

        primaryButton = new TextView(context);
        primaryButton.setText(LocaleController.getString(R.string.LingoLoginButtonLabel));
        primaryButton.setGravity(Gravity.CENTER);
        primaryButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);
        primaryButton.setTypeface(AndroidUtilities.bold());
        primaryButton.setTextColor(0xffffffff);
        primaryButton.setPadding(0, dp(16), 0, dp(16));
        GradientDrawable buttonBg = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0xff3b82f6, 0xff7c3aed});
        buttonBg.setCornerRadius(dp(28));
        primaryButton.setBackground(buttonBg);
        primaryButton.setOnClickListener(v -> onPrimary());
        column.addView(primaryButton, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0f, 28f, 0f, 0f));

        LinearLayout switchRow = new LinearLayout(context);
        switchRow.setOrientation(LinearLayout.HORIZONTAL);
        switchRow.setGravity(Gravity.CENTER);
        switchRow.setPadding(0, dp(32), 0, 0);
        switchHint = new TextView(context);
        switchHint.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
        switchHint.setTextColor(0xff9ca3af);
        switchHint.setText(LocaleController.getString(R.string.LingoNoAccount));
        switchAction = new TextView(context);
        switchAction.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
        switchAction.setTypeface(AndroidUtilities.bold());
        switchAction.setTextColor(0xff667eea);
        switchAction.setPadding(dp(8), dp(8), dp(8), dp(8));
        switchAction.setText(LocaleController.getString(R.string.LingoRegisterNow));
        // Toggles between the two modes; the back button and the back key can only return to
        // login.
        switchAction.setOnClickListener(v -> setRegisterMode(!registerMode));
        switchRow.addView(switchHint);
        switchRow.addView(switchAction);
        column.addView(switchRow, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));

        return fragmentView;
    }

    /**
     * Builds a decorative row of icon, text and arrow; no click listener is attached, so tapping
     * it does nothing.
     */
    private View createTrialBanner(Context context) {
        LinearLayout banner = new LinearLayout(context);
        banner.setOrientation(LinearLayout.HORIZONTAL);
        banner.setGravity(Gravity.CENTER_VERTICAL);
        banner.setPadding(dp(14), dp(14), dp(14), dp(14));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xfff3f0ff);
        bg.setCornerRadius(dp(12));
        banner.setBackground(bg);

        ImageView gift = new ImageView(context);
        gift.setImageResource(R.drawable.filled_gift_simple);
        gift.setColorFilter(new PorterDuffColorFilter(0xff667eea, PorterDuff.Mode.SRC_IN));
        banner.addView(gift, LayoutHelper.createLinear(20, 20));

        TextView text = new TextView(context);
        text.setText(LocaleController.getString(R.string.LingoTrialPromotionBanner));
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
        text.setTypeface(AndroidUtilities.bold());
        text.setTextColor(0xff667eea);
        text.setPadding(dp(10), 0, dp(8), 0);
        // Zero width with weight 1 lets the text take all the space left by the two fixed-size
        // icons and wrap if needed.
        banner.addView(text, LayoutHelper.createLinear(0, LayoutHelper.WRAP_CONTENT, 1f));

        ImageView arrow = new ImageView(context);
        arrow.setImageResource(R.drawable.msg_arrowright);
        arrow.setColorFilter(new PorterDuffColorFilter(0xff667eea, PorterDuff.Mode.SRC_IN));
        banner.addView(arrow, LayoutHelper.createLinear(16, 16));
        return banner;
    }

    /**
     * Creates a borderless single-line input; the border comes from applyInputChrome, and the
     * leading icon is added later by wrapField.
     */
    private EditText authField(Context context, int iconRes, String hint, int inputType) {
        EditText edit = new EditText(context);
        edit.setHint(hint);
        edit.setInputType(inputType);
        edit.setTypeface(Typeface.DEFAULT);
        edit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f);
        edit.setTextColor(0xff1a2b4a);
        edit.setHintTextColor(0xff9ca3af);
        edit.setBackground(null);
        edit.setSingleLine(true);
        // icon resource, read back by wrapField
        edit.setTag(iconRes);
        return edit;
    }

    /**
     * Lays the input over a rounded, bordered frame with its icon at the left. Inputs without an
     * Integer tag get an empty icon slot instead of failing.
     */
    private FrameLayout wrapField(EditText edit) {
        Context context = edit.getContext();
        FrameLayout wrap = new FrameLayout(context);
        applyInputChrome(wrap);
        ImageView icon = new ImageView(context);
        Object tag = edit.getTag();
        if (tag instanceof Integer) {
            icon.setImageResource((int) tag);
        }
        icon.setColorFilter(new PorterDuffColorFilter(0xff9ca3af, PorterDuff.Mode.SRC_IN));
        wrap.addView(icon, LayoutHelper.createFrame(22, 22, Gravity.CENTER_VERTICAL | Gravity.LEFT, 14, 0, 0, 0));
        // 46dp of left padding clears the icon, which sits 14dp in and is 22dp wide (36dp),
        // leaving a 10dp gap before the text.
        edit.setPadding(dp(46), dp(12), dp(14), dp(12));
        wrap.addView(edit, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        return wrap;
    }

    /**
     * Reuses wrapField and then adds a show/hide button at the right edge. primaryField chooses
     * which visibility flag the button flips, so one builder serves both password rows.
     */
    private FrameLayout wrapWithToggle(Context context, EditText edit, boolean primaryField) {
        FrameLayout wrap = wrapField(edit);
        ImageView toggle = new ImageView(context);
        toggle.setImageResource(R.drawable.msg_message);
        toggle.setColorFilter(new PorterDuffColorFilter(0xff9ca3af, PorterDuff.Mode.SRC_IN));
        toggle.setPadding(dp(8), dp(8), dp(8), dp(8));
        toggle.setOnClickListener(v -> {
            if (primaryField) {
                passwordVisible = !passwordVisible;
                applyPasswordVisibility(edit, toggle, passwordVisible);
            } else {
                confirmPasswordVisible = !confirmPasswordVisible;
                applyPasswordVisibility(edit, toggle, confirmPasswordVisible);
            }
        });
        // Overrides the padding set by wrapField: 48dp on the right clears the 40dp toggle plus
        // its 4dp margin, so text never runs under the button.
        edit.setPadding(dp(46), dp(12), dp(48), dp(12));
        wrap.addView(toggle, LayoutHelper.createFrame(40, 40, Gravity.CENTER_VERTICAL | Gravity.RIGHT, 0, 0, 4, 0));
        return wrap;
    }

    /**
     * Shared look for every input frame: white fill, 12dp corners, 1dp light border and 4dp of
     * vertical padding.
     */
    private void applyInputChrome(View wrap) {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xffffffff);
        bg.setCornerRadius(dp(12));
        bg.setStroke(dp(1), 0xffe5e7eb);
        wrap.setBackground(bg);
        wrap.setPadding(0, dp(4), 0, dp(4));
    }

    /**
     * Switches a field between masked and plain text while keeping the cursor where it was.
     * Changing the transformation method would otherwise move the selection.
     */
    private void applyPasswordVisibility(EditText edit, ImageView toggle, boolean visible) {
        int selStart = edit.getSelectionStart();
        int selEnd = edit.getSelectionEnd();
        edit.setTransformationMethod(visible ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
        // Reapplied after the switch so the field keeps the default font in both states.
        edit.setTypeface(Typeface.DEFAULT);
        // The toggle icon is tinted in the accent colour while the text is shown and in grey while
        // it is hidden.
        toggle.setColorFilter(new PorterDuffColorFilter(visible ? 0xff667eea : 0xff9ca3af, PorterDuff.Mode.SRC_IN));
        try {
            // Selection ends are clamped to the current length, so a stale position past the end
            // cannot be set; any failure is ignored and only leaves the cursor where the framework
            // put it.
            edit.setSelection(Math.min(selStart, edit.length()), Math.min(selEnd, edit.length()));
        } catch (Exception ignored) {
        }
    }

    private void applyBrandGradient(TextView brand) {
        // Reposts itself until layout has given the view a width, because a zero-width gradient
        // would have no span to run across.
        if (brand.getWidth() <= 0) {
            brand.post(() -> applyBrandGradient(brand));
            return;
        }
        // Opaque white keeps the paint fully opaque, so the shader's colours show without fading.
        brand.setTextColor(0xffffffff);
        // The horizontal gradient runs from x=0 to the view width and clamps beyond it, so the
        // brand text shades from the first colour on the left to the second on the right.
        LinearGradient shader = new LinearGradient(
                0,
                0,
                brand.getWidth(),
                0,
                new int[]{0xff3b82f6, 0xff7c3aed},
                null,
                Shader.TileMode.CLAMP
        );
        brand.getPaint().setShader(shader);
        brand.invalidate();
    }

    /**
     * Switches the form between login and registration by changing texts, the back button and the
     * confirm row. It hides any earlier message and clears only the confirm field; email and
     * password keep what was typed.
     */
    private void setRegisterMode(boolean register) {
        registerMode = register;
        backBtn.setVisibility(register ? View.VISIBLE : View.GONE);
        sloganView.setText(register ? LocaleController.getString(R.string.LingoRegisterSubtitle) : LocaleController.getString(R.string.LingoAppSlogan));
        sloganView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, register ? 15f : 13f);
        confirmRow.setVisibility(register ? View.VISIBLE : View.GONE);
        switchHint.setText(LocaleController.getString(register ? R.string.LingoHaveAccount : R.string.LingoNoAccount));
        switchAction.setText(LocaleController.getString(register ? R.string.LingoLoginNow : R.string.LingoRegisterNow));
        primaryButton.setText(LocaleController.getString(register ? R.string.LingoRegister : R.string.LingoLoginButtonLabel));
        messageView.setVisibility(View.GONE);
        confirmPasswordEdit.setText("");
    }

    private void applyLogoutBanner() {
        // A missing bundle or key counts as reason 0, so the banner stays hidden.
        int reason = getArguments() != null
                ? getArguments().getInt("logout_reason", 0)
                : 0;
        // Reasons 0 and 3 show no banner; any other value is shown with the text
        // MembershipSessionCoordinator.messageFor returns for it.
        if (reason == 0 || reason == 3) {
            bannerView.setVisibility(View.GONE);
            return;
        }
        bannerView.setText(MembershipSessionCoordinator.messageFor(reason));
        bannerView.setVisibility(View.VISIBLE);
    }

    private void onPrimary() {
        // The keyboard is hidden even when the tap is ignored because a request is already
        // running.
        AndroidUtilities.hideKeyboard(fragmentView);
        if (busy) {
            return;
        }
        if (registerMode) {
            doRegister();
        } else {
            doLogin();
        }
    }

    private void doLogin() {
        // Only the email is trimmed, so leading or trailing spaces in the password count toward
        // its length and are sent as typed.
        String email = emailEdit.getText().toString().trim();
        String password = passwordEdit.getText().toString();
        if (TextUtils.isEmpty(email)) {
            showMessage(LocaleController.getString(R.string.LingoEnterEmail), true);
            return;
        }
        // The password must be at least 6 characters: "abc12" (5) is rejected here without any
        // network call, while "abc123" passes. The same 6 is passed into the message text.
        if (password.length() < 6) {
            showMessage(LocaleController.formatString(R.string.LingoPasswordTooShort, 6), true);
            return;
        }
        // The login call returns nothing useful, so the worker returns null and the Runnable
        // overload of runBusy ignores the result.
        runBusy(() -> {
            MembershipApi.login(email, password);
            return null;
        }, () -> {
            showMessage(LocaleController.getString(R.string.LingoLoginSuccess), false);
            // After the success message, the launch coordinator is told the route may have
            // changed; what happens next is up to it.
            MembershipLaunchCoordinator.notifyRouteChanged();
        });
    }

    /**
     * Repeats the login checks and adds that the confirm field must match exactly. A mismatch is
     * reported only after the email and length checks pass.
     */
    private void doRegister() {
        String email = emailEdit.getText().toString().trim();
        String password = passwordEdit.getText().toString();
        String confirm = confirmPasswordEdit.getText().toString();
        if (TextUtils.isEmpty(email)) {
            showMessage(LocaleController.getString(R.string.LingoEnterEmail), true);
            return;
        }
        if (password.length() < 6) {
            showMessage(LocaleController.formatString(R.string.LingoPasswordTooShort, 6), true);
            return;
        }
        if (!TextUtils.equals(password, confirm)) {
            showMessage(LocaleController.getString(R.string.LingoPasswordMismatch), true);
            return;
        }
        // The cast types the result as a String so it can be compared and shown, and it selects
        // the callback overload of runBusy. setRegisterMode runs first because it hides
        // messageView, so the message shown afterwards stays visible.
        runBusy(() -> MembershipApi.register(email, password), (Utilities.Callback<String>) result -> {
            setRegisterMode(false);
            // A null or "OK" result shows the localized success text; any other string from the
            // server is shown as it is.
            showMessage(result == null || "OK".equals(result) ? LocaleController.getString(R.string.LingoRegisterSuccessLogin) : result, false);
        });
    }

    /**
     * Only one message is shown at a time: each call replaces the text, and the colour marks
     * errors apart from information.
     */
    private void showMessage(String text, boolean error) {
        messageView.setText(text);
        messageView.setTextColor(error ? 0xffdc2626 : 0xff2563eb);
        messageView.setVisibility(View.VISIBLE);
    }

    /**
     * Adapts a no-argument completion to the callback form by discarding the worker's result.
     */
    private void runBusy(Worker worker, Runnable onDone) {
        runBusy(worker, result -> onDone.run());
    }

    /**
     * Runs the worker on a new thread and always finishes on the UI thread. Every outcome clears
     * busy, hides the spinner and re-enables the button before doing anything else. If the
     * fragment has no parent activity, nothing starts and no state changes.
     */
    private void runBusy(Worker worker, Utilities.Callback onDone) {
        if (getParentActivity() == null) {
            return;
        }
        busy = true;
        progressBar.setVisibility(View.VISIBLE);
        primaryButton.setEnabled(false);
        // Any earlier message is hidden while the request runs, so stale errors do not stay next
        // to the spinner.
        messageView.setVisibility(View.GONE);
        new Thread(() -> {
            try {
                Object result = worker.run();
                AndroidUtilities.runOnUIThread(() -> {
                    busy = false;
                    progressBar.setVisibility(View.GONE);
                    primaryButton.setEnabled(true);
                    onDone.run(result);
                });
            } catch (MembershipApi.DeviceLimitException e) {
                AndroidUtilities.runOnUIThread(() -> {
                    busy = false;
                    progressBar.setVisibility(View.GONE);
                    primaryButton.setEnabled(true);
                    // The parent activity is checked again because it may be gone by the time the
                    // request finishes; without it, the exception message or a generic
                    // device-limit text is shown inline.
                    if (getParentActivity() != null) {
                        DeviceLimitLoginDialog.show(
                                getParentActivity(),
                                e.getDeviceManageToken(),
                                e.getDevices(),
                                MembershipLaunchLoginActivity.this::doLogin
                        );
                    } else {
                        showMessage(e.getMessage() != null ? e.getMessage() : LocaleController.getString(R.string.LingoDeviceLimitReached), true);
                    }
                });
            } catch (Exception e) {
                AndroidUtilities.runOnUIThread(() -> {
                    busy = false;
                    progressBar.setVisibility(View.GONE);
                    primaryButton.setEnabled(true);
                    // Any other failure shows its exception message, or a generic request-failed
                    // text when the message is null.
                    showMessage(e.getMessage() != null ? e.getMessage() : LocaleController.getString(R.string.LingoRequestFailed), true);
                });
            }
        }, "membership-launch-login").start();
    }

    /**
     * Swipe-back is always refused on this screen.
     */
    @Override
    public boolean isSwipeBackEnabled(MotionEvent event) {
        return false;
    }
}
