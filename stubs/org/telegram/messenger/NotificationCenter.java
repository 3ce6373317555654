// Plain stand-in for the host app's NotificationCenter: observers per id, delivery on the main thread.
package org.telegram.messenger;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;

public class NotificationCenter {

    private static int totalEvents = 1;

    public static final int lingoMembershipLaunchRouteDidChange = totalEvents++;
    public static final int translationStyleChanged = totalEvents++;

    public interface NotificationCenterDelegate {
        void didReceivedNotification(int id, int account, Object... args);
    }

    private static volatile NotificationCenter globalInstance;

    private final HashMap<Integer, ArrayList<NotificationCenterDelegate>> observers = new HashMap<>();

    public static NotificationCenter getGlobalInstance() {
        NotificationCenter local = globalInstance;
        if (local == null) {
            synchronized (NotificationCenter.class) {
                local = globalInstance;
                if (local == null) {
                    globalInstance = local = new NotificationCenter();
                }
            }
        }
        return local;
    }

    public void addObserver(NotificationCenterDelegate observer, int id) {
        synchronized (observers) {
            ArrayList<NotificationCenterDelegate> list = observers.get(id);
            if (list == null) {
                list = new ArrayList<>();
                observers.put(id, list);
            }
            if (!list.contains(observer)) {
                list.add(observer);
            }
        }
    }

    public void removeObserver(NotificationCenterDelegate observer, int id) {
        synchronized (observers) {
            ArrayList<NotificationCenterDelegate> list = observers.get(id);
            if (list != null) {
                list.remove(observer);
            }
        }
    }

    /** Delivers at once on the main thread; from other threads it is posted to the main looper. */
    public void postNotificationName(int id, Object... args) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver(id, args);
        } else {
            // From a background thread this stub posts delivery to the main looper, so it runs
            // later. The app's NotificationCenter expects to be called on the main thread only.
            new Handler(Looper.getMainLooper()).post(() -> deliver(id, args));
        }
    }

    private void deliver(int id, Object[] args) {
        ArrayList<NotificationCenterDelegate> copy;
        synchronized (observers) {
            ArrayList<NotificationCenterDelegate> list = observers.get(id);
            if (list == null || list.isEmpty()) {
                return;
            }
            copy = new ArrayList<>(list);
        }
        int account = UserConfig.selectedAccount;
        for (NotificationCenterDelegate observer : copy) {
            // An observer removed by an earlier one in this round is skipped.
            synchronized (observers) {
                ArrayList<NotificationCenterDelegate> list = observers.get(id);
                if (list == null || !list.contains(observer)) {
                    // The app's NotificationCenter instead defers removals made during a broadcast
                    // until the broadcast ends, so an observer removed mid-round there is still
                    // called.
                    continue;
                }
            }
            observer.didReceivedNotification(id, account, args);
        }
    }
}
