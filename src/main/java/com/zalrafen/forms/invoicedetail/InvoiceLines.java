/*
 * Shows one invoice's detail lines as an expandable list in which a bundle-set line is a group row
 * and its members are child rows. setScreen reads the invoice key and status from the intent and
 * loads the header record, plus a cart record in healthcare mode. bindData later reads those
 * fields, so setScreen must run first. Taps open the InvoiceLine editor for the chosen line, and
 * long presses expand or collapse bundle groups. Expanded groups and scroll position are saved and
 * restored across pause and recreation, and a menu offers go-to-line, review screens and
 * add-new-item.
 */
package com.zalrafen.forms.invoicedetail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.zalrafen.R;
import com.zalrafen.classes.ZalrafenDecimal;
import com.zalrafen.classes.ZalrafenMenuItem;
import com.zalrafen.classes.Enumerations.CustList;
import com.zalrafen.classes.InvoiceLineObject;
import com.zalrafen.classes.SystemOptions;
import com.zalrafen.forms.wizards.addnewitemwizard.AniwMain;
import com.zalrafen.operations.Helper;
import com.zalrafen.operations.InvoiceDetailOperations;
import com.zalrafen.operations.InvoiceOperations;
import com.zalrafen.parents.ZalrafenForm;
import com.zalrafen.parents.ZalrafenMenu;
import com.zalrafen.widgets.ZalrafenEditText;

/**
 * Listens to its own list for taps, group taps, child taps and long presses; all four handlers
 * index into the same lines array that backs the adapter.
 */
public class InvoiceLines extends ZalrafenForm implements AdapterView.OnItemClickListener, ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener, AdapterView.OnItemLongClickListener{
	private InvoiceDetailOperations detailOp;
	private ExpandableListView lvLines;
	/**
	 * Backs the adapter, so a group position in the list is the index of the line in this array;
	 * it is replaced on every bindData call.
	 */
	private InvoiceLineObject[] lines;
	private InvoiceLineAdapter lAdapt;

	private TextView txt_hh_name, txt_hh_invoice, txt_abd, txt_hh_date, txtDeliveryUnit, txtBatch, txtCartNo, txtCartID;
	private SystemOptions so;
	private String Invoice, Date, CartNo, ReadableDate;
	private AlertDialog gotoDialog;
	private ZalrafenEditText txtLine;
	/**
	 * Snapshot taken in onPause and applied again in onResume; it is kept in memory only and is
	 * separate from the saved-instance bundle.
	 */
	Bundle listViewState;
	/**
	 * Static so the static adapter class can read it through InvoiceLines.PT17Highlight; every
	 * InvoiceLines instance shares it, and setScreen overwrites it on each open.
	 */
	private static boolean PT17Highlight = false;
	private boolean healthcare;
	/**
	 * cart is assigned only on the healthcare branch of setScreen; header is always assigned
	 * there.
	 */
	private Bundle header, cart;
	
	//Menu
	private static final int MENU_GOTOLINE				= 0;
	/**
	 * Menu IDs only need to be distinct from one another; the order they appear in comes from the
	 * order of addItem calls, not from these values.
	 */
	private static final int MENU_REVIEWACTIVEURI 		= 6;
	
	private static final int MENU_REVIEWADJUSTMENTS 	= 1;
	private static final int MENU_REVIEWCOPIES 			= 2;
	private static final int MENU_REVIEWSIZECHANGES 	= 3;
	private static final int MENU_REVIEWSTOPPED 		= 4;
	private static final int MENU_REVIEWINVENTORYCHANGES= 5;
	/**
	 * Also used as the request code for the add-new-item wizard, and onActivityResult tells it
	 * apart from RESULT_LINES by this value.
	 */
	private static final int MENU_ADDNEWITEM			= 7;
	private static final int MENU_REVIEWNEWITEMS		= 8;
	

	/**
	 * Request code for the InvoiceLine screen, whose result may carry a message to show and a
	 * copy-add chain to continue.
	 */
	private static final int RESULT_LINES 		= 1;
	/**
	 * Invoice status from the caller; it is forwarded to InvoiceLine and gates the add-new-item
	 * menu entries (1, 2 and 3 disable them).
	 */
	private int status;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// savedInstanceState is null on a first launch; restoreExpandedListViewState ignores a
		// null bundle, and its helpers do nothing while lvLines is unset.
		restoreExpandedListViewState(savedInstanceState);
	}
	
	@Override
	protected void setScreen() {
		Bundle b = getIntent().getExtras();
		
		Invoice = b.getString("Invoice");
		Date = b.getString("Date");
		status = b.getInt("Status");
		
		// Header fields read here are used again in bindData to fill the title views, and
		// hh_healthcare picks the layout and the cart logic.
		header = adb.getRecord("SELECT hh_healthcare, hh_account, hh_branch, hh_dept, hh_name, hh_batch FROM rainvhhd WHERE hh_invoice='" + Invoice + "' AND hh_date='" + Date + "';");
		// Only the exact string "1" turns healthcare mode on; any other value, including "0",
		// leaves it off.
		healthcare = header.getString("hh_healthcare").equals("1");
		
		// Reset to false when the extra is missing, because the static flag would otherwise keep
		// the value from a previously opened invoice.
		if(b.getString("HighlightPT17Lines") != null){
			PT17Highlight = b.getString("HighlightPT17Lines").equals("1");
		}else{
			PT17Highlight = false;
		}
		
		so = adb.getSystemOptions();
		
		// The alert wording depends on which so.cust value is set; the check uses the flag just
		// computed, so it appears once each time setScreen runs.
		if(PT17Highlight)
			Helper.showAlert(this, "Zalrafen Mobile", "There are " + ((so.cust == CustList.Morgan) ? "ASA Items":"On Demand") + " items that must be entered before accepting.");

		if(healthcare){
			setContentView(R.layout.invoicelines_healthcare);
			
			// A caller may name the cart; otherwise the lowest non-zero hd_cartNo on this invoice
			// is used, so a cart number of 0 is never picked here.
			CartNo = b.getString("CartNo");
			if(CartNo == null)
				CartNo = adb.getString("SELECT hd_cartNo FROM rainvhdt WHERE hd_invoice='" + Invoice + "' AND hd_date='" + Date + "' AND hd_cartNo <> 0 ORDER BY hd_cartNo LIMIT 1;");
			
			// The cart number is placed into the SQL without quotes, so it is compared as a
			// number; the hd_sku filter keeps only rows whose sku matches one of the two padded
			// values as they stand.
			cart = adb.getRecord("SELECT hd_msg, hd_cart FROM rainvhdt WHERE hd_invoice='" + Invoice + "' AND hd_date='" + Date + "' AND hd_cartNo=" + CartNo + " AND (hd_sku='      LBS ' OR hd_sku='      LBS+');");
		}else{
			setContentView(R.layout.invoicelines);
			// A null cart number is passed on to getInvoiceLines, so outside healthcare mode the
			// lines are not limited to one cart.
			CartNo = null;
		}
		
		ReadableDate = Helper.sqlDateToReadableDate(Date);
	}
	
	@Override
	protected void initializeControls() {
		lvLines = (ExpandableListView)findViewById(R.id.lvLines);

		txt_hh_name = (TextView)findViewById(R.id.txt_hh_name);
		txt_hh_invoice = (TextView)findViewById(R.id.txt_hh_invoice);
		txt_abd = (TextView)findViewById(R.id.txt_abd);
		txt_hh_date = (TextView)findViewById(R.id.txt_hh_date);
		txtDeliveryUnit = (TextView)findViewById(R.id.txtDeliveryUnit);
		txtBatch = (TextView)findViewById(R.id.txtBatch);
		txtCartNo = (TextView)findViewById(R.id.txtCartNo);
		txtCartID = (TextView)findViewById(R.id.txtCartID);
	}

	@Override
	protected void startEventHandlers() {
		lvLines.setOnItemClickListener(this);
		lvLines.setOnGroupClickListener(this);
		lvLines.setOnChildClickListener(this);
		lvLines.setOnItemLongClickListener(this);
	}

	@Override
	protected void bindData() {
		// Each view is null-checked because the healthcare and plain layouts do not all contain
		// the same fields; a missing view is simply skipped.
		if(txt_hh_name != null) txt_hh_name.setText(header.getString("hh_name"));
		if(txt_hh_invoice != null) txt_hh_invoice.setText(Invoice.trim());
		if(txt_abd != null) txt_abd.setText(header.getString("hh_account") + "-" + header.getString("hh_branch") + "-" + header.getString("hh_dept"));
		if(txt_hh_date != null) txt_hh_date.setText(ReadableDate);
		if(txtDeliveryUnit != null) txtDeliveryUnit.setText(cart.getString("hd_msg").trim());
		if(txtBatch != null) txtBatch.setText("Batch: " + header.getString("hh_batch"));
		if(txtCartNo != null) txtCartNo.setText("Cart " + CartNo);
		if(txtCartID != null) txtCartID.setText(cart.getString("hd_cart").trim());
		
		// Created once and reused, because bindData runs again after the add-new-item wizard
		// returns RESULT_OK.
		if(detailOp == null)
			detailOp = new InvoiceDetailOperations(adb);
		
		lvLines.setTextFilterEnabled(true);

		// The last argument is passed as an empty string. When the invoice has bundle sets, the
		// lines are reordered by sortLinesForBundleSets before the adapter sees them, so group
		// positions follow the sorted order.
		lines = detailOp.getInvoiceLines(Invoice, Date, CartNo, "");
		if (InvoiceOperations.invoiceHasBundleSets(adb, Invoice, Date)){
			lines = detailOp.sortLinesForBundleSets(lines);
		}
		
		// A new adapter is built on every bind, so reloaded lines replace the old list contents.
		lAdapt = new InvoiceLineAdapter(this, R.layout.invoicelineitem, lines, so);
		lvLines.setAdapter(lAdapt);
	}
	
	@Override
	public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
		openLineScreen(lines[pos], false, "");
	}
	
	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		openLineScreen(lines[groupPosition], false, "");
		// Returning true consumes the tap, so a plain tap on a group opens the line rather than
		// doing the default expand or collapse; expanding is left to the long press.
		return true;
	}
	
	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		// Child positions index into the parent line's BundleSetChildren, which matches how the
		// adapter's getChild builds the row.
		openLineScreen(lines[groupPosition].BundleSetChildren[childPosition], false, "");
		return true;
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// The id of a long-pressed row in an ExpandableListView is a packed position; this flag is
		// true for any group row, and whether it really has children is checked below.
		boolean hasChildren = (ExpandableListView.getPackedPositionType(id) == ExpandableListView.PACKED_POSITION_TYPE_GROUP);  

		if(hasChildren){
			int groupPos = ExpandableListView.getPackedPositionGroup(id);

			// A group with no children falls through to return false, so the long press is not
			// consumed.
			int childCount = lvLines.getExpandableListAdapter().getChildrenCount(groupPos);
			if (childCount > 0){
				if(lvLines.isGroupExpanded(groupPos))
					lvLines.collapseGroup(groupPos);
				else
					lvLines.expandGroup(groupPos);
				// Consuming the long press keeps any other long-press handling from also running
				// on a bundle group.
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Opens the line editor for a single line, which is identified by invoice, date and hd_line.
	 * With copyAdd set, the editor opens in copy-add mode for the given wearer; otherwise copy-add
	 * is explicitly set to false with an empty wearer.
	 */
	private void openLineScreen(InvoiceLineObject line, boolean copyAdd, String wearerID){
		Intent intent = new Intent(this, InvoiceLine.class);
		intent.putExtra("Invoice", Invoice);
		intent.putExtra("Date", Date);
		intent.putExtra("Line", line.hd_line);
		intent.putExtra("Status", status);
		// The cart number is sent only for healthcare lines; for other lines, CartNo is null
		// anyway.
		if(line.hh_healthcare)
			intent.putExtra("CartNo", CartNo);
		if(copyAdd){
			intent.putExtra("OpenCopyAdd", true);
			intent.putExtra("CopyAddWearer", wearerID);
		}else{
			intent.putExtra("OpenCopyAdd", false);
			intent.putExtra("CopyAddWearer", "");
		}
		
		startActivityForResult(intent, RESULT_LINES);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results from the line editor: an optional message is shown first, and then a copy-add
		// result may chain into the next line.
		if(requestCode == RESULT_LINES && data != null){
			Bundle b = data.getExtras();
			if(b != null){
				if(b.getBoolean("ShowMessage", false)){
					Helper.showAlert(this, "Zalrafen Mobile", b.getString("Message"));
				}

				if(b.getBoolean("FromCopyAdd", false)){
					final int line = b.getInt("NextLine");
					
					// A NextLine of zero or less ends the chain, with only a confirmation shown.
					if(line <= 0){
						Helper.showAlert(this, "Zalrafen Mobile", "Copy Created");
					}else{
						final String wearerID = b.getString("Wearer");
						AlertDialog.Builder ab = new AlertDialog.Builder(this);
						ab.setTitle("Zalrafen Mobile");
						ab.setMessage("Copy Created\n\nDo you wish to copy the next item?");
						ab.setPositiveButton("Yes", new DialogInterface.OnClickListener() {					
							public void onClick(DialogInterface dialog, int which) {
								// Finds the array index whose hd_line equals the requested line
								// number with a linear scan. If no line matches, pos stays -1 and
								// nothing opens. For example, with NextLine 12 and lines holding
								// hd_line 10, 11, 12, the screen opens lines[2] in copy-add mode
								// for the same wearer.
								int pos = -1;
								
								for(int i=0; i<lines.length; i++){
									if(lines[i].hd_line == line){
										pos = i;
										break;
									}
								}
								
								if(pos >= 0){
									openLineScreen(lines[pos], true, wearerID);
								}
							}
						});
						ab.setNegativeButton("No", null);
						
						ab.show();
					}
				}
			}
		}else if(requestCode == MENU_ADDNEWITEM && resultCode == Activity.RESULT_OK){
			bindData();
			setResult(RESULT_OK);
		}
		
		// The base class sees every result, including those handled above.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onPrepareZalrafenMenu(ZalrafenMenu menu) {
		// The menu is cleared and rebuilt each time it is prepared, so it always follows the
		// current healthcare flag and status.
		menu.clearItems();
		menu.addItem("Go To Line", MENU_GOTOLINE);
		
		// The review screens are offered only for non-healthcare invoices; Go To Line is always
		// offered.
		if(!healthcare){
		menu.addItem("Review Adjustments", MENU_REVIEWADJUSTMENTS);
		menu.addItem("Review Copies", MENU_REVIEWCOPIES);
		menu.addItem("Review Exchanges", MENU_REVIEWSIZECHANGES);
		menu.addItem("Review Stopped", MENU_REVIEWSTOPPED);
		menu.addItem("Review Inventory Changes", MENU_REVIEWINVENTORYCHANGES);
		menu.addItem("Review Garment Decreases", MENU_REVIEWACTIVEURI);
		}
		
		//--------Add New Item--------
		//Check Current Status
		if(so.rt_routeadd){
			boolean enableAddNew = false;
			// Add-new is enabled for any status other than 1, 2 or 3. For example, status 0 or 4
			// enables it, and status 2 disables it.
			if(status != 1 && status != 3 && status != 2){
				enableAddNew = true;
			}
			
			// When route adds are allowed, both entries are always added but may be disabled, so
			// they stay visible and greyed out rather than hidden.
			ZalrafenMenuItem item = new ZalrafenMenuItem("Add New Item");
			item.enabled = false;
			if(enableAddNew)
				item.enabled = true;
			item.ID = MENU_ADDNEWITEM;
			menu.addItem(item);
			
			ZalrafenMenuItem item2 = new ZalrafenMenuItem("Review New Items");
			item2.enabled = false;
			if(enableAddNew)
				item2.enabled = true;
			item2.ID = MENU_REVIEWNEWITEMS;
			menu.addItem(item2);
		}
		
		super.onPrepareZalrafenMenu(menu);
	}
	
	@Override
	protected void onMenuItemSelected(ZalrafenMenuItem item) {
		Intent i;
		
		switch(item.ID){
		case MENU_GOTOLINE:
			AlertDialog.Builder ad = new AlertDialog.Builder(this);
			ad.setTitle("Go To Line");

			LinearLayout llayout = new LinearLayout(this);
			llayout.setOrientation(LinearLayout.HORIZONTAL);
			TextView label = new TextView(this);
			label.setText("Line: ");
			label.setTextColor(Color.WHITE);
			llayout.addView(label);
			// Kept in a field because the OK listener reads its value after the dialog is built.
			txtLine = new ZalrafenEditText(this);
			txtLine.setText("1");
			txtLine.setInputType(InputType.TYPE_CLASS_NUMBER);
			txtLine.setSelectAllOnClick(true);
			txtLine.setSelectAllOnFocus(true);
			// Back in the edit box closes the whole dialog through gotoDialog, which is assigned
			// when the dialog is shown below, before the user can type.
			txtLine.setOnBackPressedListener(new ZalrafenEditText.OnBackPressedListener(){
				@Override
				public boolean backPressed() {
					gotoDialog.dismiss();
					return true;
				}});
			llayout.addView(txtLine);
			ad.setView(llayout);
			
			ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Turns the one-based number typed by the user into a zero-based list position
					// and clamps it to the rows shown. For example, "5" becomes 4, "0" becomes -1
					// and is raised to 0, and 99 in a 20-row list becomes 19. getCount counts the
					// flat rows shown, so rows of expanded bundle children are included.
					int val = txtLine.getIntValue()-1;
					
					if(val < 0){
						val = 0;
					}else if(val > lvLines.getCount()-1){
						val = lvLines.getCount()-1;
					}
					
					lvLines.setSelection(val);
				}
			});
			
			gotoDialog = ad.show();
			// Keeps the soft keyboard open so the number can be typed at once.
			gotoDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			break;
			
		case MENU_REVIEWADJUSTMENTS:
			i = new Intent(this, ReviewAdjustments.class);
			i.putExtra("Invoice", Invoice);
			i.putExtra("Date", Date);
			startActivity(i);
			break;
			
		case MENU_REVIEWCOPIES:
			i = new Intent(this, ReviewCopyAdds.class);
			i.putExtra("Invoice", Invoice);
			i.putExtra("Date", Date);
			startActivity(i);
			break;
			
		case MENU_REVIEWSIZECHANGES:
			i = new Intent(this, ReviewSizeChanges.class);
			i.putExtra("Invoice", Invoice);
			i.putExtra("Date", Date);
			startActivity(i);
			break;
			
		case MENU_REVIEWSTOPPED:
			i = new Intent(this, ReviewStopped.class);
			i.putExtra("Invoice", Invoice);
			i.putExtra("Date", Date);
			startActivity(i);
			break;
			
		case MENU_REVIEWINVENTORYCHANGES:
			i = new Intent(this, ReviewInventoryChanges.class);
			i.putExtra("Invoice", Invoice);
			i.putExtra("Date", Date);
			startActivity(i);
			break;
		case MENU_REVIEWACTIVEURI:
			i = new Intent(this, ReviewActiveURI.class);
			i.putExtra("Invoice", Invoice);
			i.putExtra("Date", Date);
			startActivity(i);
			break;
		
		case MENU_REVIEWNEWITEMS:
			// New items reuse the copy-adds review screen, and the NewItems extra switches its
			// mode.
			i = new Intent(this, ReviewCopyAdds.class);
			i.putExtra("Invoice", Invoice);
			i.putExtra("Date", Date);
			i.putExtra("NewItems", true);
			startActivity(i);
			break;
			
		case MENU_ADDNEWITEM:
			i = new Intent(this, AniwMain.class);
			i.putExtra("Invoice", Invoice);
			i.putExtra("Date", Date);
			// Started for a result, so a successful add comes back to onActivityResult under this
			// same code and triggers a reload.
			startActivityForResult(i, MENU_ADDNEWITEM);
			break;
		}
		// The base class is notified for every selection after the local handling.
		super.onMenuItemSelected(item);
	}
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Stores expanded groups and the first visible row so that a recreated activity can
		// restore them in onCreate and onRestoreInstanceState.
		saveExpandedListViewState(outState); 
	}
	
	@Override
	public void onPause()
	{ 
		super.onPause(); 
		 
		// A fresh bundle on each pause, so onResume always applies the most recent snapshot.
		listViewState = new Bundle(); 
		saveExpandedListViewState(listViewState); 
	} 

	@Override
	public void onResume(){
		super.onResume();
		
		if(listViewState!=null) 
			restoreExpandedListViewState(listViewState); 
	} 
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		restoreExpandedListViewState(savedInstanceState);
	}
	
	/**
	 * The two keys written here are the ones restoreExpandedListViewState looks for.
	 */
	private void saveExpandedListViewState(Bundle b){
		b.putInt("FirstVisiblePosition", saveFirstLine());
		b.putBooleanArray("GroupExpandedArray", saveExpandedLines());
	}
	
	/**
	 * Groups are expanded before scrolling because the saved first-visible position counts
	 * expanded child rows; scrolling first would land on a different row. Each key is applied only
	 * if present.
	 */
	private void restoreExpandedListViewState(Bundle b){
		if(b != null){
			if(b.containsKey("GroupExpandedArray"))
				restoreExpandedLines(b.getBooleanArray("GroupExpandedArray"));
			
			if(b.containsKey("FirstVisiblePosition"))
				scrollToLine(b.getInt("FirstVisiblePosition"));
		}
	}
	
	/**
	 * Returns null when the list does not exist yet, and putBooleanArray then stores null, which
	 * restoreExpandedLines ignores. The array length equals the current group count.
	 */
	private boolean[] saveExpandedLines(){
		boolean[] groupExpandedArray = null;
		if(lvLines != null){
			int numLines = lAdapt.getGroupCount();
			groupExpandedArray = new boolean[numLines];
			
			for(int i=0; i<numLines; i++){
				groupExpandedArray[i] = lvLines.isGroupExpanded(i);
			}
		}
		
		return groupExpandedArray;
	}
	
	private void restoreExpandedLines(boolean[] groupExpandedArray){
		if(lvLines != null && groupExpandedArray != null){
			// Any exception while expanding, such as a saved array that no longer matches the
			// reloaded lines, is swallowed, and the remaining groups stay collapsed.
			try{
				for(int i=0; i<groupExpandedArray.length; i++){
					if(groupExpandedArray[i] == true){
						lvLines.expandGroup(i);
					}
				}
			}catch(Exception ex){}
		}
	}
	
	/**
	 * Returns 0 when the list is not yet created, so a restore would scroll to the top.
	 */
	private int saveFirstLine(){
		int index = 0;
		
		if(lvLines != null)
			index = lvLines.getFirstVisiblePosition();

		return index;
	}
	
	private void scrollToLine(int scroll){
		if(lvLines != null)
			lvLines.setSelection(scroll);
	}
	
	/**
	 * Builds one row per invoice line and child rows for bundle-set members. It reads display
	 * options from so and the parent's static highlight flag. Row layout and colors are chosen per
	 * line in getLineView.
	 */
	public static class InvoiceLineAdapter extends BaseExpandableListAdapter implements SectionIndexer {
		LayoutInflater vi;
		private Integer[] lines;
		private InvoiceLineObject[] items;
		private SystemOptions so;
		private Context parentContext;

		public InvoiceLineAdapter(Context context, int textViewResourceId, InvoiceLineObject[] objects, SystemOptions so) {
			items = objects;
			parentContext = context;
			this.so= so;
			vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Section labels are 1 to n, one per line; for example, 3 lines give sections 1, 2 and
			// 3.
			lines = new Integer[items.length];
			for (int i=0;i<items.length;i++){
				lines[i] = i+1;
			}
		}

		@Override
		public Object[] getSections() {
			return lines;
		}
		
		@Override
		public int getPositionForSection(int section) {
			// Section numbers are used directly as positions, and every position reports section
			// 1.
			return section;
		}

		@Override
		public int getSectionForPosition(int position) {
			return 1;
		}
		
		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Ids are positional and hasStableIds is false, so ids are not kept for a line when
			// the list is reloaded.
			return childPosition;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return items[groupPosition].BundleSetChildren[childPosition];
		}
		
		@Override 
		public View getChildView(int gPosition, int cPosition,boolean isLastChild, View convertView, ViewGroup  parent) {
			InvoiceLineObject aItem = (InvoiceLineObject)getGroup(gPosition);
			InvoiceLineObject cItem = aItem.BundleSetChildren[cPosition];
			return getLineView(cItem, convertView, gPosition, cPosition, false);
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
		
		@Override
		public int getChildrenCount(int groupPosition) {
			// Each line's BundleSetChildren must be non-null; a line with no bundle members uses
			// an empty array and so has zero children.
			return items[groupPosition].BundleSetChildren.length;
		}

		@Override
		public Object getGroup(int groupPosition) {
			// Returns null for positions past the end instead of throwing.
			if(groupPosition > items.length-1){
				return null;
			}else{
				return items[groupPosition];
			}
		}

		@Override
		public int getGroupCount() {
			return items.length;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			return getLineView((InvoiceLineObject)getGroup(groupPosition), convertView, groupPosition, -1, isExpanded);
		}
		
		/**
		 * cPosition is -1 for a group row and the child index otherwise, and isExpanded matters
		 * only for bundle groups. convertView is not reused; a fresh view is inflated on every
		 * call.
		 */
		private View getLineView(InvoiceLineObject rep, View convertView, int gPosition, int cPosition, boolean isExpanded){
			View v;

			LayoutInflater vi = (LayoutInflater)parentContext.getSystemService(LAYOUT_INFLATER_SERVICE);
			// The first matching branch decides the layout: healthcare lines first, then the
			// so.cust values in this order. mp_show_inv selects the inventory layout only when
			// none of the earlier so.cust checks matched.
			if (rep.hh_healthcare)
				v = vi.inflate(R.layout.invoicelineitem_healthcare, null);
			else if (so.cust==CustList.Continental)
				v = vi.inflate(R.layout.invoicelineitem_continental, null);
			else if (so.cust==CustList.GeneralLinenService)
				v = vi.inflate(R.layout.invoicelineitem_general, null);
			else if (so.cust==CustList.Yosemite)
				v = vi.inflate(R.layout.invoicelineitem_yosemite, null);
			else if (so.cust==CustList.Morgan)
				v = vi.inflate(R.layout.invoicelineitem_morgan, null);
			else if (so.cust==CustList.Hughes)
				v = vi.inflate(R.layout.invoicelineitem_hughes, null);
			else if (so.cust==CustList.Universal)
				v = vi.inflate(R.layout.invoicelineitem_universal629, null);
			else if (so.cust==CustList.Eagle || so.cust==CustList.IronCity || 
					so.cust==CustList.ModelCoverall || so.cust==CustList.CrownULS || 
					so.cust==CustList.Gorman || so.mp_show_inv)
				v = vi.inflate(R.layout.invoicelineitem_inventory, null);
			else if (so.cust==CustList.BayTowel)
				v = vi.inflate(R.layout.invoicelineitem_baytowel, null);
			else
				v = vi.inflate(R.layout.invoicelineitem, null);
			
			// A child row is wrapped in a tinted RelativeLayout whose padding forms a frame around
			// the group. The first child gets top padding and the last child gets bottom padding,
			// and all children get side padding. A single child only gets the top padding, because
			// cPosition 0 matches the first branch.
			if(cPosition >= 0){
				RelativeLayout r1 = new RelativeLayout(parentContext);
				r1.setBackgroundColor(Color.parseColor("#e4e9ef"));
				RelativeLayout.LayoutParams p1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
				r1.setLayoutParams(p1);
				
				v.setBackgroundColor(Color.parseColor("#f6f8fa"));
				r1.addView(v);
				
				// After addView the line view carries RelativeLayout params created by the
				// wrapper, which is why the cast holds and the align rule can be added.
				RelativeLayout.LayoutParams p2 = (RelativeLayout.LayoutParams)v.getLayoutParams();
				p2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				if(cPosition == 0){
					r1.setPadding(20, 20, 20, 0);
				}else if(cPosition == items[gPosition].BundleSetChildren.length-1){
					r1.setPadding(20, 0, 20, 20);
				}else{
					r1.setPadding(20, 0, 20, 0);
				}
				v.setLayoutParams(p2);
				v = r1;
			}else if(rep.BundleSetChildren.length > 0 ){
				View lineView = v;
				v = vi.inflate(R.layout.invoicelineitem_bundlesetindicator, null);
				
				TextView lblBundleSetPrice = (TextView)v.findViewById(R.id.lblBundleSetPrice);
				TextView lblAmount = (TextView)v.findViewById(R.id.lblBundleAmount);
				ImageView ivBundleSetIndicator = (ImageView)v.findViewById(R.id.ivBundleSetIndicator);
				TextView lblBundleSetIndicator = (TextView)v.findViewById(R.id.lblBundleSetIndicator);
				
				TextView lblBundlePriceTitle = (TextView)v.findViewById(R.id.lblBundlePriceTitle);
				TextView lblAmountTitle = (TextView)v.findViewById(R.id.lblBundleAmtTitle);
				
				if (lblAmount != null){
					// Shows the bundle total, but its color comes from the group line's own
					// adjustedAmount sign: zero is black, below zero is red and above zero is
					// green.
					lblAmount.setText(rep.BundleSetTotalAmount().toString("#0.00"));
					  if(rep.adjustedAmount().isEqualTo(0)) 
						  lblAmount.setTextColor(Color.BLACK);
					   else if(rep.adjustedAmount().isLessThan(0)) 
						lblAmount.setTextColor(Color.RED);
					   else if(rep.adjustedAmount().isGreaterThan(0)) 
						   lblAmount.setTextColor((Color.rgb(0, 99, 0)));
					  
					  if(so.rt_disablePricingOnHandheld){
						lblAmount.setVisibility(TextView.INVISIBLE);
						if (lblAmountTitle != null) 
							lblAmountTitle.setVisibility(TextView.INVISIBLE);
					  }
					}
				
				if (lblBundleSetPrice != null){
					lblBundleSetPrice.setText(rep.BundleSetUnitPrice().toString("#0.0000"));
					
					if(so.rt_disablePricingOnHandheld){
						lblBundleSetPrice.setVisibility(TextView.INVISIBLE);
						if (lblBundlePriceTitle != null) 
							lblBundlePriceTitle.setVisibility(TextView.INVISIBLE);
					  }
					}
				
				// The arrow and hint text follow the current expanded state the list passes in.
				if(isExpanded){
					ivBundleSetIndicator.setImageResource(R.drawable.up_arrow);
					lblBundleSetIndicator.setText("Bundle set line - Hold to collapse");
				}else{
					ivBundleSetIndicator.setImageResource(R.drawable.down_arrow);
					lblBundleSetIndicator.setText("Bundle set line - Hold to expand");
				}
				
				FrameLayout f1 = (FrameLayout)v.findViewById(R.id.flPlaceHolder);
				f1.addView(lineView);
				
			}
			
			// Backgrounds are applied in sequence, and each later setBackgroundResource replaces
			// the earlier one. The notification-type checks near the end therefore win over the
			// red border and the highlights before them. For a child or bundle group, v is now the
			// wrapper, so the background goes on that wrapper.
			if(so.mp_red_sti_uri_lns && 
			  (rep.hd_type.equals("STI") || rep.hd_type.equals("URI"))){
				v.setBackgroundResource(R.drawable.stibuttonbackground);
			}
			
			// Highlights a PT-17 line that has not been changed, but only while the highlight flag
			// is on. If cf_excludeMinOnPT17Credit is true, a line whose total is 0 and whose
			// prebill amount is above 0 is not highlighted. For example, with the option on, total
			// 0 and prebill 5, all three alternatives are false and the row stays plain.
			if (InvoiceLines.PT17Highlight && rep.hd_pr_type == 17 && rep.itemChanged == false
					&& (so.cf_excludeMinOnPT17Credit == false || ZalrafenDecimal.addValues(rep.totalAmount()).isEqualTo(0) == false
						|| ZalrafenDecimal.addValues(rep.prebillAmount()).isGreaterThan(0) == false)){
				v.setBackgroundResource(R.drawable.bluebuttonbackground);
			}

			//System options set to show changes in different color
			if (rep.su_highlightChanges){
				if (rep.hd_SeaNotificationType == 9){  //seasonal item change
					v.setBackgroundResource(R.drawable.seabuttonbackground);
				}
				else if (rep.hd_SeaNotificationType == 10){  //stop change
					v.setBackgroundResource(R.drawable.stibuttonbackground);
				}
			}
			
			// The red border also sets a 5-pixel padding, which a later background change does not
			// undo.
			if (rep.mc_mobileRed == true){
				v.setBackgroundResource(R.drawable.red_border);
				v.setPadding(5, 5, 5, 5);
			}
			
			//show changes - permanent changes and seasonal changes will always show up in different color
			if (rep.hd_SeaNotificationType == 2 || rep.hd_SeaNotificationType == 3){//permanent changes
				v.setBackgroundResource(R.drawable.seabuttonbackground);
			}
			if (rep.hd_SeaNotificationType == 1 || rep.hd_SeaNotificationType == 4 || rep.hd_SeaNotificationType == 5){//stops
				v.setBackgroundResource(R.drawable.stibuttonbackground);
			}
			
			// Fields are filled by looking each view up by id; any view missing from the chosen
			// layout is skipped.
			if (v != null) {
				TextView lblLineNo = (TextView) v.findViewById(R.id.lblLineNo);
				if (lblLineNo != null){
					// Group rows are numbered from their group position, and child rows restart at
					// 1 inside each bundle. For example, the second member of group 4 shows 2.
					if(cPosition < 0)
						lblLineNo.setText(Integer.toString(gPosition+1));
					else
						lblLineNo.setText(Integer.toString(cPosition+1));
				}
	
				TextView lblWearer = (TextView) v.findViewById(R.id.lblWearer);
				if (lblWearer != null){
					// The wearer is hidden when hd_empl is blank or "0", and it is always hidden
					// on child rows.
					if(rep.hd_empl.trim().equals("") || rep.hd_empl.trim().equals("0") || cPosition >= 0)
						lblWearer.setVisibility(TextView.GONE);
					else
						lblWearer.setText(rep.getWearerLabel(so.cust));
				}
				
				TextView lblID = (TextView)v.findViewById(R.id.lblID);
				if(lblID != null){
					lblID.setText(rep.getIDLabel(so.cust));
				}
	
				TextView lblSKU = (TextView) v.findViewById(R.id.lblSKU);
				if (lblSKU != null){
					// A leading asterisk marks a line that has ei_notes.
					if (rep.ei_notes.isEmpty() == false){
						lblSKU.setText("*" + rep.getSKULabel(so.cust));
					}
					else{
						lblSKU.setText(rep.getSKULabel(so.cust));
					}
					
					// With no wearer shown, the SKU is pinned to the top and its BELOW rule is
					// removed so that it does not leave a gap where the wearer would be.
					if(rep.hd_empl.trim().equals("") || rep.hd_empl.trim().equals("0")){
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)lblSKU.getLayoutParams();
						params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
						params.addRule(RelativeLayout.BELOW, 0); //0 clears out the rule
						lblSKU.setLayoutParams(params);
					}
				}
	
				TextView lblDescription = (TextView) v.findViewById(R.id.lblDescription);
				if (lblDescription != null){
					lblDescription.setText(rep.hd_desc.trim());
					
					if(rep.hd_empl.trim().equals("") || rep.hd_empl.trim().equals("0")){
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)lblDescription.getLayoutParams();
						params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
						params.addRule(RelativeLayout.BELOW, 0); //0 clears out the rule
						lblDescription.setLayoutParams(params);
					}
				}
					
				TextView lblQuantity = (TextView) v.findViewById(R.id.lblQuantity);
				if (lblQuantity != null){
					// The "**" suffix is added only for handpicked lines under one so.cust value.
					if(rep.ei_handpicked && so.cust==CustList.Mickeys){
						lblQuantity.setText(Integer.toString(rep.getDisplayQty(so.cust)) + "**");
					} else {
						lblQuantity.setText(Integer.toString(rep.getDisplayQty(so.cust)));
					}
					  // Quantity color follows the sign of hd_adj_qty: zero is black, negative is
					  // red and positive is green.
					  if (rep.hd_adj_qty == 0) 
						   lblQuantity.setTextColor(Color.BLACK);
					   else if (rep.hd_adj_qty < 0) 
						lblQuantity.setTextColor(Color.RED);
					   else if (rep.hd_adj_qty > 0)
						   lblQuantity.setTextColor((Color.rgb(0, 99, 0)));
					
					
				}
				
				TextView lblAmtTitle = (TextView) v.findViewById(R.id.lblAmtTitle);
				if(lblAmtTitle != null && so.rt_disablePricingOnHandheld){
					lblAmtTitle.setVisibility(TextView.INVISIBLE);
				}
					
				// Unlike the bundle indicator, this shows the line's own totalAmount, while the
				// color still comes from adjustedAmount.
				TextView lblAmount = (TextView)v.findViewById(R.id.lblAmount);
				if (lblAmount != null){
					lblAmount.setText(rep.totalAmount().toString("#0.00"));
					  if(rep.adjustedAmount().isEqualTo(0)) 
						  lblAmount.setTextColor(Color.BLACK);
					   else if(rep.adjustedAmount().isLessThan(0)) 
						lblAmount.setTextColor(Color.RED);
					   else if(rep.adjustedAmount().isGreaterThan(0)) 
						   lblAmount.setTextColor((Color.rgb(0, 99, 0)));
					  
					  if(so.rt_disablePricingOnHandheld){
						lblAmount.setVisibility(TextView.INVISIBLE);
					}
				}
					
				TextView lblUnitPriceTitle = (TextView) v.findViewById(R.id.lblUnitPriceTitle);
				if(lblUnitPriceTitle != null && so.rt_disablePricingOnHandheld){
					lblUnitPriceTitle.setVisibility(TextView.INVISIBLE);
				}
					
				TextView lblUnitPrice = (TextView) v.findViewById(R.id.lblUnitPrice);
				if (lblUnitPrice != null){
					lblUnitPrice.setText(rep.hd_unit_pr.toString("#0.0000"));
					
					if(so.rt_disablePricingOnHandheld){
						lblUnitPrice.setVisibility(TextView.INVISIBLE);
					}
				}
					
				TextView lblFrequency = (TextView) v.findViewById(R.id.lblFrequency);
				if (lblFrequency != null)
					lblFrequency.setText(rep.hd_freq.trim());
					
				
				TextView lblIMD = (TextView) v.findViewById(R.id.lblIMD);
				if (lblIMD != null){
					// Shows the sum of the two IMD quantities. For example, 2 + 1 shows "3". A sum
					// of 0 shows blank under one so.cust value and "0" otherwise.
					if (so.cust==CustList.Yosemite && rep.hd_imd_qty+rep.hd_imdaqty==0){
						lblIMD.setText("");//leave IMD blank if both quantities are zero
					} else
						lblIMD.setText(Integer.toString(rep.hd_imd_qty+rep.hd_imdaqty));
				}
					
				TextView lblInventory = (TextView) v.findViewById(R.id.lblInventory);
				if (lblInventory != null){
					// One so.cust value shows ei_del1 as inventory, and every other value shows
					// hd_ras_qty.
					if (so.cust==CustList.Universal){
						lblInventory.setText(Integer.toString(rep.ei_del1));
					} else
						lblInventory.setText(Integer.toString(rep.hd_ras_qty));
					
					// For one so.cust value, the inventory figure and its title are both hidden
					// unless mp_show_inv is set.
					if (so.cust==CustList.Hughes && so.mp_show_inv == false){
						lblInventory.setVisibility(TextView.GONE);
					}
				}		
				
				TextView lblInvTitle = (TextView) v.findViewById(R.id.lblInvTitle);
				if (lblInvTitle != null){
					if (so.cust==CustList.Hughes && so.mp_show_inv == false){
						lblInvTitle.setVisibility(TextView.GONE);
					}
				}

				//soil Item (Continental)
				TextView lblSoilCap = (TextView) v.findViewById(R.id.lblSoilCap);
				if (lblSoilCap != null){
					// For one so.cust value, a zero soil cap hides the number and its title. The
					// title view is not null-checked here, so that layout must contain it.
					if(so.cust==CustList.Continental && rep.hd_soilCap == 0){
						lblSoilCap.setVisibility(TextView.GONE);
						View lblSoilCapTitle = v.findViewById(R.id.lblSoilCapTitle);
						lblSoilCapTitle.setVisibility(TextView.GONE);
					}else{
						lblSoilCap.setText(Integer.toString(rep.hd_soilCap));
					}
					
				}

				
				TextView lblPT = (TextView) v.findViewById(R.id.lblPT);
				if (lblPT != null)
					lblPT.setText("PT-" + Integer.toString(rep.hd_pr_type));
					
				// The same hd_ras_qty shown as inventory above, here with an "Inv: " prefix for
				// layouts that use this label.
				TextView lblInvLines = (TextView) v.findViewById(R.id.lblInvLines);
				if (lblInvLines != null)
					lblInvLines.setText("Inv: " + Integer.toString(rep.hd_ras_qty));
			}
			
			return v;
		}
	}
}
