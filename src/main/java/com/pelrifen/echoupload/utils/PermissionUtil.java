package com.pelrifen.echoupload.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

/**
 * Utility class to help with managing Android runtime permissions.
 */
public class PermissionUtil {

    /**
     * Returns if the specified set of permissions have been granted.
     */
    public static boolean verifyPermissions(int[] grantResults) {
        // At least one result must be checked.
        if(grantResults.length < 1){
            // An empty result array counts as not granted.
            return false;
        }

        // Verify that each required permission has been granted, otherwise return false.
        for(int result : grantResults){
            if(result != PackageManager.PERMISSION_GRANTED){
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the permissions required for reading/writing video data based on the build version.
     */
    public static String[] storagePermissionsForBuild() {
        // On Android 13 and later, video access uses the media-specific permission instead of
        // READ_EXTERNAL_STORAGE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return new String[]{Manifest.permission.READ_MEDIA_VIDEO};
        }
        // Before Android 10, both read and write storage permissions are requested.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        }
        // On Android 10 to 12, only read access is requested.
        return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
    }

    /**
     * Returns true if any single permission is missing. An empty array returns false.
     */
    public static boolean storagePermissionsNotGranted(Context context, String[] storagePermissions) {
        for(String permission : storagePermissions) {
            if(ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true as soon as any one permission needs a rationale. An empty array returns false.
     */
    public static boolean shouldShowStorageRationale(Activity activity, String[] storagePermissions) {
        for(String permission : storagePermissions) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return true;
            }
        }
        return false;
    }
}
