/*
 * Callback told which permission was denied and whether asking again helps.
 */
package com.zalrafen.operations.PermissionUtil;

public abstract class DeniedCallbackFunction {
    protected abstract void call(String permission, boolean neverAsk, boolean willAskAgain);
}
