/*
 * Callback receiving the raw result, replacing all other result handling.
 */
package com.zalrafen.operations.PermissionUtil;

public abstract class RequestPermissionsResultCallback {
    protected abstract void call(int requesetCode, String[] permissions, int[] results);
}
