/*
 * Shows an editable list of short text phrases that subscribers load from and save to
 * MembershipApi. The `phrases` list is the model, but text typed into each row lives in that row's
 * EditText, so syncFromEditors copies every row back into the list before any add, move, delete or
 * save. Without that step, renderList, which rebuilds all rows from the list, would drop unsynced
 * typing. Network work goes through runBusy: it shows a spinner, runs the call on a new thread and
 * posts the result or an error toast back to the UI thread. Without a valid subscription the
 * controls are disabled and nothing is loaded.
 */
package org.telegram.ui.member;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.Utilities;
import org.telegram.messenger.translate.membership.MembershipApi;
import org.telegram.messenger.translate.membership.MembershipPrefs;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

public class CommonPhrasesActivity extends BaseFragment {

    /**
     * Holds trimmed, non-empty strings in display order, and duplicates are allowed. Loading
     * replaces it, syncFromEditors rebuilds it from the rows, and renderList draws it.
     */
    private final List<String> phrases = new ArrayList<>();
    private EditText newPhraseEdit;
    private LinearLayout listContainer;
    private TextView emptyView;
    private TextView hint;
    /**
     * Set once in createView from the subscription check. It gates addPhrase, whether row editors
     * are enabled, and which row action buttons are enabled.
     */
    private boolean editable = true;

    @Override
    public View createView(Context context) {
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setAllowOverlayTitle(true);
        actionBar.setTitle(LocaleController.getString(R.string.LingoCommonPhrases));
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                // The back arrow set above reports id -1, the only item this screen handles.
                if (id == -1) {
                    finishFragment();
                }
            }
        });

        FrameLayout root = new FrameLayout(context);
        fragmentView = root;
        root.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundGray));

        ScrollView scrollView = new ScrollView(context);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(16), dp(16), dp(16), dp(24));
        scrollView.addView(content, LayoutHelper.createScroll(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));

        root.addView(scrollView, LayoutHelper.createFrame(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        hint = new TextView(context);
        hint.setText(LocaleController.getString(R.string.LingoCommonPhrasesHint));
        hint.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        hint.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText2));
        hint.setPadding(dp(4), 0, dp(4), dp(12));
        content.addView(hint);

        listContainer = new LinearLayout(context);
        listContainer.setOrientation(LinearLayout.VERTICAL);
        content.addView(listContainer);

        emptyView = new TextView(context);
        emptyView.setText(LocaleController.getString(R.string.LingoNoPhrases));
        emptyView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        emptyView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText3));
        emptyView.setPadding(dp(4), dp(8), dp(4), dp(8));
        content.addView(emptyView);

        LinearLayout addRow = new LinearLayout(context);
        addRow.setOrientation(LinearLayout.HORIZONTAL);
        addRow.setGravity(Gravity.CENTER_VERTICAL);
        addRow.setPadding(0, dp(4), 0, 0);
        content.addView(addRow, LayoutHelper.createLinear(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        newPhraseEdit = new EditText(context);
        newPhraseEdit.setHint(LocaleController.getString(R.string.LingoPhraseHint));
        newPhraseEdit.setMinLines(2);
        newPhraseEdit.setMaxLines(4);
        newPhraseEdit.setGravity(Gravity.TOP | Gravity.START);
        newPhraseEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        newPhraseEdit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        newPhraseEdit.setMinHeight(dp(48));
        newPhraseEdit.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
        newPhraseEdit.setHintTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteHintText));
        newPhraseEdit.setBackground(Theme.createRoundRectDrawable(dp(10), Theme.getColor(Theme.key_windowBackgroundWhite)));
        newPhraseEdit.setPadding(dp(12), dp(10), dp(12), dp(10));
        addRow.addView(newPhraseEdit, LayoutHelper.createLinear(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f, Gravity.CENTER_VERTICAL, 0, 0, 0, 0));
        TextView addBtn = button(context, LocaleController.getString(R.string.LingoAdd), false, view -> addPhrase());
        addBtn.setMinWidth(dp(72));
        addBtn.setPadding(dp(18), 0, dp(18), 0);
        addRow.addView(addBtn, LayoutHelper.createLinear(ViewGroup.LayoutParams.WRAP_CONTENT, 44, Gravity.CENTER_VERTICAL, 12, 0, 0, 0));

        TextView saveBtn = button(context, LocaleController.getString(R.string.LingoSaveSettings), true, view -> savePhrases());
        saveBtn.setPadding(dp(24), 0, dp(24), 0);
        content.addView(saveBtn, LayoutHelper.createLinear(ViewGroup.LayoutParams.WRAP_CONTENT, 48,
                Gravity.CENTER_HORIZONTAL, 0, 16, 0, 0));

        // The check comes after all views exist, so the disabled branch can dim them. Only
        // subscribers trigger loadPhrases. The load is asynchronous, so the updateEmpty below
        // shows the empty text until renderList runs on success.
        editable = MembershipPrefs.getInstance().hasValidSubscription();
        if (!editable) {
            hint.setText(LocaleController.getString(R.string.LingoNeedMemberForPhrases));
            newPhraseEdit.setEnabled(false);
            addBtn.setEnabled(false);
            addBtn.setAlpha(0.5f);
            saveBtn.setEnabled(false);
            saveBtn.setAlpha(0.5f);
        } else {
            loadPhrases();
        }
        updateEmpty();
        return fragmentView;
    }

    private void addPhrase() {
        // The null check covers a click arriving before createView has built the editor.
        if (!editable || newPhraseEdit == null) {
            return;
        }
        // Sync first so edits already typed into the existing rows survive the renderList rebuild
        // below. Rows the user emptied are also dropped here.
        syncFromEditors();
        String text = newPhraseEdit.getText().toString().trim();
        // Blank input is ignored, and the field keeps its whitespace in that case.
        if (!text.isEmpty()) {
            phrases.add(text);
            newPhraseEdit.setText("");
            renderList();
        }
    }

    private void loadPhrases() {
        // The server result replaces the whole list, so local unsaved edits made before it arrives
        // are discarded. The cast picks the Callback overload of runBusy, so the lambda receives
        // the worker's returned data.
        runBusy(LocaleController.getString(R.string.LingoLoading),
                MembershipApi::getCommonPhrases,
                (Utilities.Callback<String>) data -> {
                    phrases.clear();
                    phrases.addAll(parsePhrases(data));
                    renderList();
                });
    }

    private void savePhrases() {
        syncFromEditors();
        // The JSON is built on the UI thread before the worker starts, so the background thread
        // never reads `phrases` while the UI might change it. On success only a toast is shown,
        // and the list is not reloaded.
        String payload = toJson(phrases);
        runBusy(LocaleController.getString(R.string.LingoSaving), () -> {
            MembershipApi.saveCommonPhrases(payload);
            return null;
        }, () -> toast(LocaleController.getString(R.string.LingoSaved)));
    }

    private void renderList() {
        if (listContainer == null) {
            return;
        }
        Context context = getContext();
        if (context == null) {
            return;
        }
        // Every row is rebuilt from scratch, so any text not yet synced into `phrases` is lost
        // here. Callers sync first for that reason.
        listContainer.removeAllViews();
        for (int index = 0; index < phrases.size(); index++) {
            listContainer.addView(createItem(context, index, phrases.get(index)),
                    LayoutHelper.createLinear(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0f, 0f, 0f, 8f));
        }
        updateEmpty();
    }

    /**
     * The index only decides which move buttons start enabled. The card's tag is never set here;
     * each action reads the tag that syncFromEditors writes just before it.
     */
    private View createItem(Context context, int index, String value) {
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(12), dp(10), dp(12), dp(10));
        card.setBackground(Theme.createRoundRectDrawable(dp(12), Theme.getColor(Theme.key_windowBackgroundWhite)));

        EditText edit = new EditText(context);
        edit.setText(value);
        edit.setTag("phrase");
        edit.setMinLines(1);
        edit.setMaxLines(4);
        edit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        edit.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
        edit.setBackground(null);
        edit.setEnabled(editable);
        card.addView(edit, LayoutHelper.createLinear(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout actions = new LinearLayout(context);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setPadding(0, dp(6), 0, 0);
        card.addView(actions);

        // Up starts enabled on every row but the first. Example: for [a, b, c], only rows b and c
        // get an enabled Up.
        TextView up = smallAction(context, LocaleController.getString(R.string.LingoMoveUp), index > 0 && editable, view -> {
            syncFromEditors();
            // The sync above can shrink the list by dropping emptied rows, so the row's place is
            // the one the sync gave it (-1 once dropped), not the index it was built with.
            int at = (int) card.getTag();
            // A tag of -1 means the sync dropped this row, and 0 means it is already first. Both
            // return without rebuilding. Example: rows a, blank, c give tags 0, -1, 1, and Up on c
            // turns [a, c] into [c, a].
            if (at <= 0) {
                return;
            }
            String item = phrases.remove(at);
            phrases.add(at - 1, item);
            renderList();
        });
        // Down starts enabled on every row but the last, based on the list size when the rows were
        // built.
        TextView down = smallAction(context, LocaleController.getString(R.string.LingoMoveDown), index < phrases.size() - 1 && editable, view -> {
            syncFromEditors();
            int at = (int) card.getTag();
            // The upper bound uses the size after the sync. Example: for [a, b], Down on a (tag 0)
            // passes, since 0 < 1, and gives [b, a]. Down on b (tag 1) returns.
            if (at < 0 || at >= phrases.size() - 1) {
                return;
            }
            String item = phrases.remove(at);
            phrases.add(at + 1, item);
            renderList();
        });
        TextView delete = smallAction(context, LocaleController.getString(R.string.LingoDelete), editable, view -> {
            syncFromEditors();
            // An emptied row is already dropped by the sync, and only leaves the screen.
            int at = (int) card.getTag();
            // The bounds check skips the remove for a dropped row (tag -1). renderList still runs,
            // so that row's view disappears too.
            if (at >= 0 && at < phrases.size()) {
                phrases.remove(at);
            }
            renderList();
        });
        actions.addView(up, LayoutHelper.createLinear(0, 36, 1f, 0, 0, 6, 0));
        actions.addView(down, LayoutHelper.createLinear(0, 36, 1f, 6, 0, 6, 0));
        actions.addView(delete, LayoutHelper.createLinear(0, 36, 1f, 6, 0, 0, 0));
        return card;
    }

    /**
     * Reads the rows in screen order, skipping any child without an EditText tagged "phrase". The
     * list then holds only the trimmed non-empty values. Example: rows "x ", " ", "y" give [x, y].
     */
    private void syncFromEditors() {
        if (listContainer == null) {
            return;
        }
        List<String> values = new ArrayList<>();
        for (int index = 0; index < listContainer.getChildCount(); index++) {
            View row = listContainer.getChildAt(index);
            if (row instanceof ViewGroup) {
                EditText edit = (EditText) ((ViewGroup) row).findViewWithTag("phrase");
                if (edit != null) {
                    String value = edit.getText() != null ? edit.getText().toString().trim() : "";
                    // The row keeps its place in the new list, or -1 when it is dropped, for its
                    // actions.
                    row.setTag(value.isEmpty() ? -1 : values.size());
                    if (!value.isEmpty()) {
                        values.add(value);
                    }
                }
            }
        }
        // Clearing and refilling keeps the same list object, which the rest of the class holds by
        // its final field.
        phrases.clear();
        phrases.addAll(values);
    }

    private void updateEmpty() {
        if (emptyView != null) {
            emptyView.setVisibility(phrases.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Accepts a JSON array whose items are strings or objects. Each object takes the first
     * non-blank value among "text", "phrase" and "content", in that order. Empty input, text not
     * starting with "[", or a parse failure all give an empty list. A failure partway through the
     * loop keeps the items read so far.
     */
    private static List<String> parsePhrases(String data) {
        List<String> values = new ArrayList<>();
        if (TextUtils.isEmpty(data)) {
            return values;
        }
        try {
            String text = data.trim();
            if (text.startsWith("[")) {
                JSONArray array = new JSONArray(text);
                for (int index = 0; index < array.length(); index++) {
                    Object value = array.opt(index);
                    if (value instanceof JSONObject) {
                        JSONObject item = (JSONObject) value;
                        // optString returns an empty string for a missing key, so firstNonEmpty
                        // moves on to the next key.
                        String phrase = firstNonEmpty(item.optString("text"), item.optString("phrase"), item.optString("content"));
                        if (!TextUtils.isEmpty(phrase)) {
                            values.add(phrase.trim());
                        }
                    } else {
                        String phrase = array.optString(index, "").trim();
                        if (!phrase.isEmpty()) {
                            values.add(phrase);
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return values;
    }

    /**
     * Writes a plain JSON array of trimmed strings and skips null or blank entries. Example: ["a",
     * " ", "b "] becomes ["a","b"]. A null list gives "[]".
     */
    private static String toJson(List<String> values) {
        JSONArray array = new JSONArray();
        if (values != null) {
            for (String value : values) {
                if (value != null && !value.trim().isEmpty()) {
                    array.put(value.trim());
                }
            }
        }
        return array.toString();
    }

    /**
     * Returns the first value that is not null or blank, already trimmed, or null when none
     * qualifies.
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

    /**
     * A primary button gets the filled accent style with a pressed color. A secondary button gets
     * a white, outlined shape.
     */
    private TextView button(Context context, String text, boolean primary, View.OnClickListener onClick) {
        TextView button = new TextView(context);
        button.setText(text);
        button.setGravity(Gravity.CENTER);
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, primary ? 15 : 14);
        button.setTypeface(AndroidUtilities.bold());
        button.setPadding(dp(16), 0, dp(16), 0);
        button.setMinHeight(dp(44));
        if (primary) {
            button.setTextColor(Theme.getColor(Theme.key_featuredStickers_buttonText));
            button.setBackground(Theme.createSimpleSelectorRoundRectDrawable(dp(10),
                    Theme.getColor(Theme.key_featuredStickers_addButton),
                    Theme.getColor(Theme.key_featuredStickers_addButtonPressed)));
        } else {
            int color = Theme.getColor(Theme.key_windowBackgroundWhiteBlueText4);
            button.setTextColor(color);
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(Theme.getColor(Theme.key_windowBackgroundWhite));
            bg.setCornerRadius(dp(10));
            bg.setStroke(dp(1.5f), color);
            // The ripple selector sits above the outlined shape in the layer stack, so press
            // feedback draws over the border and fill.
            Drawable selector = Theme.createSelectorDrawable(Theme.multAlpha(color, 0.12f), 2);
            button.setBackground(new LayerDrawable(
                    new Drawable[]{bg, selector}));
        }
        button.setOnClickListener(onClick);
        return button;
    }

    private TextView smallAction(Context context, String text, boolean enabled, View.OnClickListener onClick) {
        TextView button = new TextView(context);
        button.setText(text);
        button.setGravity(Gravity.CENTER);
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        button.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlueText4));
        button.setBackground(Theme.createSimpleSelectorRoundRectDrawable(dp(8),
                Theme.getColor(Theme.key_windowBackgroundGray),
                Theme.getColor(Theme.key_listSelector)));
        button.setEnabled(enabled);
        // The dimming mirrors the enabled state so the user can see disabled actions. A disabled
        // view also ignores clicks.
        button.setAlpha(enabled ? 1f : 0.4f);
        button.setOnClickListener(onClick);
        return button;
    }

    /**
     * Adapts a no-argument success action to the Callback form by discarding the worker's result.
     */
    private void runBusy(String message, Worker worker, Runnable onSuccess) {
        runBusy(message, worker, data -> onSuccess.run());
    }

    private void runBusy(String message, Worker worker, Utilities.Callback onSuccess) {
        Activity activity = getParentActivity();
        // When the fragment has no activity, the method returns without running the worker or any
        // callback, so the request is silently skipped.
        if (activity == null) {
            return;
        }
        AlertDialog progress = new AlertDialog(activity, AlertDialog.ALERT_TYPE_SPINNER);
        progress.setMessage(message);
        // The spinner cannot be dismissed by the user, so the screen stays blocked until the
        // worker finishes on either path.
        progress.setCanCancel(false);
        showDialog(progress);
        // Each call starts its own thread. Results and errors are both handed back to the UI
        // thread, where the dialog is dismissed and views can be touched.
        new Thread(() -> {
            try {
                Object data = worker.run();
                AndroidUtilities.runOnUIThread(() -> {
                    progress.dismiss();
                    onSuccess.run(data);
                });
            } catch (Exception e) {
                AndroidUtilities.runOnUIThread(() -> {
                    progress.dismiss();
                    // Falls back to a generic localized message when the exception carries none.
                    String error = e.getMessage() != null ? e.getMessage() : LocaleController.getString(R.string.LingoRequestFailed);
                    toast(error);
                });
            }
        }, "common-phrases").start();
    }

    private void toast(String text) {
        // Skipped when the fragment is detached or the text is empty.
        if (getParentActivity() != null && !TextUtils.isEmpty(text)) {
            Toast.makeText(getParentActivity(), text, Toast.LENGTH_SHORT).show();
        }
    }

    private interface Worker {

        /**
         * The checked exceptions declared here, and any runtime exception, all land in runBusy's
         * catch and end in an error toast.
         */
        Object run() throws MalformedURLException, ProtocolException, JSONException;
    }
}
