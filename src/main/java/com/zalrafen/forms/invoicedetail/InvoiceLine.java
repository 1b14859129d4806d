package com.zalrafen.forms.invoicedetail;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrafen.R;
import com.zalrafen.classes.InvoiceLineObject;
import com.zalrafen.classes.SystemOptions;
import com.zalrafen.classes.ZalrafenDecimal;
import com.zalrafen.classes.ZalrafenMenuItem;
import com.zalrafen.forms.soil.GarmentVerificationEntry;
import com.zalrafen.operations.Helper;
import com.zalrafen.operations.InvoiceDetailOperations;
import com.zalrafen.operations.InvoiceOperations;
import com.zalrafen.parents.ZalrafenForm;
import com.zalrafen.parents.ZalrafenMenu;
import com.zalrafen.widgets.ZalrafenEditText;

/**
 * Line screen, opened from InvoiceLines with Invoice, Date, Line (hd_line), CartNo (healthcare
 * only), OpenCopyAdd, CopyAddWearer and the invoice's Status. It shows the line, takes its
 * delivered quantity and opens the line-level screens; a swipe moves to the next or previous
 * line of the same list, in place, so the result still goes to InvoiceLines. The result
 * carries ShowMessage/Message, or FromCopyAdd with NextLine and Wearer after a copy.
 */
public class InvoiceLine extends ZalrafenForm implements View.OnClickListener, View.OnKeyListener
{
	//region FIELDS
	private static final int REQUEST_COPYADD			= 1;
	private static final int REQUEST_SIZECHANGE			= 2;
	private static final int REQUEST_CHANGEINVENTORY	= 3;
	private static final int REQUEST_ADJUSTIMD			= 4;
	private static final int REQUEST_LINEDATES			= 5;
	private static final int REQUEST_ASSIGNBUNDLES		= 6;

	private static final int MENU_COPYADD				= 0;
	private static final int MENU_SIZECHANGE			= 1;
	private static final int MENU_STYLECHANGE			= 2;
	private static final int MENU_ACTIVEURI				= 3;
	private static final int MENU_CHANGEINVENTORY		= 4;
	private static final int MENU_ADJUSTIMD				= 5;
	private static final int MENU_REPLACEMENT			= 6;
	private static final int MENU_SPECIALINVENTORIES	= 7;
	private static final int MENU_FUTURETRANSACTIONS	= 8;
	private static final int MENU_SERVICENOTES			= 9;
	private static final int MENU_LINEDATES				= 10;
	private static final int MENU_ASSIGNBUNDLES			= 11;
	private static final int MENU_INSTALLNOTES			= 12;
	private static final int MENU_GARMENTVERIFICATION	= 13;

	private SystemOptions so;
	private InvoiceDetailOperations detailOp;
	private String Invoice, Date, CartNo;
	private int Line, Status;
	private InvoiceLineObject line;
	/**
	 * The lines in InvoiceLines' order, reloaded by bindData; swipes step through them.
	 */
	private InvoiceLineObject[] lines;
	private TextView lblLinePosition;
	private ZalrafenEditText txtQty;
	//endregion

	//region LIFE CYCLE
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// InvoiceLines opens the screen this way to copy the next item of a wearer.
		if (savedInstanceState == null && getIntent().getBooleanExtra("OpenCopyAdd", false))
			openCopyAdd(getIntent().getStringExtra("CopyAddWearer"));
	}
	//endregion

	//region SET SCREEN
	@Override
	protected void setScreen()
	{
		// The extras name the first line only; a swipe sets Line before calling this again.
		if (Invoice == null)
		{
			Bundle b = getIntent().getExtras();
			Invoice = b.getString("Invoice");
			Date = b.getString("Date");
			Line = b.getInt("Line");
			CartNo = b.getString("CartNo");
			Status = b.getInt("Status");
		}

		so = adb.getSystemOptions();
		detailOp = new InvoiceDetailOperations(adb);
		line = detailOp.getInvoiceLine(Invoice, Date, Line);

		InvoiceDetailOperations.setFrame(this, adb, so, Invoice, Date, Line, R.layout.invoiceline);
	}
	//endregion

	//region INITIALIZE CONTROLS
	@Override
	protected void initializeControls()
	{
		lblLinePosition = (TextView) findViewById(R.id.lblLinePosition);
		txtQty = (ZalrafenEditText) findViewById(R.id.txtQty);
		initGestures(null);
	}

	@Override
	protected void startEventHandlers()
	{
		txtQty.setOnKeyListener(this);
		findViewById(R.id.cmdOK).setOnClickListener(this);
	}
	//endregion

	//region BIND DATA
	@Override
	protected void bindData()
	{
		// Same list and order as InvoiceLines, which sorts bundle-set children under their
		// parents.
		lines = detailOp.getInvoiceLines(Invoice, Date, CartNo, "");
		if (InvoiceOperations.invoiceHasBundleSets(adb, Invoice, Date))
			lines = detailOp.sortLinesForBundleSets(lines);

		int pos = linePosition();
		lblLinePosition.setText(pos < 0 ? "" : "Line " + Integer.toString(pos + 1) + " of " + Integer.toString(lines.length));
		txtQty.setText(Integer.toString(line.hd_trn_qty + line.hd_adj_qty));
	}

	private int linePosition()
	{
		for (int i = 0; i < lines.length; i++)
		{
			if (lines[i].hd_line == Line)
				return i;
		}
		return -1;
	}
	//endregion

	//region SWIPE
	@Override
	protected void swipeNext()
	{
		moveTo(true);
	}

	@Override
	protected void swipePrevious()
	{
		moveTo(false);
	}

	private void moveTo(boolean forward)
	{
		int pos = linePosition();
		int next = pos + (forward ? 1 : -1);

		if (pos < 0 || next < 0 || next >= lines.length)
		{
			Toast.makeText(this, forward ? "This is the last line" : "This is the first line", Toast.LENGTH_SHORT).show();
			return;
		}
		showLine(lines[next].hd_line);
	}

	/**
	 * Rebuilds the screen for another line, or for the same line after it changed. The frame
	 * layout is added to base_container, so the old one is removed first.
	 */
	private void showLine(int hd_line)
	{
		Line = hd_line;

		((FrameLayout) findViewById(R.id.base_container)).removeAllViews();
		setScreen();
		initializeControls();
		startEventHandlers();
		bindData();
	}
	//endregion

	//region DELIVERED QUANTITY
	/**
	 * Enter, let go, takes the typed quantity as OK does.
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event)
	{
		if (keyCode != KeyEvent.KEYCODE_ENTER)
			return false;
		if (event.getAction() == KeyEvent.ACTION_UP)
			onClick(v);
		return true;
	}

	/**
	 * Prices the typed quantity as the line's adjustment from its prebilled quantity, marks it
	 * entered and rolls it up to the stop. An invoice no longer open, a route or customer without
	 * handheld adjustments, or a line whose supergroup takes none, keeps its quantity.
	 */
	@Override
	public void onClick(View v)
	{
		if (Status != 0 || line.su_NoMobileAdj || !InvoiceDetailOperations.canAdjustInvoice(so, adb, Invoice, Date))
		{
			Helper.showAlert(this, "Zalrafen Mobile", "Adjustments for this line cannot be made");
			bindData();
			return;
		}
		line.delEntered = true;
		detailOp.adjustLine(line, txtQty.getIntValue(), true, true);
		showLine(Line);
	}
	//endregion

	//region MENU
	@Override
	protected void onPrepareZalrafenMenu(ZalrafenMenu menu)
	{
		menu.clearItems();

		if (so.rt_wo)
			menu.addItem("Copy/Add", MENU_COPYADD);
		if (so.rt_sizeChange)
			menu.addItem("Size Change", MENU_SIZECHANGE);
		if (so.rt_stylechange)
			menu.addItem("Style Change", MENU_STYLECHANGE);
		if (so.rt_activeURI)
			menu.addItem("Garment Decrease", MENU_ACTIVEURI);
		if ((so.rt_ChangeInv || so.rt_ChangeStopInv) && line.su_AllowInvAdj)
			menu.addItem("Change Inventory", MENU_CHANGEINVENTORY);
		if (so.rt_imd)
			menu.addItem("Adjust IMD", MENU_ADJUSTIMD);
		if (so.rt_add_rc)
			menu.addItem("Add Replacement", MENU_REPLACEMENT);
		menu.addItem("Special Inventories", MENU_SPECIALINVENTORIES);
		menu.addItem("Future Transactions", MENU_FUTURETRANSACTIONS);
		if (so.rt_serviceNotes)
			menu.addItem("Service Notes", MENU_SERVICENOTES);
		menu.addItem("Holdout Dates", MENU_LINEDATES);
		if (so.rt_ChippedLinen && line.CanAssignBundles())
			menu.addItem("Assign Bundles", MENU_ASSIGNBUNDLES);
		if (line.ei_notes != null && !line.ei_notes.trim().equals(""))
			menu.addItem("Install Notes", MENU_INSTALLNOTES);
		if (so.rt_GarmentVerification)
			menu.addItem("Garment Verification", MENU_GARMENTVERIFICATION);

		super.onPrepareZalrafenMenu(menu);
	}

	@Override
	protected void onMenuItemSelected(ZalrafenMenuItem item)
	{
		Intent i;

		switch (item.ID)
		{
			case MENU_COPYADD:
				openCopyAdd("");
				break;
			case MENU_SIZECHANGE:
				openSizeChange(SizeChange.class, true, false);
				break;
			case MENU_STYLECHANGE:
				openSizeChange(SizeChange.class, true, true);
				break;
			case MENU_ACTIVEURI:
				openSizeChange(ActiveURI.class, false, false);
				break;
			case MENU_CHANGEINVENTORY:
				// On-demand (price type 17) lines count their inventory in hd_inventory, the rest
				// in hd_ras_qty, as ChangeInventory itself checks.
				boolean onDemand = line.hd_pr_type == 17;
				i = lineIntent(ChangeInventory.class);
				i.putExtra("Inventory", onDemand ? line.hd_inventory : line.hd_ras_qty);
				i.putExtra("FutureOnly", !so.rt_ChangeInv);
				i.putExtra("TC", line.hd_invadjtc);
				i.putExtra("Qty", line.hd_inv_adj);
				i.putExtra("ChangeDate", line.hd_invadjdte);
				i.putExtra("OnDemand", onDemand);
				startActivityForResult(i, REQUEST_CHANGEINVENTORY);
				break;
			case MENU_ADJUSTIMD:
				i = lineIntent(AdjustIMD.class);
				i.putExtra("IMD", line.hd_imd_qty + line.hd_imdaqty);
				startActivityForResult(i, REQUEST_ADJUSTIMD);
				break;
			case MENU_REPLACEMENT:
				startActivity(lineIntent(AddReplacementLine.class));
				break;
			case MENU_SPECIALINVENTORIES:
				startActivity(lineIntent(SpecialInventories.class));
				break;
			case MENU_FUTURETRANSACTIONS:
				startActivity(lineIntent(FutureTransactions.class));
				break;
			case MENU_SERVICENOTES:
				startActivity(lineIntent(LineServiceNotes.class));
				break;
			case MENU_LINEDATES:
				i = new Intent(this, LineDatePrompts.class);
				i.putExtra("tc_future", false);
				i.putExtra("Date", Date);
				i.putExtra("ei_holdout", line.ei_holdout);
				i.putExtra("CallFrom", MENU_LINEDATES);
				startActivityForResult(i, REQUEST_LINEDATES);
				break;
			case MENU_ASSIGNBUNDLES:
				i = lineIntent(AssignBundles.class);
				i.putExtra("Desc", line.hd_desc);
				i.putExtra("Wearer", line.hd_empl);
				i.putExtra("CustomerName", line.hh_name);
				i.putExtra("Prebill", line.hd_trn_qty + line.hd_adj_qty);
				startActivityForResult(i, REQUEST_ASSIGNBUNDLES);
				break;
			case MENU_INSTALLNOTES:
				i = new Intent(this, InstallNotes.class);
				i.putExtra("Note", line.ei_notes);
				startActivity(i);
				break;
			case MENU_GARMENTVERIFICATION:
				startActivity(lineIntent(GarmentVerificationEntry.class));
				break;
		}
		super.onMenuItemSelected(item);
	}

	/**
	 * The line key plus the item keys the line screens read. Duid goes as an int here; the size
	 * change screens read it as a string.
	 */
	private Intent lineIntent(Class<?> screen)
	{
		Intent i = new Intent(this, screen);
		i.putExtra("Invoice", Invoice);
		i.putExtra("Date", Date);
		i.putExtra("Line", Line);
		i.putExtra("Cuid", line.hh_cuid);
		i.putExtra("Duid", line.hd_duid);
		i.putExtra("Empl", line.hd_empl);
		i.putExtra("SKU", line.hd_sku);
		i.putExtra("SizeA", line.hd_size_a);
		i.putExtra("SizeB", line.hd_size_b);
		i.putExtra("ItemID", line.hd_ItemID);
		return i;
	}

	private void openCopyAdd(String wearer)
	{
		Intent i = new Intent(this, CopyAdd.class);
		i.putExtra("Invoice", Invoice);
		i.putExtra("Date", Date);
		i.putExtra("Line", Line);
		i.putExtra("Wearer", wearer);
		startActivityForResult(i, REQUEST_COPYADD);
	}

	/**
	 * SizeChange (size or style) and ActiveURI take the same extras.
	 */
	private void openSizeChange(Class<?> screen, boolean sizeChangeScreen, boolean styleChange)
	{
		Intent i = lineIntent(screen);
		i.putExtra("Duid", Integer.toString(line.hd_duid));
		i.putExtra("rdCount", adb.getRDCount());
		if (sizeChangeScreen)
		{
			i.putExtra("StyleChange", styleChange);
			i.putExtra("ActiveURI", false);
		}
		startActivityForResult(i, REQUEST_SIZECHANGE);
	}
	//endregion

	//region RESULTS
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode)
		{
			case REQUEST_COPYADD:
				if (resultCode == RESULT_OK && data != null)
				{
					// InvoiceLines offers to copy NextLine for the same wearer.
					Intent result = new Intent();
					result.putExtra("FromCopyAdd", true);
					result.putExtra("NextLine", data.getIntExtra("NextLine", -1));
					result.putExtra("Wearer", data.getStringExtra("Wearer"));
					setResult(RESULT_OK, result);
					finish();
				}
				else if (getIntent().getBooleanExtra("OpenCopyAdd", false))
				{
					// Opened only to copy, so a cancelled copy goes straight back to the list.
					finish();
				}
				break;

			case REQUEST_SIZECHANGE:
				if (data == null || data.getStringExtra("Message") == null)
					break;
				if (resultCode == RESULT_OK)
				{
					// A created request is reported by InvoiceLines.
					Intent result = new Intent();
					result.putExtra("ShowMessage", true);
					result.putExtra("Message", data.getStringExtra("Message"));
					setResult(RESULT_OK, result);
					finish();
				}
				else
					Helper.showAlert(this, "Zalrafen Mobile", data.getStringExtra("Message"));
				break;

			case REQUEST_CHANGEINVENTORY:
				// ChangeInventory saved the change itself.
				if (resultCode == RESULT_OK)
					showLine(Line);
				break;

			case REQUEST_ADJUSTIMD:
				if (resultCode == RESULT_OK && data != null)
				{
					// The adjustment is the difference from the prebilled IMD quantity, priced at
					// the line's unit price.
					line.hd_imdaqty = data.getIntExtra("NewIMD", line.hd_imd_qty + line.hd_imdaqty) - line.hd_imd_qty;
					line.hd_imdaamt = ZalrafenDecimal.multiplyValues(line.hd_unit_pr, line.hd_imdaqty).round(2);
					line.recalculateSalesTax(so);
					// Rolling up carries the new amount into the header totals and charges.
					detailOp.saveLineChanges(line, false, false, false, true);
					showLine(Line);
				}
				break;

			case REQUEST_LINEDATES:
				if (resultCode == RESULT_OK && data != null)
				{
					// Dates of steps not shown come back null and leave the line's value as is.
					if (data.getStringExtra("HoldoutDate") != null)
						line.ei_holdout = data.getStringExtra("HoldoutDate");
					if (data.getStringExtra("SoilPullDate") != null)
						line.hd_soilPull = data.getStringExtra("SoilPullDate");
					if (data.getStringExtra("DueDate") != null)
						line.hd_due = data.getStringExtra("DueDate");
					detailOp.saveLineChanges(line, false, false, false, false);
					showLine(Line);
				}
				break;

			case REQUEST_ASSIGNBUNDLES:
				if (data != null && data.getBooleanExtra("Changed", false))
					showLine(Line);
				break;
		}
	}
	//endregion
}
