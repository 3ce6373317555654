/*
 * Holds one parsed response from the latest-version endpoint and decides whether it describes an
 * Android build. fromJson reads each field leniently. The constructor turns every null string
 * except deviceType into an empty one, so callers can trim and compare without null checks.
 * deviceType stays nullable because a missing type is treated as mobile.
 */
package org.telegram.messenger.translate.update;

import android.text.TextUtils;

import org.json.JSONObject;

/** LingoTG 版本接口响应模型（latest API）。 */
public final class LingoAppUpdateInfo {

    public final boolean success;
    public final String latestVersion;
    public final String changelog;
    public final String forceNoticeVersion;
    /** 应用商店链接。 */
    public final String downloadUrl;
    /** APK 下载地址。 */
    public final String apkDownloadUrl;
    public final String deviceType;

    public LingoAppUpdateInfo(
            boolean success,
            String latestVersion,
            String changelog,
            String forceNoticeVersion,
            String downloadUrl,
            String apkDownloadUrl,
            String deviceType
    ) {
        this.success = success;
        this.latestVersion = latestVersion == null ? "" : latestVersion;
        this.changelog = changelog == null ? "" : changelog;
        this.forceNoticeVersion = forceNoticeVersion == null ? "" : forceNoticeVersion;
        this.downloadUrl = downloadUrl == null ? "" : downloadUrl;
        this.apkDownloadUrl = apkDownloadUrl == null ? "" : apkDownloadUrl;
        this.deviceType = deviceType;
    }

    public static LingoAppUpdateInfo fromJson(JSONObject json) {
        if (json == null) {
            // A null object becomes a failed result, which the checker treats like any
            // unsuccessful response.
            return new LingoAppUpdateInfo(false, "", "", "", "", "", null);
        }
        // isNull is true both for a missing key and for a JSON null, so either one yields a null
        // deviceType; other absent fields default to empty strings or false.
        return new LingoAppUpdateInfo(
                json.optBoolean("success", false),
                json.optString("latest_version", ""),
                json.optString("changelog", ""),
                json.optString("force_notice_version", ""),
                json.optString("download_url", ""),
                json.optString("apk_download_url", ""),
                json.isNull("device_type") ? null : json.optString("device_type", null)
        );
    }

    /**
     * device_type 为空或为 mobile，且两个链接都不是 iOS 商店链接时，才视为 Android 版本。
     */
    public boolean isAndroidMobileVersion() {
        // The type is compared after trimming and lowercasing: " Mobile" passes, "desktop" fails,
        // and null or empty passes.
        if (!TextUtils.isEmpty(deviceType) && !"mobile".equals(deviceType.trim().toLowerCase())) {
            return false;
        }
        String dl = downloadUrl.trim().toLowerCase();
        // An iOS app-store link in either link field marks the release as not Android, whatever
        // the device type says.
        if (dl.contains("apps.apple.com") || dl.contains("itunes.apple.com")) {
            return false;
        }
        String apk = apkDownloadUrl.trim().toLowerCase();
        if (apk.contains("apps.apple.com") || apk.contains("itunes.apple.com")) {
            return false;
        }
        return true;
    }
}
