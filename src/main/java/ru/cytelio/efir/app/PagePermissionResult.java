package ru.cytelio.efir.app;

import android.webkit.PermissionRequest;

/**
 * The page's permission request from MainActivity.onCreate; PermissionTask kind 1 runs its body
 * once the app's own permission is answered.
 */
public final class PagePermissionResult {
    public static void handlePermissionRequest(boolean granted, PermissionRequest request, MainActivity activity) {
        if (granted) request.grant(request.getResources());
        else request.deny();
    }
}
