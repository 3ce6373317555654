// Plain stand-in for the host app's ApplicationLoader: the application class of the manifest.
package org.telegram.messenger;

import android.app.Application;
import android.content.Context;

public class ApplicationLoader extends Application {

    public static volatile Context applicationContext;

    @Override
    public void onCreate() {
        applicationContext = getApplicationContext();
        super.onCreate();
    }
}
