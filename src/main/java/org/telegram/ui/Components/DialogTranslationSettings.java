/*
 * Shows a modal dialog for one chat where the user picks the peer's language and a translation
 * engine, then stores both in TranslationPreferenceStore. The current choices live in one-element
 * arrays so that the picker callbacks and the Save handler can all change and read them. Nothing
 * is persisted until Save passes engine validation. While the dialog is open, a latency-probe
 * listener rewrites the engine field's label. It is registered before probing starts and removed
 * when the dialog is dismissed.
 */
package org.telegram.ui.Components;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.translate.EngineLatencyProbe;
import org.telegram.messenger.translate.TranslationEngine;
import org.telegram.messenger.translate.TranslationEngineUi;
import org.telegram.messenger.translate.TranslationPreferenceStore;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.Theme;

/**
 * Per-dialog translation settings: peer language and translation engine,
 * backed by {@link TranslationPreferenceStore}.
 */
public abstract class DialogTranslationSettings {

    /**
     * Returns without showing anything unless context is an Activity. onUpdate may be null and
     * runs only after a successful save.
     */
    public static void show(Context context, long dialogId, Runnable onUpdate) {
        if (!(context instanceof Activity)) return;
        TranslationPreferenceStore prefStore = TranslationPreferenceStore.getInstance();
        TranslationPreferenceStore.Preference pref = prefStore.getPreference(dialogId);

        // Stored values that are missing fall back to "auto" and TranslationEngine.AUTO, so both
        // fields always open with a value to display and to pass to the pickers.
        final String[] langHolder = {pref.language != null ? pref.language : "auto"};
        final TranslationEngine[] engineHolder = {pref.engine != null ? pref.engine : TranslationEngine.AUTO};

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(LocaleController.getString(R.string.LingoCustomerLanguage));

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(AndroidUtilities.dp(20), AndroidUtilities.dp(8),
                AndroidUtilities.dp(20), AndroidUtilities.dp(4));

        TextView hint = new TextView(context);
        hint.setText(LocaleController.getString(R.string.LingoDialogLangHint));
        hint.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        hint.setTextColor(Theme.getColor(Theme.key_dialogTextGray2));
        hint.setPadding(0, 0, 0, AndroidUtilities.dp(12));
        layout.addView(hint);

        layout.addView(SearchablePickerDialog.createSectionLabel(context,
                LocaleController.getString(R.string.LingoPeerLanguage)));
        TextView languageField = SearchablePickerDialog.createDropdownField(
                context,
                SearchablePickerDialog.languageDisplay(langHolder[0]));
        layout.addView(languageField, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT,
                LayoutHelper.WRAP_CONTENT, 0, 0, 0, 14));
        // The language picker opens on the current choice. Its callback only updates the holder
        // and the field text, so picking alone never writes to the store.
        languageField.setOnClickListener(view -> SearchablePickerDialog.showLanguages(context,
                LocaleController.getString(R.string.LingoPickPeerLanguage),
                langHolder[0], true,
                option -> {
                    langHolder[0] = option.getId();
                    languageField.setText(SearchablePickerDialog.languageDisplay(option.getId()));
                }));

        layout.addView(SearchablePickerDialog.createSectionLabel(context,
                LocaleController.getString(R.string.LingoTranslationEngine)));
        TextView engineField = SearchablePickerDialog.createDropdownField(
                context,
                SearchablePickerDialog.engineDisplay(engineHolder[0]));
        layout.addView(engineField, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT,
                LayoutHelper.WRAP_CONTENT));
        engineField.setOnClickListener(view -> SearchablePickerDialog.showEngines(context,
                LocaleController.getString(R.string.LingoPickEngine),
                engineHolder[0].preferenceValue, true,
                option -> {
                    engineHolder[0] = TranslationEngine.parseContactEngine(option.getId());
                    engineField.setText(SearchablePickerDialog.engineDisplay(engineHolder[0]));
                }));

        // The listener is kept in an array so the dismiss handler can remove exactly the instance
        // that was added.
        final EngineLatencyProbe.Listener[] probeListenerHolder = new EngineLatencyProbe.Listener[1];
        probeListenerHolder[0] = (cache, anyChanged) -> engineField.setText(
                SearchablePickerDialog.engineDisplay(engineHolder[0]));
        // Registering before probeAll means results from this probe round can already reach the
        // label. The listener redraws the text from the engine held at that moment, so it stays
        // correct after the user changes engines.
        EngineLatencyProbe.getInstance().addListener(probeListenerHolder[0]);
        EngineLatencyProbe.getInstance().probeAll(false);

        builder.setView(layout);
        builder.setPositiveButton(LocaleController.getString(R.string.LingoSave), (dialog, which) -> {
            TranslationEngine chosen = engineHolder[0];
            // AUTO skips validation. Any other engine goes through validateEngineSelection, and a
            // non-null block shows its message and returns before anything is saved.
            if (chosen != TranslationEngine.AUTO) {
                TranslationEngineUi.SelectionBlock block = TranslationEngineUi.validateEngineSelection(chosen);
                if (block != null) {
                    Toast.makeText(context, TranslationEngineUi.blockMessage(block), Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            // Language and engine are saved together for this dialogId, overwriting whatever
            // preference it had.
            prefStore.savePreference(dialogId, langHolder[0], chosen);
            Toast.makeText(context, LocaleController.getString(R.string.LingoSaved), Toast.LENGTH_SHORT).show();
            if (onUpdate != null) onUpdate.run();
        });
        // Cancel has no handler, so the holder values are simply dropped and the store keeps its
        // previous preference.
        builder.setNegativeButton(LocaleController.getString(R.string.LingoCancel), null);
        AlertDialog dialog = builder.create();
        // Removing the listener on dismiss stops later probe results from updating the field of a
        // dialog that is no longer shown.
        dialog.setOnDismissListener(d -> {
            if (probeListenerHolder[0] != null) {
                EngineLatencyProbe.getInstance().removeListener(probeListenerHolder[0]);
            }
        });
        dialog.show();
    }

}
