package de.evlator.landapotheke;

//Synthetic method
public final class MainActivity$$ExternalSyntheticApiModelOutline0 {
    /**
     * Forwards to the activity's permission rationale check, which requires API level 23.
     */
    public static /* synthetic */ boolean shouldShowRequestPermissionRationale(MainActivity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    /**
     * Forwards to the activity's runtime permission request, which requires API level 23.
     */
    public static /* synthetic */ void requestPermissions(MainActivity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
