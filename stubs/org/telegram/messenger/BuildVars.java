// Plain stand-in for the host app's BuildVars.
package org.telegram.messenger;

public class BuildVars {
    public static String BUILD_VERSION_STRING = "1.0.0";
}
