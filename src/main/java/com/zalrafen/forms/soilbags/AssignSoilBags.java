/*
 * Links scanned soil bag barcodes to the customer and delivery unit passed in the launching
 * intent, or clears that link, by writing rows of the soil_bag table. All work starts when Enter
 * is pressed in the barcode field: onKey reads the spinner choice, validates the scan, and then
 * calls the try methods, which insert or update rows through adb. Barcodes are stored
 * right-aligned in 16 characters with "%16s", so every lookup and write pads the same way. After
 * each scan the field gets focus again, and it is cleared only once the scan has been handled.
 */
package com.zalrafen.forms.soilbags;

import android.app.AlertDialog;
import android.app.Service;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrafen.R;
import com.zalrafen.classes.SystemOptions;
import com.zalrafen.operations.Helper;
import com.zalrafen.parents.ZalrafenForm;
import com.zalrafen.widgets.ZalrafenEditText;

import java.util.Locale;

public class AssignSoilBags extends ZalrafenForm implements View.OnKeyListener {
	private TextView tvCustomerName, tvABD, tvRoute;
	private Spinner sAssignType;
	private ZalrafenEditText aetBarcode;
	private int customerId, deliveryUnitId;
	private final String ASSIGN_TYPE_ASSIGN = "Assign";
	private final String ASSIGN_TYPE_UNASSIGN = "Unassign";
	private SystemOptions so;

	@Override
	protected void setScreen() {
		setContentView(R.layout.assign_soil_bags);
		Bundle b = getIntent().getExtras();
		// Both ids scope the customer lookup and every soil_bag write made by this form.
		customerId = b.getInt("customer_id");
		deliveryUnitId = b.getInt("delivery_unit_id");
	}

	@Override
	protected void initializeControls() {
		tvCustomerName = (TextView) findViewById(R.id.asb_tv_customer_name);
		tvABD = (TextView) findViewById(R.id.asb_tv_ABD);
		tvRoute = (TextView) findViewById(R.id.asb_tv_route);

		sAssignType = (Spinner) findViewById(R.id.asb_s_assign_type);

		aetBarcode = (ZalrafenEditText) findViewById(R.id.asb_aet_barcode);
		// Only the keyboard type is set here, so onKey still checks the characters with
		// isNumericBarcode.
		aetBarcode.setRawInputType(InputType.TYPE_CLASS_NUMBER);
	}

	@Override
	protected void startEventHandlers() {
		aetBarcode.setOnKeyListener(this);
	}

	@Override
	protected void bindData() {
		// Loaded once and reused; onKey reads soil_bag_barcode_length from it.
		if (so == null)
			so = adb.getSystemOptions();

		// populate customer data
		Bundle bCustomer = getCustomerInfo();
		if (bCustomer != null) {
			if (tvCustomerName!= null) tvCustomerName.setText(bCustomer.getString("hh_name"));
			if (tvABD != null) {
				// Joins account, branch and dept with hyphens, e.g. "123-4-5"; the same text
				// appears in the assign and unassign toasts.
				String sABD = bCustomer.getString("hh_account") + "-" + bCustomer.getString("hh_branch") + "-" + bCustomer.getString("hh_dept");
				tvABD.setText(sABD);
			}
			if (tvRoute != null) tvRoute.setText(bCustomer.getString("hh_route"));
		}

		// populate spinners
		if (sAssignType != null) {
			// populate form spinner
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_entry_left_small,
					new String[]{ASSIGN_TYPE_ASSIGN, ASSIGN_TYPE_UNASSIGN});
			// The open list uses the medium entry layout, while the closed spinner uses the small
			// one.
			adapter.setDropDownViewResource(R.layout.spinner_entry_left_medium);
			sAssignType.setAdapter(adapter);
		}
	}

	@Override
	public boolean onKey(View view, int keyCode, KeyEvent event) {
		// Only an Enter key-down on the barcode field is handled; other keys and the key-up return
		// false so default handling goes on.
		if (view.getId() == R.id.asb_aet_barcode && keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
			final String sBarcode = aetBarcode.getText().toString().trim();
			// The spinner holds only the two constants, so the selected item always matches one of
			// the cases below.
			final String assignType = sAssignType.getSelectedItem().toString();
			switch (assignType) {
				// Assign
				case ASSIGN_TYPE_ASSIGN: {
					// Length is checked first, e.g. with a configured length of 10 the scan
					// "12345" fails here.
					boolean bValidSoilBag = sBarcode.length() == so.soil_bag_barcode_length;
					
					if (!bValidSoilBag) {
						Helper.showAlert(this, "Zalrafen Mobile", String.format(Locale.getDefault(), "Soil bag barcode must be %d characters.", so.soil_bag_barcode_length));
						// The text is kept, not cleared, so the user can correct the bad scan.
						resetBarcodeEditText(false);
						return true;
					}
					
					if (!isNumericBarcode(sBarcode)) {
						Helper.showAlert(this, "Zalrafen Mobile", "Soil bag barcode must contain numeric characters only.");
						resetBarcodeEditText(false);
						return true;
					}

					// Inserts a new row or reassigns an existing one, with no ownership check.
					if (!tryAssignSoilBag(sBarcode)) {
						Helper.showAlert(this, "Zalrafen Mobile", "An error occurred.");
					} else {
						Toast.makeText(this,
								String.format(Locale.getDefault(), "Soil bag %1$s assigned to customer %2$s.", sBarcode, tvABD.getText().toString()),
								Toast.LENGTH_SHORT).show();
					}

					// Cleared whether or not the write succeeded.
					resetBarcodeEditText(true);
					return true;
				}
				// Unassign
				case ASSIGN_TYPE_UNASSIGN: {
					// Unassigning needs an existing row; a missing barcode only shows an alert.
					boolean exists = isExistingSoilBag(sBarcode);

					if (exists) {
						// A bag held by a different customer, or by this customer under another
						// delivery unit, needs confirmation; a free bag or one already held here
						// is unassigned at once.
						if (isAssignedToAnotherCustomer(sBarcode)) {
							AlertDialog.Builder builder = new AlertDialog.Builder(this);
							builder.setMessage(String.format(Locale.getDefault(),
									"Soil bag %s is assigned to another customer. Would you like to unassign it?", sBarcode))
									.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											// Runs later, when Yes is tapped; sBarcode is final so
											// this handler can capture it.
											if (!tryUnassignSoilBag(sBarcode)) {
												Helper.showAlert(AssignSoilBags.this, "Zalrafen Mobile", "An error occurred.");
											} else {
												Toast.makeText(AssignSoilBags.this,
														String.format(Locale.getDefault(), "Soil bag %1$s unassigned.", sBarcode),
														Toast.LENGTH_SHORT).show();
											}
											resetBarcodeEditText(true);
										}
									})
									.setNegativeButton("No", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											resetBarcodeEditText(true);
										}
									});
							
							// Create and show the AlertDialog
							AlertDialog dialog = builder.create();
					        // show does not block, so onKey returns before the user answers; that
					        // is why each button resets the field itself.
					        dialog.show();
						} else {
							if (!tryUnassignSoilBag(sBarcode)) {
								Helper.showAlert(this, "Zalrafen Mobile", "An error occurred.");
							} else {
								Toast.makeText(this,
										String.format(Locale.getDefault(), "Soil bag %1$s unassigned from customer %2$s.", sBarcode, tvABD.getText().toString()),
										Toast.LENGTH_SHORT).show();
							}

							resetBarcodeEditText(true);
						}
					} else {
						Helper.showAlert(this, "Zalrafen Mobile", String.format(Locale.getDefault(), "Soil bag %s does not exist.", sBarcode));
						resetBarcodeEditText(true);
					}

					return true;
				}
			}
		}
		return false;
	}

	@Override
	protected boolean handleOnBackPressed() {
		// Always reports RESULT_OK with an empty intent, whatever was scanned.
		Intent resultIntent = new Intent();
		setResult(RESULT_OK, resultIntent);
		finish();
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Focuses without clearing, so partly typed text survives a pause.
		resetBarcodeEditText(false);
		
		// The keyboard is asked for 200 ms after the focus request above.
		aetBarcode.postDelayed(new Runnable() { @Override public void run() {
			InputMethodManager imm = (InputMethodManager)getSystemService(Service.INPUT_METHOD_SERVICE);
		  	imm.showSoftInput(aetBarcode, InputMethodManager.SHOW_IMPLICIT);
		} }, 200);
	}

	/**
	 * Returns null on any failure, and bindData then leaves the labels unset.
	 */
	private Bundle getCustomerInfo() {

		try {
			String sql = String.format(Locale.getDefault(),
					"SELECT hh_name, hh_account, hh_branch, hh_dept, hh_route FROM rainvhhd WHERE hh_cuid=%d", customerId);
			return adb.getRecord(sql);
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Character.isDigit also accepts Unicode digits outside 0-9; an empty string returns true.
	 */
	private boolean isNumericBarcode(String sBarcode) {
		for (char c : sBarcode.toCharArray()) {
			if (!Character.isDigit(c)) {
				return false;
			}
		}

		return true;
	}

	private boolean tryAssignSoilBag(String sBarcode) {
		try {
			boolean exists = isExistingSoilBag(sBarcode);

			if (exists) {
				updateSoilBag(sBarcode, true);
			} else {
				insertSoilBag(sBarcode);
			}
		} catch (Exception ex) {
			return false;
		}

		return true;
	}

	/**
	 * Only an exception counts as failure; an update that matches no row still returns true.
	 */
	private boolean tryUnassignSoilBag(String sBarcode) {
		try {
			updateSoilBag(sBarcode, false);
		} catch (Exception ex) {
			return false;
		}
		return true;
	}

	private boolean isExistingSoilBag(String sBarcode) {
		// padded like the stored value, quotes doubled for the SQL literal
		String sPadded = String.format(Locale.getDefault(), "%16s", sBarcode).replace("'", "''");
		String sql = String.format(Locale.getDefault(), "SELECT COUNT(*) FROM soil_bag WHERE barcode='%s'", sPadded);
		return adb.getInt(sql) > 0;
	}

	private boolean isAssignedToAnotherCustomer(String sBarcode) {
		// padded like the stored value, quotes doubled for the SQL literal
		String sPadded = String.format(Locale.getDefault(), "%16s", sBarcode).replace("'", "''");
		// Rows with customer_id 0 are unassigned and never count; a match needs a different
		// customer, or the same customer with another delivery unit.
		String sql = String.format(Locale.getDefault(),
				"SELECT COUNT(*) FROM soil_bag WHERE barcode='%s' AND customer_id<>0 AND NOT (customer_id=%d AND delivery_unit_id=%d)",
				sPadded, customerId, deliveryUnitId);
		return adb.getInt(sql) > 0;
	}

	private void updateSoilBag(String sBarcode, boolean bAssign) {
		String sCurrentDateTime = Helper.getDateTime();
		ContentValues cv = new ContentValues();
		// Unassigning writes 0 to both ids and "1900-01-01" as the in-service date; last_scan_date
		// is refreshed either way.
		cv.put("customer_id", bAssign ? customerId : 0);
		cv.put("delivery_unit_id", bAssign ? deliveryUnitId : 0);
		cv.put("in_service_date", bAssign ? sCurrentDateTime : "1900-01-01");
		cv.put("last_scan_date", sCurrentDateTime);
		// Bound arguments need no quote doubling, but the barcode is padded the same way, e.g.
		// "12345" becomes eleven spaces then "12345".
		adb.update("soil_bag", cv, "barcode=?", new String[] {String.format(Locale.getDefault(),"%16s", sBarcode)});
	}

	private void insertSoilBag(String sBarcode) {
		String sCurrentDateTime = Helper.getDateTime();
		ContentValues cv = new ContentValues();
		cv.put("rdCount", adb.getRDCount());
		// Padded so that the lookups and updates, which pad too, find this row.
		cv.put("barcode", String.format(Locale.getDefault(), "%16s", sBarcode));
		cv.put("label_scan_date", sCurrentDateTime);
		cv.put("last_scan_date", sCurrentDateTime);
		cv.put("customer_id", customerId);
		cv.put("delivery_unit_id", deliveryUnitId);
		cv.put("in_service_date", sCurrentDateTime);
		adb.insert("soil_bag", cv);
	}
	
	private void resetBarcodeEditText(boolean clear) {
		if (clear) {
			// Clearing comes before refocusing, so the next scan starts empty.
			aetBarcode.getText().clear();
		}
		aetBarcode.requestFocus();
	}
}
