// Stand-in for the permission library com.hjq.permissions, which no registry serves: only the members this app calls.
package com.hjq.permissions;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import java.util.Arrays;

public final class XXPermissions {
    /** The request code of the settings page that startPermissionActivity opens. */
    public static final int REQUEST_CODE = 1025;

    /** True when every permission is granted; all-files access as the system checks it. */
    public static boolean isGranted(Context context, String... permissions) {
        for (String permission : permissions) {
            if (Permission.MANAGE_EXTERNAL_STORAGE.equals(permission)) {
                boolean granted;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // What Environment.isExternalStorageManager() checks, for this context's package.
                    int mode = context.getSystemService(AppOpsManager.class).unsafeCheckOpNoThrow(
                            AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), context.getPackageName());
                    granted = mode == AppOpsManager.MODE_DEFAULT
                            ? context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
                            : mode == AppOpsManager.MODE_ALLOWED;
                } else {
                    granted = isGranted(context, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
                if (!granted) {
                    return false;
                }
            } else if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** Opens this app's settings page (for all-files access, its page of that) for a result of REQUEST_CODE. */
    public static void startPermissionActivity(Activity activity, String... permissions) {
        boolean allFiles = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && Arrays.asList(permissions).contains(Permission.MANAGE_EXTERNAL_STORAGE);
        Intent intent = new Intent(allFiles ? Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION
                : Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }
}
