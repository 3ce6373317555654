/*
 * Reads the installed app's version name and compares dotted version strings segment by segment as
 * integers. The two public checks decide whether a server version is newer, and whether the
 * current version is at or below a forced-update threshold. Both parse each string with
 * parseVersion and order the resulting lists with compareVersions. Any exception makes them return
 * false, so a malformed string never triggers an update prompt.
 */
package org.telegram.messenger.translate.update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/** 应用内更新：版本读取与语义化版本比较。 */
public abstract class AppVersionUtils {

    public static String currentVersionName(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Fallback when the package lookup fails, so this path still yields a parseable
            // string.
            return "1.0.0";
        }
    }

    public static boolean isNewVersionAvailable(String currentVersion, String latestVersion) {
        try {
            return compareVersions(parseVersion(latestVersion), parseVersion(currentVersion)) > 0;
        } catch (Exception ignored) {
            return false;
        }
    }

    public static boolean isForceUpdateRequired(String currentVersion, String forceNoticeVersion) {
        if (TextUtils.isEmpty(forceNoticeVersion)) {
            return false;
        }
        try {
            // Force applies while the current version is at or below the threshold: current 1.2.0
            // with threshold 1.2.0 compares as 0, so true; 1.2.1 compares as 1, so false.
            return compareVersions(parseVersion(currentVersion), parseVersion(forceNoticeVersion)) <= 0;
        } catch (Exception ignored) {
            return false;
        }
    }

    private static List<Integer> parseVersion(String version) {
        List<Integer> parts = new ArrayList<>();
        // Null or empty input gives an empty list, which compareVersions treats as all zeros.
        if (TextUtils.isEmpty(version)) {
            return parts;
        }
        for (String part : version.trim().split("\\.")) {
            // Keeps only the leading digits of each segment: "3-beta" becomes "3", "rc1" becomes
            // empty and is stored as 0, and a digit run too large for int also becomes 0.
            String numeric = part.replaceAll("[^0-9].*$", "");
            if (TextUtils.isEmpty(numeric)) {
                parts.add(0);
            } else {
                try {
                    parts.add(Integer.parseInt(numeric));
                } catch (NumberFormatException ignored) {
                    parts.add(0);
                }
            }
        }
        return parts;
    }

    private static int compareVersions(List<Integer> version1, List<Integer> version2) {
        int length = Math.max(version1.size(), version2.size());
        for (int i = 0; i < length; i++) {
            // Missing segments count as 0, so "1.2" equals "1.2.0", while "1.10" beats "1.9"
            // because 10 > 9 numerically.
            int part1 = i < version1.size() ? version1.get(i) : 0;
            int part2 = i < version2.size() ? version2.get(i) : 0;
            if (part1 > part2) {
                return 1;
            }
            if (part1 < part2) {
                return -1;
            }
        }
        return 0;
    }
}
