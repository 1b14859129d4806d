/*
 * Edits the clean count of one item in one cart. setScreen reads the unit, cart, item and current
 * count from the intent extras and builds the item text; bindData shows them with the count
 * selected. OK parses the entry, writes it to UnloadItems by update or insert, then returns
 * RESULT_OK.
 */
package com.zalrafen.forms.unloadcarts;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalrafen.R;
import com.zalrafen.operations.Helper;
import com.zalrafen.parents.ZalrafenForm;
import com.zalrafen.widgets.ZalrafenEditText;

/**
 * Clean count of one item of a cart. OK saves UnloadItems.ui_CleanCount for the cart's item number
 * and returns RESULT_OK; Back leaves without saving.
 */
public class UnloadCartsItem extends ZalrafenForm {

	private String CUID;
	private String DUID;
	private String CustomerName;
	private String DUName;
	private String ItemText;
	private int CartNo;
	private int ItemNo;
	/**
	 * Starts as the passed count and is replaced by the parsed entry on OK.
	 */
	private int CleanCount;

	private TextView CUNameView;
	private TextView DUNameView;
	private TextView ItemView;
	private ZalrafenEditText CleanCountEdit;
	private Button OkButton;

	@Override
	protected void setScreen() {
		Bundle b = getIntent().getExtras();
		CUID = b.getString("CUID");
		DUID = b.getString("DUID");
		CustomerName = b.getString("CustomerName");
		DUName = b.getString("DUName");
		CartNo = b.getInt("CartNo");
		ItemNo = b.getInt("ItemNo");
		CleanCount = b.getInt("CleanCount");
		// Each of these five extras must be present, since every one is trimmed. Empl, SKU and
		// both sizes are joined by spaces, with Desc on a second line.
		ItemText = b.getString("Empl").trim() + " " + b.getString("SKU").trim() + " " + b.getString("SizeA").trim() + " " + b.getString("SizeB").trim() + "\n" + b.getString("Desc").trim();
		setContentView(R.layout.unloadcarts_cleancount);
	}

	@Override
	protected void initializeControls() {
		CUNameView = (TextView) findViewById(R.id.UnloadCartsCUName);
		DUNameView = (TextView) findViewById(R.id.UnloadCartsDUName);
		ItemView = (TextView) findViewById(R.id.UnloadCartsItemText);
		CleanCountEdit = (ZalrafenEditText) findViewById(R.id.UnloadCartsEditCleanCount);
		OkButton = (Button) findViewById(R.id.cmdOk);
	}

	@Override
	protected void startEventHandlers() {
		OkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exitOk();
			}
		});
	}

	@Override
	protected void bindData() {
		CUNameView.setText(CustomerName);
		DUNameView.setText(DUName);
		// Trimmed again, so an empty Empl leaves no leading space.
		ItemView.setText(ItemText.trim());
		CleanCountEdit.setText(String.valueOf(CleanCount));
		CleanCountEdit.requestFocus();
		// With the count selected, typing replaces it instead of appending.
		CleanCountEdit.selectAll();
	}

	private void exitOk() {
		String text = CleanCountEdit.getText().toString().trim();
		try {
			// A blank entry means 0. Text such as "abc", "1.5" or a value above 2147483647 shows
			// the alert and keeps the screen open, with nothing saved.
			CleanCount = text.equals("") ? 0 : Integer.parseInt(text);
		} catch (NumberFormatException e) {
			Helper.showAlert(this, "Zalrafen Mobile", "Please enter a valid clean count.");
			return;
		}
		// Saved before setResult and finish, so the caller sees the new count once it gets
		// RESULT_OK.
		SaveCleanCount();
		setResult(RESULT_OK, new Intent());
		finish();
	}

	/**
	 * UnloadCartsItems matches saved counts by item number, so the row is keyed on the cart and
	 * ItemNo; it is inserted the first time the item is counted.
	 */
	private void SaveCleanCount() {
		String[] key = new String[] {CUID, DUID, String.valueOf(CartNo), String.valueOf(ItemNo)};
		ContentValues cv = new ContentValues();
		cv.put("ui_CleanCount", CleanCount);
		// update returns the number of rows changed; 0 means no row has this key yet. The key
		// columns are then added to the same values, so the insert writes the count with its key.
		if (adb.update("UnloadItems", cv, "ui_cuid=? AND ui_duid=? AND ui_CartNo=? AND ui_ItemNo=?", key) == 0) {
			cv.put("ui_cuid", CUID);
			cv.put("ui_duid", DUID);
			cv.put("ui_CartNo", CartNo);
			cv.put("ui_ItemNo", ItemNo);
			adb.insert("UnloadItems", cv);
		}
	}
}
