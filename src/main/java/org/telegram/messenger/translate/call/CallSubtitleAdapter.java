/*
 * Holds the subtitle lines of a call and renders each as a chat bubble, the user's on the right
 * and the other side's on the left. Recognition in progress is shown by one placeholder row per
 * speaker, keyed by a synthetic id. When a sentence is finished, upsertFinal removes that
 * placeholder, then updates the matching final row or appends one, capping the list at 40 rows.
 * Each list change is paired with the matching RecyclerView notification. View holders build their
 * views in code and rebind them fully, since rows are recycled between speakers.
 */
package org.telegram.messenger.translate.call;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;

/**
 * 通话内字幕的数据模型 + RecyclerView 适配器。
 * 只负责把 Item 列表渲染成气泡；合并临时字幕/最终字幕由 {@link #upsertFinal} 与
 * {@link #showPartial} / {@link #clearPartial} 完成。
 */
public final class CallSubtitleAdapter extends RecyclerView.Adapter<CallSubtitleAdapter.VH> {

    /**
     * One subtitle row. The constructor turns null strings into empty ones and a null speaker into
     * OTHER, so the id comparisons in this adapter never meet null.
     */
    public static final class Item {
        public final String utteranceId;
        public final CallTranslationPipeline.Speaker speaker;
        /** 原文 */
        public String original;
        /** 译文 */
        public String translated;
        public boolean isFinal;
        /** 当前是否仍处于 partial 状态，用于 UI 提示"识别中…" */
        public boolean isPartial;

        public Item(String utteranceId, CallTranslationPipeline.Speaker speaker,
                    String original, String translated, boolean isFinal, boolean isPartial) {
            this.utteranceId = utteranceId == null ? "" : utteranceId;
            this.speaker = speaker == null ? CallTranslationPipeline.Speaker.OTHER : speaker;
            this.original = original == null ? "" : original;
            this.translated = translated == null ? "" : translated;
            this.isFinal = isFinal;
            this.isPartial = isPartial;
        }
    }

    /**
     * Rows in display order, oldest first; new rows are appended at the end.
     */
    private final ArrayList<Item> items = new ArrayList<>();

    /**
     * Placeholder ids such as "partial-ME" share the id space with utterance ids, and a null
     * speaker maps to the OTHER placeholder.
     */
    private static String partialId(CallTranslationPipeline.Speaker speaker) {
        return "partial-" + (speaker == null ? CallTranslationPipeline.Speaker.OTHER.name() : speaker.name());
    }

    /**
     * 进入 partial 状态：每个 speaker 只保留一条 partial 占位。
     */
    public void showPartial(CallTranslationPipeline.Speaker speaker) {
        String id = partialId(speaker);
        Item p = new Item(id, speaker, "", "", false, true);
        // An existing placeholder is replaced where it stands, so it keeps its position even if
        // final rows were appended after it.
        int index = indexOfId(id);
        if (index >= 0) {
            items.set(index, p);
            notifyItemChanged(index);
        } else {
            items.add(p);
            notifyItemInserted(items.size() - 1);
        }
    }

    /** 清除某说话人的 partial 占位 */
    public void clearPartial(CallTranslationPipeline.Speaker speaker) {
        String id = partialId(speaker);
        int index = indexOfId(id);
        // Nothing happens when the speaker has no placeholder.
        if (index >= 0) {
            items.remove(index);
            notifyItemRemoved(index);
        }
    }

    /**
     * 落地一句完成的字幕：替换同 utteranceId 的 final，或追加新行。
     */
    public void upsertFinal(Item item) {
        if (item == null) {
            return;
        }
        clearPartial(item.speaker);
        // A fresh row marked final and not partial, so the caller's object is never stored and
        // later changes to it don't reach the list.
        Item finalItem = new Item(item.utteranceId, item.speaker, item.original, item.translated, true, false);
        // 同 utteranceId 同说话人的 final 直接替换
        int existingIndex = -1;
        for (int i = 0; i < items.size(); i++) {
            Item it = items.get(i);
            // Placeholders are skipped, and a match needs both the same id and the same speaker.
            if (!it.isPartial && it.utteranceId.equals(finalItem.utteranceId) &&
                    it.speaker == finalItem.speaker) {
                existingIndex = i;
                break;
            }
        }
        if (existingIndex >= 0) {
            items.set(existingIndex, finalItem);
            notifyItemChanged(existingIndex);
        } else {
            items.add(finalItem);
            // 超过 40 条时移除最早的非 partial 项
            if (items.size() > 40) {
                // Finds the first row that is not a placeholder. The row just appended qualifies,
                // so one is always found. Example: with 40 final rows, adding makes 41, index 0 is
                // removed and the insert is reported at index 39.
                int trimIndex = -1;
                for (int i = 0; i < items.size(); i++) {
                    if (!items.get(i).isPartial) {
                        trimIndex = i;
                        break;
                    }
                }
                if (trimIndex >= 0) {
                    items.remove(trimIndex);
                    notifyItemRemoved(trimIndex);
                }
            }
            notifyItemInserted(items.size() - 1);
        }
    }

    /** 清空全部字幕 */
    public void clear() {
        // The count is taken before clearing so the removed range can be reported.
        int n = items.size();
        items.clear();
        if (n > 0) {
            notifyItemRangeRemoved(0, n);
        }
    }

    public int lastIndex() {
        // Minus one when there are no rows.
        return items.size() - 1;
    }

    private int indexOfId(String id) {
        // Compares ids only, regardless of speaker, and returns the first match or -1.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).utteranceId.equals(id)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        // One view type; every holder is built in code with the same layout.
        return new VH(parent.getContext());
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * 单条气泡：左/右对齐 + 原文（灰）+ 译文（亮）。
     * 左 = 对方（peer）；右 = 我（me）。
     */
    static final class VH extends RecyclerView.ViewHolder {
        final FrameLayout root;
        final LinearLayout bubble;
        final TextView speakerView;
        final TextView originalView;
        final TextView translatedView;
        /**
         * Both backgrounds are made once per holder and swapped in bind rather than recreated.
         */
        final GradientDrawable bgMe, bgOther;

        VH(Context context) {
            super(new FrameLayout(context));
            root = (FrameLayout) itemView;
            root.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            int pad = AndroidUtilities.dp(3);
            root.setPadding(0, pad, 0, pad);

            bubble = new LinearLayout(context) {
                // 限制最大宽度为 320dp
                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    // The width spec is replaced with at most 320dp when the parent imposes no
                    // limit or allows more; a tighter parent spec is kept unchanged.
                    int maxPx = AndroidUtilities.dp(320);
                    int w = View.MeasureSpec.getMode(widthMeasureSpec) == View.MeasureSpec.UNSPECIFIED
                            || View.MeasureSpec.getSize(widthMeasureSpec) > maxPx
                            ? View.MeasureSpec.makeMeasureSpec(maxPx, View.MeasureSpec.AT_MOST)
                            : widthMeasureSpec;
                    super.onMeasure(w, heightMeasureSpec);
                }
            };
            bubble.setOrientation(LinearLayout.VERTICAL);
            int bubblePad = AndroidUtilities.dp(12);
            bubble.setPadding(bubblePad, AndroidUtilities.dp(8),
                    AndroidUtilities.dp(12), AndroidUtilities.dp(8));
            FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            root.addView(bubble, blp);

            speakerView = new TextView(context);
            speakerView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            speakerView.setTextColor(0x80FFFFFF);
            LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            bubble.addView(speakerView, slp);

            originalView = new TextView(context);
            originalView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            originalView.setTextColor(0xB3FFFFFF);
            LinearLayout.LayoutParams olp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            olp.topMargin = AndroidUtilities.dp(2);
            bubble.addView(originalView, olp);

            translatedView = new TextView(context);
            translatedView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            translatedView.setTextColor(0xFFFFFFFF);
            translatedView.setTypeface(Typeface.DEFAULT_BOLD);
            LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            tlp.topMargin = AndroidUtilities.dp(2);
            bubble.addView(translatedView, tlp);

            float r = AndroidUtilities.dp(14);
            float tail = AndroidUtilities.dp(4);
            // 我：右下角为尖角；对方：左下角为尖角
            bgMe = new GradientDrawable();
            bgMe.setColor(0xB300A884);
            // Corner radii come in x/y pairs for top-left, top-right, bottom-right and
            // bottom-left. So the small tail radius sits at index 4–5 here and at 6–7 for the
            // other speaker.
            bgMe.setCornerRadii(new float[]{r, r, r, r, tail, tail, r, r});
            bgOther = new GradientDrawable();
            bgOther.setColor(0xB31F2C34);
            bgOther.setCornerRadii(new float[]{r, r, r, r, r, r, tail, tail});
        }

        void bind(Item it) {
            // Any speaker other than ME, including OTHER, is drawn as the peer on the left.
            boolean isMe = it.speaker == CallTranslationPipeline.Speaker.ME;
            int m = AndroidUtilities.dp(30);

            bubble.setBackground(isMe ? bgMe : bgOther);
            // The layout params are changed and set again because a recycled holder may last have
            // shown the other speaker. The 30dp margin goes on the side away from the bubble's
            // alignment.
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) bubble.getLayoutParams();
            lp.gravity = isMe ? Gravity.END : Gravity.START;
            lp.setMarginStart(isMe ? m : 0);
            lp.setMarginEnd(isMe ? 0 : m);
            bubble.setLayoutParams(lp);

            speakerView.setText(LocaleController.getString(isMe ? R.string.LingoMe : R.string.LingoPeer));

            // Every branch sets visibility explicitly, since recycled views keep the previous
            // row's state.
            if (it.isPartial) {
                // 临时字幕仅显示占位文案
                originalView.setText(LocaleController.getString(R.string.LingoRecognizing));
                originalView.setVisibility(View.VISIBLE);
                // A placeholder hides the translation line whatever the item holds.
                translatedView.setVisibility(View.GONE);
            } else {
                if (TextUtils.isEmpty(it.original)) {
                    // Empty text hides the line; its old text is not cleared but stays out of
                    // view.
                    originalView.setVisibility(View.GONE);
                } else {
                    originalView.setText(it.original);
                    originalView.setVisibility(View.VISIBLE);
                }
                if (TextUtils.isEmpty(it.translated)) {
                    translatedView.setVisibility(View.GONE);
                } else {
                    translatedView.setText(it.translated);
                    translatedView.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
