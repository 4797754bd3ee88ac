/*
 * Exposes hidden package, user and app-ops calls to bound clients through one binder object. Each
 * binder method looks up a non-public method on PackageManager, UserManager or AppOpsManager
 * through ReflectUtils, then invokes it on this service's own system service instance. Results
 * built from hidden types are copied field by field into the support PackageOps, OpEntry and
 * UserInfo types by the two static convert helpers. Every binder method turns any failure into an
 * IllegalStateException carrying the underlying message.
 */
package rikka.appops.plugin;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.UserManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import rikka.appops.support.AppOpsManager;
import rikka.appops.support.UserInfo;
import rikka.appops.utils.ReflectUtils;

public class PluginService extends Service {

    private PluginBinder mBinder;

    @Override
    public void onCreate() {
        super.onCreate();
        // The binder is built once per service instance, so every onBind call hands all clients
        // the same object.
        mBinder = new PluginBinder();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Rebuilds each hidden PackageOps object, and its entries, by reading private fields by name.
     * A null list yields an empty list rather than null.
     */
    private static List<AppOpsManager.PackageOps> convertPackageOps(List list) throws NoSuchFieldException, IllegalAccessException {
        List<AppOpsManager.PackageOps> ret = new ArrayList<>();
        if(list != null) {
            for (Object infoObj : list) {
                List<AppOpsManager.OpEntry> opEntryList = new ArrayList<>();
                // Package name, uid and the entry list use the two-argument read with no fallback.
                // A null entry list makes the loop below throw, which the calling binder method
                // rethrows as IllegalStateException.
                String packageName = (String) ReflectUtils.getFieldValue(infoObj, "mPackageName");
                int uid = (int) ReflectUtils.getFieldValue(infoObj, "mUid");
                for (Object entryObj : (List) ReflectUtils.getFieldValue(infoObj, "mEntries")) {
                    // Each entry field is read with a fallback argument: -1 for the op code, and
                    // zero or null for the rest.
                    int op = ReflectUtils.getFieldValue(entryObj, "mOp", -1);
                    int mode = ReflectUtils.getFieldValue(entryObj, "mMode", 0);
                    long time = ReflectUtils.getFieldValue(entryObj, "mTime", 0L);
                    long rejectTime = ReflectUtils.getFieldValue(entryObj, "mRejectTime", 0L);
                    int duration = ReflectUtils.getFieldValue(entryObj, "mDuration", 0);
                    int proxyUid = ReflectUtils.getFieldValue(entryObj, "mProxyUid", 0);
                    String proxyPackageName = ReflectUtils.getFieldValue(entryObj, "mProxyPackageName", null);
                    opEntryList.add(new AppOpsManager.OpEntry(op, mode, time, rejectTime, duration, proxyUid, proxyPackageName));
                }
                ret.add(new AppOpsManager.PackageOps(packageName, uid, opEntryList));
            }
        }
        return ret;
    }

    /**
     * Copies only the id and name of each hidden user object, passing 0 and "Unknown" as
     * fallbacks. A null list gives an empty result.
     */
    private static List<UserInfo> convertUserInfo(List list) throws NoSuchFieldException, IllegalAccessException {
        List<UserInfo> ret = new ArrayList<>();
        if(list != null) {
            for (Object userObj : list) {
                int id = ReflectUtils.getFieldValue(userObj, "id", 0);
                String name = ReflectUtils.getFieldValue(userObj, "name", "Unknown");
                ret.add(new UserInfo(id, name));
            }
        }
        return ret;
    }

    public class PluginBinder extends IPluginInterface.Stub {

        @Override
        public int getPackageUid(String packageName, int userHandle) throws RemoteException {
            try {
                Method getPackageUidMethod;
                // From Android N (SDK 24) the per-user lookup is getPackageUidAsUser. On older
                // releases, getPackageUid takes the same (String, int) shape, and userHandle is
                // passed as its second argument. For example, SDK 23 takes the else branch.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    getPackageUidMethod = ReflectUtils.getDeclaredMethod(PackageManager.class, "getPackageUidAsUser", new Class[]{String.class, int.class});
                } else {
                    getPackageUidMethod = ReflectUtils.getDeclaredMethod(PackageManager.class, "getPackageUid", new Class[]{String.class, int.class});
                }
                // The boxed Integer result is unboxed by the cast, so a null return would throw
                // and end up as IllegalStateException.
                return (int) getPackageUidMethod.invoke(getPackageManager(), packageName, userHandle);
            } catch (InvocationTargetException e) {
                // InvocationTargetException wraps whatever the invoked method threw. Its target
                // supplies the message, and its getCause returns that same target.
                throw new IllegalStateException(e.getTargetException().getMessage(), e.getCause());
            } catch (Exception e) {
                // Reflection failures such as a missing method land here with their own message.
                throw  new IllegalStateException(e.getMessage(), e.getCause());
            }
        }

        @Override
        public List<PackageInfo> getInstalledPackagesAsUser(int flags, int userHandle) throws RemoteException {
            try {
                // The hidden signature is (flags, userId), so the arguments pass straight through
                // in that order.
                Method getInstalledPackagesAsUserMethod = ReflectUtils.getDeclaredMethod(PackageManager.class, "getInstalledPackagesAsUser", new Class[] {int.class, int.class});
                return (List<PackageInfo>) getInstalledPackagesAsUserMethod.invoke(getPackageManager(), flags, userHandle);
            } catch (InvocationTargetException e) {
                throw new IllegalStateException(e.getTargetException().getMessage(), e.getCause());
            } catch (Exception e) {
                throw  new IllegalStateException(e.getMessage(), e.getCause());
            }
        }

        @Override
        public PackageInfo getPackageInfoAsUser(String packageName, int flags, int userHandle) throws RemoteException {
            try {
                // The argument order must match the looked-up signature: package name, flags, then
                // user handle.
                Method getPackageInfoAsUserMethod = ReflectUtils.getDeclaredMethod(PackageManager.class, "getPackageInfoAsUser", new Class[] {String.class, int.class, int.class});
                return (PackageInfo) getPackageInfoAsUserMethod.invoke(getPackageManager(), packageName, flags, userHandle);
            } catch (InvocationTargetException e) {
                throw new IllegalStateException(e.getTargetException().getMessage(), e.getCause());
            } catch (Exception e) {
                throw  new IllegalStateException(e.getMessage(), e.getCause());
            }
        }

        @Override
        public List<UserInfo> getUsers() throws RemoteException {
            try {
                Method getUsersMethod = ReflectUtils.getDeclaredMethod(UserManager.class, "getUsers");
                // getUsers takes no arguments and returns hidden user objects, which are reduced
                // to the support UserInfo list.
                List list = (List) getUsersMethod.invoke(getSystemService(Context.USER_SERVICE));
                return convertUserInfo(list);
            } catch (InvocationTargetException e) {
                throw new IllegalStateException(e.getTargetException().getMessage(), e.getCause());
            } catch (Exception e) {
                throw  new IllegalStateException(e.getMessage(), e.getCause());
            }
        }

        @Override
        public Bitmap getUserIcon(int userId) throws RemoteException {
            try {
                // The icon is looked up by user id on the UserManager system service.
                Method getUserIconMethod = ReflectUtils.getDeclaredMethod(UserManager.class, "getUserIcon", new Class[] {int.class});
                return (Bitmap) getUserIconMethod.invoke(getSystemService(Context.USER_SERVICE), userId);
            } catch (InvocationTargetException e) {
                throw new IllegalStateException(e.getTargetException().getMessage(), e.getCause());
            } catch (Exception e) {
                throw  new IllegalStateException(e.getMessage(), e.getCause());
            }
        }

        @Override
        public List<AppOpsManager.PackageOps> getOpsForPackage(int uid, String packageName, int[] ops) throws RemoteException {
            try {
                // The int[] is passed as a single reflective argument. Because it is not an
                // Object[], varargs wraps it rather than spreading it. A null ops array is
                // forwarded unchanged.
                Method getOpsForPackageMethod = ReflectUtils.getDeclaredMethod(android.app.AppOpsManager.class, "getOpsForPackage", new Class[] {int.class, String.class, int[].class});
                List packageOpsList = (List) getOpsForPackageMethod.invoke(getSystemService(Context.APP_OPS_SERVICE), uid, packageName, ops);
                // The hidden PackageOps list is converted into the support types that the
                // interface returns.
                return convertPackageOps(packageOpsList);
            } catch (InvocationTargetException e) {
                throw new IllegalStateException(e.getTargetException().getMessage(), e.getCause());
            } catch (Exception e) {
                throw  new IllegalStateException(e.getMessage(), e.getCause());
            }
        }

        @Override
        public void setMode(int code, int uid, String packageName, int mode) throws RemoteException {
            try {
                // The parameter order is code, uid, packageName, mode, which matches the interface
                // method's own order.
                Method setModeMethod = ReflectUtils.getDeclaredMethod(android.app.AppOpsManager.class, "setMode", new Class[] {int.class, int.class, String.class, int.class});
                setModeMethod.invoke(getSystemService(Context.APP_OPS_SERVICE), code, uid, packageName, mode);
            } catch (InvocationTargetException e) {
                throw new IllegalStateException(e.getTargetException().getMessage(), e.getCause());
            } catch (Exception e) {
                throw  new IllegalStateException(e.getMessage(), e.getCause());
            }
        }

        @Override
        public void resetAllModes(int reqUserId, String reqPackageName) throws RemoteException {
            try {
                // resetAllModes is called on the object held in the manager's mService field, not
                // on AppOpsManager itself. The field is read first, so the method can be looked up
                // on that object's runtime class.
                Object appOpsService = ReflectUtils.getFieldValue(getSystemService(Context.APP_OPS_SERVICE), "mService");
                Method resetAllModesMethod = ReflectUtils.getDeclaredMethod(appOpsService.getClass(), "resetAllModes", new Class[] {int.class, String.class});
                // reqUserId and reqPackageName are forwarded unchanged. The service decides what
                // scope they select.
                resetAllModesMethod.invoke(appOpsService, reqUserId, reqPackageName);
            } catch (InvocationTargetException e) {
                throw new IllegalStateException(e.getTargetException().getMessage(), e.getCause());
            } catch (Exception e) {
                throw  new IllegalStateException(e.getMessage(), e.getCause());
            }
        }
    }
}
