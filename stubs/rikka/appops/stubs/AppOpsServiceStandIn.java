// Stand-in for the app ops service that Robolectric leaves empty, put into the AppOpsManager's
// mService: resetAllModes sets every op of the packages back to its default mode.
package rikka.appops.stubs;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.UserHandle;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

public class AppOpsServiceStandIn {

    public static void install(Context context) throws ReflectiveOperationException {
        AppOpsManager manager = context.getSystemService(AppOpsManager.class);
        Field field = AppOpsManager.class.getDeclaredField("mService");
        field.setAccessible(true);
        Class<?> type = Class.forName("com.android.internal.app.IAppOpsService");
        field.set(manager, Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
                if (method.getName().equals("resetAllModes") && (args[1] == null || args[1].equals(info.packageName))) {
                    int uid = UserHandle.getUid((int) args[0], info.applicationInfo.uid);
                    for (int op = 0; op < AppOpsManager._NUM_OP; op++) {
                        manager.setMode(op, uid, info.packageName, AppOpsManager.opToDefaultMode(op));
                    }
                }
            }
            // Any call other than resetAllModes does nothing and returns null here, unlike
            // Android's app ops service, which acts on each call.
            return null;
        }));
    }
}
