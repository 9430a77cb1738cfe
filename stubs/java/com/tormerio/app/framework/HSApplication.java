// Stand-in for the maker's application framework, which no registry serves: the host app's
// Application, giving its context and the launch info (app version, OS version) to the library.
package com.tormerio.app.framework;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class HSApplication extends Application {
    private static Context context;

    public static class LaunchInfo {
        public String appVersionName;
        public String osVersion;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    public static LaunchInfo getCurrentLaunchInfo() {
        LaunchInfo info = new LaunchInfo();
        try {
            info.appVersionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            info.appVersionName = "";
        }
        info.osVersion = Build.VERSION.RELEASE;
        return info;
    }
}
