/*
 * Shows a dialog that lists a user's active devices for a login challenge and lets the user sign
 * one of them out so the login can be tried again. `show` builds the layout and draws the list
 * from the given JSON array. Its refresh button fetches a new list with
 * `MembershipApi.getDevicesByChallenge` on a background thread and redraws it on the UI thread.
 * Each row built by `createRow` signs out its device with `MembershipApi.logoutDeviceByChallenge`;
 * on success it dismisses the dialog and calls `Callback.onRetryLogin`. The refresh listener and
 * the render routine share the device list and the renderer through single-element holder arrays.
 */
package org.telegram.ui.member;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.translate.membership.MembershipApi;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

/**
 * Every member is static, so the class is only used through `show`.
 */
public abstract class DeviceLimitLoginDialog {
    public interface Callback {
        /**
         * Called at most once per dialog, on the UI thread, right after a sign-out succeeds and
         * the dialog has been dismissed.
         */
        void onRetryLogin();
    }

    public static void show(Activity activity, String challenge, JSONArray initialDevices, Callback callback) {
        // In these cases the method returns without showing anything, and the callback is never
        // called.
        if (activity == null || activity.isFinishing() || TextUtils.isEmpty(challenge)) return;
        Dialog dialog = new Dialog(activity);
        dialog.setCancelable(true);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(16), dp(16), dp(16), dp(16));
        root.setBackground(Theme.createRoundRectDrawable(dp(14), Theme.getColor(Theme.key_windowBackgroundWhite)));
        TextView title = new TextView(activity);
        title.setText(LocaleController.getString(R.string.LingoDeviceLimitReached));
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        title.setTypeface(AndroidUtilities.bold());
        title.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
        root.addView(title);
        TextView desc = new TextView(activity);
        desc.setText(LocaleController.getString(R.string.LingoDeviceLimitDesc));
        desc.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        desc.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText2));
        desc.setPadding(0, dp(8), 0, dp(10));
        root.addView(desc);
        TextView refresh = button(activity, LocaleController.getString(R.string.LingoRefreshDeviceList), false);
        root.addView(refresh, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 42, 0f, 0f, 0f, 8f));
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(list);
        root.addView(scroll, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0f, 0f, 0f, 0f));
        scroll.setFillViewport(true);
        // Holder arrays let the lambdas replace the device list and the render routine after
        // capturing them; `render` starts as a no-op and is replaced on the next statement.
        final Runnable[] render = new Runnable[]{() -> {}};
        // A null input becomes an empty array, so the first render shows the empty-state message
        // instead of failing.
        final JSONArray[] current = new JSONArray[]{initialDevices == null ? new JSONArray() : initialDevices};
        render[0] = () -> {
            // Clearing first stops a re-render after refresh from stacking new rows under old
            // ones.
            list.removeAllViews();
            int active = 0;
            for (int i = 0; i < current[0].length(); i++) {
                JSONObject item = current[0].optJSONObject(i);
                if (item == null) continue;
                // A device counts as active unless "active" is false or a "status" key is present
                // and equals 0. For example, {"name":"A"} is shown, {"active":false} is hidden,
                // and {"active":true,"status":0} is hidden because the status check wins.
                boolean isActive = item.optBoolean("active", true);
                if (item.has("status") && item.optInt("status", 1) == 0) isActive = false;
                if (!isActive) continue;
                active++;
                list.addView(createRow(activity, dialog, challenge, item, current, render, callback), LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0f, 0f, 0f, 10f));
            }
            // This also covers lists made up only of null or inactive entries.
            if (active == 0) {
                TextView empty = new TextView(activity);
                empty.setText(LocaleController.getString(R.string.LingoNoOnlineDevicesRetry));
                empty.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText3));
                list.addView(empty);
            }
        };
        // Each tap starts a network thread; the result is applied on the UI thread because it
        // touches views.
        refresh.setOnClickListener(v -> new Thread(() -> {
            try {
                JSONArray devices = MembershipApi.getDevicesByChallenge(challenge);
                AndroidUtilities.runOnUIThread(() -> {
                    current[0] = devices;
                    render[0].run();
                });
            } catch (Exception e) {
                // The exception's own message is preferred; the localized text is only a fallback
                // when the message is null.
                AndroidUtilities.runOnUIThread(() -> Toast.makeText(activity, e.getMessage() != null ? e.getMessage() : LocaleController.getString(R.string.LingoLoadFailed), Toast.LENGTH_SHORT).show());
            }
        }, "devices-challenge").start());
        dialog.setContentView(root);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            // The dialog is 92% of the screen width, and its height follows the content.
            dialog.getWindow().setLayout((int) (activity.getResources().getDisplayMetrics().widthPixels * 0.92f), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // Rendering before `show` makes the dialog open already filled with the initial devices.
        render[0].run();
        dialog.show();
    }

    /**
     * Builds one card for a device: its name, an optional last-active line, and a sign-out button
     * whose request runs off the UI thread.
     */
    private static View createRow(Activity activity, Dialog dialog, String challenge, JSONObject item, JSONArray[] current, Runnable[] render, Callback callback) {
        // Keys are tried in order. For example, an item with only "name":"Phone" shows "Phone",
        // and an item with neither key shows the localized default.
        String name = item.optString("device_name", item.optString("name", LocaleController.getString(R.string.LingoDevice)));
        // Three timestamp keys are tried in turn; if all are absent the value is empty and the
        // last-active line is left out.
        String lastActive = item.optString("last_active", item.optString("last_seen", item.optString("last_active_at", "")));
        // Either id may be null; both are passed to the logout call as they are.
        String deviceId = item.optString("device_id", null);
        String id = item.optString("id", null);
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(dp(12), dp(12), dp(12), dp(12));
        row.setBackground(Theme.createRoundRectDrawable(dp(10), Theme.getColor(Theme.key_windowBackgroundGray)));
        TextView title = new TextView(activity);
        title.setText(name);
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        title.setTypeface(AndroidUtilities.bold());
        title.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
        row.addView(title);
        if (!TextUtils.isEmpty(lastActive)) {
            TextView last = new TextView(activity);
            last.setText(LocaleController.formatString(R.string.LingoLastActive, lastActive));
            last.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            last.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText2));
            last.setPadding(0, dp(4), 0, 0);
            row.addView(last);
        }
        TextView logout = button(activity, LocaleController.getString(R.string.LingoSignOutThisDevice), true);
        row.addView(logout, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, 36, Gravity.END, 0, 10, 0, 0));
        logout.setOnClickListener(v -> {
            // Disabling blocks repeat taps while the request runs; the button is only re-enabled
            // on failure, because success dismisses the dialog.
            logout.setEnabled(false);
            new Thread(() -> {
                try {
                    // If this throws, control jumps to the catch below, and the follow-up fetch
                    // and callback are skipped.
                    MembershipApi.logoutDeviceByChallenge(challenge, deviceId, id);
                    // The returned list is not used. The sign-out has already succeeded, so a
                    // failure here does not turn it into one.
                    try {
                        MembershipApi.getDevicesByChallenge(challenge);
                    } catch (Exception ignored) {
                    }
                    AndroidUtilities.runOnUIThread(() -> {
                        Toast.makeText(activity, LocaleController.getString(R.string.LingoSignedOutRelogin), Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                        if (callback != null) callback.onRetryLogin();
                    });
                } catch (Exception e) {
                    AndroidUtilities.runOnUIThread(() -> {
                        logout.setEnabled(true);
                        Toast.makeText(activity, e.getMessage() != null ? e.getMessage() : LocaleController.getString(R.string.LingoSignOutFailed), Toast.LENGTH_SHORT).show();
                    });
                }
            }, "logout-challenge").start();
        });
        return row;
    }

    /**
     * A danger button gets red text on a red background at 12% alpha, rising to 20% when pressed;
     * any other button gets blue text on a gray background with the list-selector press color.
     */
    private static TextView button(Activity activity, String text, boolean danger) {
        TextView button = new TextView(activity);
        button.setText(text);
        button.setGravity(Gravity.CENTER);
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        button.setTypeface(AndroidUtilities.bold());
        button.setPadding(dp(12), 0, dp(12), 0);
        if (danger) {
            int red = Theme.getColor(Theme.key_text_RedBold);
            button.setTextColor(red);
            button.setBackground(Theme.createSimpleSelectorRoundRectDrawable(dp(8), Theme.multAlpha(red, 0.12f), Theme.multAlpha(red, 0.2f)));
        } else {
            button.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlueText4));
            button.setBackground(Theme.createSimpleSelectorRoundRectDrawable(dp(8), Theme.getColor(Theme.key_windowBackgroundGray), Theme.getColor(Theme.key_listSelector)));
        }
        return button;
    }
}
