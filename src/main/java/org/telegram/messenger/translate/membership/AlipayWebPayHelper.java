/*
 * Lets a background thread run the web payment synchronously. payWithFormHtml registers a latch
 * under a random request id, starts AlipayWebPayActivity on the main thread with that id, and
 * blocks. The activity later calls complete with the same id, which removes the entry, stores the
 * result and releases the waiter. PENDING is the only state the two threads share.
 */
package org.telegram.messenger.translate.membership;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 通过 AlipayWebPayActivity 内嵌支付宝网页支付，并阻塞等待结果。
 */
public abstract class AlipayWebPayHelper {

    /**
     * An entry lives only while its caller waits; whichever comes first of complete, timeout or
     * interruption removes it, so later results for that id are dropped.
     */
    private static final ConcurrentHashMap<String, Pending> PENDING = new ConcurrentHashMap<>();

    private static final class Pending {
        final CountDownLatch latch = new CountDownLatch(1);
        /**
         * Set before countDown, so the waiting thread sees the final value once await returns.
         */
        final AtomicBoolean reachedReturn = new AtomicBoolean(false);
    }

    /**
     * 阻塞调用，须在后台线程执行。
     *
     * @param activity context（需 Activity）
     * @param payFormHtml 前端下发的 pay_form_html
     * @param officialReturnUrl return_url，其路径用于识别成功页；为空则使用默认 marker
     * @return true=到达 return 页或已吊起支付宝后返回；false=取消、超时或异常
     */
    public static boolean payWithFormHtml(Activity activity, String payFormHtml, String officialReturnUrl) {
        if (activity == null) {
            return false;
        }
        String html = payFormHtml != null ? payFormHtml.trim() : "";
        if (html.isEmpty()) {
            return false;
        }
        final String requestId = UUID.randomUUID().toString();
        Pending pending = new Pending();
        PENDING.put(requestId, pending);

        String marker;
        if (!TextUtils.isEmpty(officialReturnUrl)) {
            try {
                Uri ru = Uri.parse(officialReturnUrl);
                String path = ru.getPath();
                marker = TextUtils.isEmpty(path) ? "/pay/return" : path;
            } catch (Exception e) {
                marker = "/pay/return";
            }
        } else {
            marker = "/pay/return";
        }

        final String returnMarker = marker;

        // Starting the activity is posted to the main looper; if that throws, the latch is
        // released with false at once instead of waiting out the timeout.
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                Intent intent = new Intent(activity, AlipayWebPayActivity.class);
                intent.putExtra("pay_form_html", html);
                intent.putExtra("request_id", requestId);
                intent.putExtra("return_marker", returnMarker);
                activity.startActivity(intent);
            } catch (Exception e) {
                Log.e("AlipayWebPayHelper", "start AlipayWebPayActivity failed", e);
                complete(requestId, false);
            }
        });

        try {
            // Waits up to 30 × 60 × 1000 = 1,800,000 ms, i.e. 30 minutes; the finally block
            // removes the entry on every exit path.
            if (!pending.latch.await(30 * 60 * 1000L, TimeUnit.MILLISECONDS)) {
                Log.w("AlipayWebPayHelper", "web pay await timed out");
                PENDING.remove(requestId);
                return false;
            }
            return pending.reachedReturn.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            PENDING.remove(requestId);
            return false;
        } finally {
            PENDING.remove(requestId);
        }
    }

    public static void complete(String requestId, boolean reachedReturn) {
        if (TextUtils.isEmpty(requestId)) {
            return;
        }
        // Removing before signalling makes repeated calls for one id do nothing, as do empty or
        // unknown ids.
        Pending pending = PENDING.remove(requestId);
        if (pending != null) {
            pending.reachedReturn.set(reachedReturn);
            pending.latch.countDown();
        }
    }
}
