/*
 * Reads the logged-in subscriber's cached phrase list from MembershipPrefs and lets the user pick
 * one in a dialog, passing the choice to an InsertCallback. showPicker builds the dialog from
 * loadLocalPhrases. That list is empty when the user is not logged in, has no valid subscription,
 * or the cache is missing or not a JSON array. An empty list shows a toast instead of the dialog.
 */
package org.telegram.messenger.translate.membership;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.AlertDialog;

/**
 * 常用语：仅会员可用，读取缓存在 MembershipPrefs 中的常用语；选择后通过回调插入。
 */
public abstract class CommonPhrasesHelper {

    /**
     * Receives the chosen phrase already trimmed.
     */
    public interface InsertCallback {
        void onInsert(String phrase);
    }

    /**
     * 从本地缓存读取常用语；无会员或无缓存时返回空列表。
     */
    public static List<String> loadLocalPhrases() {
        ArrayList<String> out = new ArrayList<>();
        MembershipPrefs prefs = MembershipPrefs.getInstance();
        if (!prefs.isLoggedIn() || !prefs.hasValidSubscription()) {
            return out;
        }
        String json = prefs.getCommonPhrasesJson();
        if (TextUtils.isEmpty(json)) {
            return out;
        }
        try {
            String trimmed = json.trim();
            // Only a top-level JSON array is read; any other text, or a parse error, leaves the
            // list empty.
            if (trimmed.startsWith("[")) {
                JSONArray array = new JSONArray(trimmed);
                for (int i = 0; i < array.length(); i++) {
                    Object item = array.opt(i);
                    // Object items use the first non-blank of text, phrase and content; other
                    // items use their string form. So ["Hi", {"phrase":" Thanks "}] gives Hi and
                    // Thanks. Blank items are skipped and duplicates kept.
                    if (item instanceof JSONObject) {
                        JSONObject obj = (JSONObject) item;
                        String value = firstNonEmpty(
                                obj.optString("text"),
                                obj.optString("phrase"),
                                obj.optString("content")
                        );
                        if (!TextUtils.isEmpty(value)) {
                            out.add(value.trim());
                        }
                    } else {
                        String value = array.optString(i, "").trim();
                        if (!value.isEmpty()) {
                            out.add(value);
                        }
                    }
                }
            }
        } catch (Exception ignore) {
        }
        return out;
    }

    public static void showPicker(Activity activity, InsertCallback callback) {
        if (activity == null) {
            return;
        }
        List<String> phrases = loadLocalPhrases();
        if (phrases.isEmpty()) {
            Toast.makeText(activity,
                    LocaleController.getString(R.string.LingoNoPhrasesAddInCenter),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        CharSequence[] options = phrases.toArray(new CharSequence[0]);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(LocaleController.getString(R.string.LingoCommonPhrases));
        builder.setItems(options, (dialog, which) -> {
            // The dialog items come from the same list, so which indexes straight into phrases; a
            // null callback just closes the dialog.
            if (which >= 0 && which < phrases.size() && callback != null) {
                callback.onInsert(phrases.get(which));
            }
        });
        builder.setNegativeButton(LocaleController.getString(R.string.LingoCancel), null);
        builder.show();
    }

    /**
     * Returns the first value that is neither null nor blank, trimmed, or null; optString returns
     * an empty string for a missing key, which this treats as absent.
     */
    private static String firstNonEmpty(String... values) {
        if (values == null) {
            return null;
        }
        for (String value : values) {
            if (value != null && !value.trim().isEmpty()) {
                return value.trim();
            }
        }
        return null;
    }
}
