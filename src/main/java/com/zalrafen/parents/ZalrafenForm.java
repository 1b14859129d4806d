/*
 * Abstract base activity for form screens. It places each subclass layout inside a shared base
 * template, takes the application's database connection, and runs the subclass hooks in a fixed
 * order: setScreen, initializeControls and startEventHandlers in onCreate, then bindData on every
 * onStart. It owns the popup ZalrafenMenu, which the menu button or the hardware menu key toggles,
 * and carries the menu's visibility across recreation. Back presses close the menu first,
 * permission work is forwarded to ZalrafenApplication, and after initGestures horizontal flings
 * call the swipe hooks.
 */
package com.zalrafen.parents;

import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentActivity;

import com.zalrafen.R;
import com.zalrafen.classes.ZalrafenMenuItem;
import com.zalrafen.classes.Enumerations;
import com.zalrafen.database.ZalrafenDB;
import com.zalrafen.operations.Helper;
import com.zalrafen.operations.PermissionUtil.CallbackFunction;

public abstract class ZalrafenForm extends FragmentActivity {

	//region Private Constants
	private static final int SWIPE_MAX_OFF_PATH = 250;
	/**
	 * Fling limits, compared against pixel distances and pixels-per-second velocities from
	 * GestureDetector: vertical drift over 250 rejects the fling, and a swipe needs more than 120
	 * of horizontal travel at a speed above 200.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	//endregion

	//region Protected Members
	protected ZalrafenDB adb;
	/**
	 * The detector is null until initGestures runs; while it is null, both touch overrides fall
	 * back to the default behaviour.
	 */
	protected GestureDetector gestureDetector;
	/**
	 * Built in initGestures but not attached to any view by this class.
	 */
	protected View.OnTouchListener gestureListener;
	protected ZalrafenMenu menu = null;
	protected Button MenuButton = null;
	//endregion

	//region Abstract Methods
	protected abstract void bindData();

	protected abstract void initializeControls();

	protected abstract void setScreen();

	protected abstract void startEventHandlers();
	//endregion

	//region Public Methods
	public void setContentView(int layoutResID) {
		// Subclass layouts go into base_container, which exists only after onCreate has set
		// zalrafen_base. Calling this earlier finds no container.
		FrameLayout fl = findViewById(R.id.base_container);

		// With attachToRoot true, the subclass layout is added as a child of base_container.
		getLayoutInflater().inflate(layoutResID, fl, true);

		// The root container is padded top and bottom by the system bar insets so content stays
		// clear of the status and navigation bars. The insets are returned unconsumed so child
		// views still receive them.
		ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.root_container), (v, windowInsets) -> {
			Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
			v.setPadding(0, insets.top, 0, insets.bottom);
			return windowInsets;
		});
	}
	//endregion

	//region Protected Methods
	protected void makePhoneCall(String phoneNumber) {
		((ZalrafenApplication) this.getApplication()).makePhoneCall(this, phoneNumber);
	}

	/**
	 * Each wrapper casts getApplication() to ZalrafenApplication, so the app must run with that
	 * Application class. Passing this makes the activity the host for the permission dialogs and
	 * toasts.
	 */
	protected void checkForSDCardAccess(final CallbackFunction onSuccess) {
		((ZalrafenApplication) this.getApplication()).checkForSDCardAccess(this, onSuccess);
	}

	protected void checkForLocationAccess(boolean promptIfNotGranted, final CallbackFunction onSuccess, final CallbackFunction onFailure) {
		((ZalrafenApplication) this.getApplication()).checkForLocationAccess(this, promptIfNotGranted, onSuccess, onFailure);
	}

	protected void checkForBluetoothAccess(final CallbackFunction onSuccess) {
		((ZalrafenApplication) this.getApplication()).checkForBluetoothAccess(this, onSuccess);
	}
	//endregion

	//region Lifecycle
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// super.setContentView is called to bypass this class's override, installing the base
		// template that provides base_container.
		super.setContentView(R.layout.zalrafen_base);

		// The application's single ZalrafenDB instance is shared, not created per screen.
		adb = ((ZalrafenApplication) this.getApplication()).adb;
		adb.open();

		// The hooks run in this order so that the screen layout exists before controls are looked
		// up and before handlers are attached to them.
		setScreen();
		initializeControls();
		startEventHandlers();
		Helper.setMenuButtonVisible(this);

		// The button is looked up only after the hooks have run; its click listener is attached in
		// onStart.
		MenuButton = (Button) findViewById(R.id.menuButton);

		// Register the global onBackPressed callback
		getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Because bindData runs on every start, data reloads whenever the screen comes back to the
		// foreground.
		bindData();
		if (MenuButton != null) {
			MenuButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (menu != null && menu.isShowing()) {
						menu.hide();
					}
					else {
						launchMenu();
					}
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Subclasses return true to consume the back press; the default of false lets the callback
	 * finish the activity.
	 */
	protected boolean handleOnBackPressed() {
		return false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// The menu is reopened when the saved flag shows it was visible before recreation.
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
			// The visibility is recorded before the menu is hidden, so onRestoreInstanceState can
			// reopen it from the flag.
			outState.putBoolean("MenuShowing", menu.isShowing());
			menu.hide();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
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
	protected void onMenuItemSelected(ZalrafenMenuItem selectedMenuItem) {
	}

	protected void onPrepareZalrafenMenu(ZalrafenMenu zalrafenMenu) {
	}
	//endregion

	//region Protected Graphics
	protected void initGestures(View leftEdge) {
		gestureDetector = new GestureDetector(new MyGestureDetector());

		gestureListener = new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				if (gestureDetector.onTouchEvent(event)) {
					return true;
				}
				return false;
			}
		};

		// The edge view feeds its events to the detector but returns false, so the view's own
		// handling still runs.
		if (leftEdge != null) {
			leftEdge.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					gestureDetector.onTouchEvent(event);
					return false;
				}
			});
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (gestureDetector != null) {
			if (gestureDetector.onTouchEvent(event)) {
				return true;
			}
			return false;
		}
		else {
			return super.onTouchEvent(event);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// With a detector set, every event is first dispatched to the view hierarchy as usual,
		// then also fed to the detector. Flings are therefore seen even over child views, and the
		// detector's result becomes the return value.
		if (gestureDetector != null) {
			super.dispatchTouchEvent(ev);
			return gestureDetector.onTouchEvent(ev);
		}
		else {
			return super.dispatchTouchEvent(ev);
		}
	}
	//endregion

	//region [Recevier]
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		((ZalrafenApplication) this.getApplication()).handleRequestPermissionsResult(this, requestCode, permissions, grantResults);
	}
	//endregion

	//region Private Methods
	private void launchMenu() {
		if (buildMenu()) {
			menu.show();
		}
	}

	private boolean buildMenu() {
		// The menu is created once and anchored to the title bar view. The listener and
		// onPrepareZalrafenMenu are re-run on every launch, so item visibility is refreshed each
		// time.
		if (menu == null) {
			menu = new ZalrafenMenu(this, findViewById(R.id.ivTitleBar));
		}

		menu.setOnMenuItemSelectedListener(new ZalrafenMenu.OnMenuItemSelectedListener() {
			@Override
			protected void onMenuItemSelected(ZalrafenMenuItem selectedMenuItem) {
				ZalrafenForm.this.onMenuItemSelected(selectedMenuItem);
			}
		});

		onPrepareZalrafenMenu(menu);
		// An empty menu is never shown. onPrepareZalrafenMenu decides which items are visible.
		return menu.visibleItemCount() != 0;
	}

	private final OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
		@Override
		public void handleOnBackPressed() {
			// An open menu absorbs the back press; otherwise the subclass gets first say before
			// the activity finishes.
			if (menu != null && menu.isShowing()) {
				menu.hide();
			}
			else {
				if (!ZalrafenForm.this.handleOnBackPressed()) {
					ZalrafenForm.this.finish();
				}
			}
		}
	};
	//endregion

	//region [Gestures]
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
							   float velocityX, float velocityY)
		{
			try {
				// For example, a drift of 300 pixels vertically rejects the fling whatever its
				// horizontal travel.
				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
					return false;

				// For example, e1.x = 400 and e2.x = 250 gives 150 > 120, and a velocityX of -800
				// has an absolute value of 800 > 200, so swipeNext runs and then swipe(LEFT).
				if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
				{
					// Swipe right to left
					swipeNext();
					swipe(Enumerations.SwipeDirection.LEFT);
				}
				else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
				{
					// Swipe left to right
					swipePrevious();
					swipe(Enumerations.SwipeDirection.RIGHT);
				}
			} catch (Exception e) {
				// if error occurred
				Log.v("InvoiceLine", "Error getting next invoice line ::: " + e.getMessage());
			}
			// The fling is never reported as consumed.
			return false;
		}
	}

	/**
	 * The three swipe hooks do nothing here; subclasses override the ones they need.
	 */
	protected void swipe(Enumerations.SwipeDirection direction) {

	}

	protected void swipeNext() {

	}

	protected void swipePrevious() {

	}
	//endregion

}
