/*
 * Builds a member sign-in screen that one link flips into a sign-up form, with both modes sharing
 * the same email and password fields. createView lays out the views once, then setRegisterMode
 * rewrites texts, hints, keyboard actions and visibility for the chosen mode, and
 * updatePasswordHint reacts to each password edit. The main button or the keyboard's done action
 * goes through submit to doLogin or doRegister, which check the input on the UI thread and pass
 * the request to runBusy. runBusy shows a spinner that cannot be cancelled, runs the request on a
 * background thread, and posts success, a device-limit dialog or an error toast back to the UI
 * thread.
 */
package org.telegram.ui.member;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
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
import org.telegram.messenger.Utilities;
import org.telegram.messenger.translate.membership.MembershipApi;
import org.telegram.messenger.translate.membership.MembershipLaunchCoordinator;
import org.telegram.messenger.translate.membership.MembershipSessionCoordinator;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

/**
 * 會員登入頁，可切換為註冊模式。
 */
public class MemberLoginActivity extends BaseFragment {

    /**
     * Shortest password accepted at sign-up; it also fills the placeholders in the hint, too-short
     * and setup messages, so changing it updates all of them.
     */
    private static final int MIN_PASSWORD_LENGTH = 6;

    private TextView titleView;
    private TextView descView;
    private TextView emailLabel;
    private EditText emailEdit;
    private TextView passwordLabel;
    private TextView passwordHintView;
    private android.widget.ImageView passwordToggle;
    /**
     * Whether the main password is shown in clear text; setRegisterMode resets it to false on each
     * mode switch.
     */
    private boolean passwordVisible;
    private LinearLayout confirmPasswordBlock;
    private EditText confirmPasswordEdit;
    private android.widget.ImageView confirmPasswordToggle;
    /**
     * Same flag for the confirmation field, toggled only by its own eye button.
     */
    private boolean confirmPasswordVisible;
    private TextView forgotView;
    private TextView primaryButton;
    private TextView switchModeView;
    private EditText passwordEdit;

    /**
     * Selects sign-up when true and sign-in when false; submit and updatePasswordHint branch on
     * it.
     */
    private boolean registerMode;
    private TextView bannerView;

    public MemberLoginActivity() {
    }

    /**
     * Stores the reason in the fragment arguments under "logout_reason", where applyLogoutBanner
     * reads it back when the view is built.
     */
    public MemberLoginActivity(int logoutReason) {
        Bundle bundle = new Bundle();
        bundle.putInt("logout_reason", logoutReason);
        arguments = bundle;
    }

    @Override
    public View createView(Context context) {
        // The back arrow reports item id -1, which the listener below turns into closing this
        // screen.
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setAllowOverlayTitle(true);
        actionBar.setTitle(LocaleController.getString(R.string.LingoMemberLogin));
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                if (id == -1) {
                    finishFragment();
                }
            }
        });

        FrameLayout root = new FrameLayout(context);
        fragmentView = root;
        root.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundGray));

        // fillViewport lets the column stretch to the screen height when it is short, while taller
        // content can still scroll, for example when the keyboard is open.
        ScrollView scrollView = new ScrollView(context);
        scrollView.setFillViewport(true);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(20), dp(24), dp(20), dp(24));
        scrollView.addView(content, LayoutHelper.createScroll(LayoutHelper.MATCH_PARENT,
                LayoutHelper.WRAP_CONTENT, Gravity.TOP));
        root.addView(scrollView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        bannerView = new TextView(context);
        bannerView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        bannerView.setTextColor(0xFF8B4513);
        bannerView.setBackground(Theme.createRoundRectDrawable(dp(10), 0xFFFFF3CD));
        bannerView.setPadding(dp(12), dp(10), dp(12), dp(10));
        bannerView.setVisibility(View.GONE);
        content.addView(bannerView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT,
                LayoutHelper.WRAP_CONTENT, 0, 0, 0, 14));
        // Must run after bannerView is assigned, since it sets the banner's text and visibility
        // directly.
        applyLogoutBanner();

        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
        titleView.setTypeface(AndroidUtilities.bold());
        titleView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
        content.addView(titleView);

        descView = new TextView(context);
        descView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        descView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText2));
        descView.setPadding(0, dp(8), 0, dp(20));
        content.addView(descView);

        emailLabel = label(context, LocaleController.getString(R.string.LingoEmail));
        content.addView(emailLabel);
        // Login mode later swaps this label and hint, so the hint given here is only the starting
        // value.
        emailEdit = field(context, "name@example.com", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        emailEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        content.addView(emailEdit, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT,
                LayoutHelper.WRAP_CONTENT, 0, 0, 0, 14));

        passwordLabel = label(context, LocaleController.getString(R.string.LingoPassword));
        content.addView(passwordLabel);
        // passwordRow also assigns passwordEdit and passwordToggle as a side effect, so this call
        // has to come before anything that uses those fields.
        content.addView(passwordRow(context, true), LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT,
                LayoutHelper.WRAP_CONTENT, 0, 0, 0, 4));

        passwordHintView = new TextView(context);
        passwordHintView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        passwordHintView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText2));
        passwordHintView.setPadding(dp(2), 0, 0, dp(8));
        passwordHintView.setVisibility(View.GONE);
        content.addView(passwordHintView);

        confirmPasswordBlock = new LinearLayout(context);
        confirmPasswordBlock.setOrientation(LinearLayout.VERTICAL);
        confirmPasswordBlock.setVisibility(View.GONE);
        confirmPasswordBlock.addView(label(context, LocaleController.getString(R.string.LingoConfirmPassword)));
        // This second call fills confirmPasswordEdit and confirmPasswordToggle, and the block
        // stays hidden until sign-up mode is chosen.
        FrameLayout confirmPasswordRow = passwordRow(context, false);
        confirmPasswordBlock.addView(confirmPasswordRow, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT,
                LayoutHelper.WRAP_CONTENT, 0, 0, 0, 4));
        content.addView(confirmPasswordBlock, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT,
                LayoutHelper.WRAP_CONTENT, 0, 0, 0, 8));

        // One watcher serves both fields, so any edit to either one re-runs the full hint check.
        TextWatcher passwordWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updatePasswordHint();
            }
        };
        // Both edit fields exist only after the two passwordRow calls above; attaching the watcher
        // earlier would dereference null.
        passwordEdit.addTextChangedListener(passwordWatcher);
        confirmPasswordEdit.addTextChangedListener(passwordWatcher);

        forgotView = new TextView(context);
        forgotView.setText(LocaleController.getString(R.string.LingoForgotPasswordQ));
        forgotView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        forgotView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlueText4));
        forgotView.setPadding(dp(2), dp(4), 0, dp(16));
        // Passes the trimmed email text, possibly empty, to the reset screen so the user does not
        // have to type it again.
        forgotView.setOnClickListener(v -> presentFragment(new MemberForgotPasswordActivity(emailEdit.getText().toString().trim())));
        content.addView(forgotView);

        primaryButton = primaryButton(context, LocaleController.getString(R.string.LingoLogin), v -> submit());
        content.addView(primaryButton, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 48, 0, 0, 0, 16));

        switchModeView = new TextView(context);
        switchModeView.setGravity(Gravity.CENTER);
        switchModeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        switchModeView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlueText4));
        switchModeView.setPadding(0, dp(8), 0, dp(8));
        // Each tap flips between the two modes. setRegisterMode resets visibility toggles and
        // clears fields as described there.
        switchModeView.setOnClickListener(v -> setRegisterMode(!registerMode));
        content.addView(switchModeView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));

        // Runs last because it writes to every view built above, and it puts the screen into
        // sign-in mode on first display.
        setRegisterMode(false);
        return fragmentView;
    }

    /**
     * Rewrites the shared form for one mode. Both passwords are hidden again, and the eye icons
     * return to their idle tint.
     */
    private void setRegisterMode(boolean enable) {
        registerMode = enable;
        passwordVisible = false;
        confirmPasswordVisible = false;
        applyPasswordVisibility(passwordEdit, passwordToggle, false);
        applyPasswordVisibility(confirmPasswordEdit, confirmPasswordToggle, false);

        if (registerMode) {
            actionBar.setTitle(LocaleController.getString(R.string.LingoMemberRegister));
            titleView.setText(LocaleController.getString(R.string.LingoRegisterTitle));
            descView.setText(LocaleController.getString(R.string.LingoRegisterDesc));
            emailLabel.setText(LocaleController.getString(R.string.LingoEmail));
            emailEdit.setHint(LocaleController.getString(R.string.LingoEmailHint));
            passwordLabel.setText(LocaleController.getString(R.string.LingoSetPassword));
            passwordEdit.setHint(LocaleController.formatString(R.string.LingoPasswordMinHint, MIN_PASSWORD_LENGTH));
            // With NEXT here, the keyboard moves focus to the confirmation field. The done
            // listener set in sign-in mode stays attached but only reacts to DONE.
            passwordEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            confirmPasswordEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
            // In sign-up mode, pressing done on the confirmation field submits the form just as
            // the button does.
            confirmPasswordEdit.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submit();
                    return true;
                }
                return false;
            });
            confirmPasswordBlock.setVisibility(View.VISIBLE);
            forgotView.setVisibility(View.GONE);
            primaryButton.setText(LocaleController.getString(R.string.LingoRegister));
            switchModeView.setText(LocaleController.getString(R.string.LingoHaveAccountLogin));
            // Switching into sign-up clears both passwords, and the email is kept.
            passwordEdit.setText("");
            confirmPasswordEdit.setText("");
        } else {
            actionBar.setTitle(LocaleController.getString(R.string.LingoMemberLogin));
            titleView.setText(LocaleController.getString(R.string.LingoLoginTitle));
            descView.setText(LocaleController.getString(R.string.LingoLoginDesc));
            emailLabel.setText(LocaleController.getString(R.string.LingoEmailOrAccount));
            emailEdit.setHint("name@example.com");
            passwordLabel.setText(LocaleController.getString(R.string.LingoPassword));
            passwordEdit.setHint(LocaleController.getString(R.string.LingoPasswordHint));
            // In sign-in mode the password field is the last input, so done submits from here.
            passwordEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
            passwordEdit.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submit();
                    return true;
                }
                return false;
            });
            confirmPasswordBlock.setVisibility(View.GONE);
            forgotView.setVisibility(View.VISIBLE);
            primaryButton.setText(LocaleController.getString(R.string.LingoLogin));
            switchModeView.setText(LocaleController.getString(R.string.LingoNoAccountRegister));
            // Only the hidden confirmation is cleared here, so a password typed in sign-up mode
            // carries over into sign-in.
            confirmPasswordEdit.setText("");
        }
        // Refreshes the hint for the new mode: it hides in sign-in mode and shows the setup hint
        // in sign-up mode, because both fields were just cleared.
        updatePasswordHint();
    }

    /**
     * Chooses at most one message, with checks in priority order. With a minimum of 6: "abc" is
     * too short (red); "abcdef" vs "abcdeg" is a mismatch (red); "abcdef" twice is a match
     * (green); both empty shows the grey setup hint; "abcdef" with an empty confirmation hides the
     * hint.
     */
    private void updatePasswordHint() {
        if (!registerMode) {
            passwordHintView.setVisibility(View.GONE);
            return;
        }
        String pwd = passwordEdit.getText().toString();
        String confirm = confirmPasswordEdit.getText().toString();
        if (pwd.length() > 0 && pwd.length() < MIN_PASSWORD_LENGTH) {
            passwordHintView.setText(LocaleController.formatString(R.string.LingoPasswordTooShort, MIN_PASSWORD_LENGTH));
            passwordHintView.setTextColor(Theme.getColor(Theme.key_text_RedRegular));
            passwordHintView.setVisibility(View.VISIBLE);
        } else if (confirm.length() > 0 && !TextUtils.equals(pwd, confirm)) {
            passwordHintView.setText(LocaleController.getString(R.string.LingoPasswordMismatch));
            passwordHintView.setTextColor(Theme.getColor(Theme.key_text_RedRegular));
            passwordHintView.setVisibility(View.VISIBLE);
        } else if (pwd.length() >= MIN_PASSWORD_LENGTH && TextUtils.equals(pwd, confirm) && confirm.length() > 0) {
            passwordHintView.setText(LocaleController.getString(R.string.LingoPasswordMatch));
            passwordHintView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGreenText));
            passwordHintView.setVisibility(View.VISIBLE);
        } else if (pwd.length() == 0 && confirm.length() == 0) {
            passwordHintView.setText(LocaleController.formatString(R.string.LingoPasswordSetupHint, MIN_PASSWORD_LENGTH));
            passwordHintView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText2));
            passwordHintView.setVisibility(View.VISIBLE);
        } else {
            passwordHintView.setVisibility(View.GONE);
        }
    }

    /**
     * Single entry point for the button and both done listeners, so the current mode decides the
     * action at the moment of the press.
     */
    private void submit() {
        if (registerMode) {
            doRegister();
        } else {
            doLogin();
        }
    }

    /**
     * Reads the reason given to the second constructor. When no arguments exist, the reason
     * defaults to 0, and the banner stays hidden.
     */
    private void applyLogoutBanner() {
        int reason = 0;
        Bundle args = getArguments();
        if (args != null) {
            reason = args.getInt("logout_reason", 0);
        }
        // 原因 0 與 3 不顯示提示
        if (reason == 0 || reason == 3) {
            bannerView.setVisibility(View.GONE);
            return;
        }
        // Any other reason value gets its text from MembershipSessionCoordinator and makes the
        // banner visible.
        bannerView.setText(MembershipSessionCoordinator.messageFor(reason));
        bannerView.setVisibility(View.VISIBLE);
    }

    /**
     * The account is trimmed but the password is not, so spaces typed around a password are sent
     * as part of it.
     */
    private void doLogin() {
        String account = emailEdit.getText().toString().trim();
        String password = passwordEdit.getText().toString();
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
            toast(LocaleController.getString(R.string.LingoEnterAccountPassword));
            return;
        }
        // The worker returns null because sign-in has no result to show; the Runnable overload of
        // runBusy ignores the value.
        runBusy(LocaleController.getString(R.string.LingoLoggingIn), () -> {
            MembershipApi.login(account, password);
            return null;
        }, () -> {
            toast(LocaleController.getString(R.string.LingoLoginSuccess));
            // Runs only after login returned without throwing, then closes this screen.
            MembershipLaunchCoordinator.notifyRouteChanged();
            finishFragment();
        });
    }

    /**
     * Passed to the device-limit dialog as its retry action. It re-reads the current field
     * contents rather than reusing earlier values.
     */
    private void retryLoginAfterDeviceKick() {
        doLogin();
    }

    /**
     * Checks run in order, and the first failure shows a toast, moves focus to the faulty field
     * and returns, so at most one message appears per press.
     */
    private void doRegister() {
        String email = emailEdit.getText().toString().trim();
        String password = passwordEdit.getText().toString();
        String confirm = confirmPasswordEdit.getText().toString();

        if (TextUtils.isEmpty(email)) {
            toast(LocaleController.getString(R.string.LingoEnterEmail));
            emailEdit.requestFocus();
            return;
        }
        // Uses Android's built-in email pattern on the trimmed text; a sign-in account name that
        // is not an email is rejected here.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            toast(LocaleController.getString(R.string.LingoEnterValidEmail));
            emailEdit.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(password)) {
            toast(LocaleController.getString(R.string.LingoSetPasswordPlease));
            passwordEdit.requestFocus();
            return;
        }
        if (password.length() < MIN_PASSWORD_LENGTH) {
            toast(LocaleController.formatString(R.string.LingoPasswordTooShort, MIN_PASSWORD_LENGTH));
            passwordEdit.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(confirm)) {
            toast(LocaleController.getString(R.string.LingoEnterPasswordAgain));
            confirmPasswordEdit.requestFocus();
            return;
        }
        if (!TextUtils.equals(password, confirm)) {
            toast(LocaleController.getString(R.string.LingoPasswordMismatch));
            confirmPasswordEdit.requestFocus();
            // Refreshes the inline hint so the red mismatch text matches the toast.
            updatePasswordHint();
            return;
        }

        // The value returned by register reaches this callback as code and decides which message
        // is shown.
        runBusy(LocaleController.getString(R.string.LingoRegistering), () -> MembershipApi.register(email, password), (code) -> {
            // 註冊成功切回登入模式，保留帳號，並提示後續登入。
            passwordEdit.setText("");
            confirmPasswordEdit.setText("");
            // Switching back to sign-in keeps the typed email, so the user only needs to enter the
            // password again.
            setRegisterMode(false);
            passwordEdit.requestFocus();
            // A null or "OK" result shows the localized success text; any other string from the
            // server is shown as is.
            toast(code == null || "OK".equals(code)
                    ? LocaleController.getString(R.string.LingoRegisterSuccessLogin)
                    : code);
        });
    }

    /**
     * Builds one password input with an eye toggle; primary picks whether the pair is stored as
     * the main or the confirmation field, and the returned row only wraps them.
     */
    private FrameLayout passwordRow(Context context, boolean primary) {
        FrameLayout row = new FrameLayout(context);
        EditText edit = field(context,
                LocaleController.getString(primary ? R.string.LingoPasswordHint : R.string.LingoEnterPasswordAgainHint),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        edit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        // The extra right padding of 48dp keeps typed text clear of the 40dp toggle and its 4dp
        // margin.
        edit.setPadding(dp(14), dp(12), dp(48), dp(12));
        row.addView(edit, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));

        android.widget.ImageView toggle = new android.widget.ImageView(context);
        toggle.setImageResource(R.drawable.msg_message);
        toggle.setScaleType(android.widget.ImageView.ScaleType.CENTER);
        toggle.setContentDescription(LocaleController.getString(R.string.LingoShowHidePassword));
        toggle.setColorFilter(new PorterDuffColorFilter(Theme.getColor(Theme.key_chat_messagePanelIcons), PorterDuff.Mode.MULTIPLY));
        toggle.setBackground(Theme.createSelectorDrawable(Theme.getColor(Theme.key_listSelector)));
        // The click reads the fields rather than the local edit and toggle. It works because they
        // are assigned below before any click can happen.
        toggle.setOnClickListener(v -> {
            if (primary) {
                passwordVisible = !passwordVisible;
                applyPasswordVisibility(passwordEdit, passwordToggle, passwordVisible);
            } else {
                confirmPasswordVisible = !confirmPasswordVisible;
                applyPasswordVisibility(confirmPasswordEdit, confirmPasswordToggle, confirmPasswordVisible);
            }
        });
        row.addView(toggle, LayoutHelper.createFrame(40, 40, Gravity.CENTER_VERTICAL | Gravity.RIGHT, 0, 0, 4, 0));

        if (primary) {
            passwordEdit = edit;
            passwordToggle = toggle;
        } else {
            confirmPasswordEdit = edit;
            confirmPasswordToggle = toggle;
        }
        return row;
    }

    /**
     * Does nothing when either view has not been built yet. Otherwise it swaps masking and tint.
     */
    private void applyPasswordVisibility(EditText edit, android.widget.ImageView toggle, boolean visible) {
        if (edit == null || toggle == null) {
            return;
        }
        // The selection is saved first so the caret can be put back after the transformation
        // method is replaced.
        int start = edit.getSelectionStart();
        int end = edit.getSelectionEnd();
        if (visible) {
            edit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            toggle.setColorFilter(new PorterDuffColorFilter(Theme.getColor(Theme.key_chat_messagePanelSend), PorterDuff.Mode.MULTIPLY));
        } else {
            edit.setTransformationMethod(PasswordTransformationMethod.getInstance());
            toggle.setColorFilter(new PorterDuffColorFilter(Theme.getColor(Theme.key_chat_messagePanelIcons), PorterDuff.Mode.MULTIPLY));
        }
        // Clamped to the text length, so a saved position past the end cannot be restored out of
        // range; any exception from setSelection is ignored.
        if (start >= 0 && end >= 0) {
            try {
                edit.setSelection(Math.min(start, edit.length()), Math.min(end, edit.length()));
            } catch (Exception ignore) {
            }
        }
    }

    private TextView label(Context context, String text) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        view.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText2));
        view.setPadding(dp(2), 0, 0, dp(6));
        return view;
    }

    /**
     * Every input is single-line on a rounded white background with a 48dp minimum height.
     */
    private EditText field(Context context, String hint, int inputType) {
        EditText edit = new EditText(context);
        edit.setHint(hint);
        edit.setInputType(inputType);
        edit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        edit.setMinHeight(dp(48));
        edit.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
        edit.setHintTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteHintText));
        edit.setBackground(Theme.createRoundRectDrawable(dp(10), Theme.getColor(Theme.key_windowBackgroundWhite)));
        edit.setPadding(dp(14), dp(12), dp(14), dp(12));
        edit.setSingleLine(true);
        return edit;
    }

    private TextView primaryButton(Context context, String text, View.OnClickListener click) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        view.setTypeface(AndroidUtilities.bold());
        view.setTextColor(Theme.getColor(Theme.key_featuredStickers_buttonText));
        view.setBackground(Theme.createSimpleSelectorRoundRectDrawable(dp(10),
                Theme.getColor(Theme.key_featuredStickers_addButton),
                Theme.getColor(Theme.key_featuredStickers_addButtonPressed)));
        view.setOnClickListener(click);
        return view;
    }

    /**
     * Adapter that lets callers with no use for the result pass a plain Runnable.
     */
    private void runBusy(String message, Worker work, Runnable done) {
        runBusy(message, work, (String code) -> done.run());
    }

    /**
     * Does nothing, and shows no spinner, when the fragment has no activity. Otherwise the spinner
     * blocks input until one of the three outcomes dismisses it.
     */
    private void runBusy(String message, Worker work, Utilities.Callback<String> done) {
        if (getParentActivity() == null) {
            return;
        }
        AlertDialog progress = new AlertDialog(getParentActivity(), AlertDialog.ALERT_TYPE_SPINNER);
        progress.setMessage(message);
        progress.setCanCancel(false);
        showDialog(progress);
        // The request runs off the UI thread on a thread named "member-login". Each outcome is
        // posted back with runOnUIThread, because views and dialogs may only be touched there.
        new Thread(() -> {
            try {
                String result = work.run();
                AndroidUtilities.runOnUIThread(() -> {
                    progress.dismiss();
                    // The callback runs after the spinner is dismissed, with whatever string the
                    // worker returned, including null.
                    done.run(result);
                });
            } catch (MembershipApi.DeviceLimitException exception) {
                AndroidUtilities.runOnUIThread(() -> {
                    progress.dismiss();
                    // When the activity is still present, the device-limit dialog gets the manage
                    // token and device list from the exception, and retryLoginAfterDeviceKick as
                    // its action. Otherwise a toast is attempted.
                    if (getParentActivity() != null) {
                        DeviceLimitLoginDialog.show(
                                getParentActivity(),
                                exception.getDeviceManageToken(),
                                exception.getDevices(),
                                this::retryLoginAfterDeviceKick
                        );
                    } else {
                        toast(exception.getMessage() != null ? exception.getMessage() : LocaleController.getString(R.string.LingoDeviceLimitReached));
                    }
                });
            } catch (Exception exception) {
                AndroidUtilities.runOnUIThread(() -> {
                    progress.dismiss();
                    // Shows the exception's message, or a generic failure text when the message is
                    // null.
                    toast(exception.getMessage() != null ? exception.getMessage() : LocaleController.getString(R.string.LingoRequestFailed));
                });
            }
        }, "member-login").start();
    }

    /**
     * Silently skips when there is no activity or the text is null or empty.
     */
    private void toast(String text) {
        if (getParentActivity() == null || TextUtils.isEmpty(text)) {
            return;
        }
        Toast.makeText(getParentActivity(), text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Lets runBusy accept lambdas that throw these checked exceptions; the returned string is
     * passed on to the done callback.
     */
    private interface Worker {
        String run() throws MalformedURLException, ProtocolException, JSONException, MembershipApi.DeviceLimitException;
    }
}
