package platform;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Storage permissions. Exports to shared media need none from API 29, and the image pickers need
 * no read permission from API 33. A missing permission is requested with the caller's code.
 */
public class PermissionHandler {
    private final Activity activity;

    public PermissionHandler(Activity activity) {
        this.activity = activity;
    }

    public boolean hasPermission(int requestCode) {
        return Device.isScopedStorage()
                || request(Manifest.permission.WRITE_EXTERNAL_STORAGE, requestCode);
    }

    public boolean isStorageReady(int requestCode) {
        return Device.isScopedStorage()
                || Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public boolean requestReadPermission(int requestCode) {
        return Build.VERSION.SDK_INT >= 33
                || request(Manifest.permission.READ_EXTERNAL_STORAGE, requestCode);
    }

    private boolean request(String permission, int requestCode) {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        return false;
    }
}
