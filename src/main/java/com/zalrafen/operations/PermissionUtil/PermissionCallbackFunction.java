/*
 * Callback given a single permission name, for rationale and denial notices.
 */
package com.zalrafen.operations.PermissionUtil;

public abstract class PermissionCallbackFunction {
    protected abstract void call(String permission);
}
