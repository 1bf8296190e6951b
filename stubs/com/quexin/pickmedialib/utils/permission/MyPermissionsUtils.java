// Stand-in for the media picker library com.quexin.pickmedialib, which no registry serves: only the members this app calls.
package com.quexin.pickmedialib.utils.permission;

import android.content.pm.PackageManager;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public final class MyPermissionsUtils {
    private static final AtomicInteger requests = new AtomicInteger();

    public interface HavePermissionListener {
        void havePermission();

        default void noPermission() {
        }
    }

    /**
     * havePermission() at once when every permission is granted; else the system asks the user,
     * and the answer calls havePermission() or noPermission(). description says what they are for.
     */
    public static void requestPermissionsTurn(ComponentActivity activity, String description,
                                              HavePermissionListener listener, String... permissions) {
        boolean granted = true;
        for (String permission : permissions) {
            granted &= ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            listener.havePermission();
            return;
        }
        AtomicReference<ActivityResultLauncher<String[]>> launcher = new AtomicReference<>();
        launcher.set(activity.getActivityResultRegistry().register("permissions#" + requests.incrementAndGet(),
                new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                    launcher.get().unregister();
                    if (!result.isEmpty() && !result.containsValue(false)) {
                        listener.havePermission();
                    } else {
                        listener.noPermission();
                    }
                }));
        launcher.get().launch(permissions);
    }
}
