/*
 * Base class for invoice review screens that show one invoice header above a list of items, with a
 * delete action offered through the options menu and a long-press context menu. setScreen reads
 * the invoice and date from the intent, loads the header and system options, and asks the subclass
 * for its rows. bindData fills the header fields, attaches the adapter and calls the subclass's
 * initScreen. The selected row is kept both as a view and as a position; tryDelete resolves it to
 * a row and hands that row to the subclass's doDelete, and subclasses call refreshItems after
 * changing data so the list reloads and rebinds.
 */
package com.zalrafen.forms.invoicedetail;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.zalrafen.R;
import com.zalrafen.classes.ZalrafenMenuItem;
import com.zalrafen.classes.SystemOptions;
import com.zalrafen.operations.Helper;
import com.zalrafen.parents.ZalrafenForm;
import com.zalrafen.parents.ZalrafenMenu;

public abstract class ReviewParentForm extends ZalrafenForm {
	protected String Invoice;
	protected String Date;
	protected SystemOptions so;
	public boolean NewItems;
	/**
	 * Starts true; subclasses set it to false in initScreen to hide both the delete menu item and
	 * the context menu.
	 */
	protected boolean AllowDelete = true;

	private String ReadableDate;
	protected int invoiceStatus;
	private boolean URI;
	private Bundle header;

	/**
	 * Rows from loadItems, indexed by list position; tryDelete reads them through the selected
	 * position.
	 */
	private Bundle reviewItems[];
	private View selectedItem = null;
	/**
	 * -1 means no position is selected; selectedItem holds the highlighted row view.
	 */
	private int selectedPosition = -1;

	private TextView txt_hh_name;
	private TextView txt_hh_invoice;
	private TextView txt_abd;
	private TextView txt_hh_date;
	private TextView lblTitle;
	private ListView lvLines;

	protected void setScreen() {
		Bundle extras = getIntent().getExtras();

		Invoice = extras.getString("Invoice");
		Date = extras.getString("Date");
		URI = extras.getBoolean("URI");
		NewItems = extras.getBoolean("NewItems");

		String sql = "SELECT hh_healthcare, hh_account, hh_branch, hh_dept, hh_name, hh_batch, cu_NoMobileAdj, hh_status FROM rainvhhd WHERE hh_invoice='" + Invoice + "' AND hh_date='" + Date + "';";
		header = adb.getRecord(sql);
		
		// hh_status must be numeric; ReviewCopyAdds compares invoiceStatus with 0.
		invoiceStatus = Integer.parseInt(header.getString("hh_status"));

		setContentView(R.layout.reviewadjustments);

		TableLayout p = (TableLayout) findViewById(R.id.pReviewSubtotal);
		if (p!=null)
			p.setVisibility(View.GONE);

		ReadableDate = Helper.sqlDateToReadableDate(Date);

		// so is set here because the subclasses read it in initScreen.
		so = adb.getSystemOptions();
		reviewItems = loadItems();
	}
	
	protected void initializeControls() {
		lvLines = (ListView) findViewById(R.id.lvLines);
		txt_hh_name = (TextView) findViewById(R.id.txt_hh_name);
		txt_hh_invoice = (TextView) findViewById(R.id.txt_hh_invoice);
		txt_abd = (TextView) findViewById(R.id.txt_abd);
		txt_hh_date = (TextView) findViewById(R.id.txt_hh_date);
		lblTitle = (TextView) findViewById(R.id.lblTitle);
    }

	protected void startEventHandlers() {
		// Taps and keyboard selection both go through itemSelected, so only one row is highlighted
		// at a time.
		lvLines.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
				itemSelected(v, pos);
			}    		  
		});
    	
		lvLines.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				itemSelected(v, position);
			}

			public void onNothingSelected(AdapterView<?> parent) {
				clearSelection();
			}
		});
		
		// Registering the list lets a long-press open the menu built in onCreateContextMenu.
		registerForContextMenu(lvLines);
	}

	protected void bindData() {
		if (txt_hh_name != null)
			txt_hh_name.setText(header.getString("hh_name"));

		if (txt_hh_invoice != null)
			txt_hh_invoice.setText(Invoice.trim());
		
		if (txt_abd != null)
			txt_abd.setText(header.getString("hh_account") + "-" + header.getString("hh_branch") + "-" + header.getString("hh_dept"));
		
		if (txt_hh_date != null)
			txt_hh_date.setText(ReadableDate);
		
		if (lblTitle != null) {
			String title = getTitleText();
			
			if (!title.trim().equals("")) {
				lblTitle.setVisibility(View.VISIBLE);
				lblTitle.setText(title);
			}
		}
		
		// A new adapter is made on every bind, so refreshItems shows the reloaded rows; initScreen
		// runs after binding and can turn off AllowDelete.
		lvLines.setAdapter(new ReviewAdapter(this, 0, reviewItems));
		initScreen();
	}

	private void clearSelection() {
		if (selectedItem != null) {
 			// Restores the normal row background before the view is forgotten.
 			selectedItem.setBackgroundResource(R.drawable.menubackground);			
			selectedItem.setSelected(false);
			selectedItem = null;
		}
		selectedPosition = -1;
	}
	
	private void selectItem(View v, int pos) {
		v.setBackgroundColor(Color.rgb(228, 233, 239));
		selectedItem = v;
		selectedPosition = pos;
	}
	
	private void itemSelected(View v, int pos) {
		clearSelection();
		selectItem(v, pos);
	}

	protected abstract void initScreen();

	protected abstract Bundle[] loadItems();

	protected abstract View loadItemView(LayoutInflater inflater, int pos, Bundle item);

	public class ReviewAdapter extends ArrayAdapter<Bundle> {

		LayoutInflater inflater;
		
		public ReviewAdapter(Context context, int textViewResourceId, Bundle[] items) {
			super(context, textViewResourceId, items);
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public View getView(int pos, View cView, ViewGroup parent) {
			final Bundle item = getItem(pos);
			// Each call inflates a fresh view through loadItemView and ignores the recycled cView,
			// so the highlight is reapplied here from selectedPosition; otherwise a row scrolled
			// back into view would lose it.
			cView = loadItemView(inflater, pos, item);
			
			if (selectedPosition == pos) {
				selectItem(cView, pos);
			}
			else
				cView.setBackgroundResource(R.drawable.menubackground);
			
			return cView;
		}
	}

	protected abstract String getTitleText();
	
	protected abstract String getMenuPromptText();
	
	protected abstract String getNoItemSelectedPrompt();

	protected void onPrepareZalrafenMenu(ZalrafenMenu menu) {
		if (AllowDelete) {
			// When deleting is allowed, the menu is reduced to the single delete item before the
			// base class prepares it.
			menu.clearItems();
			menu.addItem(getMenuPromptText());
		}
		super.onPrepareZalrafenMenu(menu);
	}

	/**
	 * Any menu item whose text equals the delete prompt starts a delete.
	 */
	protected void onMenuItemSelected(ZalrafenMenuItem menuItem) {
		// Check to see if button was selected
		if ((menuItem.Text.equals(getMenuPromptText())))
			tryDelete();
		super.onMenuItemSelected(menuItem);
	}

	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// don't display context menu if not allowed to delete
		if (!AllowDelete)
			return;
		
		if (v.getId() == R.id.lvLines) {
			menu.add(getMenuPromptText());
		}
	}

	public boolean onContextItemSelected(MenuItem item) {
		if (item.getTitle().equals(getMenuPromptText())) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			// The long-pressed row becomes the selected position, so the delete targets it even if
			// another row was highlighted.
			selectedPosition = info.position;
			
			tryDelete();
		}
		// Returns true even for other titles, so every context item is reported as handled.
		return true;
	}
	
	private void tryDelete() {
		Bundle item = null;
		int pos = -1;

		// A selected position takes priority; otherwise the highlighted view's position is looked
		// up, and getPositionForView gives -1 when that view is no longer in the list.
		if (selectedPosition!=-1) {
			item = reviewItems[selectedPosition];
			pos = selectedPosition;
		}
		else if (selectedItem!=null) {
			pos = lvLines.getPositionForView(selectedItem);
			if (pos != -1)
				item = reviewItems[pos];
			else
				pos = -1;
		}
		
		// With neither a position nor a view, the user gets the subclass's no-selection message
		// and nothing is deleted.
		if (item == null) {
			Helper.showAlert(this, "Zalrafen Mobile", getNoItemSelectedPrompt());
			return;
		}
		
		doDelete(pos, item);
	}
	
	protected abstract void doDelete(int pos, final Bundle item);
	
	/**
	 * Clearing first keeps an old position from pointing into the newly loaded rows.
	 */
	protected void refreshItems() {
		clearSelection();
		reviewItems = loadItems();
		bindData();
	}
}
