package rikka.appops.plugin;

import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import rikka.appops.support.AppOpsManager;
import rikka.appops.support.UserInfo;

interface IPluginInterface {
    int getPackageUid(String packageName, int userHandle);
    List<PackageInfo> getInstalledPackagesAsUser(int flags, int userHandle);
    PackageInfo getPackageInfoAsUser(String packageName, int flags, int userHandle);
    List<UserInfo> getUsers();
    Bitmap getUserIcon(int userId);
    List<AppOpsManager.PackageOps> getOpsForPackage(int uid, String packageName, in int[] ops);
    void setMode(int code, int uid, String packageName, int mode);
    void resetAllModes(int reqUserId, String reqPackageName);
}
