/*
 * Stand-in for the permissions-wrapper library (lolodev.permissionswrapper), which no registry
 * serves: the outcome of a permission request.
 */
package lolodev.permissionswrapper.callback;

public interface OnRequestPermissionsCallBack {
    void onGrant();

    void onDenied(String permission);
}
