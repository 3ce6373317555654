/*
 * Lists the three selectable call voices and turns a stored speaker id into a known id, the id
 * sent to the API, or a localized label; blank or unknown ids fall back to the male voice.
 */
package org.telegram.messenger.translate.call;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;

public abstract class CallAstVoiceOptions {

    public static final class Speaker {
        public final String id;
        public final String label;

        public Speaker(String id, String label) {
            this.id = id;
            this.label = label;
        }
    }

    /**
     * The list order is the display order, and normalizeSpeakerId accepts only these ids.
     */
    public static final List<Speaker> SPEAKERS = Collections.unmodifiableList(Arrays.asList(
            new Speaker("__voice_clone__", "Voice clone"),
            new Speaker("zh_female_vv_uranus_bigtts", "Female"),
            new Speaker("zh_male_jingqiangkanye_emo_mars_bigtts", "Male")
    ));

    /**
     * The comparison is exact and case-sensitive after trimming, so a differently cased id falls
     * back to the male voice.
     */
    public static String normalizeSpeakerId(String speakerId) {
        String trimmed = speakerId == null ? "" : speakerId.trim();
        if (trimmed.isEmpty()) {
            return "zh_male_jingqiangkanye_emo_mars_bigtts";
        }
        for (Speaker speaker : SPEAKERS) {
            if (speaker.id.equals(trimmed)) {
                return trimmed;
            }
        }
        return "zh_male_jingqiangkanye_emo_mars_bigtts";
    }

    public static String apiSpeakerId(String speakerId) {
        String normalized = normalizeSpeakerId(speakerId);
        // The voice clone entry is sent to the API as an empty speaker id
        return "__voice_clone__".equals(normalized) ? "" : normalized;
    }

    /**
     * Works on the normalized id, so any unknown id also gets the male label.
     */
    public static String labelForId(String speakerId) {
        String id = normalizeSpeakerId(speakerId);
        if ("__voice_clone__".equals(id)) {
            return LocaleController.getString(R.string.LingoVoiceClone);
        }
        if ("zh_female_vv_uranus_bigtts".equals(id)) {
            return LocaleController.getString(R.string.LingoVoiceFemale);
        }
        if ("zh_male_jingqiangkanye_emo_mars_bigtts".equals(id)) {
            return LocaleController.getString(R.string.LingoVoiceMale);
        }
        return LocaleController.getString(R.string.LingoVoiceMale);
    }
}
