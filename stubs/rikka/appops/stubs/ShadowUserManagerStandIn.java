// Stand-in for the system's user service: Robolectric's UserManager has no icon for a given user,
// and this shadow keeps one per user.
package rikka.appops.stubs;

import android.graphics.Bitmap;
import android.os.UserManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUserManager;

import java.util.HashMap;
import java.util.Map;

@Implements(UserManager.class)
public class ShadowUserManagerStandIn extends ShadowUserManager {

    private final Map<Integer, Bitmap> icons = new HashMap<>();

    public void setUserIcon(int userId, Bitmap icon) {
        icons.put(userId, icon);
    }

    @Implementation
    protected Bitmap getUserIcon(int userId) {
        // Icons come only from setUserIcon here, unlike Android, which returns the icon the system
        // stored for that user.
        return icons.get(userId);
    }
}
