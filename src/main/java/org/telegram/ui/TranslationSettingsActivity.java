/*
 * Global translation settings screen, built as cards of tappable rows inside a scroll view.
 * rebuild() clears the container and recreates every card from the current TranslationPrefs. Every
 * editor opened from a row (language or engine picker, choose, editText, or a toggle tap) writes
 * through a Consumer into the prefs and then calls rebuild(), so the rows always show stored
 * values. The latency probe's listener also calls rebuild(), which is what first fills the screen.
 * Saving a key, URL or model, or picking a model, also starts a background upload of the keys.
 */
package org.telegram.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.translate.AiSystemPromptHelper;
import org.telegram.messenger.translate.ChatgptModels;
import org.telegram.messenger.translate.EngineLatencyProbe;
import org.telegram.messenger.translate.TranslationEngine;
import org.telegram.messenger.translate.TranslationEngineUi;
import org.telegram.messenger.translate.TranslationPrefs;
import org.telegram.messenger.translate.membership.MembershipApi;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.SearchablePickerDialog;

/**
 * The global translation settings: target language, engines, switches, how translated text looks,
 * the AI engines' keys and endpoints, and the AI system prompt. Every change is stored at once and
 * the screen redrawn from the stored values; changed keys are also uploaded to the account.
 */
public class TranslationSettingsActivity extends BaseFragment {

    /**
     * Holds the cards; it is emptied and refilled on every rebuild, and rebuild does nothing while
     * it is null.
     */
    private LinearLayout content;
    /**
     * Kept so that the same listener instance can be removed in onFragmentDestroy.
     */
    private EngineLatencyProbe.Listener probeListener;

    @Override
    public View createView(Context context) {
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setAllowOverlayTitle(true);
        actionBar.setTitle(LocaleController.getString(R.string.LingoTranslateSettings));
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                // The back button reports id -1.
                if (id == -1) {
                    finishFragment();
                }
            }
        });

        FrameLayout root = new FrameLayout(context);
        fragmentView = root;
        root.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundGray));
        ScrollView scrollView = new ScrollView(context);
        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(12), AndroidUtilities.dp(16), AndroidUtilities.dp(28));
        scrollView.addView(content, LayoutHelper.createScroll(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP));
        root.addView(scrollView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        // The engine rows carry the probe's latency; addListener reports at once, which draws the
        // screen, and each later report redraws it.
        probeListener = (statuses, probing) -> rebuild();
        EngineLatencyProbe.getInstance().addListener(probeListener);
        // Starts the probe; its reports arrive through the listener added just above.
        EngineLatencyProbe.getInstance().probeAll(false);
        return fragmentView;
    }

    @Override
    public void onFragmentDestroy() {
        // Without this, later probe reports would keep redrawing a screen that is gone.
        EngineLatencyProbe.getInstance().removeListener(probeListener);
        super.onFragmentDestroy();
    }

    /**
     * Redraws the whole screen from stored values. Each row's click handler captures the values
     * read during that pass, so a handler always acts on the state the row displays.
     */
    private void rebuild() {
        Context context = getContext();
        // Skipped before createView has run or once the fragment has no context.
        if (content == null || context == null) return;
        content.removeAllViews();
        TranslationPrefs prefs = TranslationPrefs.getInstance();
        // Engine labels are read once per pass and reused in the titles of several rows.
        String chatgpt = TranslationEngineUi.label(TranslationEngine.CHATGPT);
        String openai = TranslationEngineUi.label(TranslationEngine.OPENAI_CUSTOM);
        String deepseek = TranslationEngineUi.label(TranslationEngine.DEEPSEEK_CUSTOM);

        String languageTitle = LocaleController.getString(R.string.LingoTargetLanguage);
        // The target-language picker leaves out "auto"; a pick stores the code and redraws.
        card(context,
                row(context, languageTitle, SearchablePickerDialog.languageDisplay(prefs.getUserLanguage()), null,
                        v -> SearchablePickerDialog.showLanguages(getParentActivity(), languageTitle, prefs.getUserLanguage(), false, option -> {
                            prefs.setUserLanguage(option.getId());
                            rebuild();
                        })),
                engineRow(context, R.string.LingoTranslationEngine, prefs.getGlobalTranslationEngine(), false, prefs::setGlobalTranslationEngine),
                engineRow(context, R.string.LingoChatHistoryEngine, prefs.getChatHistoryTranslationEngine(), true, prefs::setChatHistoryTranslationEngine));
        card(context,
                toggle(context, R.string.LingoAutoSendTranslation, prefs.isAutoSendTranslation(), prefs::setAutoSendTranslation),
                toggle(context, R.string.LingoAutoTranslateMessages, prefs.isAutoTranslateMessages(), prefs::setAutoTranslateMessages),
                toggle(context, R.string.LingoInlineTranslate, prefs.isInlineTranslateEnabled(), prefs::setInlineTranslateEnabled),
                toggle(context, R.string.LingoDualTranslation, prefs.isDualTranslationMode(), prefs::setDualTranslationMode));

        // One coloured swatch per preset, in the order of TRANSLATION_COLOR_PRESETS, so a picked
        // index maps straight back to colors[i].
        String[] colors = TranslationPrefs.TRANSLATION_COLOR_PRESETS;
        CharSequence[] swatches = new CharSequence[colors.length];
        for (int i = 0; i < colors.length; i++) {
            swatches[i] = swatch(colors[i]);
        }
        // Index 0 follows the original size; 1 to 13 are 10 to 22 sp.
        CharSequence[] sizes = new CharSequence[14];
        for (int i = 0; i < sizes.length; i++) {
            // Index 1 gives 1 + 9 = 10 and index 13 gives 22; index 0 passes 0, which means follow
            // the original size.
            sizes[i] = TranslationPrefs.formatTranslationFontSizeLabel(i == 0 ? 0 : i + 9);
        }
        String colorTitle = LocaleController.getString(R.string.LingoTranslationColor);
        String sizeTitle = LocaleController.getString(R.string.LingoTranslationSize);
        card(context,
                row(context, colorTitle, swatch(prefs.getTranslationTextColor()), null,
                        v -> choose(colorTitle, swatches, i -> prefs.setTranslationTextColor(colors[i]))),
                row(context, sizeTitle, TranslationPrefs.formatTranslationFontSizeLabel(prefs.getTranslationTextFontSize()), null,
                        v -> choose(sizeTitle, sizes, i -> prefs.setTranslationTextFontSize(i == 0 ? 0 : i + 9))));

        // The same array supplies both the shown choices and the stored value, so index i always
        // refers to the same model.
        String[] models = ChatgptModels.optionArray();
        String modelTitle = LocaleController.formatString(R.string.LingoModelOf, chatgpt);
        // The DeepL and ChatGPT keys are secret, so their rows show a masked value.
        card(context,
                keyRow(context, LocaleController.formatString(R.string.LingoApiKeyOf, TranslationEngineUi.label(TranslationEngine.DEEPL)), prefs.getDeeplApiKey(), true, prefs::setDeeplApiKey),
                keyRow(context, LocaleController.formatString(R.string.LingoApiKeyOf, chatgpt), prefs.getChatgptApiKey(), true, prefs::setChatgptApiKey),
                row(context, modelTitle, prefs.getChatgptModel(), null, v -> choose(modelTitle, models, i -> {
                    prefs.setChatgptModel(models[i]);
                    uploadKeys();
                })));
        card(context,
                keyRow(context, LocaleController.formatString(R.string.LingoApiUrlOf, openai), prefs.getOpenaiCustomApiUrl(), false, prefs::setOpenaiCustomApiUrl),
                keyRow(context, LocaleController.formatString(R.string.LingoModelOf, openai), prefs.getOpenaiCustomModel(), false, prefs::setOpenaiCustomModel),
                keyRow(context, LocaleController.formatString(R.string.LingoApiKeyOf, openai), prefs.getOpenaiCustomApiKey(), true, prefs::setOpenaiCustomApiKey));
        card(context,
                keyRow(context, LocaleController.formatString(R.string.LingoApiUrlOf, deepseek), prefs.getDeepseekCustomApiUrl(), false, prefs::setDeepseekCustomApiUrl),
                keyRow(context, LocaleController.formatString(R.string.LingoModelOf, deepseek), prefs.getDeepseekCustomModel(), false, prefs::setDeepseekCustomModel),
                keyRow(context, LocaleController.formatString(R.string.LingoApiKeyOf, deepseek), prefs.getDeepseekCustomApiKey(), true, prefs::setDeepseekCustomApiKey));

        // A blank saved prompt means the default, which is shown and edited in full; the server
        // keeps no prompt, so nothing is uploaded.
        String promptTitle = LocaleController.getString(R.string.LingoAiSystemPrompt);
        String prompt = AiSystemPromptHelper.getDisplayPrompt(prefs.getAiSystemPrompt());
        // The editor starts from the displayed prompt and offers the industry templates as chips.
        card(context, row(context, promptTitle, prompt, null, v -> editText(promptTitle, prompt, AiSystemPromptHelper.industryTemplates(),
                text -> prefs.setAiSystemPrompt(AiSystemPromptHelper.normalizeForSave(text)))));
    }

    /** A picked engine is stored only if it may be used now; otherwise the reason shows. */
    private FrameLayout engineRow(Context context, int titleRes, String current, boolean forChatHistory, Consumer<String> store) {
        // The stored preference is resolved to an engine, which supplies both the row's label and
        // the choice marked in the picker.
        TranslationEngine engine = TranslationEngine.fromPreference(current);
        return row(context, LocaleController.getString(titleRes), SearchablePickerDialog.engineDisplay(engine), null,
                v -> SearchablePickerDialog.showEngines(getParentActivity(), LocaleController.getString(R.string.LingoPickEngine),
                        engine.preferenceValue, false, forChatHistory, option -> {
                            // The picked id is checked again; if the check fails, a toast explains
                            // why and nothing is stored or redrawn.
                            TranslationEngineUi.SelectionBlock block = TranslationEngineUi.validateEngineSelection(TranslationEngine.fromPreference(option.getId()));
                            if (block != null) {
                                toast(TranslationEngineUi.blockMessage(block));
                                return;
                            }
                            store.accept(option.getId());
                            rebuild();
                        }));
    }

    private FrameLayout toggle(Context context, int titleRes, boolean checked, Consumer<Boolean> store) {
        return row(context, LocaleController.getString(titleRes), null, checked, v -> {
            // Stores the opposite of the value captured at build time; the redraw makes a new row
            // with the new value, so successive taps alternate.
            store.accept(!checked);
            rebuild();
        });
    }

    /** A key, URL or model typed in a dialog; blank clears it. Secret values show only their ends. */
    private FrameLayout keyRow(Context context, String title, String value, boolean secret, Consumer<String> store) {
        // Secret values longer than 8 characters keep their first 3 and last 4: "abcdefghij" shows
        // as "abc…ghij". Secrets of 8 or fewer show only "••••", and an empty or null value shows
        // the not-set text.
        String shown = TextUtils.isEmpty(value) ? LocaleController.getString(R.string.LingoNotSet)
                : !secret ? value : value.length() > 8 ? value.substring(0, 3) + "…" + value.substring(value.length() - 4) : "••••";
        // The editor opens with the full stored value, not the masked one.
        return row(context, title, shown, null, v -> editText(title, value, null, text -> {
            String trimmed = text.trim();
            // Blank input is stored as null, which the row then shows as not set.
            store.accept(trimmed.isEmpty() ? null : trimmed);
            // Every save from these rows uploads all the stored keys, including saves from the URL
            // and model rows.
            uploadKeys();
        }));
    }

    /**
     * Wraps the rows in a rounded white card and adds it to content.
     */
    private void card(Context context, FrameLayout... rows) {
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(14), Theme.getColor(Theme.key_windowBackgroundWhite)));
        for (int i = 0; i < rows.length; i++) {
            // Every row but the card's last ends with a divider lined up with the text.
            if (i < rows.length - 1) {
                View divider = new View(context);
                divider.setBackgroundColor(Theme.getColor(Theme.key_divider));
                // The divider is 0.5dp tall at the row's bottom, inset 16dp to line up with the
                // text column's 16dp left margin.
                rows[i].addView(divider, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 0.5f, Gravity.BOTTOM | Gravity.LEFT, 16, 0, 0, 0));
            }
            card.addView(rows[i], LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        }
        // 14dp of space below each card separates it from the next.
        content.addView(card, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 0, 0, 14));
    }

    /**
     * The one row of the screen: a title with the current value under it and an arrow, or, when
     * checked is given, a switch titled with the setting.
     */
    private FrameLayout row(Context context, String title, CharSequence value, Boolean checked, View.OnClickListener listener) {
        FrameLayout row = new FrameLayout(context);
        row.setMinimumHeight(AndroidUtilities.dp(56));
        row.setBackground(Theme.getSelectorDrawable(false));
        // The whole row takes the tap, so the click area is the full width.
        row.setOnClickListener(listener);

        LinearLayout textColumn = new LinearLayout(context);
        textColumn.setOrientation(LinearLayout.VERTICAL);
        // Switch is a TextView, so one view serves as the plain title or as a switch with its
        // label.
        TextView titleView = checked != null ? new Switch(context) : new TextView(context);
        titleView.setText(title);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        titleView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
        if (checked != null) {
            // The row takes the tap, so the switch only shows the state.
            ((Switch) titleView).setChecked(checked);
            titleView.setClickable(false);
            titleView.setFocusable(false);
        }
        textColumn.addView(titleView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        if (value != null) {
            TextView valueView = new TextView(context);
            valueView.setText(value);
            valueView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            valueView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText2));
            valueView.setMaxLines(2);
            valueView.setEllipsize(TextUtils.TruncateAt.END);
            valueView.setPadding(0, AndroidUtilities.dp(2), 0, 0);
            textColumn.addView(valueView);
        }
        // Arrow rows reserve 40dp on the right, which fits the 18dp arrow and its 14dp margin;
        // switch rows use only 16dp.
        row.addView(textColumn, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.LEFT, 16, 10, checked != null ? 16 : 40, 10));

        if (checked == null) {
            ImageView arrow = new ImageView(context);
            // mutate() gives this arrow its own drawable state, so its tint does not affect other
            // users of the same resource.
            Drawable arrowDrawable = context.getResources().getDrawable(R.drawable.msg_arrowright).mutate();
            arrowDrawable.setColorFilter(new PorterDuffColorFilter(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText3), PorterDuff.Mode.MULTIPLY));
            arrow.setImageDrawable(arrowDrawable);
            row.addView(arrow, LayoutHelper.createFrame(18, 18, Gravity.CENTER_VERTICAL | Gravity.RIGHT, 0, 0, 14, 0));
        }
        return row;
    }

    /** A list of choices; picking one runs onPick with its index and redraws the screen. */
    private void choose(String title, CharSequence[] items, IntConsumer onPick) {
        Activity activity = getParentActivity();
        // Without an activity, no dialog is shown and nothing changes.
        if (activity == null) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        // which is the index of the tapped item.
        builder.setItems(items, (dialog, which) -> {
            onPick.accept(which);
            rebuild();
        });
        builder.setNegativeButton(LocaleController.getString(R.string.LingoCancel), null);
        showDialog(builder.create());
    }

    /**
     * Edits a text setting; Save hands the typed text to onSave and redraws the screen. Templates,
     * when given, make the field multi-line and each fills it with its prompt.
     */
    private void editText(String title, String value, List<AiSystemPromptHelper.IndustryTemplate> templates, Consumer<String> onSave) {
        Activity activity = getParentActivity();
        if (activity == null) return;
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(AndroidUtilities.dp(24), 0, AndroidUtilities.dp(24), 0);
        EditText edit = new EditText(activity);
        edit.setText(value);
        edit.setHint(LocaleController.getString(R.string.LingoNotSet));
        edit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        edit.setTextColor(Theme.getColor(Theme.key_dialogTextBlack));
        edit.setHintTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteHintText));
        // Without templates the field is single-line; with them it grows to at most 8 lines and
        // the template chips sit above it.
        if (templates == null) {
            edit.setSingleLine(true);
        } else {
            edit.setMaxLines(8);
            LinearLayout chips = new LinearLayout(activity);
            for (AiSystemPromptHelper.IndustryTemplate template : templates) {
                TextView chip = new TextView(activity);
                chip.setText(template.title);
                chip.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                chip.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlueText4));
                chip.setPadding(AndroidUtilities.dp(12), AndroidUtilities.dp(6), AndroidUtilities.dp(12), AndroidUtilities.dp(6));
                chip.setBackground(Theme.createSimpleSelectorRoundRectDrawable(AndroidUtilities.dp(8),
                        Theme.getColor(Theme.key_windowBackgroundGray), Theme.getColor(Theme.key_listSelector)));
                // A chip only replaces the field's text; nothing is stored until Save is pressed.
                chip.setOnClickListener(v -> edit.setText(template.prompt));
                chips.addView(chip, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, 0, 0, 8, 8));
            }
            layout.addView(chips);
        }
        layout.addView(edit, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setView(layout);
        builder.setPositiveButton(LocaleController.getString(R.string.LingoSave), (dialog, which) -> {
            // The raw text is passed on as typed, and each caller trims or normalises it as it
            // needs.
            onSave.accept(edit.getText().toString());
            rebuild();
        });
        builder.setNegativeButton(LocaleController.getString(R.string.LingoCancel), null);
        showDialog(builder.create());
    }

    /** Sends the stored keys to the account off the UI thread; a failure leaves them stored here. */
    private void uploadKeys() {
        // The upload runs on its own named thread, so network work stays off the UI thread.
        new Thread(() -> {
            String message;
            try {
                MembershipApi.saveTranslationKeys();
                message = LocaleController.getString(R.string.LingoSaved);
            } catch (Exception e) {
                // Shows the exception's own message when it has one, and a generic failure text
                // otherwise.
                message = e.getMessage() != null ? e.getMessage() : LocaleController.getString(R.string.LingoRequestFailed);
            }
            String shown = message;
            // The toast is posted back to the UI thread.
            AndroidUtilities.runOnUIThread(() -> toast(shown));
        }, "translation-keys").start();
    }

    /** The colour's hex after a dot drawn in it. */
    private static CharSequence swatch(String color) {
        // Character 0 is the dot, which is the only span coloured below; the hex follows after two
        // spaces.
        SpannableStringBuilder text = new SpannableStringBuilder("\u25CF  ").append(color);
        try {
            // Color.parseColor throws IllegalArgumentException for text it cannot read.
            text.setSpan(new ForegroundColorSpan(Color.parseColor(color)), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } catch (IllegalArgumentException ignored) {
            // An unreadable stored colour shows without the dot's colour.
        }
        return text;
    }

    private void toast(String text) {
        // Nothing is shown if the fragment is detached or the text is empty.
        if (getParentActivity() != null && !TextUtils.isEmpty(text)) {
            Toast.makeText(getParentActivity(), text, Toast.LENGTH_SHORT).show();
        }
    }
}
