/*
 * Checks PluginService end to end through the marshalling binder from PluginHostExample. Each test
 * starts from setUpFramework and a fresh bind, so the camera package has uid 10042, notes has
 * 10043 and the work user has id 10. Mode checks read the framework's AppOpsManager directly, so
 * they observe what the plugin changed rather than what it reports.
 */
package rikka.appops.plugin;

import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.TreeSet;

import rikka.appops.support.AppOpsManager.OpEntry;
import rikka.appops.support.AppOpsManager.PackageOps;
import rikka.appops.support.UserInfo;
import rikka.appops.utils.ReflectUtils;

import static android.app.AppOpsManager.*;
import static org.junit.Assert.*;
import static rikka.appops.plugin.PluginHostExample.*;

@RunWith(RobolectricTestRunner.class)
public class PluginServiceTest {

    private static final String ABSENT = "com.example.absent";

    private final Context context = RuntimeEnvironment.getApplication();
    private final AppOpsManager appOps = context.getSystemService(AppOpsManager.class);
    private IPluginInterface plugin;

    @Before
    public void setUp() throws Exception {
        setUpFramework();
        plugin = bind();
    }

    @Test
    public void bindAndManifest() throws Exception {
        PluginService service = Robolectric.buildService(PluginService.class).create().get();
        // Two different intents return the same binder, so every client gets one shared instance.
        assertSame(service.onBind(new Intent()), service.onBind(new Intent("another.client")));
        assertEquals("rikka.appops.plugin", context.getPackageName());
        assertEquals("Plugin", context.getString(R.string.app_name));
        assertNotNull(context.getDrawable(R.mipmap.ic_launcher));
        ComponentName name = new ComponentName(context, PluginService.class);
        // The service's manifest entry must be guarded by the plugin's own permission.
        assertEquals(Manifest.permission.PLUGIN, context.getPackageManager().getServiceInfo(name, 0).permission);
    }

    @Test
    public void packageUidAndInfo() throws Exception {
        assertEquals(CAMERA_APP_ID, plugin.getPackageUid(CAMERA, 0));
        // The exception crosses the binder through writeException in bind, and its message must be
        // exactly the missing package name.
        assertEquals(ABSENT, assertThrows(IllegalStateException.class, () -> plugin.getPackageUid(ABSENT, 0)).getMessage());
        // NOTES received uid 10043 from setUpFramework's counter.
        assertEquals(CAMERA_APP_ID + 1, plugin.getPackageInfoAsUser(NOTES, 0, 0).applicationInfo.uid);
        assertEquals(ABSENT, assertThrows(IllegalStateException.class, () -> plugin.getPackageInfoAsUser(ABSENT, 0, 0)).getMessage());
    }

    @Test
    public void getInstalledPackagesAsUser() throws Exception {
        TreeSet<String> names = new TreeSet<>();
        for (PackageInfo info : plugin.getInstalledPackagesAsUser(0, WORK_USER)) {
            names.add(info.packageName);
        }
        // The TreeSet sorts the names, so the check does not depend on list order. The app under
        // test shows up too, and the list is the same for WORK_USER because
        // ShadowPackageManagerStandIn ignores the user.
        assertEquals("[com.example.camera, com.example.notes, rikka.appops.plugin]", names.toString());
    }

    @Test
    public void getUsersAndTheirIcons() throws Exception {
        // Index 1 assumes the primary user is listed first and the work user second.
        UserInfo work = plugin.getUsers().get(1);
        assertEquals(WORK_USER, work.id);
        assertEquals("Work", work.name);
        assertEquals(32, plugin.getUserIcon(WORK_USER).getWidth());
        // User 0 has no icon set, and the null must survive the round trip through the Parcel.
        assertNull(plugin.getUserIcon(0));
    }

    @Test
    public void getOpsForPackageWithDefaults() throws Exception {
        PackageOps ops = plugin.getOpsForPackage(CAMERA_APP_ID, CAMERA, new int[] {OP_CAMERA}).get(0);
        OpEntry entry = ops.getOps().get(0);
        // Pins the entry for the op noted in setUp: allowed mode, a zero time and no proxy
        // package.
        assertEquals(Arrays.asList(CAMERA, CAMERA_APP_ID, OP_CAMERA, MODE_ALLOWED, 0L, null),
                Arrays.asList(ops.getPackageName(), ops.getUid(), entry.getOp(), entry.getMode(), entry.getTime(), entry.getProxyPackageName()));
    }

    @Test
    public void setModeAndResetAllModes() throws Exception {
        plugin.setMode(OP_CAMERA, CAMERA_APP_ID, CAMERA, MODE_IGNORED);
        // NOTES is ignored as well, so the reset below can be shown to touch only the package it
        // names.
        plugin.setMode(OP_CAMERA, CAMERA_APP_ID + 1, NOTES, MODE_IGNORED);
        assertEquals(MODE_IGNORED, appOps.checkOpNoThrow(OP_CAMERA, CAMERA_APP_ID, CAMERA));
        plugin.resetAllModes(0, CAMERA);
        assertEquals(MODE_ALLOWED, appOps.checkOpNoThrow(OP_CAMERA, CAMERA_APP_ID, CAMERA));
        assertEquals(MODE_IGNORED, appOps.checkOpNoThrow(OP_CAMERA, CAMERA_APP_ID + 1, NOTES));
        // A null package resets every installed package, because AppOpsServiceStandIn matches a
        // null package against all of them.
        plugin.resetAllModes(0, null);
        assertEquals(MODE_ALLOWED, appOps.checkOpNoThrow(OP_CAMERA, CAMERA_APP_ID + 1, NOTES));
    }

    @Test
    public void reflectUtilsOnAnAbsentField() throws Exception {
        UserInfo user = new UserInfo(1, "a");
        // UserInfo declares only id and name, so the one-argument form throws and the
        // three-argument form returns "default".
        assertThrows(NoSuchFieldException.class, () -> ReflectUtils.getFieldValue(user, "absent"));
        assertEquals("default", ReflectUtils.getFieldValue(user, "absent", "default"));
    }
}
