/*
 * Wraps an Activity or Fragment so it can check one permission or build a PermissionRequestObject
 * for several. Callbacks are set with chained setters before ask(). ask() drops the permissions
 * already granted, runs the rationale callback, and then either starts the system request or calls
 * the grant callback right away. The host must pass its own onRequestPermissionsResult to the
 * request object. That method matches the request code and sends each denial to one of the deny
 * callbacks, then calls the overall grant or deny callback. A private SharedPreferences file keeps
 * one boolean per permission, which tells a first denial from a permanent one.
 */
package com.zalrafen.operations.PermissionUtil;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public class PermissionUtil {

    public static PermissionObject with(Activity activity) {
        return new PermissionObject(activity);
    }

    public static PermissionObject with(Fragment fragment) {
        return new PermissionObject(fragment);
    }

    /**
     * Only one of mActivity and mFragment is set, by whichever constructor ran. Each method uses
     * the Activity when it is non-null and otherwise the Fragment.
     */
    public static class PermissionObject {
        private Activity mActivity;
        private Fragment mFragment;

        PermissionObject(Activity mActivity) {
            this.mActivity = mActivity;
        }

        PermissionObject(Fragment mFragment) {
            this.mFragment = mFragment;
        }

        /**
         * Below Android Q, background location was not a separate runtime permission, so it is
         * reported as held without checking.
         */
        public boolean has(String permission) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && permission.equals(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                return true;
            } else {
                int r = (mActivity != null)
                        ? ContextCompat.checkSelfPermission(mActivity, permission)
                        : ContextCompat.checkSelfPermission(mFragment.getContext(), permission);
                return r == PackageManager.PERMISSION_GRANTED;
            }
        }

        /**
         * Same as the varargs form with a one-element array.
         */
        public PermissionRequestObject request(String permission) {
            return mActivity != null ? new PermissionRequestObject(mActivity, new String[]{permission}) : new PermissionRequestObject(mFragment, new String[]{permission});
        }

        public PermissionRequestObject request(String... permissions) {
            return mActivity != null ? new PermissionRequestObject(mActivity, permissions) : new PermissionRequestObject(mFragment, permissions);
        }
    }

    /**
     * Holds the state of one request between ask() and the result. The host must keep this
     * instance to pass results back to it. Set the callbacks before ask(), because ask() can call
     * the grant and rationale callbacks at once.
     */
    public static class PermissionRequestObject {
        private static final String TAG = PermissionObject.class.getSimpleName();
        /**
         * One boolean per permission name is stored here. It is true once a denial was stored as
         * prompted and false after a grant.
         */
        private final String PREFS_FILE_NAME = "PermissionStatus";
        /**
         * After ask(), holds only the permissions not yet granted, in the same order as
         * mPermissionNames. The result handler reads it by position.
         */
        private ArrayList<SinglePermission> mPermissionsWeDontHave;
        private int mRequestCode;
        private String[] mPermissionNames;
        private PermissionCallbackFunction mShowRationaleFunc;
        private PermissionCallbackFunction mAfterFinalDenyFunc;
        private PermissionCallbackFunction mAfterFirstDenyFunc;
        private CallbackFunction mGrantFunc;
        private CallbackFunction mDenyFunc;
        private DeniedCallbackFunction mDenySpecificFunc;
        private RequestPermissionsResultCallback mResultFunc;
        private Activity mActivity;
        private Fragment mFragment;

        public PermissionRequestObject(Activity mActivity, String[] permissionNames) {
            this.mActivity = mActivity;
            mPermissionNames = permissionNames;
        }

        public PermissionRequestObject(Fragment mFragment, String[] permissionNames) {
            this.mFragment = mFragment;
            mPermissionNames = permissionNames;
        }

        /**
         * Rebuilds the list on each call. The stored requestCode is later compared against the
         * code the result arrives with.
         */
        public PermissionRequestObject ask(int requestCode) {
            mRequestCode = requestCode;
            int howMany = mPermissionNames.length;
            mPermissionsWeDontHave = new ArrayList<>(howMany);
            for (String p : mPermissionNames) {
                mPermissionsWeDontHave.add(new SinglePermission(p));
            }

            // needToAsk() also narrows mPermissionNames to the missing permissions, so the system
            // is asked only for those. When none are missing, the grant callback runs at once and
            // the result handler is never reached.
            if (needToAsk()) {
                Log.i(TAG, "Asking for permission");
                if (mActivity != null)
                    ActivityCompat.requestPermissions(mActivity, mPermissionNames, requestCode);
                else mFragment.requestPermissions(mPermissionNames, requestCode);
            } else {
                Log.i(TAG, "No need to ask for permission");
                if (mGrantFunc != null)
                    mGrantFunc.call();
            }
            return this;
        }

        /**
         * Loops over the original list but removes from a copy, so the loop index stays valid.
         * Example: with [CAMERA, LOCATION] and CAMERA already granted, the list becomes
         * [LOCATION], the names become ["LOCATION"], and the method returns true.
         */
        private boolean needToAsk() {
            int permissionCheck;
            ArrayList<SinglePermission> permissions = new ArrayList<>(mPermissionsWeDontHave);
            for (int i = 0; i < mPermissionsWeDontHave.size(); i++) {
                SinglePermission p = mPermissionsWeDontHave.get(i);
                permissionCheck = mActivity != null
                        ? ContextCompat.checkSelfPermission(mActivity, p.getPermissionName())
                        : ContextCompat.checkSelfPermission(mFragment.getContext(), p.getPermissionName());
                if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                    permissions.remove(p);
                } else {
                    // Android reports a rationale when the app asked before and the user denied
                    // without choosing never to be asked. The flag set here becomes
                    // hasBeenPreviouslyDenied in the result handler.
                    if (checkForRationale(p)) {
                        if (mShowRationaleFunc != null) {
                            Log.i(TAG, "Calling Show Rationale Func");
                            mShowRationaleFunc.call(p.getPermissionName());
                        }
                        p.setRationalNeeded(true);
                    }
                }
            }
            mPermissionsWeDontHave = permissions;
            mPermissionNames = new String[permissions.size()];
            for (int i = 0; i < mPermissionsWeDontHave.size(); i++)
                mPermissionNames[i] = mPermissionsWeDontHave.get(i).getPermissionName();
            return mPermissionsWeDontHave.size() != 0;
        }

        private boolean checkForRationale(SinglePermission p) {
            return mActivity != null
                    ? ActivityCompat.shouldShowRequestPermissionRationale(mActivity, p.getPermissionName())
                    : mFragment.shouldShowRequestPermissionRationale(p.getPermissionName());
        }

        public PermissionRequestObject showRationale(PermissionCallbackFunction showRationaleFunc) {
            mShowRationaleFunc = showRationaleFunc;
            return this;
        }

        public PermissionRequestObject afterFinalDeny(PermissionCallbackFunction afterDenyForeverFunc) {
            mAfterFinalDenyFunc = afterDenyForeverFunc;
            return this;
        }

        public PermissionRequestObject afterFirstDeny(PermissionCallbackFunction afterDenyFirstTime) {
            mAfterFirstDenyFunc = afterDenyFirstTime;
            return this;
        }

        public PermissionRequestObject onAllGranted(CallbackFunction grantFunc) {
            mGrantFunc = grantFunc;
            return this;
        }

        public PermissionRequestObject onAnyDenied(CallbackFunction denyFunc) {
            mDenyFunc = denyFunc;
            return this;
        }

        public PermissionRequestObject onDenied(DeniedCallbackFunction denyFunc) {
            mDenySpecificFunc = denyFunc;
            return this;
        }

        public PermissionRequestObject onResult(RequestPermissionsResultCallback resultFunc) {
            mResultFunc = resultFunc;
            return this;
        }

        /**
         * Results with any other request code are ignored. This lets several requests share one
         * host callback.
         */
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
            if (mRequestCode != requestCode)
                return;

            // When a raw result callback is set, it replaces everything below. No grant or deny
            // callback runs and no preference is written.
            if (mResultFunc != null) {
                Log.i(TAG, "Calling Results Func");
                mResultFunc.call(requestCode, permissions, results);
                return;
            }

            boolean badResult = false;
            // The name comes from mPermissionsWeDontHave at the same index as results[i]. This
            // relies on results arriving in the order the names were passed to requestPermissions.
            for (int i = 0; i < permissions.length; i++) {
                // With an empty results array, no per-permission callback runs and no preference
                // is written for any permission.
                if (results.length > 0) {
                    String permission = mPermissionsWeDontHave.get(i).getPermissionName();
                    // Any value other than PERMISSION_DENIED counts as granted and clears the
                    // stored prompted flag.
                    if (results[i] != PackageManager.PERMISSION_DENIED) {
                        clearPermissionPrompted(permission);
                    } else {
                        badResult = true;

                        boolean hasBeenPreviouslyDenied = mPermissionsWeDontHave.get(i).isRationalNeeded();
                        boolean needRationale = checkForRationale(mPermissionsWeDontHave.get(i));
                        // The prompted flag is stored when the permission was denied before or a
                        // rationale still applies. A first denial with no rationale leaves the
                        // stored value as it was.
                        if (hasBeenPreviouslyDenied || needRationale) {
                            setPermissionPrompted(permission);
                        }
                        // Only one of the three callbacks runs per denial, and a null callback
                        // falls through to the next branch. Example: denied before, no rationale
                        // now, and afterFinalDeny unset means the rationale check fails too, so
                        // onDenied is called if it is set.
                        if (hasBeenPreviouslyDenied && !needRationale && mAfterFinalDenyFunc != null) {
                            Log.i(TAG, "Calling After Final Deny Func");
                            mAfterFinalDenyFunc.call(permission);
                        } else if (needRationale && mAfterFirstDenyFunc != null) {
                            Log.i(TAG, "Calling After First Deny Func");
                            mAfterFirstDenyFunc.call(permission);
                        } else if (mDenySpecificFunc != null) {
                            Log.i(TAG, "Calling On Deny Func");
                            // neverAsk: no rationale, yet stored as prompted (earlier or in this
                            // request). willAskAgain: a rationale applies, or the
                            // permission was never prompted.
                            boolean neverAsk = !needRationale && permissionPrompted(permission);
                            boolean willAskAgain = needRationale || !permissionPrompted(permission);
                            mDenySpecificFunc.call(permission, neverAsk, willAskAgain);
                        }
                    }
                } else {
                    // An empty result (cancelled request) counts as denied
                    badResult = true;
                }
            }
            // After the loop, only one of onAnyDenied and onAllGranted can run. Any denial,
            // including an empty results array, picks the deny path.
            if (badResult) {
                if (mDenyFunc != null) {
                    Log.i(TAG, "Calling On Any Deny Func");
                    mDenyFunc.call();
                } else {
                    Log.e(TAG, "NUll DENY FUNCTIONS");
                }
            } else {
                if (mGrantFunc != null) {
                    Log.i(TAG, "Calling Grant Func");
                    mGrantFunc.call();
                } else {
                    Log.e(TAG, "NUll GRANT FUNCTIONS");
                }
            }
        }

        private void setPermissionPrompted(String permission) {
            setPermissionStatus(permission, true);
        }

        private void clearPermissionPrompted(String permission) {
            setPermissionStatus(permission, false);
        }

        private void setPermissionStatus(String permission, boolean denied) {
            // For a Fragment, its host Activity supplies the preferences.
            Activity activity = (mActivity != null)
                    ? mActivity
                    : mFragment.getActivity();
            SharedPreferences sp = activity.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
            sp.edit().putBoolean(permission, denied).apply();
        }

        /**
         * A permission never stored reads as false, meaning not prompted.
         */
        private boolean permissionPrompted(String permission) {
            Activity activity = (mActivity != null)
                    ? mActivity
                    : mFragment.getActivity();
            SharedPreferences sp = activity.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
            return sp.getBoolean(permission, false);
        }

    }
}
