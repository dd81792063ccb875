/*
 * Static helpers: an API-level check for scoped storage, and checks of the active network through
 * ConnectivityManager.
 */
package platform;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

public final class Device {
    private Device() {
    }

    /**
     * From API 29 shared files go through MediaStore.
     */
    public static boolean isScopedStorage() {
        return Build.VERSION.SDK_INT >= 29;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both count as unavailable.
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }

    /**
     * True only on a connected network that is not metered.
     */
    public static boolean isUnmeteredNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // isNetworkAvailable runs first and returns false when the service is missing, so manager
        // is never dereferenced as null here.
        return isNetworkAvailable(context) && !manager.isActiveNetworkMetered();
    }
}
