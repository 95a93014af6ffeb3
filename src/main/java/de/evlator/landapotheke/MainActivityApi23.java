package de.evlator.landapotheke;

/**
 * Static forwarders to MainActivity's runtime permission methods, which require API level 23.
 */
public final class MainActivityApi23 {
    /**
     * Forwards to the activity's permission rationale check, which requires API level 23.
     */
    public static boolean shouldShowRequestPermissionRationale(MainActivity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    /**
     * Forwards to the activity's runtime permission request, which requires API level 23.
     */
    public static void requestPermissions(MainActivity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
