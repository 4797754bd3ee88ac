// Stand-in for the system's package manager: Robolectric's answers getInstalledPackagesAsUser
// with null, and this shadow gives the installed packages instead.
package rikka.appops.stubs;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.util.List;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowPackageManagerStandIn extends ShadowApplicationPackageManager {

    @Implementation
    protected List<PackageInfo> getInstalledPackagesAsUser(int flags, int userId) {
        // The userId is ignored here and the same list is returned for every user, unlike Android,
        // which lists the given user's packages.
        return getInstalledPackages(flags);
    }
}
