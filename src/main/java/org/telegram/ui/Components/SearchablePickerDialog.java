package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.translate.EngineLatencyProbe;
import org.telegram.messenger.translate.LanguageLabelsLoader;
import org.telegram.messenger.translate.TranslationEngine;
import org.telegram.messenger.translate.TranslationEngineUi;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.Theme;

/**
 * Pickers for a language or a translation engine: a list with a search box that filters by code
 * or name as the user types. Also builds the label and dropdown field the settings dialogs use.
 */
public abstract class SearchablePickerDialog {

    public interface OnPick {
        void onPick(Option option);
    }

    public static final class Option {
        private final String id;
        private final String label;
        /** Lower-case code and names the search box is matched against. */
        private final String searchText;

        Option(String id, String label, String... names) {
            this.id = id;
            this.label = label;
            StringBuilder text = new StringBuilder(id).append('\n').append(label);
            for (String name : names) {
                text.append('\n').append(name);
            }
            this.searchText = text.toString().toLowerCase(Locale.ROOT);
        }

        /** The language code, or the engine's preference value. */
        public String getId() {
            return id;
        }

        public String getLabel() {
            return label;
        }
    }

    public static View createSectionLabel(Context context, String text) {
        TextView label = new TextView(context);
        label.setText(text);
        label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        label.setTypeface(AndroidUtilities.bold());
        label.setTextColor(Theme.getColor(Theme.key_dialogTextBlack));
        label.setPadding(0, 0, 0, AndroidUtilities.dp(6));
        return label;
    }

    public static TextView createDropdownField(Context context, String text) {
        TextView field = new TextView(context);
        field.setText(text);
        field.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        field.setTextColor(Theme.getColor(Theme.key_dialogTextBlack));
        field.setSingleLine(true);
        field.setGravity(Gravity.CENTER_VERTICAL);
        field.setMinHeight(AndroidUtilities.dp(44));
        field.setPadding(AndroidUtilities.dp(12), 0, AndroidUtilities.dp(12), 0);
        field.setBackground(Theme.createSimpleSelectorRoundRectDrawable(AndroidUtilities.dp(8),
                Theme.getColor(Theme.key_windowBackgroundGray), Theme.getColor(Theme.key_listSelector)));
        field.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.msg_arrowright, 0);
        return field;
    }

    public static String languageDisplay(String code) {
        return LanguageLabelsLoader.labelForCode(code, !isChineseUi());
    }

    public static String engineDisplay(TranslationEngine engine) {
        return EngineLatencyProbe.labelWithLatency(engine);
    }

    public static void showLanguages(Context context, String title, String selectedCode, boolean includeAuto, OnPick onPick) {
        List<Option> options = new ArrayList<>();
        for (LanguageLabelsLoader.LanguageLabel label : (List<LanguageLabelsLoader.LanguageLabel>) LanguageLabelsLoader.getLabels()) {
            boolean auto = "auto".equalsIgnoreCase(label.code);
            if (auto && !includeAuto) {
                continue;
            }
            Option option = new Option(label.code, languageDisplay(label.code), label.zh, label.en);
            if (auto) {
                options.add(0, option);
            } else {
                options.add(option);
            }
        }
        show(context, title, options, selectedCode, onPick);
    }

    public static void showEngines(Context context, String title, String selectedPreferenceValue, boolean includeAuto, OnPick onPick) {
        List<Option> options = new ArrayList<>();
        for (TranslationEngine engine : TranslationEngineUi.pickerEngines(includeAuto, false)) {
            options.add(new Option(engine.preferenceValue, engineDisplay(engine), engine.displayName));
        }
        show(context, title, options, selectedPreferenceValue, onPick);
    }

    private static void show(Context context, String title, List<Option> options, String selectedId, OnPick onPick) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        EditText search = new EditText(context);
        search.setHint(LocaleController.getString(R.string.LingoSearchHint));
        search.setSingleLine(true);
        search.setInputType(InputType.TYPE_CLASS_TEXT);
        search.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        search.setTextColor(Theme.getColor(Theme.key_dialogTextBlack));
        search.setHintTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteHintText));
        layout.addView(search, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 20, 0, 20, 8));

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setView(layout);
        builder.setNegativeButton(LocaleController.getString(R.string.LingoCancel), null);
        AlertDialog dialog = builder.create();

        List<TextView> rows = new ArrayList<>();
        for (Option option : options) {
            boolean selected = option.id.equalsIgnoreCase(selectedId == null ? "" : selectedId);
            TextView row = new TextView(context);
            row.setText(option.label);
            row.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinHeight(AndroidUtilities.dp(48));
            row.setPadding(AndroidUtilities.dp(24), 0, AndroidUtilities.dp(24), 0);
            row.setBackground(Theme.getSelectorDrawable(false));
            // The current choice is marked in the accent colour and bold.
            row.setSelected(selected);
            row.setTextColor(Theme.getColor(selected ? Theme.key_windowBackgroundWhiteBlueText4 : Theme.key_dialogTextBlack));
            row.setTypeface(selected ? AndroidUtilities.bold() : Typeface.DEFAULT);
            row.setOnClickListener(v -> {
                dialog.dismiss();
                if (onPick != null) {
                    onPick.onPick(option);
                }
            });
            rows.add(row);
            layout.addView(row, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        }

        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String query = s.toString().trim().toLowerCase(Locale.ROOT);
                for (int i = 0; i < rows.size(); i++) {
                    boolean match = query.isEmpty() || options.get(i).searchText.contains(query);
                    rows.get(i).setVisibility(match ? View.VISIBLE : View.GONE);
                }
            }
        });
        dialog.show();
    }

    private static boolean isChineseUi() {
        LocaleController.LocaleInfo info = LocaleController.getInstance().getCurrentLocaleInfo();
        return info != null && info.shortName != null && info.shortName.toLowerCase().startsWith("zh");
    }
}
