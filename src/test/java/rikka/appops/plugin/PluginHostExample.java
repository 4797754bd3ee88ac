/*
 * Builds a fake framework in Robolectric and drives PluginService through IPluginInterface the way
 * a host in another process would. setUpFramework installs two packages with consecutive uids,
 * adds a work user with an icon, hooks AppOpsServiceStandIn into the app ops manager and notes one
 * camera op. bind then wraps the service's binder so that every call is marshalled. setUpFramework
 * must run before bind and before any plugin call, and PluginServiceTest reuses both in its setUp.
 */
package rikka.appops.plugin;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.UserManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rikka.appops.stubs.AppOpsServiceStandIn;
import rikka.appops.stubs.ShadowUserManagerStandIn;

import static android.app.AppOpsManager.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start, a host's part: gives the framework packages, a user with an icon and a noted op, then
 * runs every job through the binder. Run: mvn -B test -Dtest=PluginHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class PluginHostExample {

    static final String CAMERA = "com.example.camera";
    static final String NOTES = "com.example.notes";
    static final int CAMERA_APP_ID = 10042;
    static final int WORK_USER = 10;

    static void setUpFramework() throws ReflectiveOperationException {
        Context context = RuntimeEnvironment.getApplication();
        int appId = CAMERA_APP_ID;
        for (String name : new String[] {CAMERA, NOTES}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.applicationInfo = new ApplicationInfo();
            // appId++ hands out the uids in loop order: CAMERA gets 10042 and NOTES gets 10043,
            // which PluginServiceTest checks as CAMERA_APP_ID + 1.
            info.applicationInfo.uid = appId++;
            shadowOf(context.getPackageManager()).installPackage(info);
        }
        UserManager userManager = context.getSystemService(UserManager.class);
        // Adds user 10, named "Work", with flags 0; the next line gives it a 32 by 32 icon.
        shadowOf(userManager).addUser(WORK_USER, "Work", 0);
        ((ShadowUserManagerStandIn) shadowOf(userManager)).setUserIcon(WORK_USER, Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888));
        // From here on the app ops manager's service is AppOpsServiceStandIn, which answers
        // resetAllModes by walking the installed packages at call time.
        AppOpsServiceStandIn.install(context);
        // Records a camera use by uid 10042, so getOpsForPackage has an entry for CAMERA.
        context.getSystemService(AppOpsManager.class).noteOp(OP_CAMERA, CAMERA_APP_ID, CAMERA);
    }

    /** Binds PluginService as a host in another process does: all crosses as Parcels. */
    static IPluginInterface bind() {
        final IBinder plugin = Robolectric.buildService(PluginService.class).create().get().onBind(new Intent());
        // A plain Binder holds no local interface, so asInterface builds a proxy that writes every
        // argument into a Parcel and calls transact, rather than calling the service object
        // directly.
        return IPluginInterface.Stub.asInterface(new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                try {
                    // The call is handed to the service's real binder, which unmarshals the data
                    // and writes the reply.
                    return plugin.transact(code, data, reply, flags);
                } catch (RuntimeException e) {
                    // A RuntimeException thrown by the service is written into the reply, so the
                    // proxy's readException rethrows it on the caller's side; this is how
                    // PluginServiceTest sees an IllegalStateException carrying the package name.
                    reply.writeException(e);
                    // Returning true marks the transaction as handled, so the proxy goes on to
                    // read the reply.
                    return true;
                }
            }
        });
    }

    @Test
    public void run() throws Exception {
        setUpFramework();
        IPluginInterface plugin = bind();
        System.out.println("uid of " + CAMERA + ": " + plugin.getPackageUid(CAMERA, 0));
        // Asks for the work user's packages, which are read through ShadowPackageManagerStandIn.
        for (PackageInfo info : plugin.getInstalledPackagesAsUser(0, WORK_USER)) {
            System.out.println("installed: " + info.packageName);
        }
        System.out.println("package info: " + plugin.getPackageInfoAsUser(CAMERA, 0, 0).packageName);
        for (rikka.appops.support.UserInfo user : plugin.getUsers()) {
            System.out.println("user " + user.id + ": " + user.name);
        }
        System.out.println("icon width: " + plugin.getUserIcon(WORK_USER).getWidth());
        // Passes null for the op list and prints the entries of the first PackageOps returned.
        for (rikka.appops.support.AppOpsManager.OpEntry entry : plugin.getOpsForPackage(CAMERA_APP_ID, CAMERA, null).get(0).getOps()) {
            System.out.println("op: " + opToName(entry.getOp()) + ", mode " + entry.getMode());
        }
        AppOpsManager appOps = RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class);
        plugin.setMode(OP_CAMERA, CAMERA_APP_ID, CAMERA, MODE_IGNORED);
        // Reads the mode straight from the framework's manager, not through the plugin, so the
        // printout shows what setMode actually changed.
        System.out.println("mode after setMode: " + appOps.checkOpNoThrow(OP_CAMERA, CAMERA_APP_ID, CAMERA));
        plugin.resetAllModes(0, CAMERA);
        // Shows whether the reset for CAMERA in user 0 put the camera op back to its default.
        System.out.println("mode after resetAllModes: " + appOps.checkOpNoThrow(OP_CAMERA, CAMERA_APP_ID, CAMERA));
    }
}
