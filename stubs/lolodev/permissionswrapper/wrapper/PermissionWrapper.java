/*
 * Stand-in for the permissions-wrapper library (lolodev.permissionswrapper), which no registry
 * serves. Reports onGrant at once when every permission is held; otherwise asks Android through the
 * activity's ActivityResultRegistry, showing the rationale first when Android says one is due, and
 * reports onGrant or onDenied with the first refused permission. With go-settings, a permission
 * refused for good offers the app's settings page.
 */
package lolodev.permissionswrapper.wrapper;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import lolodev.permissionswrapper.callback.OnRequestPermissionsCallBack;

public class PermissionWrapper {
    private static final AtomicInteger requests = new AtomicInteger();

    private final Builder builder;

    private PermissionWrapper(Builder builder) {
        this.builder = builder;
    }

    public void request() {
        ComponentActivity activity = builder.activity;
        for (String permission : builder.permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                if (builder.rationale != null
                        && ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    new AlertDialog.Builder(activity)
                            .setMessage(builder.rationale)
                            .setPositiveButton(android.R.string.ok, (dialog, which) -> ask())
                            .setNegativeButton(android.R.string.cancel, (dialog, which) -> denied(permission))
                            .show();
                } else {
                    ask();
                }
                return;
            }
        }
        if (builder.callBack != null) builder.callBack.onGrant();
    }

    private void ask() {
        ComponentActivity activity = builder.activity;
        ActivityResultLauncher<String[]>[] launcher = new ActivityResultLauncher[1];
        launcher[0] = activity.getActivityResultRegistry().register(
                "permission_wrapper_" + requests.incrementAndGet(),
                new ActivityResultContracts.RequestMultiplePermissions(),
                (Map<String, Boolean> results) -> {
                    launcher[0].unregister();
                    for (String permission : builder.permissions) {
                        if (!Boolean.TRUE.equals(results.get(permission))) {
                            if (builder.goSettings
                                    && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                                offerSettings();
                            }
                            denied(permission);
                            return;
                        }
                    }
                    if (builder.callBack != null) builder.callBack.onGrant();
                });
        launcher[0].launch(builder.permissions);
    }

    private void offerSettings() {
        ComponentActivity activity = builder.activity;
        new AlertDialog.Builder(activity)
                .setMessage(builder.rationale)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> activity.startActivity(
                        new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null))))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void denied(String permission) {
        if (builder.callBack != null) builder.callBack.onDenied(permission);
    }

    public static class Builder {
        private final ComponentActivity activity;
        private String[] permissions = new String[0];
        private String rationale;
        private boolean goSettings;
        private OnRequestPermissionsCallBack callBack;

        public Builder(ComponentActivity activity) {
            this.activity = activity;
        }

        public Builder addPermissions(String[] permissions) {
            this.permissions = permissions;
            return this;
        }

        public Builder addPermissionRationale(String rationale) {
            this.rationale = rationale;
            return this;
        }

        public Builder addPermissionsGoSettings(boolean goSettings) {
            this.goSettings = goSettings;
            return this;
        }

        public Builder addRequestPermissionsCallBack(OnRequestPermissionsCallBack callBack) {
            this.callBack = callBack;
            return this;
        }

        public PermissionWrapper build() {
            return new PermissionWrapper(this);
        }
    }
}
