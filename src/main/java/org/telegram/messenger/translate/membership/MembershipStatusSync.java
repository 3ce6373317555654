/*
 * Rate-limits automatic user/status refreshes. It keeps the time of the last successful fetch both
 * in a volatile field and in MembershipPrefs, and uses the later of the two. refreshIfNeeded
 * serializes callers on LOCK and skips when logged out, or when within 15 minutes unless forced.
 * It records success only after MembershipApi.getUserStatus returns without throwing.
 */
package org.telegram.messenger.translate.membership;

import android.util.Log;

import org.json.JSONObject;

/**
 * 会员状态拉取的时间锚点：用于避免频繁调用 {@code user/status}。
 * <p>
 * 约定：
 * <ul>
 *   <li>自上次<strong>成功</strong>拉取后 <strong>满 15 分钟</strong> 再允许自动重拉（{@link #shouldSkipAutoRefresh}）。</li>
 *   <li>需要立即同步时使用 {@code force=true} 强制刷新。</li>
 * </ul>
 */
public abstract class MembershipStatusSync {

    /**
     * 15 × 60 × 1000 = 900000 ms between automatic refreshes.
     */
    private static final long MIN_AUTO_REFRESH_INTERVAL_MS = 15L * 60L * 1000L;
    private static final Object LOCK = new Object();

    private static volatile long memoryLastSuccessAtMs = 0L;

    public static long lastSuccessAtMs(MembershipPrefs prefs) {
        long mem = memoryLastSuccessAtMs;
        long disk = prefs.getStatusLastSuccessAtMs();
        // The disk value survives process restarts. clear() resets only the memory copy, so a
        // stored disk value alone still throttles.
        return Math.max(mem, disk);
    }

    public static void markSuccess(MembershipPrefs prefs) {
        // Uses the device clock, as shouldSkipAutoRefresh does, so both sides of the 15-minute
        // comparison use the same clock.
        long now = System.currentTimeMillis();
        memoryLastSuccessAtMs = now;
        prefs.setStatusLastSuccessAtMs(now);
    }

    public static void clear() {
        memoryLastSuccessAtMs = 0L;
    }

    /**
     * @return true → 既未登录，或距上次成功拉取尚未满 15 分钟（此时自动补拉应跳过）。
     */
    public static boolean shouldSkipAutoRefresh(MembershipPrefs prefs) {
        if (!prefs.isLoggedIn()) {
            return true;
        }
        long last = lastSuccessAtMs(prefs);
        // No recorded success means a refresh is due at once.
        if (last <= 0L) {
            return false;
        }
        // For example, a last success 10 minutes ago gives 600000 < 900000, so the refresh is
        // skipped. If the device clock moves backwards the difference is negative, which also
        // skips.
        return System.currentTimeMillis() - last < MIN_AUTO_REFRESH_INTERVAL_MS;
    }

    /**
     * 拉取并合并会员状态（登录态内）。
     *
     * @param force 为 true 时忽略 15 分钟间隔。
     * @return user 对象；未触发网络时为 null。
     */
    public static JSONObject refreshIfNeeded(boolean force) throws MembershipApi.SessionInvalidException {
        // Callers run one at a time. A second caller waiting here sees the first one's fresh
        // anchor and skips, unless it forces.
        synchronized (LOCK) {
            MembershipPrefs prefs = MembershipPrefs.getInstance();
            if (!prefs.isLoggedIn()) {
                return null;
            }
            if (!force && shouldSkipAutoRefresh(prefs)) {
                Log.d("MembershipStatusSync", "Skip user/status: within "
                    + (MIN_AUTO_REFRESH_INTERVAL_MS / 1000L) + "s TTL");
                return null;
            }
            // A thrown exception propagates before markSuccess, so a failed fetch never pushes the
            // next automatic refresh back.
            JSONObject user = MembershipApi.getUserStatus();
            markSuccess(prefs);
            Log.d("MembershipStatusSync", "user/status refreshed (force=" + force + ")");
            return user;
        }
    }
}
