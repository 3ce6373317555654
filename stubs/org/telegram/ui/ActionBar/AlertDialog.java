// Plain stand-in for the host app's AlertDialog: a real dialog showing a title, a message, a
// custom view, items and buttons, or a spinner with a message.
package org.telegram.ui.ActionBar;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.Components.LayoutHelper;

public class AlertDialog extends Dialog {

    public static final int ALERT_TYPE_MESSAGE = 0;
    public static final int ALERT_TYPE_SPINNER = 3;

    private final int progressViewStyle;
    private CharSequence title;
    private CharSequence message;
    private View customView;
    private CharSequence[] items;
    private DialogInterface.OnClickListener onItemsClick;
    private CharSequence positiveButtonText;
    private DialogInterface.OnClickListener positiveButtonListener;
    private CharSequence negativeButtonText;
    private DialogInterface.OnClickListener negativeButtonListener;

    private TextView messageTextView;

    public AlertDialog(Context context, int progressStyle) {
        super(context);
        progressViewStyle = progressStyle;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public void setMessage(CharSequence text) {
        message = text;
        if (messageTextView != null) {
            messageTextView.setText(text);
            messageTextView.setVisibility(text == null ? View.GONE : View.VISIBLE);
        }
    }

    public void setCanCancel(boolean value) {
        setCancelable(value);
        setCanceledOnTouchOutside(value);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getContext();
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(Theme.createRoundRectDrawable(AndroidUtilities.dp(12), Theme.getColor(Theme.key_dialogBackground)));
        }
        if (progressViewStyle == ALERT_TYPE_SPINNER) {
            setContentView(createSpinnerLayout(context));
        } else {
            setContentView(createAlertLayout(context));
        }
    }

    private View createSpinnerLayout(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(AndroidUtilities.dp(24), AndroidUtilities.dp(20), AndroidUtilities.dp(24), AndroidUtilities.dp(20));
        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        layout.addView(progressBar, LayoutHelper.createLinear(36, 36));
        messageTextView = createText(context, 16, Theme.key_dialogTextBlack);
        layout.addView(messageTextView, LayoutHelper.createLinear(-2, -2, 16, 0, 0, 0));
        setMessage(message);
        return layout;
    }

    private View createAlertLayout(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(0, AndroidUtilities.dp(20), 0, AndroidUtilities.dp(8));

        if (title != null) {
            TextView titleView = createText(context, 20, Theme.key_dialogTextBlack);
            titleView.setTypeface(AndroidUtilities.bold());
            titleView.setText(title);
            layout.addView(titleView, LayoutHelper.createLinear(-1, -2, 24, 0, 24, 12));
        }

        ScrollView scrollView = new ScrollView(context);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(content, LayoutHelper.createScroll(-1, -2, Gravity.TOP));
        // Weighted so the buttons stay visible when the content is taller than the window.
        layout.addView(scrollView, LayoutHelper.createLinear(-1, -2, 1f));

        messageTextView = createText(context, 16, Theme.key_dialogTextBlack);
        content.addView(messageTextView, LayoutHelper.createLinear(-1, -2, 24, 0, 24, 8));
        setMessage(message);

        if (customView != null) {
            if (customView.getParent() instanceof ViewGroup) {
                ((ViewGroup) customView.getParent()).removeView(customView);
            }
            content.addView(customView, LayoutHelper.createLinear(-1, -2));
        }

        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                TextView itemView = createText(context, 16, Theme.key_dialogTextBlack);
                itemView.setText(items[i]);
                itemView.setGravity(Gravity.CENTER_VERTICAL);
                itemView.setMinHeight(AndroidUtilities.dp(48));
                itemView.setPadding(AndroidUtilities.dp(24), 0, AndroidUtilities.dp(24), 0);
                itemView.setBackground(Theme.getSelectorDrawable(false));
                final int which = i;
                itemView.setOnClickListener(v -> onButtonClick(onItemsClick, which));
                content.addView(itemView, LayoutHelper.createLinear(-1, -2));
            }
        }

        if (positiveButtonText != null || negativeButtonText != null) {
            LinearLayout buttons = new LinearLayout(context);
            buttons.setOrientation(LinearLayout.HORIZONTAL);
            buttons.setGravity(Gravity.END);
            buttons.setPadding(AndroidUtilities.dp(12), AndroidUtilities.dp(8), AndroidUtilities.dp(12), 0);
            if (negativeButtonText != null) {
                buttons.addView(createButton(context, negativeButtonText, negativeButtonListener, DialogInterface.BUTTON_NEGATIVE), LayoutHelper.createLinear(-2, 36));
            }
            if (positiveButtonText != null) {
                buttons.addView(createButton(context, positiveButtonText, positiveButtonListener, DialogInterface.BUTTON_POSITIVE), LayoutHelper.createLinear(-2, 36, 8, 0, 0, 0));
            }
            layout.addView(buttons, LayoutHelper.createLinear(-1, -2));
        }
        return layout;
    }

    private TextView createText(Context context, int sizeDp, int colorKey) {
        TextView textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sizeDp);
        textView.setTextColor(Theme.getColor(colorKey));
        return textView;
    }

    private TextView createButton(Context context, CharSequence text, DialogInterface.OnClickListener listener, int which) {
        TextView button = createText(context, 15, Theme.key_windowBackgroundWhiteBlueText4);
        button.setTypeface(AndroidUtilities.bold());
        button.setText(text);
        button.setGravity(Gravity.CENTER);
        button.setMinWidth(AndroidUtilities.dp(64));
        button.setPadding(AndroidUtilities.dp(10), 0, AndroidUtilities.dp(10), 0);
        button.setBackground(Theme.createSimpleSelectorRoundRectDrawable(AndroidUtilities.dp(6), 0, Theme.getColor(Theme.key_listSelector)));
        button.setOnClickListener(v -> onButtonClick(listener, which));
        return button;
    }

    private void onButtonClick(DialogInterface.OnClickListener listener, int which) {
        if (listener != null) {
            listener.onClick(this, which);
        }
        // Every button and item click dismisses the dialog here. The real dialog lets callers keep
        // it open after button clicks through setDismissDialogByButtons, which this stub does not
        // offer.
        dismiss();
    }

    public static class Builder {

        private final AlertDialog alertDialog;

        public Builder(Context context) {
            alertDialog = new AlertDialog(context, ALERT_TYPE_MESSAGE);
        }

        public Builder setTitle(CharSequence title) {
            alertDialog.title = title;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            alertDialog.message = message;
            return this;
        }

        public Builder setView(View view) {
            alertDialog.customView = view;
            return this;
        }

        /** A click on item i calls the listener with which = i. */
        public Builder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
            alertDialog.items = items;
            alertDialog.onItemsClick = listener;
            return this;
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            alertDialog.positiveButtonText = text;
            alertDialog.positiveButtonListener = listener;
            return this;
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            alertDialog.negativeButtonText = text;
            alertDialog.negativeButtonListener = listener;
            return this;
        }

        public AlertDialog create() {
            return alertDialog;
        }

        public AlertDialog show() {
            alertDialog.show();
            return alertDialog;
        }
    }
}
