/*
 * Caches the translation membership's login, plan and expiry state in a private SharedPreferences
 * file, behind one lazily created process-wide instance. Server user objects come in through
 * applyUserSnapshot. It copies only fields that are present and non-null, then calls
 * reconcileValidityWithEndDates, which rewrites the cached validity flags by comparing the stored
 * end dates with a network-corrected "now". Entitlement checks such as hasValidSubscription and
 * hasCallTranslationEntitlement prefer those parsed end dates and fall back to the stored flags
 * only when no date parses. logout removes every key except the device ID, and also resets the
 * in-memory refresh anchor, the vendor proxy token and the network time cache.
 */
package org.telegram.messenger.translate.membership;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONObject;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.translate.TranslationPrefs;

/**
 * 翻译业务登录信息与服务端状态缓存（独立的 SharedPreferences 文件）
 */
public class MembershipPrefs {

    /**
     * All keys below live in this one file. KEY_DEVICE_ID is the only key that logout leaves in
     * place, so the generated device ID survives switching accounts.
     */
    private static final String PREF_NAME = "watrans_membership";
    private static final String KEY_IS_BUSINESS_LOGGED_IN = "is_business_logged_in";
    private static final String KEY_USER_EMAIL = "user_email";
    private static final String KEY_USER_TOKEN = "user_token";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_IS_TRIAL_VALID = "is_trial_valid";
    private static final String KEY_IS_SUBSCRIPTION_VALID = "is_subscription_valid";
    private static final String KEY_PLAN_NAME = "plan_name";
    private static final String KEY_TRIAL_END_DATE = "trial_end_date";
    private static final String KEY_SUBSCRIPTION_END_DATE = "subscription_end_date";
    private static final String KEY_DEVICE_LIMIT = "device_limit";
    private static final String KEY_AGENT_CODE = "agent_code";
    private static final String KEY_COMMON_PHRASES_JSON = "common_phrases_json";
    private static final String KEY_COMMON_PHRASES_FETCHED_AT = "common_phrases_fetched_at";
    /** 上次成功从服务端拉取会员状态（user/status）的时间，单位毫秒 */
    private static final String KEY_STATUS_LAST_SUCCESS_AT_MS = "membership_status_last_success_at_ms";

    private static final String KEY_VOICE_IS_VALID = "voice_is_valid";
    private static final String KEY_VOICE_IS_SUBSCRIPTION_VALID = "voice_is_subscription_valid";
    private static final String KEY_VOICE_IS_TRIAL_VALID = "voice_is_trial_valid";
    private static final String KEY_VOICE_PLAN_NAME = "voice_plan_name";
    private static final String KEY_VOICE_SUBSCRIPTION_END_DATE = "voice_subscription_end_date";
    private static final String KEY_VOICE_TRIAL_END_DATE = "voice_trial_end_date";
    private static final String KEY_VOICE_TRIAL_AVAILABLE = "voice_trial_available";
    private static final String KEY_AGENT_WECHAT_QR_URL = "agent_wechat_qr_url";
    private static final String KEY_HIDE_ONLINE_SUPPORT_MENU = "hide_online_support_menu";
    private static final String KEY_CALL_PROXY_ENABLED = "call_proxy_enabled";

    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * reference to a half-constructed object.
     */
    private static volatile MembershipPrefs instance;

    private final SharedPreferences prefs;

    private MembershipPrefs(Context context) {
        // Uses the application context, so the singleton never keeps a caller's Activity alive.
        prefs = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static MembershipPrefs getInstance() {
        return getInstance(ApplicationLoader.applicationContext);
    }

    /**
     * The context argument matters only on the very first call; afterwards the existing instance
     * is returned whatever is passed.
     */
    public static MembershipPrefs getInstance(Context context) {
        if (instance == null) {
            synchronized (MembershipPrefs.class) {
                if (instance == null) {
                    // A null context falls back to the global application context rather than
                    // failing.
                    Context appContext = context != null ? context.getApplicationContext() : ApplicationLoader.applicationContext;
                    instance = new MembershipPrefs(appContext);
                }
            }
        }
        return instance;
    }

    public boolean isLoggedIn() {
        // Both conditions must hold: setting the flag to true without also saving a non-empty
        // token still reports logged out.
        return prefs.getBoolean(KEY_IS_BUSINESS_LOGGED_IN, false) && !TextUtils.isEmpty(getUserToken());
    }

    public void setLoggedIn(boolean loggedIn) {
        // Every setter uses apply(), which updates the in-memory map at once and writes to disk in
        // the background, so a read right after a set already sees the new value.
        prefs.edit().putBoolean(KEY_IS_BUSINESS_LOGGED_IN, loggedIn).apply();
    }

    public String getUserEmail() {
        return prefs.getString(KEY_USER_EMAIL, null);
    }

    public void setUserEmail(String email) {
        prefs.edit().putString(KEY_USER_EMAIL, email).apply();
    }

    public String getUserToken() {
        return prefs.getString(KEY_USER_TOKEN, null);
    }

    public void setUserToken(String token) {
        prefs.edit().putString(KEY_USER_TOKEN, token).apply();
    }

    /**
     * 返回已保存的设备 ID；没有时按 "and-" + 机型前 10 位 + "-" + 随机 UUID 生成并保存
     */
    public String getDeviceId() {
        // The ID is generated once, on first request, and reused afterwards; only an empty or
        // missing stored value triggers regeneration.
        String stored = prefs.getString(KEY_DEVICE_ID, null);
        if (!TextUtils.isEmpty(stored)) {
            return stored;
        }
        String model = Build.MODEL;
        if (model == null) {
            model = "android";
        }
        // The model is cut to 10 characters before spaces are stripped, so the model part can end
        // up shorter. For example, "AB CD EFGH12" becomes "AB CD EFGH", which gives
        // "and-ABCDEFGH-" followed by the UUID.
        if (model.length() > 10) {
            model = model.substring(0, 10);
        }
        String deviceCode = ("and-" + model + "-" + UUID.randomUUID()).replace(" ", "");
        prefs.edit().putString(KEY_DEVICE_ID, deviceCode).apply();
        return deviceCode;
    }

    public boolean isTrialValid() {
        return prefs.getBoolean(KEY_IS_TRIAL_VALID, false);
    }

    public void setTrialValid(boolean valid) {
        prefs.edit().putBoolean(KEY_IS_TRIAL_VALID, valid).apply();
    }

    public boolean isSubscriptionValid() {
        return prefs.getBoolean(KEY_IS_SUBSCRIPTION_VALID, false);
    }

    public void setSubscriptionValid(boolean valid) {
        prefs.edit().putBoolean(KEY_IS_SUBSCRIPTION_VALID, valid).apply();
    }

    public String getPlanName() {
        return prefs.getString(KEY_PLAN_NAME, null);
    }

    public void setPlanName(String planName) {
        prefs.edit().putString(KEY_PLAN_NAME, planName).apply();
    }

    public String getTrialEndDate() {
        return prefs.getString(KEY_TRIAL_END_DATE, null);
    }

    public void setTrialEndDate(String date) {
        prefs.edit().putString(KEY_TRIAL_END_DATE, date).apply();
    }

    public String getSubscriptionEndDate() {
        return prefs.getString(KEY_SUBSCRIPTION_END_DATE, null);
    }

    public void setSubscriptionEndDate(String date) {
        prefs.edit().putString(KEY_SUBSCRIPTION_END_DATE, date).apply();
    }

    public int getDeviceLimit() {
        // Both read and write clamp to a floor of 2, so a missing key or any smaller stored value
        // is reported as 2.
        return Math.max(2, prefs.getInt(KEY_DEVICE_LIMIT, 2));
    }

    public void setDeviceLimit(int limit) {
        prefs.edit().putInt(KEY_DEVICE_LIMIT, Math.max(2, limit)).apply();
    }

    public String getAgentCode() {
        return prefs.getString(KEY_AGENT_CODE, null);
    }

    public void setAgentCode(String code) {
        prefs.edit().putString(KEY_AGENT_CODE, code).apply();
    }

    public String getCommonPhrasesJson() {
        return prefs.getString(KEY_COMMON_PHRASES_JSON, null);
    }

    public void setCommonPhrasesJson(String json) {
        prefs.edit().putString(KEY_COMMON_PHRASES_JSON, json).apply();
    }

    public void setCommonPhrasesFetchedAtMs(long ms) {
        prefs.edit().putLong(KEY_COMMON_PHRASES_FETCHED_AT, ms).apply();
    }

    /**
     * 上次成功拉取 {@code user/status} 的时间（毫秒）。
     */
    public long getStatusLastSuccessAtMs() {
        // 0 means no successful fetch has been recorded; MembershipStatusSync treats that as
        // immediately due.
        return prefs.getLong(KEY_STATUS_LAST_SUCCESS_AT_MS, 0L);
    }

    public void setStatusLastSuccessAtMs(long ms) {
        prefs.edit().putLong(KEY_STATUS_LAST_SUCCESS_AT_MS, ms).apply();
    }

    // --------------------------------------------------
    // ✅ Voice (Call Translation)
    // --------------------------------------------------

    public boolean isVoiceValid() {
        return prefs.getBoolean(KEY_VOICE_IS_VALID, false);
    }

    public void setVoiceValid(boolean valid) {
        prefs.edit().putBoolean(KEY_VOICE_IS_VALID, valid).apply();
    }

    public boolean isVoiceSubscriptionValid() {
        return prefs.getBoolean(KEY_VOICE_IS_SUBSCRIPTION_VALID, false);
    }

    public void setVoiceSubscriptionValid(boolean valid) {
        prefs.edit().putBoolean(KEY_VOICE_IS_SUBSCRIPTION_VALID, valid).apply();
    }

    public boolean isVoiceTrialValid() {
        return prefs.getBoolean(KEY_VOICE_IS_TRIAL_VALID, false);
    }

    public void setVoiceTrialValid(boolean valid) {
        prefs.edit().putBoolean(KEY_VOICE_IS_TRIAL_VALID, valid).apply();
    }

    public void setVoicePlanName(String planName) {
        prefs.edit().putString(KEY_VOICE_PLAN_NAME, planName).apply();
    }

    public String getVoiceSubscriptionEndDate() {
        return prefs.getString(KEY_VOICE_SUBSCRIPTION_END_DATE, null);
    }

    public void setVoiceSubscriptionEndDate(String date) {
        prefs.edit().putString(KEY_VOICE_SUBSCRIPTION_END_DATE, date).apply();
    }

    public String getVoiceTrialEndDate() {
        return prefs.getString(KEY_VOICE_TRIAL_END_DATE, null);
    }

    public void setVoiceTrialEndDate(String date) {
        prefs.edit().putString(KEY_VOICE_TRIAL_END_DATE, date).apply();
    }

    public void setVoiceTrialAvailable(boolean available) {
        prefs.edit().putBoolean(KEY_VOICE_TRIAL_AVAILABLE, available).apply();
    }

    public String getAgentWechatQrUrl() {
        return prefs.getString(KEY_AGENT_WECHAT_QR_URL, null);
    }

    public void setAgentWechatQrUrl(String url) {
        prefs.edit().putString(KEY_AGENT_WECHAT_QR_URL, url).apply();
    }

    public boolean isHideOnlineSupportMenu() {
        return prefs.getBoolean(KEY_HIDE_ONLINE_SUPPORT_MENU, false);
    }

    public void setHideOnlineSupportMenu(boolean hide) {
        prefs.edit().putBoolean(KEY_HIDE_ONLINE_SUPPORT_MENU, hide).apply();
    }

    /**
     * 服务端下发的通话代理授权（call_proxy_enabled）。
     */
    public boolean isCallProxyEnabled() {
        return prefs.getBoolean(KEY_CALL_PROXY_ENABLED, false);
    }

    public void setCallProxyEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_CALL_PROXY_ENABLED, enabled).apply();
    }

    /**
     * 用服务端返回的 user 对象更新会员状态
     */
    public void applyUserSnapshot(JSONObject user) {
        // Absent or JSON-null fields leave the cached values untouched, so a partial snapshot
        // never erases data. Explicit false or empty values do overwrite, except where a check
        // below filters them out.
        if (user == null) {
            return;
        }
        if (user.has("email") && !user.isNull("email")) {
            // An empty email is ignored, unlike plan_name below, which is stored even when empty.
            String email = user.optString("email", null);
            if (!TextUtils.isEmpty(email)) {
                setUserEmail(email);
            }
        }
        if (user.has("is_trial_valid") && !user.isNull("is_trial_valid")) {
            setTrialValid(user.optBoolean("is_trial_valid"));
        }
        if (user.has("is_subscription_valid") && !user.isNull("is_subscription_valid")) {
            setSubscriptionValid(user.optBoolean("is_subscription_valid"));
        }
        if (user.has("plan_name") && !user.isNull("plan_name")) {
            setPlanName(user.optString("plan_name", null));
        }
        // optNonBlank drops whitespace-only dates, so a blank end date from the server never
        // replaces a stored one.
        String trialEnd = optNonBlank(user, "trial_end_date");
        if (trialEnd != null) {
            setTrialEndDate(trialEnd);
        }
        String subEnd = optNonBlank(user, "subscription_end_date");
        if (subEnd != null) {
            setSubscriptionEndDate(subEnd);
        }
        if (user.has("device_limit") && !user.isNull("device_limit")) {
            // A non-numeric value makes optInt return 0; that value, and any limit under 2, is
            // ignored and the cached limit kept.
            int limit = user.optInt("device_limit", 0);
            if (limit >= 2) {
                setDeviceLimit(limit);
            }
        }
        // The snake_case key wins; the camelCase spelling is consulted only when the first is
        // missing or blank.
        String agentCode = optNonBlank(user, "agent_code");
        if (agentCode == null) {
            agentCode = optNonBlank(user, "agentCode");
        }
        if (agentCode != null) {
            setAgentCode(agentCode);
        }
        // Voice fields come from the same user object and follow the same present-and-non-null
        // rule.
        applyVoiceFieldsFromJson(user);
        if (user.has("agent_wechat_qr_url") && !user.isNull("agent_wechat_qr_url")) {
            setAgentWechatQrUrl(user.optString("agent_wechat_qr_url", null));
        }
        if (user.has("hide_online_support_menu") && !user.isNull("hide_online_support_menu")) {
            setHideOnlineSupportMenu(user.optBoolean("hide_online_support_menu"));
        }
        if (user.has("call_proxy_enabled") && !user.isNull("call_proxy_enabled")) {
            setCallProxyEnabled(user.optBoolean("call_proxy_enabled"));
        }
        // Runs last so that parsed end dates override flags the server just sent. For example,
        // is_subscription_valid true with a past subscription_end_date leaves the subscription
        // flag false.
        reconcileValidityWithEndDates();
    }

    /**
     * 语音(通话翻译)会员字段解析。
     */
    public void applyVoiceFieldsFromJson(JSONObject user) {
        // Also callable alone; when used that way no reconciliation with end dates follows.
        if (user == null) {
            return;
        }
        if (user.has("voice_is_valid") && !user.isNull("voice_is_valid")) {
            setVoiceValid(user.optBoolean("voice_is_valid"));
        }
        if (user.has("voice_is_subscription_valid") && !user.isNull("voice_is_subscription_valid")) {
            setVoiceSubscriptionValid(user.optBoolean("voice_is_subscription_valid"));
        }
        if (user.has("voice_is_trial_valid") && !user.isNull("voice_is_trial_valid")) {
            setVoiceTrialValid(user.optBoolean("voice_is_trial_valid"));
        }
        if (user.has("voice_plan_name") && !user.isNull("voice_plan_name")) {
            setVoicePlanName(user.optString("voice_plan_name", null));
        }
        String vsub = optNonBlank(user, "voice_subscription_end_date");
        if (vsub != null) {
            setVoiceSubscriptionEndDate(vsub);
        }
        String vtrial = optNonBlank(user, "voice_trial_end_date");
        if (vtrial != null) {
            setVoiceTrialEndDate(vtrial);
        }
        if (user.has("voice_trial_available") && !user.isNull("voice_trial_available")) {
            setVoiceTrialAvailable(user.optBoolean("voice_trial_available"));
        }
    }

    /**
     * Align cached validity booleans with cached end dates and locally estimated "now".
     */
    public void reconcileValidityWithEndDates() {
        // Each flag is rewritten only when its date parses to a positive epoch; a missing or
        // unparseable date leaves that flag as last stored. For example, with a parsed trial end
        // one hour before now, setTrialValid(false) is written.
        long now = preferredNowMillis();
        long subEnd = parseToEpoch(getSubscriptionEndDate());
        if (subEnd > 0) {
            setSubscriptionValid(subEnd > now);
        }
        long trialEnd = parseToEpoch(getTrialEndDate());
        if (trialEnd > 0) {
            setTrialValid(trialEnd > now);
        }
        long voiceSubEnd = parseToEpoch(getVoiceSubscriptionEndDate());
        if (voiceSubEnd > 0) {
            setVoiceSubscriptionValid(voiceSubEnd > now);
        }
        long voiceTrialEnd = parseToEpoch(getVoiceTrialEndDate());
        if (voiceTrialEnd > 0) {
            setVoiceTrialValid(voiceTrialEnd > now);
        }
        // Math.max lets one parseable voice date decide on its own when the other is 0. When both
        // are 0 the combined voice flag is left as it is.
        long latestVoiceEnd = Math.max(voiceSubEnd, voiceTrialEnd);
        if (latestVoiceEnd > 0) {
            setVoiceValid(latestVoiceEnd > now);
        }
    }

    /**
     * Best-effort "now" for comparing membership ends when reading cache.
     * Prefers the cached {@link NetworkTimeService} estimate; otherwise
     * {@link System#currentTimeMillis()}.
     */
    public long preferredNowMillis() {
        // A non-positive estimate is treated as "no network time yet", and the device clock is
        // used instead.
        long est = NetworkTimeService.peekCachedTimeMillis();
        if (est > 0) {
            return est;
        }
        return System.currentTimeMillis();
    }

    /**
     * Latest expiry timestamp from subscription end vs trial end (whichever is later).
     */
    public long getEffectiveExpiryEpoch() {
        // Because unparseable dates come back as 0, max returns the one that parsed; the result is
        // 0 only when neither parses.
        long sub = parseToEpoch(getSubscriptionEndDate());
        long trial = parseToEpoch(getTrialEndDate());
        return Math.max(sub, trial);
    }

    /**
     * Whether the user should be treated as having an active plan right now.
     * If we have valid calendar end timestamps, uses them vs {@link #preferredNowMillis()}.
     * Otherwise falls back to {@link #isTrialValid()} / {@link #isSubscriptionValid()}.
     */
    public boolean hasValidSubscription() {
        // Once any end date parses, the cached flags are ignored entirely. For example, a past
        // subscription end with a trial end tomorrow still returns true.
        long endEpoch = getEffectiveExpiryEpoch();
        if (endEpoch > 0) {
            return endEpoch > preferredNowMillis();
        }
        return isTrialValid() || isSubscriptionValid();
    }

    /**
     * Latest expiry timestamp from voice subscription end vs voice trial end (whichever is later).
     */
    public long getVoiceEffectiveExpiryEpoch() {
        long sub = parseToEpoch(getVoiceSubscriptionEndDate());
        long trial = parseToEpoch(getVoiceTrialEndDate());
        return Math.max(sub, trial);
    }

    public boolean hasValidVoiceSubscription() {
        long endEpoch = getVoiceEffectiveExpiryEpoch();
        if (endEpoch > 0) {
            return endEpoch > preferredNowMillis();
        }
        // Fallback when no voice date parses: the combined voice flag or either specific voice
        // flag is enough.
        return isVoiceValid() || isVoiceTrialValid() || isVoiceSubscriptionValid();
    }

    public boolean isAgentCustomer() {
        // Agent status is decided solely by the server's hide_online_support_menu flag.
        return isHideOnlineSupportMenu();
    }

    /**
     * Requires an active subscription and a non-blank plan name. Latin markers are matched
     * case-insensitively through toLowerCase, and the Chinese markers are matched on the trimmed
     * text.
     */
    public boolean isProPlanMember() {
        if (!hasValidSubscription()) {
            return false;
        }
        String name = getPlanName();
        if (name == null) {
            return false;
        }
        String trimmed = name.trim();
        if (trimmed.isEmpty()) {
            return false;
        }
        String lower = trimmed.toLowerCase();
        // The basic check runs first, so a name such as "Basic Pro" is rejected even though it
        // contains "pro".
        if (trimmed.contains("基础版") || lower.contains("basic")) {
            return false;
        }
        // Any name containing "pro" qualifies, so every premium or ultra name also counts as pro
        // here.
        return trimmed.contains("尊享") || lower.contains("premium") || lower.contains("ultra")
                || trimmed.contains("专业版") || lower.contains("pro");
    }

    /**
     * A narrower test than isProPlanMember: "pro" alone is not enough, and no basic exclusion is
     * applied. A name containing both "basic" and "premium" is therefore premium here but not pro.
     */
    public boolean isPremiumPlanMember() {
        if (!hasValidSubscription()) {
            return false;
        }
        String name = getPlanName();
        if (name == null || name.trim().isEmpty()) {
            return false;
        }
        String lower = name.trim().toLowerCase();
        return name.contains("尊享") || lower.contains("premium") || lower.contains("ultra");
    }

    public boolean hasCallTranslationEntitlement() {
        // Call translation is granted either by a premium-tier text plan or by the user's own
        // voice entitlement.
        return isPremiumPlanMember() || hasValidVoiceSubscription();
    }

    public void logout() {
        // Resetting the in-memory anchor together with the removed disk key means the next
        // refreshIfNeeded is not throttled.
        MembershipStatusSync.clear();
        prefs.edit()
                .remove(KEY_IS_BUSINESS_LOGGED_IN)
                .remove(KEY_USER_EMAIL)
                .remove(KEY_USER_TOKEN)
                .remove(KEY_IS_TRIAL_VALID)
                .remove(KEY_IS_SUBSCRIPTION_VALID)
                .remove(KEY_PLAN_NAME)
                .remove(KEY_TRIAL_END_DATE)
                .remove(KEY_SUBSCRIPTION_END_DATE)
                .remove(KEY_DEVICE_LIMIT)
                .remove(KEY_AGENT_CODE)
                .remove(KEY_COMMON_PHRASES_JSON)
                .remove(KEY_COMMON_PHRASES_FETCHED_AT)
                .remove(KEY_STATUS_LAST_SUCCESS_AT_MS)
            .remove(KEY_VOICE_IS_VALID)
            .remove(KEY_VOICE_IS_SUBSCRIPTION_VALID)
            .remove(KEY_VOICE_IS_TRIAL_VALID)
            .remove(KEY_VOICE_PLAN_NAME)
            .remove(KEY_VOICE_SUBSCRIPTION_END_DATE)
            .remove(KEY_VOICE_TRIAL_END_DATE)
            .remove(KEY_VOICE_TRIAL_AVAILABLE)
            .remove(KEY_AGENT_WECHAT_QR_URL)
            .remove(KEY_HIDE_ONLINE_SUPPORT_MENU)
            .remove(KEY_CALL_PROXY_ENABLED)
                .apply();
        // Any Throwable from clearing the vendor token is swallowed, so the network time cache
        // below is still cleared.
        try {
            TranslationPrefs.getInstance().setVendorProxyToken(null);
        } catch (Throwable ignore) {
        }
        NetworkTimeService.clearCache();
    }

    /**
     * Returns the trimmed value, or null for a missing key, JSON null or whitespace-only text.
     * optString turns numbers into strings, so a numeric timestamp reaches parseToEpoch as digits.
     */
    private static String optNonBlank(JSONObject o, String key) {
        if (o == null || !o.has(key) || o.isNull(key)) {
            return null;
        }
        String s = o.optString(key, null);
        if (s == null) {
            return null;
        }
        s = s.trim();
        return s.isEmpty() ? null : s;
    }

    /**
     * 解析服务端下发的到期时间字符串，转为 UTC 毫秒；无法解析时返回 0。
     * <p>
     * 依次尝试：
     * <ul>
     *   <li>ISO-8601 UTC，如 {@code yyyy-MM-dd'T'HH:mm:ss(.SSS)'Z'}</li>
     *   <li>无时区，按 Asia/Shanghai 解析</li>
     *   <li>仅日期（UTC）</li>
     *   <li>以秒为单位的数字时间戳</li>
     * </ul>
     */
    static long parseToEpoch(String raw) {
        // 0 is the "unknown" sentinel; every caller in this class tests results with > 0.
        if (TextUtils.isEmpty(raw)) {
            return 0L;
        }
        String t = raw.trim();

        // ISO-8601 / UTC（支持 yyyy-MM-dd'T'HH:mm:ss(.SSS)'Z'）
        String[] iso = {"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'"};
        // Order matters because DateFormat.parse accepts a matching prefix and ignores any
        // trailing text. Tried first, the date-only pattern would swallow a local date-time and
        // drop its time; it therefore comes after the longer patterns.
        for (String p : iso) {
            Long v = tryParse(t, p, "UTC");
            if (v != null) {
                return v;
            }
        }

        // 无时区：按 Asia/Shanghai 解析为 epoch
        String[] local = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm"};
        // Values without a zone are read as Asia/Shanghai wall-clock time, which differs from the
        // UTC readings above and below.
        for (String p : local) {
            Long v = tryParse(t, p, "Asia/Shanghai");
            if (v != null) {
                return v;
            }
        }

        // 再尝试仅日期（按 UTC 当天起）
        Long day = tryParse(t, "yyyy-MM-dd", "UTC");
        if (day != null) {
            return day;
        }

        // 数字：按秒级时间戳处理
        try {
            // Any numeric text is read as seconds, fractions allowed: "12.5" gives 12500 ms. Zero,
            // negative and non-numeric text all end at 0.
            double sec = Double.parseDouble(t);
            if (sec > 0) {
                return (long) (sec * 1000.0);
            }
        } catch (NumberFormatException ignore) {
        }

        return 0L;
    }

    private static Long tryParse(String s, String pattern, String timeZoneId) {
        try {
            // A new formatter is built on every call, because SimpleDateFormat instances must not
            // be shared across threads. Locale.US keeps digit parsing independent of the device
            // locale.
            DateFormat fmt = new SimpleDateFormat(pattern, Locale.US);
            fmt.setTimeZone(TimeZone.getTimeZone(timeZoneId));
            Date d = fmt.parse(s);
            return d != null ? d.getTime() : null;
        } catch (ParseException ignore) {
            return null;
        }
    }
}
