/*
 * Registers the Bootstrap library's default icon sets once, when the application process is
 * created.
 */
package com.zenneno.ktc.pandachecknow;

import android.app.Application;

import com.beardedhen.androidbootstrap.TypefaceProvider;

public class TestBootstrap extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        TypefaceProvider.registerDefaultIconSets();
    }

}
