package com.zalrafen.operations.PermissionUtil;

/**
 * One permission of a request. The rationale flag records that the user had already denied it
 * once when the request was made.
 */
public class SinglePermission {
    private final String mPermissionName;
    private boolean mRationalNeeded = false;

    public SinglePermission(String permissionName) {
        mPermissionName = permissionName;
    }

    public String getPermissionName() {
        return mPermissionName;
    }

    public boolean isRationalNeeded() {
        return mRationalNeeded;
    }

    public void setRationalNeeded(boolean rationalNeeded) {
        mRationalNeeded = rationalNeeded;
    }
}
