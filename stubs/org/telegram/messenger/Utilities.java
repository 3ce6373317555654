// Plain stand-in for the host app's Utilities.
package org.telegram.messenger;

public class Utilities {

    public static volatile DispatchQueue globalQueue = new DispatchQueue("globalQueue");

    public interface Callback<T> {
        void run(T arg);
    }
}
