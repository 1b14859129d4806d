/*
 * Subclasses supply the four hooks, and this class calls them in onCreate and onStart and holds
 * the popup menu and its saved-visibility flag. Permission requests go through
 * ZalrafenApplication, whose stored request receives the results forwarded from
 * onRequestPermissionsResult.
 */
package com.zalrafen.parents;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ListView;

import com.zalrafen.R;
import com.zalrafen.classes.ZalrafenMenuItem;
import com.zalrafen.database.ZalrafenDB;
import com.zalrafen.operations.Helper;
import com.zalrafen.operations.PermissionUtil.CallbackFunction;

/**
 * List-screen counterpart of ZalrafenForm. It has the same base template, lifecycle order, options
 * menu and forwarding of permission results, but no gesture or back handling.
 */
public abstract class ZalrafenList extends ListActivity {

    //region Protected Members
    protected ZalrafenDB adb;
    protected ZalrafenMenu menu = null;
    /**
     * Not assigned by this class; subclasses set it.
     */
    protected ListView lv;
    //endregion

    //region Lifecycle
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // super.setContentView installs the list variant of the base template.
        super.setContentView(R.layout.zalrafen_base_list);

        // Shares the application's single ZalrafenDB instance and reopens it for this screen.
        adb = ((ZalrafenApplication) this.getApplication()).adb;
        adb.open();

        setScreen();
        // Unlike ZalrafenForm, this receives the saved state so subclasses can restore list
        // position or selection.
        initializeControls(savedInstanceState);
        startEventHandlers();
        Helper.setMenuButtonVisible(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so the list is rebound each time the screen returns to the
        // foreground.
        bindData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // The menu is reopened when it was visible at the time the state was saved.
        if (savedInstanceState.getBoolean("MenuShowing", false)) {
            launchMenu();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (menu == null) {
            outState.putBoolean("MenuShowing", false);
        }
        else {
            // The flag is recorded before the menu is hidden, so the restore step can reopen it.
            outState.putBoolean("MenuShowing", menu.isShowing());
            menu.hide();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The menu key toggles the popup and is always consumed.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (menu != null && menu.isShowing()) {
                menu.hide();
            }
            else {
                launchMenu();
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
    //endregion

    //region Protected Methods
    protected abstract void bindData();
    protected abstract void initializeControls(Bundle savedInstanceState);
    protected abstract void setScreen();
    protected abstract void startEventHandlers();

    protected void onMenuItemSelected(ZalrafenMenuItem selectedMenuItem) {
    }

    protected void onPrepareZalrafenMenu(ZalrafenMenu zalrafenMenu) {
    }
    //endregion

    //region Private Methods
    private void launchMenu() {
        if (buildMenu())
            menu.show();
    }

    private boolean buildMenu() {
        // The menu is created once and anchored to the title bar. The listener and the prepare
        // hook run again on every launch.
        if (menu == null)
            menu = new ZalrafenMenu(this, findViewById(R.id.ivTitleBar));

        menu.setOnMenuItemSelectedListener(new ZalrafenMenu.OnMenuItemSelectedListener() {
            @Override
            protected void onMenuItemSelected(ZalrafenMenuItem selectedMenuItem) {
                ZalrafenList.this.onMenuItemSelected(selectedMenuItem);
            }
        });

        onPrepareZalrafenMenu(menu);

        // The menu is shown only when onPrepareZalrafenMenu leaves at least one item visible.
        return(menu.visibleItemCount() !=0);
    }
    //endregion

    protected void makePhoneCall(String phoneNumber) {
        ((ZalrafenApplication) this.getApplication()).makePhoneCall(this, phoneNumber);
    }

    /**
     * Each wrapper casts getApplication() to ZalrafenApplication and passes this activity as the
     * host for the permission dialogs.
     */
    protected void checkForSDCardAccess(final CallbackFunction onSuccess) {
        ((ZalrafenApplication) this.getApplication()).checkForSDCardAccess(this, onSuccess);
    }

    protected void checkForLocationAccess(boolean promptIfNotGranted, final CallbackFunction onSuccess, final CallbackFunction onFailure) {
        ((ZalrafenApplication) this.getApplication()).checkForLocationAccess(this, promptIfNotGranted, onSuccess, onFailure);
    }

    /**
     * Results must reach the application, because the pending request object lives there.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ((ZalrafenApplication) this.getApplication()).handleRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }
}
