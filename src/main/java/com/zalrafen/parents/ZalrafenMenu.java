/*
 * Bottom-anchored popup menu built from an ordered list of items. Items get explicit or generated
 * IDs and can be found or removed by text, ID, identity or position. Their visible, enabled and
 * icon fields are read only when show() builds the rows. show() sizes a non-focusable popup from
 * the visible count, posts its display to the anchor and inflates one row per item. A row click
 * hides the menu, then notifies the single listener. hide(), onDismiss() and onKey() all clear the
 * popup reference, which lets show() run again.
 */
package com.zalrafen.parents;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalrafen.R;
import com.zalrafen.classes.ZalrafenMenuItem;

import java.util.ArrayList;

public class ZalrafenMenu implements View.OnKeyListener, PopupWindow.OnDismissListener {
	private Context context;
	private ArrayList<ZalrafenMenuItem> items;
	private View anchorView;
	/**
	 * Non-null from show() until hide(); show() returns early while it is set.
	 */
	private PopupWindow mPopupWindow = null;
	/**
	 * True during dismiss(), so the resulting onDismiss() callback does not re-enter hide().
	 */
	private boolean hiding = false;
	
	public ZalrafenMenu(Context context, View anchorView) {
		this.context = context;
		this.anchorView = anchorView;
		this.items = new ArrayList<ZalrafenMenuItem>();
	}
	
	public boolean isShowing() {
		if (mPopupWindow != null) {
			return mPopupWindow.isShowing();
		}
		return false;
	}
	
	/**
     * Determines whether we should show icons in the menu list.
     */

    public boolean showIcons = false;

    /**
     * Takes one more than the highest existing ID.
     */
    public ZalrafenMenuItem addItem(String name) {
    	ZalrafenMenuItem newItem = new ZalrafenMenuItem(name);
    	newItem.ID = getNextID();
    	this.items.add(newItem);
    	return newItem;
    }
    
    /**
     * The ID is used as given; duplicates are not checked, and lookups by ID find the first match.
     */
    public ZalrafenMenuItem addItem(String name, int id) {
    	ZalrafenMenuItem newItem = new ZalrafenMenuItem(name, id);
    	this.items.add(newItem);
    	return newItem;
    }
    
    public ZalrafenMenuItem addItem(String name, int id, int iconID) {
    	int nextID = id;
    	if (nextID == -1) nextID = getNextID();
    	ZalrafenMenuItem newItem = new ZalrafenMenuItem(name, nextID, iconID);
    	this.items.add(newItem);
    	return newItem;
    }
    
    public void addItem(ZalrafenMenuItem item) {
    	this.items.add(item);
    }

    /**
     * Example: IDs 0, 5 and 2 give 6; an empty list gives 0, and negative IDs never raise it.
     */
    private int getNextID() {
    	int newID = 0;
    	for (ZalrafenMenuItem item : items) {
    		if (item.ID >= newID) newID = item.ID + 1;
    	}
    	return newID;
    }
    
    /**
     * Exact, case-sensitive text match; returns the first hit or null.
     */
    public ZalrafenMenuItem getItem(String name) {
    	for (ZalrafenMenuItem item : items) {
    		if (item.Text.equals(name)) return item;
    	}
    	return null;
    }

    public ZalrafenMenuItem getItem(int id) {
    	for (ZalrafenMenuItem item : items) {
    		if (item.ID == id) return item;
    	}
    	return null;
    }

    public ZalrafenMenuItem getItemAt(int index) {
    	if (index >= 0 && index < items.size()) {
    		return items.get(index);
    	}
    	return null;
    }
    
    /**
     * Removes only the first match and returns it, or null.
     */
    public ZalrafenMenuItem removeItem(String name) {
    	for (int i = 0; i < items.size(); i++) {
    		if (items.get(i).Text.equals(name)) {
    			return items.remove(i);
    		}
    	}
    	return null;
    }

    public ZalrafenMenuItem removeItem(int id) {
    	for (int i = 0; i < items.size(); i++) {
    		if (items.get(i).ID == id) {
    			return items.remove(i);
    		}
    	}
    	return null;
    }
    
    /**
     * Matches by identity or by equal text and ID; only the first match is removed, and no match
     * is silently ignored.
     */
    public void removeItem(ZalrafenMenuItem item) {
    	ZalrafenMenuItem curItem;
    	for (int i = 0; i < items.size(); i++) {
    		curItem = items.get(i);
    		if (curItem == item) {
    			items.remove(i);
    			break;
    		} else if (curItem.Text.equals(item.Text) && 
    				   curItem.ID == item.ID) {
    			items.remove(i);
    			break;
    		}
    	}
    }
    
    /**
     * An out-of-range index returns null instead of throwing.
     */
    public ZalrafenMenuItem removeItemAt(int index) {
    	if (index >= 0 && index < items.size()) {
    		return items.remove(index);
    	}
    	return null;
    }
    
    public void clearItems() {
    	items.clear();
    }
    
    public int itemCount() {
    	return items.size();
    }

    public int visibleItemCount() {
    	int count = 0;
    	for(ZalrafenMenuItem item : items) {
    		if(item.visible) {
    			count++;
    		}
    	}
    	return count;
    }
    
    /**
     * Displays the menu view on the screen.
     */
	public synchronized void show() {
		int disabledColor = Color.GRAY;
		int enabledColor = Color.BLACK;
		
		// Make sure there are actually menu items to display
		int visibleItemCount = visibleItemCount();
		if (visibleItemCount < 1) return;
		// Make sure we aren't already displaying
		if (mPopupWindow != null) return;
		
		// Get the phones size and give the menu a maximum size
		Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Width is 90% of the display, and height is capped at 85%. At density 2, items are 80 px
		// and padding is 10 px, so five visible items need 410 px, under an 800 px display's 680
		// px cap.
		int winWidth = (int) Math.round(0.9 * display.getWidth());
		int winMaxHeight = (int) Math.round(0.85 * display.getHeight());
		
		Resources r = this.context.getResources();
		
		float itemHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, r.getDisplayMetrics());
		int menuPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, r.getDisplayMetrics());
		int winCalcHeight = (int) (itemHeight * visibleItemCount) + menuPadding;
		
		int winHeight = (winCalcHeight <= winMaxHeight) ? winCalcHeight : winMaxHeight;
		
		// Get the layout inflater
		LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Inflate the menu view
		View layout = inflater.inflate(R.layout.alliantmenu, null);
		
		// Create the popup window
       	mPopupWindow = new PopupWindow(layout);
        mPopupWindow.setTouchable(true);
        // Not focusable plus outside-touchable means touches outside arrive as ACTION_OUTSIDE at
        // the interceptor below, which hides the menu.
        mPopupWindow.setFocusable(false);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setWidth(winWidth);
        mPopupWindow.setHeight(winHeight);
        mPopupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
        mPopupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_FROM_FOCUSABLE);
        // Set the background drawable
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        // Add a dismiss listener to the popup
		mPopupWindow.setOnDismissListener(this);
        
        // Add a touch interceptor to detect touches outside the popup
        mPopupWindow.setTouchInterceptor(new View.OnTouchListener() {
        	// Outside touches hide the menu and are consumed; everything else gets normal popup
        	// handling.
        	public boolean onTouch(View v, MotionEvent event) {
        		// Get the action
        		int action = event.getAction();
        		// If it's and outside action
        		if (action == MotionEvent.ACTION_OUTSIDE) {
        			hide();
        			return true;
        		}
        		// Do default behavior
        		return false;
        	}
        });
        
		// Display is deferred to the anchor's message queue; when show() runs on the UI thread,
		// the rows below are added before the menu appears.
		this.anchorView.post(new Runnable() {
            public void run() {
                mPopupWindow.showAtLocation(anchorView, Gravity.BOTTOM, 0, 0);
            }
        });
		
		
        // Add the menu items to the view
        LinearLayout llMenu = (LinearLayout)layout.findViewById(R.id.llMenu);
        
        // Remove previous menu items
		llMenu.removeAllViews();
		
        // Every item gets a row, but invisible ones are GONE and take no space, matching the
        // height computed from visibleItemCount().
        for(int i=0; i < items.size(); i++) {
        	ZalrafenMenuItem item = items.get(i);
        	
			// Add a row to the menu by inflating a new item
			View mi = inflater.inflate(R.layout.alliantmenuitem, null);
			
			// Set the icon
			ImageView mii = ((ImageView)mi.findViewById(R.id.ivMenuItemIcon));
			if (mii != null) {
				// Set the icon only if showIcons is true
				if (this.showIcons) {
	        		// A negative IconID means no icon. INVISIBLE keeps the icon column so texts
	        		// stay aligned, while GONE below drops it for every row.
	        		if (item.IconID >= 0) {
	        			mii.setImageResource(item.IconID);
	        			mii.setVisibility(View.VISIBLE);
	        		} else {
	        			mii.setImageDrawable(null);
	        			mii.setVisibility(View.INVISIBLE);
	        		}
				} else {
					mii.setVisibility(View.GONE);
				}
			}
			
			// Set the text
			TextView tvMenuItem = (TextView)mi.findViewById(R.id.tvMenuItemText);
			if(tvMenuItem != null) {
				tvMenuItem.setText(item.Text);
				// Gray out disabled items
	        	if(!item.enabled) {
	        		tvMenuItem.setTextColor(disabledColor);
	        	}
	        	else {
	        		tvMenuItem.setTextColor(enabledColor);
	        	}
			}
			
        	// Make sure only visible items are set to visible
        	if(item.visible) {
        		mi.setVisibility(View.VISIBLE);
        	}
        	else {
        		mi.setVisibility(View.GONE);
        	}
        	
			// Add an on click listener to enabled items
        	if(item.enabled) {
        		mi.setClickable(true);
        		mi.setBackgroundResource(R.drawable.menubackground);
        		mi.setOnClickListener(new View.OnClickListener() {
	        		public void onClick(View v) {
	        			itemClicked(v);
	        		}
        		});
        	}
        	else {
        		mi.setBackgroundResource(0);
        		mi.setClickable(false);
        		mi.setOnClickListener(null);
        	}
        	
			// When the item is clicked, we'll need to know which one it was
			mi.setTag(item);
			// Add this menu item to the menu list
			llMenu.addView(mi);
        }
	}
	
	/**
	 * Reads back the item stored in the row's tag. Hiding first clears mPopupWindow, so a listener
	 * that calls show() again is not stopped by the already-showing check.
	 */
	private void itemClicked(View v) {
		Object o = v.getTag();
		if(o != null) {
			ZalrafenMenuItem item = (ZalrafenMenuItem)o;
			hide();
			if (this.mListener != null) this.mListener.onMenuItemSelected(item);
		}
	}
	
	/**
	 * Clearing the reference is what allows the next show(); calling this when nothing is shown
	 * does nothing.
	 */
	public synchronized void hide() {
		if (mPopupWindow != null) {
			hiding = true;
			mPopupWindow.dismiss();
			mPopupWindow = null;
			hiding = false;
		}
	}

	/**
	 * Dismissals not started by hide() still go through it, so the popup reference is cleared.
	 */
	public void onDismiss() {
		if (!hiding) hide();
	}
	
	/**
	 * MENU and BACK close the menu and are consumed, for down and up events alike, even when
	 * nothing is showing.
	 */
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU || 
			keyCode == KeyEvent.KEYCODE_BACK) {
			hide();
			return true;
		}
		return false;
	}
	
	/**
	 * Subclass this and register it with setOnMenuItemSelectedListener to receive clicks on
	 * enabled rows.
	 */
	public abstract static class OnMenuItemSelectedListener {
        protected abstract void onMenuItemSelected(ZalrafenMenuItem item);
    }

    /**
     * Null means a click only closes the menu.
     */
    private OnMenuItemSelectedListener mListener = null;
    
    public void setOnMenuItemSelectedListener(OnMenuItemSelectedListener listener) {
        mListener = listener;
    }
}
