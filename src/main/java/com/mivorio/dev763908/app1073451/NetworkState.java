package com.mivorio.dev763908.app1073451;

import android.os.Environment;

/**
 * Whether cached files can be used and downloads may start: both need the external storage mounted.
 */
public class NetworkState {

    public static boolean isWifi() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isConnected() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
