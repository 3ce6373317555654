/*
 * Builds and shows the update prompt entirely in code: a rounded card with a title, the new
 * version, a scrollable changelog capped at 220dp, and a column of buttons. Which buttons appear
 * depends on the two links in the update info and on whether the update is forced. Link buttons
 * pass their address to openDownloadUrl, which tries several view intents before falling back to a
 * toast. createPrimaryButton gives the link buttons and the OK fallback one shared blue rounded
 * style. The window is made transparent and sized to 90% of screen width, so the card's own
 * background and corners form the visible edge.
 */
package org.telegram.messenger.translate.update;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

/** 应用内升级提示弹窗。 */
public abstract class LingoAppUpdateDialog {

    /**
     * Builds the dialog in code. When forceUpdateRequired is set, neither back, outside taps nor
     * the link buttons close it, and no remind-later row is added; only the OK shown when both
     * links are empty does.
     */
    public static void show(Activity activity, LingoAppUpdateInfo info, boolean forceUpdateRequired) {
        // Returns quietly when there is no info to show or no live activity to attach to.
        if (activity == null || activity.isFinishing() || info == null) {
            return;
        }

        Dialog dialog = new Dialog(activity);
        // requestWindowFeature has to run before setContentView below, or the platform throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(!forceUpdateRequired);
        dialog.setCanceledOnTouchOutside(!forceUpdateRequired);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(AndroidUtilities.dp(24), AndroidUtilities.dp(24), AndroidUtilities.dp(24), AndroidUtilities.dp(20));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Theme.getColor(Theme.key_dialogBackground));
        bg.setCornerRadius(AndroidUtilities.dp(16));
        // The rounded corners only show because the window background is made transparent after
        // setContentView.
        root.setBackground(bg);

        TextView title = new TextView(activity);
        title.setText(LocaleController.getString(R.string.AppUpdate));
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        title.setTypeface(AndroidUtilities.bold());
        // The title uses the same fixed blue as the action buttons instead of a theme color, so it
        // doesn't follow the theme.
        title.setTextColor(0xff1c7ed6);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        root.addView(title, LayoutHelper.createLinear(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 12));

        TextView version = new TextView(activity);
        version.setText(LocaleController.formatString(
                R.string.LingoAppUpdateNewVersionFound,
                info.latestVersion));
        version.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        version.setTypeface(AndroidUtilities.bold());
        version.setTextColor(Theme.getColor(Theme.key_dialogTextBlack));
        version.setGravity(Gravity.CENTER_HORIZONTAL);
        root.addView(version, LayoutHelper.createLinear(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 16));

        TextView changelogTitle = new TextView(activity);
        changelogTitle.setText(LocaleController.getString(R.string.LingoAppUpdateContent));
        changelogTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        changelogTitle.setTypeface(AndroidUtilities.bold());
        changelogTitle.setTextColor(Theme.getColor(Theme.key_dialogTextGray2));
        root.addView(changelogTitle, LayoutHelper.createLinear(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 8));

        // 更新日志最多 220dp 高，超出部分滚动
        ScrollView scrollView = new ScrollView(activity) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // Replacing the parent's height spec with AT_MOST 220dp lets a short changelog
                // wrap its text. A long one is held to 220dp and scrolls.
                super.onMeasure(
                        widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(220), MeasureSpec.AT_MOST)
                );
            }
        };
        TextView changelog = new TextView(activity);
        // An empty changelog shows a stock message with any ** removed, since a plain TextView
        // would print the asterisks.
        changelog.setText(TextUtils.isEmpty(info.changelog)
                ? LocaleController.getString(R.string.AppUpdateChangelogEmpty).replace("**", "")
                : info.changelog);
        changelog.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        changelog.setTextColor(Theme.getColor(Theme.key_dialogTextBlack));
        changelog.setLineSpacing(AndroidUtilities.dp(4), 1f);
        changelog.setPadding(AndroidUtilities.dp(12), AndroidUtilities.dp(12), AndroidUtilities.dp(12), AndroidUtilities.dp(12));
        GradientDrawable changelogBg = new GradientDrawable();
        // Dark themes take the gray dialog color; light themes use a fixed light gray.
        changelogBg.setColor(Theme.isCurrentThemeDark()
                ? Theme.getColor(Theme.key_dialogBackgroundGray)
                : 0xfff1f3f5);
        changelogBg.setCornerRadius(AndroidUtilities.dp(10));
        changelog.setBackground(changelogBg);
        scrollView.addView(changelog, LayoutHelper.createScroll(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));
        root.addView(scrollView, LayoutHelper.createLinear(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, 20));

        LinearLayout buttons = new LinearLayout(activity);
        buttons.setOrientation(LinearLayout.VERTICAL);
        buttons.setGravity(Gravity.CENTER_HORIZONTAL);

        // Both fields are non-null because the info constructor turns null into an empty string;
        // trimming means a whitespace-only link counts as absent.
        String apkUrl = info.apkDownloadUrl.trim();
        String storeUrl = info.downloadUrl.trim();
        if (!TextUtils.isEmpty(apkUrl)) {
            TextView downloadButton = createPrimaryButton(
                    activity,
                    LocaleController.getString(R.string.LingoAppUpdateDownloadApk),
                    v -> {
                        // Each lambda captures its own trimmed link. In forced mode the dialog
                        // stays up after the link opens.
                        openDownloadUrl(activity, apkUrl);
                        if (!forceUpdateRequired) {
                            dialog.dismiss();
                        }
                    }
            );
            buttons.addView(downloadButton, LayoutHelper.createLinear(
                    ViewGroup.LayoutParams.MATCH_PARENT, 48, 0, 0, 0, 8));
        }
        if (!TextUtils.isEmpty(storeUrl)) {
            TextView storeButton = createPrimaryButton(
                    activity,
                    LocaleController.getString(R.string.LingoAppUpdateOpenStore),
                    v -> {
                        openDownloadUrl(activity, storeUrl);
                        if (!forceUpdateRequired) {
                            dialog.dismiss();
                        }
                    }
            );
            buttons.addView(storeButton, LayoutHelper.createLinear(
                    ViewGroup.LayoutParams.MATCH_PARENT, 48, 0, 0, 0, 8));
        }
        // Remind later only dismisses the dialog. The checker's cooldown was already recorded
        // before the dialog was shown, so dismissing here changes nothing there.
        if (!forceUpdateRequired) {
            TextView remindLater = new TextView(activity);
            remindLater.setText(LocaleController.getString(R.string.AppUpdateRemindMeLater));
            remindLater.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            remindLater.setTextColor(Theme.getColor(Theme.key_dialogTextGray2));
            remindLater.setGravity(Gravity.CENTER);
            remindLater.setPadding(0, AndroidUtilities.dp(10), 0, AndroidUtilities.dp(4));
            remindLater.setOnClickListener(v -> dialog.dismiss());
            buttons.addView(remindLater, LayoutHelper.createLinear(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        // Only reached in forced mode with both links empty, because otherwise the remind-later
        // row is present. With no link to open, OK is the only way out, so it closes the dialog.
        if (buttons.getChildCount() == 0) {
            TextView fallback = createPrimaryButton(
                    activity,
                    LocaleController.getString(R.string.OK),
                    v -> dialog.dismiss()
            );
            buttons.addView(fallback, LayoutHelper.createLinear(
                    ViewGroup.LayoutParams.MATCH_PARENT, 48));
        }
        root.addView(buttons, LayoutHelper.createLinear(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        dialog.setContentView(root);
        if (dialog.getWindow() != null) {
            // The transparent window background makes the rounded root drawable the visible edge
            // instead of the default dialog frame.
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            // Example: a 1080-pixel-wide screen gives a 972-pixel dialog; the height wraps the
            // content.
            int width = (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.9f);
            dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        try {
            // show can throw if the activity's window is no longer valid; the error is logged and
            // no dialog appears.
            dialog.show();
        } catch (Exception e) {
            FileLog.e(e);
        }
    }

    /**
     * Returns a bold white-on-blue label with rounded corners, wired to onClick; callers set its
     * 48dp height through the layout params.
     */
    private static TextView createPrimaryButton(Activity activity, String text, View.OnClickListener onClick) {
        TextView button = new TextView(activity);
        button.setText(text);
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        button.setTypeface(AndroidUtilities.bold());
        button.setTextColor(Color.WHITE);
        button.setGravity(Gravity.CENTER);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xff1c7ed6);
        bg.setCornerRadius(AndroidUtilities.dp(10));
        button.setBackground(bg);
        button.setOnClickListener(onClick);
        return button;
    }

    private static void openDownloadUrl(Activity activity, String url) {
        // An empty link shows a long toast instead of firing an intent.
        if (TextUtils.isEmpty(url)) {
            Toast.makeText(activity,
                    LocaleController.getString(R.string.LingoAppUpdateDownloadLinkEmpty),
                    Toast.LENGTH_LONG).show();
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_TASK is added on the first attempt only. The second attempt targets the stock
            // browser package, and the third repeats a plain view intent without the flag.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (Exception e) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.setPackage("com.android.browser");
                activity.startActivity(intent);
            } catch (Exception e2) {
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception e3) {
                    // Reached only when all three attempts throw; the toast includes the link
                    // text.
                    Toast.makeText(activity,
                            LocaleController.formatString(R.string.LingoAppUpdateCannotOpenLink, url),
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

}
