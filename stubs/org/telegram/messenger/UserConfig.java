// Plain stand-in for the host app's UserConfig: one instance per account.
package org.telegram.messenger;

import java.util.concurrent.ConcurrentHashMap;

public class UserConfig {

    public static int selectedAccount;

    private static final ConcurrentHashMap<Integer, UserConfig> instances = new ConcurrentHashMap<>();

    public final int currentAccount;
    public long clientUserId;

    private UserConfig(int account) {
        currentAccount = account;
    }

    public static UserConfig getInstance(int account) {
        return instances.computeIfAbsent(account, UserConfig::new);
    }
}
