/*
 * Callback with no arguments, run on full grant or on any denial.
 */
package com.zalrafen.operations.PermissionUtil;

public abstract class CallbackFunction {
	public abstract void call();
}
