/*
 * Builds a membership screen that shows the user's subscription status and a menu of account
 * features, and refreshes that status from a background thread. rebuild() clears and refills one
 * vertical container from MembershipPrefs whenever the fragment is created or resumed. It picks
 * the rows by whether the user is logged in and whether prefs marks the user as an agent customer.
 * The status card's detail text comes from buildExpiryLine, which prefers an epoch expiry and
 * otherwise reformats a stored date string. The refresh action sets refreshing, spins the
 * action-bar icon, syncs on a worker thread and posts back to the UI thread to stop the spin and
 * rebuild.
 */
package org.telegram.ui;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.translate.membership.MemberSupportHelper;
import org.telegram.messenger.translate.membership.MembershipApi;
import org.telegram.messenger.translate.membership.MembershipPrefs;
import org.telegram.messenger.translate.membership.MembershipSessionCoordinator;
import org.telegram.messenger.translate.membership.MembershipStatusSync;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.ActionBarMenu;
import org.telegram.ui.ActionBar.ActionBarMenuItem;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.member.AccountManageActivity;
import org.telegram.ui.member.ActionBarMenuIconHelper;
import org.telegram.ui.member.CommonPhrasesActivity;
import org.telegram.ui.member.DevicesActivity;
import org.telegram.ui.member.MemberLoginActivity;
import org.telegram.ui.member.SubscriptionPlansActivity;

/**
 * Holds no cached membership data of its own: every rebuild reads MembershipPrefs again, so what
 * is shown is whatever prefs holds at that moment.
 */
public class MemberCenterActivity extends BaseFragment {

    /**
     * Scrolling column that rebuild() empties and refills. It stays null until createView runs,
     * and rebuild() checks for that.
     */
    private LinearLayout content;
    private MembershipPrefs prefs;
    /**
     * True from the start of a refresh until stopRefreshSpin runs on the UI thread. It stops a
     * second tap from starting an overlapping sync, and it tells a posted spin start to give up.
     */
    private boolean refreshing;
    private ActionBarMenuItem refreshItem;
    /**
     * Infinite rotation on the refresh icon. It is non-null only while spinning, and
     * stopRefreshSpin cancels it and sets it back to null.
     */
    private ObjectAnimator refreshSpinAnimator;

    @Override
    public void onResume() {
        // Rebuilding on every resume means that after returning from the login, plans or account
        // screens, the card and menu match any prefs changes made there.
        super.onResume();
        rebuild();
    }

    @Override
    public void onFragmentDestroy() {
        // Stops the spin first, so the infinite animator does not keep running on the icon view
        // after the fragment is gone.
        stopRefreshSpin();
        super.onFragmentDestroy();
    }

    @Override
    public View createView(Context context) {
        // prefs must be set before rebuild() and the isLoggedIn check below; rebuild() also
        // fetches it again on its own.
        prefs = MembershipPrefs.getInstance();
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setAllowOverlayTitle(true);
        actionBar.setTitle(LocaleController.getString(R.string.LingoMemberCenter));
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                // Id -1 is the back button. Id 1 is the refresh item added below, and a manual tap
                // passes true so that failures show a toast.
                if (id == -1) {
                    finishFragment();
                } else if (id == 1) {
                    refreshStatusAsync(true);
                }
            }
        });
        ActionBarMenu menu = actionBar.createMenu();
        // The item id 1 here must match the branch in the click handler above. refreshItem is kept
        // so the spin code can reach its icon view.
        refreshItem = menu.addItem(1, R.drawable.msg_retry);
        refreshItem.setContentDescription(LocaleController.getString(R.string.LingoRefresh));
        ActionBarMenuIconHelper.applyCompactRefreshIcon(refreshItem);

        FrameLayout root = new FrameLayout(context);
        // fragmentView is what createView returns, with the scroll view and content column inside
        // it.
        fragmentView = root;
        root.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundGray));

        ScrollView scrollView = new ScrollView(context);
        scrollView.setFillViewport(true);
        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(12), AndroidUtilities.dp(16), AndroidUtilities.dp(28));
        scrollView.addView(content, LayoutHelper.createScroll(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP));
        root.addView(scrollView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        // The first build uses cached prefs so the screen appears at once. A background refresh
        // then runs only for a logged-in user, with errors kept silent, and rebuilds when it
        // finishes.
        rebuild();
        if (prefs.isLoggedIn()) {
            refreshStatusAsync(false);
        }
        return fragmentView;
    }

    /**
     * Runs on the UI thread. It returns quietly before createView has run or when there is no
     * context, and otherwise replaces every child of content.
     */
    private void rebuild() {
        if (content == null) return;
        Context context = getContext();
        if (context == null) return;
        prefs = MembershipPrefs.getInstance();
        // Removing all views first lets rebuild be called any number of times without rows piling
        // up.
        content.removeAllViews();

        content.addView(createStatusCard(context), LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 0, 0, 14));

        // Logged-out users get only a login row and, unless they are agent customers, a support
        // row. The method then adds the footer and returns early.
        if (!prefs.isLoggedIn()) {
            content.addView(sectionTitle(context, LocaleController.getString(R.string.LingoGetStarted)), LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 0, 0, 8));
            // The agent-customer login card has a single row, so its divider flag is true even
            // though no row follows it.
            if (prefs.isAgentCustomer()) {
                content.addView(menuCard(context,
                        menuRow(context, R.drawable.msg_openprofile, LocaleController.getString(R.string.LingoLoginRegister),
                                LocaleController.getString(R.string.LingoLoginRegisterSub), true,
                                v -> presentFragment(new MemberLoginActivity())) ), LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
            } else {
                content.addView(menuCard(context,
                        menuRow(context, R.drawable.msg_openprofile, LocaleController.getString(R.string.LingoLoginRegister),
                                LocaleController.getString(R.string.LingoLoginRegisterSub), true,
                                v -> presentFragment(new MemberLoginActivity())),
                        menuRow(context, R.drawable.msg_discussion, LocaleController.getString(R.string.LingoOnlineSupport),
                                LocaleController.getString(R.string.LingoOnlineSupportSub), false,
                                v -> showSupport())), LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
            }
            addVersionFooter(context);
            return;
        }

        content.addView(sectionTitle(context, LocaleController.getString(R.string.LingoFeatures)), LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 0, 0, 8));
        // The two logged-in lists match except that the non-agent list has an extra online support
        // row. In each list only the last row, logout, has no divider.
        if (prefs.isAgentCustomer()) {
            content.addView(menuCard(context,
                    menuRow(context, R.drawable.msg_translate, LocaleController.getString(R.string.LingoTranslateSettings),
                            LocaleController.getString(R.string.LingoTranslateSettingsSub), true,
                            v -> presentFragment(new TranslationSettingsActivity())),
                    menuRow(context, R.drawable.msg_edit, LocaleController.getString(R.string.LingoCommonPhrases),
                            LocaleController.getString(R.string.LingoCommonPhrasesSub), true,
                            v -> presentFragment(new CommonPhrasesActivity())),
                    menuRow(context, R.drawable.msg_folders, LocaleController.getString(R.string.LingoDeviceManage),
                            LocaleController.getString(R.string.LingoDeviceManageSub), true,
                            v -> presentFragment(new DevicesActivity())),
                    menuRow(context, R.drawable.msg_premium_normal, LocaleController.getString(R.string.LingoSubscriptionPlans),
                            LocaleController.getString(R.string.LingoSubscriptionPlansSub), true,
                            v -> presentFragment(new SubscriptionPlansActivity())),
                    menuRow(context, R.drawable.msg_openprofile, LocaleController.getString(R.string.LingoAccountManage),
                            TextUtils.isEmpty(prefs.getUserEmail()) ? LocaleController.getString(R.string.LingoAccountManageSub) : prefs.getUserEmail(), true,
                            v -> presentFragment(new AccountManageActivity())),
                    menuRow(context, R.drawable.msg_leave, LocaleController.getString(R.string.LingoLogout),
                            LocaleController.getString(R.string.LingoLogoutSub), false,
                            v -> confirmLogout())), LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        } else {
            content.addView(menuCard(context,
                    menuRow(context, R.drawable.msg_translate, LocaleController.getString(R.string.LingoTranslateSettings),
                            LocaleController.getString(R.string.LingoTranslateSettingsSub), true,
                            v -> presentFragment(new TranslationSettingsActivity())),
                    menuRow(context, R.drawable.msg_edit, LocaleController.getString(R.string.LingoCommonPhrases),
                            LocaleController.getString(R.string.LingoCommonPhrasesSub), true,
                            v -> presentFragment(new CommonPhrasesActivity())),
                    menuRow(context, R.drawable.msg_folders, LocaleController.getString(R.string.LingoDeviceManage),
                            LocaleController.getString(R.string.LingoDeviceManageSub), true,
                            v -> presentFragment(new DevicesActivity())),
                    menuRow(context, R.drawable.msg_premium_normal, LocaleController.getString(R.string.LingoSubscriptionPlans),
                            LocaleController.getString(R.string.LingoSubscriptionPlansSub), true,
                            v -> presentFragment(new SubscriptionPlansActivity())),
                    menuRow(context, R.drawable.msg_discussion, LocaleController.getString(R.string.LingoOnlineSupport),
                            LocaleController.getString(R.string.LingoOnlineSupportSub), true,
                            v -> showSupport()),
                    menuRow(context, R.drawable.msg_openprofile, LocaleController.getString(R.string.LingoAccountManage),
                            TextUtils.isEmpty(prefs.getUserEmail()) ? LocaleController.getString(R.string.LingoAccountManageSub) : prefs.getUserEmail(), true,
                            v -> presentFragment(new AccountManageActivity())),
                    menuRow(context, R.drawable.msg_leave, LocaleController.getString(R.string.LingoLogout),
                            LocaleController.getString(R.string.LingoLogoutSub), false,
                            v -> confirmLogout())), LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        }
        addVersionFooter(context);
    }

    /**
     * Appends a centred footer that is tappable and opens the website through openUrl. It is the
     * last child that both branches of rebuild add.
     */
    private void addVersionFooter(Context context) {
        TextView version = new TextView(context);
        String versionName = BuildVars.BUILD_VERSION_STRING;
        // An empty build version string is shown as a dash, so the footer never ends with a bare
        // "v".
        version.setText("ChatTranslate v" + (TextUtils.isEmpty(versionName) ? "—" : versionName) + "\nwww.chattranslate.example");
        version.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        version.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText3));
        version.setGravity(Gravity.CENTER_HORIZONTAL);
        version.setLineSpacing(AndroidUtilities.dp(2), 1f);
        version.setPadding(0, AndroidUtilities.dp(20), 0, AndroidUtilities.dp(4));
        version.setOnClickListener(v -> openUrl("https://www.chattranslate.example/"));
        content.addView(version, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
    }

    /**
     * Builds the top card, which has a badge, a title and a detail line. There are three states:
     * logged out, logged in with a valid subscription, and logged in without one.
     */
    private View createStatusCard(Context context) {
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(AndroidUtilities.dp(18), AndroidUtilities.dp(18), AndroidUtilities.dp(18), AndroidUtilities.dp(18));
        card.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(14), Theme.getColor(Theme.key_windowBackgroundWhite)));

        TextView badge = new TextView(context);
        badge.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        badge.setTypeface(AndroidUtilities.bold());
        badge.setPadding(AndroidUtilities.dp(8), AndroidUtilities.dp(4), AndroidUtilities.dp(8), AndroidUtilities.dp(4));
        TextView title = new TextView(context);
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        title.setTypeface(AndroidUtilities.bold());
        title.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
        title.setPadding(0, AndroidUtilities.dp(10), 0, AndroidUtilities.dp(4));
        TextView detail = new TextView(context);
        detail.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        detail.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText2));

        // The order of the checks matters: the login state is checked before hasValidSubscription,
        // so a logged-out user always sees the not-logged-in badge, whatever subscription data
        // remains.
        if (!prefs.isLoggedIn()) {
            badge.setText(LocaleController.getString(R.string.LingoNotLoggedIn));
            badge.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText));
            badge.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(8), Theme.getColor(Theme.key_windowBackgroundGray)));
            title.setText(LocaleController.getString(R.string.LingoTranslateMembership));
            detail.setText(LocaleController.getString(R.string.LingoLoginToUseTranslate));
        } else if (prefs.hasValidSubscription()) {
            badge.setText(LocaleController.getString(R.string.LingoSubActive));
            badge.setTextColor(Theme.getColor(Theme.key_featuredStickers_buttonText));
            badge.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(8), Theme.getColor(Theme.key_featuredStickers_addButton)));
            title.setText(TextUtils.isEmpty(prefs.getUserEmail()) ? LocaleController.getString(R.string.LingoLoggedInMember) : prefs.getUserEmail());
            detail.setText(buildExpiryLine());
        } else {
            badge.setText(LocaleController.getString(R.string.LingoExpired));
            badge.setTextColor(Theme.getColor(Theme.key_text_RedBold));
            badge.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(8), Theme.multAlpha(Theme.getColor(Theme.key_text_RedBold), 0.12f)));
            title.setText(TextUtils.isEmpty(prefs.getUserEmail()) ? LocaleController.getString(R.string.LingoLoggedInMember) : prefs.getUserEmail());
            // The expired state reuses the same expiry line and adds a fixed renewal notice on a
            // new line.
            detail.setText(buildExpiryLine() + "\n请续费后继续使用翻译功能。");
        }

        card.addView(badge, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT));
        card.addView(title);
        card.addView(detail);
        return card;
    }

    /**
     * Puts together a plan label, then an optional second line about expiry. An epoch expiry
     * greater than zero wins and gives days left or days overdue. Otherwise a stored end date, or
     * failing that a trial end date, is shown as an "expires" line.
     */
    private String buildExpiryLine() {
        StringBuilder line = new StringBuilder();
        String plan = prefs.getPlanName();
        if (!TextUtils.isEmpty(plan)) {
            // A whitespace-only plan name is non-empty and so takes this branch, but it appends
            // nothing after trim. That is the only way line can still be empty at the fallback at
            // the end.
            line.append(plan.trim());
        } else if (prefs.hasValidSubscription()) {
            line.append(LocaleController.getString(R.string.LingoSubscribed));
        } else {
            line.append(LocaleController.getString(R.string.LingoNotSubscribed));
        }
        final long effectiveExpiry = prefs.getEffectiveExpiryEpoch();
        // The subscription end date takes priority over the trial end date. It is only used when
        // no positive epoch expiry exists.
        final String rawExpiry = !TextUtils.isEmpty(prefs.getSubscriptionEndDate())
                ? prefs.getSubscriptionEndDate()
                : prefs.getTrialEndDate();
        // When an epoch expiry is present it is always the one formatted. If formatting fails,
        // endDate is empty, but the day-count lines below are still written.
        final String endDate = effectiveExpiry > 0
                ? formatExpiryDateMillis(effectiveExpiry)
                : formatExpiryDate(rawExpiry);
        // With no epoch expiry, only a string date can produce a second line. If that string is
        // also empty, control falls through to the fallback.
        if (effectiveExpiry <= 0 && !TextUtils.isEmpty(endDate)) {
            line.append('\n').append(LocaleController.formatString(R.string.LingoExpiresPrefix, endDate));
            return line.toString();
        }
        if (effectiveExpiry > 0) {
            long nowMs = prefs.preferredNowMillis();
            // Day counts are rounded up to whole days, at least one
            if (effectiveExpiry > nowMs) {
                // Adding 86,399,999 before the integer division rounds up. With 25 hours left,
                // (90,000,000 + 86,399,999) / 86,400,000 = 2 days. With 1 ms left the result is 1.
                long daysLeft = Math.max(1, (effectiveExpiry - nowMs + 86_399_999L) / 86_400_000L);
                line.append('\n').append(LocaleController.formatString(R.string.LingoDaysLeft, endDate, (int) daysLeft));
                return line.toString();
            } else {
                // The same rounding up applies here. When the expiry exactly equals now, (0 +
                // 86,399,999) / 86,400,000 is 0, and Math.max lifts it to 1 day overdue.
                long daysOverdue = Math.max(1, (nowMs - effectiveExpiry + 86_399_999L) / 86_400_000L);
                line.append('\n').append(LocaleController.formatString(R.string.LingoDaysOverdue, endDate, (int) daysOverdue));
                return line.toString();
            }
        }
        // Reached only when there is no positive epoch expiry, no usable date string and a plan
        // name that trimmed to nothing. It then shows a generic active or no-info message instead
        // of a blank line.
        if (line.length() == 0) {
            return LocaleController.getString(prefs.hasValidSubscription()
                    ? R.string.LingoBenefitsActive : R.string.LingoNoExpiryInfo);
        }
        return line.toString();
    }

    /**
     * Shortens date strings by checking characters at fixed positions, with no parsing. Empty or
     * null input gives an empty string, and text that does not match is returned trimmed but
     * otherwise unchanged.
     */
    private static String formatExpiryDate(String raw) {
        if (TextUtils.isEmpty(raw)) return "";
        String value = raw.trim();
        // Date with time, shown as "yyyy-MM-dd HH:mm"
        if (value.length() >= 16 && value.charAt(4) == '-' && value.charAt(7) == '-'
                && (value.charAt(10) == ' ' || value.charAt(10) == 'T')) {
            // A value like "YYYY-MM-DDTHH:MM:SS" becomes "YYYY-MM-DD HH:MM": the separator is
            // replaced by a space and seconds and zone are dropped.
            return value.substring(0, 10) + " " + value.substring(11, 16);
        }
        // A value with a date only, or with an unknown separator after the date, is cut to its
        // first ten characters.
        if (value.length() >= 10 && value.charAt(4) == '-' && value.charAt(7) == '-') {
            return value.substring(0, 10);
        }
        return value;
    }

    /**
     * Formats an epoch in milliseconds as "yyyy-MM-dd HH:mm" in a fixed time zone, so the result
     * does not depend on the device's zone.
     */
    private static String formatExpiryDateMillis(long millis) {
        try {
            // A new SimpleDateFormat is built on each call, so none is shared between threads.
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
            format.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
            return format.format(new Date(millis));
        } catch (Throwable ignored) {
            return "";
        }
    }

    private TextView sectionTitle(Context context, String text) {
        TextView title = new TextView(context);
        title.setText(text);
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        title.setTypeface(AndroidUtilities.bold());
        title.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText2));
        title.setPadding(AndroidUtilities.dp(4), 0, 0, 0);
        return title;
    }

    /**
     * Stacks the given rows in one rounded white card, in the order they were passed.
     */
    private LinearLayout menuCard(Context context, View... rows) {
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(14), Theme.getColor(Theme.key_windowBackgroundWhite)));
        for (View row : rows) {
            card.addView(row, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        }
        return card;
    }

    /**
     * Builds one clickable row: a tinted icon at 16dp, a title with an optional subtitle between
     * 56dp and 40dp from the edges, and a right arrow. The divider begins at 56dp, so it lines up
     * with the text rather than the icon.
     */
    private View menuRow(Context context, int iconRes, String title, String detail, boolean showDivider, View.OnClickListener listener) {
        FrameLayout row = new FrameLayout(context);
        row.setMinimumHeight(AndroidUtilities.dp(64));
        row.setBackground(Theme.getSelectorDrawable(false));
        row.setOnClickListener(listener);

        ImageView icon = new ImageView(context);
        // mutate() gives this drawable its own state, so the colour filter does not tint other
        // users of the same resource.
        Drawable drawable = context.getResources().getDrawable(iconRes).mutate();
        drawable.setColorFilter(new PorterDuffColorFilter(Theme.getColor(Theme.key_windowBackgroundWhiteGrayIcon), PorterDuff.Mode.MULTIPLY));
        icon.setImageDrawable(drawable);
        icon.setScaleType(ImageView.ScaleType.CENTER);
        row.addView(icon, LayoutHelper.createFrame(28, 28, Gravity.CENTER_VERTICAL | Gravity.LEFT, 16, 0, 0, 0));

        LinearLayout textColumn = new LinearLayout(context);
        textColumn.setOrientation(LinearLayout.VERTICAL);
        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        titleView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
        textColumn.addView(titleView);
        // An empty detail adds no second TextView, so the row shows only its title.
        if (!TextUtils.isEmpty(detail)) {
            TextView detailView = new TextView(context);
            detailView.setText(detail);
            detailView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            detailView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText2));
            detailView.setPadding(0, AndroidUtilities.dp(2), 0, 0);
            textColumn.addView(detailView);
        }
        row.addView(textColumn, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.LEFT, 56, 0, 40, 0));

        ImageView arrow = new ImageView(context);
        Drawable arrowDrawable = context.getResources().getDrawable(R.drawable.msg_arrowright).mutate();
        arrowDrawable.setColorFilter(new PorterDuffColorFilter(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText3), PorterDuff.Mode.MULTIPLY));
        arrow.setImageDrawable(arrowDrawable);
        row.addView(arrow, LayoutHelper.createFrame(18, 18, Gravity.CENTER_VERTICAL | Gravity.RIGHT, 0, 0, 14, 0));
        if (showDivider) {
            View divider = new View(context);
            divider.setBackgroundColor(Theme.getColor(Theme.key_divider));
            row.addView(divider, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 0.5f, Gravity.BOTTOM | Gravity.LEFT, 56, 0, 0, 0));
        }
        return row;
    }

    /**
     * Used both by the logged-out support row and by the non-agent logged-in menu row.
     */
    private void showSupport() {
        MemberSupportHelper.openOnlineChat(this);
    }

    /**
     * Asks before logging out. It does nothing when the fragment has no parent activity, and the
     * cancel button just dismisses the dialog.
     */
    private void confirmLogout() {
        Activity activity = getParentActivity();
        if (activity == null) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(LocaleController.getString(R.string.LingoLogout));
        builder.setMessage(LocaleController.getString(R.string.LingoLogoutConfirmMsg));
        builder.setPositiveButton(LocaleController.getString(R.string.LingoLogoutAction), (dialog, which) -> {
            // The logout work is handed to the coordinator along with this fragment. The toast
            // then confirms it, but toast itself shows nothing if the activity is gone by then.
            MembershipSessionCoordinator.handleUserLogout(MemberCenterActivity.this);
            toast(LocaleController.getString(R.string.LingoLoggedOut));
        });
        builder.setNegativeButton(LocaleController.getString(R.string.LingoCancel), null);
        showDialog(builder.create());
    }

    /**
     * Refreshes membership status off the UI thread. showErrors only controls whether a general
     * failure shows a toast, and a session-invalid error is handled the same way either way.
     */
    private void refreshStatusAsync(boolean showErrors) {
        // Reads a fresh prefs instance. When logged out there is nothing to sync, so it only
        // rebuilds, which also covers a logout that happened elsewhere.
        if (!MembershipPrefs.getInstance().isLoggedIn()) {
            rebuild();
            return;
        }
        // refreshing is only read and written on the UI thread, so this check plus the set below
        // lets only one sync run at a time.
        if (refreshing) return;
        refreshing = true;
        startRefreshSpin();
        new Thread(() -> {
            try {
                // The call passes true and blocks this worker thread. A normal return leads to a
                // rebuild from the prefs the sync has updated.
                MembershipStatusSync.refreshIfNeeded(true);
                AndroidUtilities.runOnUIThread(() -> {
                    stopRefreshSpin();
                    rebuild();
                });
            } catch (MembershipApi.SessionInvalidException e) {
                AndroidUtilities.runOnUIThread(() -> stopRefreshSpin());
                MembershipSessionCoordinator.handleSessionInvalid(MemberCenterActivity.this, e);
            } catch (Exception e) {
                AndroidUtilities.runOnUIThread(() -> {
                    stopRefreshSpin();
                    if (showErrors) {
                        toast(e.getMessage() != null ? e.getMessage() : LocaleController.getString(R.string.LingoRefreshFailed));
                    }
                });
            }
        }, "membership-status").start();
    }

    /**
     * Starts an endless 700 ms linear rotation on the refresh icon. It does nothing if the menu
     * item or its icon view is missing.
     */
    private void startRefreshSpin() {
        final View icon = refreshItem != null ? refreshItem.getIconView() : null;
        if (icon == null) {
            return;
        }
        // Cancels any earlier animator, so two rotations never drive the same view at once.
        if (refreshSpinAnimator != null) {
            refreshSpinAnimator.cancel();
        }
        // Wait for layout so the pivot sits in the icon's centre
        final Runnable startSpin = new Runnable() {
            @Override
            public void run() {
                // A posted start may run after stopRefreshSpin has cleared refreshing, or after
                // the icon view has been replaced. In either case it does nothing, so no orphan
                // animator is left spinning.
                if (!refreshing || icon != refreshItem.getIconView()) {
                    return;
                }
                icon.setPivotX(icon.getWidth() / 2f);
                icon.setPivotY(icon.getHeight() / 2f);
                refreshSpinAnimator = ObjectAnimator.ofFloat(icon, View.ROTATION, 0f, 360f);
                refreshSpinAnimator.setDuration(700);
                refreshSpinAnimator.setRepeatCount(ObjectAnimator.INFINITE);
                refreshSpinAnimator.setInterpolator(new LinearInterpolator());
                refreshSpinAnimator.start();
            }
        };
        // If the icon is already measured, the spin starts at once. Otherwise the start is posted,
        // so that width and height are non-zero when the pivot is set.
        if (icon.getWidth() > 0 && icon.getHeight() > 0) {
            startSpin.run();
        } else {
            icon.post(startSpin);
        }
    }

    /**
     * Clears refreshing before anything else, so a pending posted start aborts. It also puts the
     * icon back at zero rotation, so it does not stay frozen at an angle.
     */
    private void stopRefreshSpin() {
        refreshing = false;
        if (refreshSpinAnimator != null) {
            refreshSpinAnimator.cancel();
            refreshSpinAnimator = null;
        }
        View icon = refreshItem != null ? refreshItem.getIconView() : null;
        if (icon != null) {
            // Also cancels any ViewPropertyAnimator on the icon, as well as the ObjectAnimator
            // above.
            icon.animate().cancel();
            icon.setRotation(0f);
        }
    }

    /**
     * A missing parent activity, or no app able to handle the view intent, throws inside the try
     * and ends up in the toast. With no activity, the toast then shows nothing.
     */
    private void openUrl(String url) {
        try {
            getParentActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            toast(LocaleController.getString(R.string.LingoCannotOpenLink));
        }
    }

    /**
     * The single place every message goes through: it skips silently when there is no parent
     * activity or the text is empty.
     */
    private void toast(String text) {
        if (getParentActivity() != null && !TextUtils.isEmpty(text)) {
            Toast.makeText(getParentActivity(), text, Toast.LENGTH_SHORT).show();
        }
    }
}
