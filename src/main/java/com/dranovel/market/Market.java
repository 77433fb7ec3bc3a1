/*
 * Keeps a static reference to the application and builds AppConfig at startup.
 */
package com.dranovel.market;

import android.app.Application;

public class Market extends Application {

    public static Market mInstance = null;
    
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        new AppConfig();
    }
}
