package org.telegram.ui.member;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.translate.membership.SupportChatClient;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

/**
 * Online support chat with the help desk: the conversation history, the agent's live messages,
 * text with an optional quoted reply, and picked images.
 */
public class SupportChatActivity extends BaseFragment implements SupportChatClient.Listener {

    private static final int REQUEST_PICK_IMAGE = 7301;
    private static final String IMAGE_PREFIX = "__CHAT_IMAGE__:";
    private static final String IMAGE_PLACEHOLDER = "[图片]";
    /** The agent's name, as the client's status line shows it. */
    private static final String AGENT_NAME = "小安";
    private static final int QUOTE_MAX_CHARS = 60;

    private SupportChatClient client;
    /** Runs the client's blocking calls one at a time, in the order they were asked for. */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Map<String, Bitmap> imageCache = new HashMap<>();
    private final List<SupportChatClient.Message> messages = new ArrayList<>();
    private volatile boolean destroyed;
    private boolean sending;

    private TextView statusView;
    private ScrollView scrollView;
    private LinearLayout listContainer;
    private LinearLayout replyBar;
    private TextView replyText;
    private EditText input;
    private TextView sendButton;
    private SupportChatClient.Message replyTo;

    @Override
    public View createView(Context context) {
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setAllowOverlayTitle(true);
        actionBar.setTitle(LocaleController.getString(R.string.LingoOnlineSupport));
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                // -1 is the action bar's back button.
                if (id == -1) {
                    finishFragment();
                }
            }
        });

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundGray));
        fragmentView = root;

        statusView = new TextView(context);
        statusView.setText(LocaleController.getString(R.string.LingoLoading));
        statusView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        statusView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText2));
        statusView.setGravity(Gravity.CENTER);
        statusView.setPadding(dp(12), dp(6), dp(12), dp(6));
        root.addView(statusView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));

        scrollView = new ScrollView(context);
        listContainer = new LinearLayout(context);
        listContainer.setOrientation(LinearLayout.VERTICAL);
        listContainer.setPadding(dp(10), dp(6), dp(10), dp(10));
        scrollView.addView(listContainer, LayoutHelper.createScroll(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP));
        root.addView(scrollView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 0, 1f));

        replyBar = new LinearLayout(context);
        replyBar.setOrientation(LinearLayout.HORIZONTAL);
        replyBar.setGravity(Gravity.CENTER_VERTICAL);
        replyBar.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        replyBar.setPadding(dp(12), dp(6), dp(4), 0);
        replyBar.setVisibility(View.GONE);
        replyText = new TextView(context);
        replyText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        replyText.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlueText4));
        replyText.setSingleLine(true);
        replyText.setEllipsize(TextUtils.TruncateAt.END);
        replyBar.addView(replyText, LayoutHelper.createLinear(0, LayoutHelper.WRAP_CONTENT, 1f));
        TextView replyCancel = new TextView(context);
        replyCancel.setText("✕");
        replyCancel.setContentDescription(LocaleController.getString(R.string.LingoCancel));
        replyCancel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        replyCancel.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayIcon));
        replyCancel.setGravity(Gravity.CENTER);
        replyCancel.setOnClickListener(v -> setReplyTo(null));
        replyBar.addView(replyCancel, LayoutHelper.createLinear(36, 32));
        root.addView(replyBar, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));

        LinearLayout inputRow = new LinearLayout(context);
        inputRow.setOrientation(LinearLayout.HORIZONTAL);
        inputRow.setGravity(Gravity.CENTER_VERTICAL);
        inputRow.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        inputRow.setPadding(dp(8), dp(6), dp(8), dp(6));
        TextView imageButton = panelButton(context, LocaleController.getString(R.string.LingoSupportImage), Theme.getColor(Theme.key_chat_messagePanelIcons));
        imageButton.setOnClickListener(v -> pickImage());
        inputRow.addView(imageButton, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, 40));
        input = new EditText(context);
        input.setHint(LocaleController.getString(R.string.LingoSupportInputHint));
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        input.setMaxLines(4);
        input.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        input.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
        input.setHintTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteHintText));
        input.setBackground(Theme.createRoundRectDrawable(dp(18), Theme.getColor(Theme.key_windowBackgroundGray)));
        input.setPadding(dp(12), dp(8), dp(12), dp(8));
        inputRow.addView(input, LayoutHelper.createLinear(0, LayoutHelper.WRAP_CONTENT, 1f, Gravity.CENTER_VERTICAL, 6, 0, 6, 0));
        sendButton = panelButton(context, LocaleController.getString(R.string.LingoSupportSend), Theme.getColor(Theme.key_chat_messagePanelSend));
        sendButton.setOnClickListener(v -> sendText());
        inputRow.addView(sendButton, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, 40));
        root.addView(inputRow, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));

        client = new SupportChatClient();
        client.setListener(this);
        loadConversation();
        return fragmentView;
    }

    /** Registers and loads the history, then opens the live socket, all off the UI thread. */
    private void loadConversation() {
        SupportChatClient c = client;
        worker.execute(() -> {
            try {
                c.ensureRegistered();
                List<SupportChatClient.Message> history = c.loadHistory(50);
                AndroidUtilities.runOnUIThread(() -> {
                    if (destroyed) {
                        return;
                    }
                    messages.clear();
                    messages.addAll(history);
                    renderAll();
                });
                // Only once registered, so the socket opens with its register frame.
                if (!destroyed) {
                    c.connectWebSocket();
                }
            } catch (Exception e) {
                FileLog.e(e);
                AndroidUtilities.runOnUIThread(() -> {
                    if (!destroyed) {
                        statusView.setText(LocaleController.getString(R.string.LingoLoadFailed));
                        toast(e.getMessage() != null ? e.getMessage() : LocaleController.getString(R.string.LingoLoadFailed));
                    }
                });
            }
        });
    }

    private void sendText() {
        String text = input.getText().toString().trim();
        if (text.isEmpty() || sending) {
            return;
        }
        SupportChatClient.Message quoted = replyTo;
        String quoteSender = quoted != null ? senderName(quoted) : null;
        String quoteText = quoted != null ? quotePreview(quoted) : null;
        String payload = quoted != null ? SupportChatClient.formatOutgoingPayload(text, quoteSender, quoteText) : text;
        long replyId = quoted != null ? quoted.serverId : 0;
        setSending(true);
        SupportChatClient c = client;
        worker.execute(() -> {
            try {
                c.sendMessage(payload, replyId);
                AndroidUtilities.runOnUIThread(() -> {
                    setSending(false);
                    if (destroyed) {
                        return;
                    }
                    input.setText("");
                    setReplyTo(null);
                    // The help desk does not echo the visitor's own messages, so the sent one is
                    // added here.
                    addMessage(new SupportChatClient.Message(text, true, 0, quoteText, quoteSender, replyId));
                });
            } catch (Exception e) {
                FileLog.e(e);
                AndroidUtilities.runOnUIThread(() -> {
                    setSending(false);
                    toast(e.getMessage() != null ? e.getMessage() : LocaleController.getString(R.string.LingoSendFailed));
                });
            }
        });
    }

    private void pickImage() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(intent, REQUEST_PICK_IMAGE);
        } catch (ActivityNotFoundException e) {
            try {
                startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_PICK_IMAGE);
            } catch (ActivityNotFoundException e2) {
                toast(LocaleController.getString(R.string.LingoRequestFailed));
            }
        }
    }

    @Override
    public void onActivityResultFragment(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_PICK_IMAGE || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Activity activity = getParentActivity();
        if (activity == null) {
            return;
        }
        ContentResolver resolver = activity.getContentResolver();
        Uri uri = data.getData();
        SupportChatClient c = client;
        setSending(true);
        worker.execute(() -> {
            try {
                byte[] bytes;
                try (InputStream in = resolver.openInputStream(uri)) {
                    bytes = SupportChatClient.readAll(in);
                }
                String payload = c.uploadImage(bytes, displayName(resolver, uri));
                c.sendMessage(payload, 0);
                AndroidUtilities.runOnUIThread(() -> {
                    setSending(false);
                    if (!destroyed) {
                        addMessage(new SupportChatClient.Message(payload, true, 0, null, null, 0));
                    }
                });
            } catch (Exception e) {
                FileLog.e(e);
                AndroidUtilities.runOnUIThread(() -> {
                    setSending(false);
                    toast(e.getMessage() != null ? e.getMessage() : LocaleController.getString(R.string.LingoSendFailed));
                });
            }
        });
    }

    /** The picked file's name, or "image.jpg" when the provider gives none. */
    private static String displayName(ContentResolver resolver, Uri uri) {
        try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !TextUtils.isEmpty(cursor.getString(0))) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            FileLog.e(e);
        }
        return "image.jpg";
    }

    @Override
    public void onAgentMessage(SupportChatClient.Message message) {
        if (!destroyed) {
            addMessage(message);
        }
    }

    @Override
    public void onStatus(String status) {
        if (!destroyed && statusView != null) {
            statusView.setText(status);
        }
    }

    @Override
    public void onConversationId(int conversationId) {
    }

    @Override
    public void onFragmentDestroy() {
        destroyed = true;
        if (client != null) {
            // The listener goes first: the client keeps reconnecting while one is set.
            client.setListener(null);
            client.disconnectWebSocket();
            // Again behind a connect the worker may still be running.
            worker.execute(client::disconnectWebSocket);
        }
        worker.shutdown();
        super.onFragmentDestroy();
    }

    private void setSending(boolean value) {
        sending = value;
        if (sendButton != null) {
            sendButton.setEnabled(!value);
            sendButton.setAlpha(value ? 0.5f : 1f);
        }
    }

    private void setReplyTo(SupportChatClient.Message message) {
        replyTo = message;
        if (message == null) {
            replyBar.setVisibility(View.GONE);
            return;
        }
        replyText.setText(LocaleController.formatString(R.string.LingoSupportReplyTo, senderName(message), quotePreview(message)));
        replyBar.setVisibility(View.VISIBLE);
        input.requestFocus();
    }

    private static String senderName(SupportChatClient.Message message) {
        return message.self ? LocaleController.getString(R.string.LingoMe) : AGENT_NAME;
    }

    /**
     * One line of the message for a quote: tokens become readable text, and "」" is replaced, as
     * the quote would otherwise end there when the help desk reads it back.
     */
    private static String quotePreview(SupportChatClient.Message message) {
        String text = message.previewText().replace('」', '"');
        return text.length() > QUOTE_MAX_CHARS ? text.substring(0, QUOTE_MAX_CHARS) + "…" : text;
    }

    private void addMessage(SupportChatClient.Message message) {
        messages.add(message);
        Context context = getContext();
        if (context == null || listContainer == null) {
            return;
        }
        listContainer.addView(createRow(context, message));
        scrollToBottom();
    }

    private void renderAll() {
        Context context = getContext();
        if (context == null || listContainer == null) {
            return;
        }
        listContainer.removeAllViews();
        for (SupportChatClient.Message message : messages) {
            listContainer.addView(createRow(context, message));
        }
        scrollToBottom();
    }

    private void scrollToBottom() {
        scrollView.post(() -> scrollView.fullScroll(View.FOCUS_DOWN));
    }

    /** The visitor's own messages sit on the right in the accent colour, the agent's on the left. */
    private View createRow(Context context, SupportChatClient.Message message) {
        FrameLayout row = new FrameLayout(context);
        row.setPadding(0, dp(4), 0, dp(4));

        LinearLayout bubble = new LinearLayout(context);
        bubble.setOrientation(LinearLayout.VERTICAL);
        bubble.setPadding(dp(12), dp(8), dp(12), dp(8));
        int bubbleColor = message.self ? Theme.getColor(Theme.key_featuredStickers_addButton) : Theme.getColor(Theme.key_windowBackgroundWhite);
        int textColor = message.self ? Theme.getColor(Theme.key_featuredStickers_buttonText) : Theme.getColor(Theme.key_windowBackgroundWhiteBlackText);
        bubble.setBackground(Theme.createRoundRectDrawable(dp(14), bubbleColor));
        bubble.setTag(message);

        if (message.hasQuote()) {
            TextView quote = new TextView(context);
            String sender = TextUtils.isEmpty(message.quotedSender) ? "" : message.quotedSender + ": ";
            quote.setText(sender + SupportChatClient.plainPreview(message.quotedText, IMAGE_PLACEHOLDER));
            quote.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            quote.setTextColor(Theme.multAlpha(textColor, 0.75f));
            quote.setMaxLines(2);
            quote.setEllipsize(TextUtils.TruncateAt.END);
            quote.setBackground(Theme.createRoundRectDrawable(dp(6), Theme.multAlpha(textColor, 0.12f)));
            quote.setPadding(dp(8), dp(4), dp(8), dp(4));
            bubble.addView(quote, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, 0, 0, 0, 6));
        }

        if (message.isImage()) {
            bubble.addView(imageView(context, message.text.substring(IMAGE_PREFIX.length()).trim()));
        } else {
            addInlineContent(context, bubble, message.text, textColor);
        }

        // A long press on a message starts a reply to it.
        bubble.setOnLongClickListener(v -> {
            setReplyTo(message);
            return true;
        });

        int side = message.self ? Gravity.END : Gravity.START;
        FrameLayout.LayoutParams params = LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, side | Gravity.TOP,
                message.self ? 48 : 0, 0, message.self ? 0 : 48, 0);
        row.addView(bubble, params);
        return row;
    }

    /**
     * Text with [[link:url|label]] tokens as tappable links and [[img:/static/…]] tokens as images
     * loaded from the help desk, in their order in the message.
     */
    private void addInlineContent(Context context, LinearLayout bubble, String text, int textColor) {
        SpannableStringBuilder pending = new SpannableStringBuilder();
        Matcher m = SupportChatClient.INLINE_TOKEN_PATTERN.matcher(text);
        int last = 0;
        while (m.find()) {
            pending.append(text, last, m.start());
            last = m.end();
            if (!TextUtils.isEmpty(m.group(1))) {
                addTextView(context, bubble, pending, textColor);
                pending = new SpannableStringBuilder();
                String url = SupportChatClient.resolveStaticImageUrl(m.group(1));
                if (url != null) {
                    bubble.addView(imageView(context, url));
                }
            } else {
                String url = m.group(2);
                String label = TextUtils.isEmpty(m.group(3)) ? url : m.group(3).trim();
                int start = pending.length();
                pending.append(label);
                pending.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        openLink(url);
                    }
                }, start, pending.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        pending.append(text, last, text.length());
        addTextView(context, bubble, pending, textColor);
    }

    private void addTextView(Context context, LinearLayout bubble, SpannableStringBuilder text, int textColor) {
        if (TextUtils.isEmpty(text.toString().trim())) {
            return;
        }
        TextView view = new TextView(context);
        view.setText(trim(text));
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        view.setTextColor(textColor);
        view.setLinkTextColor(textColor);
        if (text.getSpans(0, text.length(), ClickableSpan.class).length > 0) {
            view.setMovementMethod(LinkMovementMethod.getInstance());
            // A view with a movement method takes long presses for itself; they still start a reply.
            view.setOnLongClickListener(v -> ((View) v.getParent()).performLongClick());
        }
        bubble.addView(view);
    }

    private static CharSequence trim(SpannableStringBuilder text) {
        int start = 0;
        int end = text.length();
        while (start < end && Character.isWhitespace(text.charAt(start))) {
            start++;
        }
        while (end > start && Character.isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        return text.subSequence(start, end);
    }

    private void openLink(String url) {
        Activity activity = getParentActivity();
        if (activity == null) {
            return;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            toast(LocaleController.getString(R.string.LingoCannotOpenLink));
        }
    }

    private ImageView imageView(Context context, String url) {
        ImageView view = new ImageView(context);
        view.setAdjustViewBounds(true);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setMaxHeight(dp(240));
        view.setMinimumWidth(dp(120));
        view.setMinimumHeight(dp(80));
        view.setContentDescription(IMAGE_PLACEHOLDER);
        view.setTag(url);
        Bitmap cached = imageCache.get(url);
        if (cached != null) {
            view.setImageBitmap(cached);
        } else {
            loadImage(view, url);
        }
        return view;
    }

    private void loadImage(ImageView view, String url) {
        new Thread(() -> {
            Bitmap bitmap = null;
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);
                if (conn.getResponseCode() == 200) {
                    try (InputStream in = conn.getInputStream()) {
                        bitmap = BitmapFactory.decodeStream(in);
                    }
                }
            } catch (Exception e) {
                FileLog.e(e);
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            Bitmap result = bitmap;
            if (result == null) {
                return;
            }
            AndroidUtilities.runOnUIThread(() -> {
                imageCache.put(url, result);
                if (!destroyed) {
                    view.setImageBitmap(result);
                }
            });
        }, "support-image").start();
    }

    private TextView panelButton(Context context, String text, int color) {
        TextView button = new TextView(context);
        button.setText(text);
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        button.setTypeface(AndroidUtilities.bold());
        button.setTextColor(color);
        button.setGravity(Gravity.CENTER);
        button.setPadding(dp(10), 0, dp(10), 0);
        button.setBackground(Theme.createSelectorDrawable(Theme.getColor(Theme.key_listSelector), 2));
        return button;
    }

    private void toast(String message) {
        if (getParentActivity() == null || TextUtils.isEmpty(message)) {
            return;
        }
        Toast.makeText(getParentActivity(), message, Toast.LENGTH_SHORT).show();
    }
}
