/*
 * Edits the id and gross weight of one numbered cart for a customer and delivery unit, saved as a
 * row of UnloadCarts keyed by cuid, duid and cart number. Intent values are held in fields, which
 * bindData copies into the edit boxes on each resume and onPause copies back. Done or Back checks
 * the cart id, saves, and returns RESULT_OK. Cancel deletes the cart's items only if the cart row
 * was never saved, then returns RESULT_CANCELED. The Items entry saves first and opens
 * UnloadCartsItems for the same cart.
 */
package com.zalrafen.forms.unloadcarts;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.zalrafen.R;
import com.zalrafen.classes.ZalrafenMenuItem;
import com.zalrafen.classes.SystemOptions;
import com.zalrafen.parents.ZalrafenForm;
import com.zalrafen.parents.ZalrafenMenu;
import com.zalrafen.widgets.ZalrafenEditText;

import java.util.List;

public class UnloadCart extends ZalrafenForm {

	/**
	 * CUID and DUID are concatenated into SQL unquoted, so they are used as numeric literals.
	 */
	private String CUID;
	private String DUID;
	private String CustomerName;
	private String DUName;
	private String Cart;
	private String GrossWeight;
	
	private SystemOptions so;
	/**
	 * Tells apart carts of the same customer and delivery unit and is part of the UnloadCarts key.
	 */
	private int CartNo;
	private boolean AddCart;
	
	private TextView CUNameView;
	private TextView DUNameView;
	private ZalrafenEditText CartEdit;
	private ZalrafenEditText GrossWeightEdit;
	private AlertDialog dialog;
	private List<Bundle> cartList;
	private Bundle[] tempCarts;
	
	@Override
	protected void setScreen() {
		so = adb.getSystemOptions();
		Bundle b = getIntent().getExtras();
		CUID = b.getString("CUID");
		DUID = b.getString("DUID");
		CustomerName = b.getString("CustomerName");
		DUName = b.getString("DUName");
		Cart = b.getString("Cart");
		CartNo = b.getInt("CartNo");
		GrossWeight = b.getString("GrossWeight");
		AddCart = b.getBoolean("AddCart");
		setContentView(R.layout.unloadcarts_cart);
	}

	@Override
	protected void initializeControls() {
		CUNameView = (TextView) findViewById(R.id.UnloadCartsCUName);
		DUNameView = (TextView) findViewById(R.id.UnloadCartsDUName);
		CartEdit = (ZalrafenEditText) findViewById(R.id.UnloadCartsEditCart);
		GrossWeightEdit = (ZalrafenEditText) findViewById(R.id.UnloadCartsEditWeight);
	}

	@Override
	protected void startEventHandlers() {
		
	}

	@Override
	protected void bindData() {
		if (CUNameView != null)
		CUNameView.setText(CustomerName);
		if (DUNameView != null)
		DUNameView.setText(DUName);
		// A blank cart id takes focus; otherwise the weight takes focus unless it is "0", e.g.
		// cart "A12" with weight "0" requests neither.
		boolean cartBlankCheck = true;
		if (CartEdit != null){
			CartEdit.setText(Cart);
			if (Cart.trim().equals("")) {
				CartEdit.requestFocus();
				CartEdit.selectAll();
				cartBlankCheck = false;
			}
		}
		if (GrossWeightEdit != null) {
			GrossWeightEdit.setText(GrossWeight);
			if (!GrossWeightEdit.getText().toString().equals("0") && cartBlankCheck){
				GrossWeightEdit.requestFocus();
				GrossWeightEdit.selectAll();
			}
		}
	}

	@Override
	protected void onPrepareZalrafenMenu(ZalrafenMenu menu) {
		super.onPrepareZalrafenMenu(menu);
		menu.clearItems();
		menu.addItem("Done");
		menu.addItem("Cancel");
		String sql = "SELECT hd_exchangeCart FROM rainvhhd " + 
					 "INNER JOIN rainvhdt ON hh_invoice=hd_invoice AND hh_date=hd_date " + 
					 "WHERE hh_cuid=" + CUID + " " + 
					 "AND hd_duid=" + DUID + " " +
					 "AND hh_healthcare=1";
		Bundle[] itemsList = adb.getRecords(sql);
		// Only the first matching detail row decides whether Items is offered.
		if (itemsList.length > 0) {
			if (itemsList[0].get("hd_exchangeCart") != null){
				// The flag is parsed as an integer, and only 1 adds the Items entry.
				if (Integer.parseInt(itemsList[0].getString("hd_exchangeCart")) == 1){
					menu.addItem("Items");
				}
			}
		}
	}

	@Override
	protected void onMenuItemSelected(ZalrafenMenuItem item) {
		super.onMenuItemSelected(item);
		
		// The three texts differ, so at most one of these branches runs.
		if (item.Text.equals("Done")) {
			pressBack();
		}

		if (item.Text.equals("Items")) {
			OpenItemsScreen();
		}
		
		if (item.Text.equals("Cancel")) {
			exitCancel();
		}
	}
	
	@Override
	protected boolean handleOnBackPressed() {
		pressBack();
		return true;
	}
	
	/**
	 * Blank check comes first, and it also turns an empty weight into "0" before the duplicate
	 * check and the save.
	 */
	private void pressBack(){
		if (!validateBack()) {
			promptForIssue("Cart ID required.");
			return;
		}else if (duplicateCart()) {
			promptForIssue("Cart with this ID already exists.");
			return;
		}
		exitOk();
	}
	
	private void promptForIssue(String Message) {
		// Replaces any earlier dialog held in the field.
		dialog = new AlertDialog.Builder(this).create();
		dialog.setTitle("Zalrafen Mobile");
		dialog.setMessage(Message);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", 
		    new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
			    	// Both issues concern the cart id, so OK returns focus to that field.
			    	CartEdit.requestFocus();
			    	CartEdit.selectAll();
		        }
		    });
		dialog.show();
	}
	
	private void exitOk() {
		SaveCart();
		setResult(RESULT_OK, new Intent());
		finish();
	}
	
	/**
	 * Inserts the row if this cart number has none, otherwise updates its cart id and weight; the
	 * trimmed values are then copied back into the fields.
	 */
	private void SaveCart() {
		String sql = "SELECT uc_CartNo FROM UnloadCarts " + 
					 "WHERE uc_cuid=" + CUID;
		sql = sql + " AND uc_duid=" + DUID;
		sql = sql + " AND uc_CartNo=" + CartNo;
		Bundle[] itemsList = adb.getRecords(sql);
		if (itemsList.length == 0) {
			ContentValues cv = new ContentValues();
			cv.put("rdCount", adb.getRDCount());
			// The route date is stored as a string.
			cv.put("uc_date", String.valueOf(adb.getRouteDate()));
			cv.put("uc_cuid", CUID);
			cv.put("uc_duid", DUID);
			cv.put("uc_CartNo", CartNo);
			cv.put("uc_cart", CartEdit.getText().toString().trim());
			cv.put("uc_GrossWeight", GrossWeightEdit.getText().toString().trim());
			adb.insert("UnloadCarts", cv);
		} else {
			ContentValues cv = new ContentValues();
			cv.put("uc_cart", CartEdit.getText().toString().trim());
			cv.put("uc_GrossWeight", GrossWeightEdit.getText().toString().trim());
			adb.update("UnloadCarts", cv, "uc_cuid=? AND uc_duid=? AND uc_CartNo=?",
					new String[] {CUID, DUID, String.valueOf(CartNo)});
		}
		Cart = CartEdit.getText().toString().trim();
		GrossWeight = GrossWeightEdit.getText().toString().trim();
	}
	
	private boolean validateBack(){
		if (CartEdit.getText().toString().trim().equals("")) {
			return false;
		}
		if (GrossWeightEdit.getText().toString().trim().equals("")) {
			// An empty weight is saved as "0".
			GrossWeightEdit.setText("0");
		}
		return true;
	}
	
	private boolean duplicateCart(){
		String sql = "SELECT uc_cart FROM UnloadCarts WHERE uc_cuid=" + CUID;
		sql = sql + " AND uc_duid=" + DUID;
		// The cart's own number is excluded so saving its current id again is not a duplicate,
		// e.g. with carts 1 "A" and 2 "B", changing cart 2 to "A" matches.
		sql = sql + " AND uc_CartNo <> " + CartNo;
		for (Bundle b: adb.getRecords(sql)) {
			if (CartEdit.getText().toString().trim().equals(b.getString("uc_cart").trim())) {
				return true;
			}
		}
		return false;
	}
	
	private void deleteItems(){
		String sql = "SELECT uc_CartNo FROM UnloadCarts WHERE uc_cuid=" + CUID;
		sql = sql + " AND uc_duid=" + DUID;
		sql = sql + " AND uc_CartNo=" + CartNo;
		Bundle[] itemsList = adb.getRecords(sql);
		// Items are deleted only when no UnloadCarts row exists for this cart number, that is,
		// when it was never saved; saved carts keep their items.
		if (itemsList.length == 0) {
			sql = "DELETE FROM UnloadItems " + 
					"WHERE ui_cuid=" + CUID;
					sql = sql + " AND ui_duid=" + DUID;
					sql = sql + " AND ui_CartNo=" + CartNo;
			adb.execSQL(sql);
		}
	}
	
	private void exitCancel() {
		deleteItems();
		setResult(RESULT_CANCELED, new Intent());
		finish();
	}
	
	@Override
	protected void onPause() {
		// Copies are untrimmed, so onResume restores exactly what was typed.
		if (CartEdit != null)
		Cart = CartEdit.getText().toString();
		if (GrossWeightEdit != null)
		GrossWeight = GrossWeightEdit.getText().toString();
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		// Refills the controls from the fields saved in onPause before the base resume runs.
		bindData();
		super.onResume();
	}
	
	private void OpenItemsScreen(){
		if (!validateBack()) {
			promptForIssue("Cart ID required.");
			return;
		}else if (duplicateCart()) {
			promptForIssue("Cart with this ID already exists.");
			return;
		}
		// Saving first means the cart row exists, so a later Cancel keeps the items entered on the
		// next screen.
		SaveCart();
		Intent i = new Intent(this, UnloadCartsItems.class);
		i.putExtra("CUID", CUID);
		i.putExtra("DUID", DUID);
		i.putExtra("CustomerName", CustomerName);
		i.putExtra("DUName", DUName);
		i.putExtra("CartNo", CartNo);
		startActivityForResult(i, RESULT_OK);
	}
}
