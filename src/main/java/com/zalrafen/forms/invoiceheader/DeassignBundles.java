/*
 * Lets the user take bundles off an invoice by scanning barcodes or long-pressing rows, and writes
 * those changes back when the user confirms. getAssignedBundles loads the invoice's bundles into
 * assignedBundles, which backs bundleAdapter. Scans and long presses only flip each BundleObject's
 * enabled flag, so the list repaints grey and the database is untouched until
 * saveDeassignedBundles. OK, Cancel and Back all check deassignmentsMade to decide whether to
 * save, confirm or just leave. Both exits return the deassignedSkus list in the result Intent.
 */
package com.zalrafen.forms.invoiceheader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrafen.R;
import com.zalrafen.classes.ZalrafenMenuItem;
import com.zalrafen.classes.SystemOptions;
import com.zalrafen.parents.ZalrafenForm;
import com.zalrafen.parents.ZalrafenMenu;

import java.util.ArrayList;

public class DeassignBundles extends ZalrafenForm {
	private SystemOptions so;

	private int cuid;
	private String customerName, invoice, invoiceDate;
	private EditText etGID;
	private TextView tvCustomerName, tvInvoice, tvBundleBarcode, tvBundleScanMessage;
	private ListView lvAssignedBundles;
	private BundleAdapter bundleAdapter;
	/**
	 * Filled once, from the query in getAssignedBundles. The adapter wraps this same list, so
	 * changing a flag on an element here shows on the next notifyDataSetChanged.
	 */
	private ArrayList<BundleObject> assignedBundles = new ArrayList<BundleObject>();
	/**
	 * Only saveDeassignedBundles adds to this list, one entry per saved bundle, so a SKU shared by
	 * two bundles appears twice.
	 */
	private ArrayList<String> deassignedSkus = new ArrayList<String>();
	
	@Override
	public void setScreen() {
		so = adb.getSystemOptions();
		
		// invoice and invoiceDate must be read before getAssignedBundles runs at the end of this
		// method, because they are its query arguments.
		Bundle b = getIntent().getExtras();
		customerName = b.getString("CustomerName");
		invoice = b.getString("Invoice");
		invoiceDate = b.getString("InvoiceDate");
		cuid = b.getInt("Cuid");
		
		setContentView(R.layout.chippedlinenbundlescans);
		getAssignedBundles();
	}

	@Override
	public void initializeControls() {
		tvCustomerName = (TextView) findViewById(R.id.lblMessage2);
		tvInvoice = (TextView) findViewById(R.id.lblMessage3);
		findViewById(R.id.lblMessage4).setVisibility(View.GONE);
		findViewById(R.id.lblMessage5).setVisibility(View.GONE);
		
		etGID = (EditText) findViewById(R.id.txtGID);
		// A numeric keyboard and an 8-character limit; the limit matches the width the Enter
		// handler pads entries to.
		etGID.setRawInputType(InputType.TYPE_CLASS_NUMBER);
		InputFilter[] filterArray = new InputFilter[1];
		filterArray[0] = new InputFilter.LengthFilter(8);
		etGID.setFilters(filterArray);
		
		tvBundleScanMessage = (TextView) findViewById(R.id.lblMessage);
		tvBundleBarcode = (TextView) findViewById(R.id.lblBundleID);
		findViewById(R.id.lblQuantities).setVisibility(View.GONE);
		
		lvAssignedBundles = (ListView) findViewById(R.id.lvBundles);
	}

	@Override
	public void startEventHandlers() {
		etGID.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Acts only on the Enter key-up event, so one press is handled once rather than on
				// both down and up.
				if ((v.getId() == etGID.getId()) && keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
					try {
						String enteredBundle = etGID.getText().toString().trim();
						
						// A blank entry returns without changing the field or showing a dialog.
						if (enteredBundle.equals("")) {
							return false;
						}
						
						// Left-pads with zeros to 8 digits so the entry matches stored barcodes,
						// e.g. "1234" takes "00000000".substring(4) = "0000" and becomes
						// "00001234".
						if (enteredBundle.length() < 8) {
							String padding = "00000000";
							String paddedBundle = padding.substring(enteredBundle.length()) + enteredBundle;
							enteredBundle = paddedBundle;
						}
						
						etGID.setText(enteredBundle);
						
						// Searches only this invoice's bundles; getBundleObjectInList trims each
						// stored barcode before comparing it with the padded entry.
						BundleObject bundleObjectInList = getBundleObjectInList(enteredBundle);
						
						if (bundleObjectInList == null) {
							String message = "Bundle " + enteredBundle;
							// The bundle is not on this invoice, so the table is queried for any
							// row with a nonzero lb_cuid to explain why.
							BundleObject assignedBundle = getAssignedBundleObjectNotInList(enteredBundle);
							
							if (assignedBundle != null) {
								// If the same customer holds the bundle with status "O" and a
								// blank invoice, the message says so. Any other status for this
								// customer leaves the message as just "Bundle <barcode>".
								if (cuid == assignedBundle.cuid) {
									if (assignedBundle.status.equals("O") && assignedBundle.invoice.equals("")) {
										message += " previously assigned to this customer, unable to deassign.";
									}
								}
								else {
									// customerName comes from a LEFT OUTER JOIN and can be null
									// when no rainvhhd row matches, hence the null check.
									message = message + " assigned to customer " + (assignedBundle.customerName == null ? "" : assignedBundle.customerName.trim()) + ".";
								}
							}
							else {
								message += " could not be found.";
							}
							
							AlertDialog.Builder adbBundleNotInList = new AlertDialog.Builder(DeassignBundles.this);
							
							adbBundleNotInList.setTitle("Zalrafen Mobile");
							adbBundleNotInList.setMessage(message);
							adbBundleNotInList.setNeutralButton("OK", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									etGID.setText("");
								}
							});
							adbBundleNotInList.show();
						}
						else {
							// A scan of a bundle still assigned deassigns it at once with no
							// confirmation, unlike a long press.
							toggleBundleAssignment(bundleObjectInList, true);
						}	
					}
					finally {
						// Runs on every exit from the handler, including the blank-entry return,
						// so focus and the caret stay at the end of the field for the next scan.
						etGID.requestFocus();
						etGID.setSelection(etGID.getText().length());
					}
				}
				return false;
			}
			
		});
		
		lvAssignedBundles.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Long presses pass false so that deassigning asks for confirmation first.
				toggleBundleAssignment(bundleAdapter.getItem(position), false);
				return false;
			}
		});
	}

	@Override
	public void bindData() {
		if (tvCustomerName != null) {
			tvCustomerName.setText(customerName.trim());
		}
		
		if (tvInvoice != null) {
			tvInvoice.setText("Invoice: " + invoice.trim());
		}
		
		if (tvBundleScanMessage != null) {
			tvBundleScanMessage.setText("");
		}
		
		if (tvBundleBarcode != null) {
			tvBundleBarcode.setText("");
		}
		
		if (lvAssignedBundles != null) {
			// The adapter holds the assignedBundles instance itself, so the flags it shows are the
			// flags that saveDeassignedBundles later reads.
			bundleAdapter = new BundleAdapter(this, assignedBundles);
			lvAssignedBundles.setAdapter(bundleAdapter);
			// Keeps focus from moving onto the list rows, so it stays with the barcode field.
			lvAssignedBundles.setFocusable(false);
			lvAssignedBundles.setItemsCanFocus(false);
		}
	}
	
	@Override
	protected void onPrepareZalrafenMenu(ZalrafenMenu menu) {
		super.onPrepareZalrafenMenu(menu);
		
		menu.clearItems();
		ZalrafenMenuItem ok = new ZalrafenMenuItem("OK");
		// OK is enabled only while at least one bundle is marked as deassigned.
		ok.enabled = deassignmentsMade();
		menu.addItem(ok);
		menu.addItem("Cancel");
	}

	@Override
	protected void onMenuItemSelected(ZalrafenMenuItem item) {
		super.onMenuItemSelected(item);
		
		if (item.Text.equals("OK")) {
			// Writes the changes before exitOk, so the Intent carries the SKUs just saved.
			saveDeassignedBundles();
			exitOk();
		}
		else if (item.Text.equals("Cancel")) {
			// Marks exist only in memory, so cancelling discards them; a confirmation is asked
			// only when there are marks to lose.
			if (deassignmentsMade()) {
				AlertDialog.Builder adbAreYouSure = new AlertDialog.Builder(this);
				adbAreYouSure.setTitle("Zalrafen Mobile");
				adbAreYouSure.setMessage("Deassignments have been made. Are you sure you would like to cancel?");
				adbAreYouSure.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						exitCanceled();
					}
				});
				adbAreYouSure.setNegativeButton("No", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface di, int i) {}
				});
				adbAreYouSure.show();
			}
			else {
				exitCanceled();
			}
		}
	}
	
	@Override
	protected boolean handleOnBackPressed() {
		// Yes saves and exits OK, No exits without saving, and Cancel closes the dialog and stays
		// on the screen.
		if (deassignmentsMade()) {
			AlertDialog.Builder saveChangesDialog = new AlertDialog.Builder(this);
			saveChangesDialog.setTitle("Zalrafen Mobile");
			saveChangesDialog.setMessage("Save deassignments?");
			saveChangesDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					saveDeassignedBundles();
					exitOk();
				}
			});
			saveChangesDialog.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {}
			});
			saveChangesDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					exitCanceled();
				}
			});
			saveChangesDialog.show();
		}
		else {
			exitCanceled();
		}
		
		// Returns true in every branch, including while the dialog is still open.
		return true;
	}
	
	private void exitOk() {
		Intent i = new Intent();
		i.putStringArrayListExtra("DeassignedSkus", deassignedSkus);
		setResult(RESULT_OK, i);
		finish();
	}
	
	/**
	 * saveDeassignedBundles is only called just before exitOk, so on this path deassignedSkus is
	 * still empty.
	 */
	private void exitCanceled() {
		Intent i = new Intent();
		i.putStringArrayListExtra("DeassignedSkus", deassignedSkus);
		setResult(RESULT_CANCELED, i);
		finish();
	}
	
	private void getAssignedBundles() {
		// Loads every bundle on this invoice and date, ordered by SKU then barcode, which sets the
		// display order of the list.
		Cursor c = adb.rawQuery("SELECT lb_BundleBC, lb_sku FROM clBundles WHERE lb_InvoiceNumber=? AND lb_InvoiceDate=? ORDER BY lb_sku, lb_BundleBC", new String[] {invoice, invoiceDate});
		
		if (c.moveToFirst()) {
			do {
				assignedBundles.add(new BundleObject(c.getString(0), c.getString(1)));
			} while(c.moveToNext());
		}
		c.close();
	}
	
	private BundleObject getAssignedBundleObjectNotInList(String enteredBundleBarcode) {
		// Takes only the first matching row. The join can leave hh_name null, and TRIM on
		// lb_BundleBC lets a padded entry match a stored value that has spaces.
		Cursor c = adb.rawQuery("SELECT lb_cuid, lb_Status, lb_InvoiceNumber, hh_name FROM clBundles LEFT OUTER JOIN rainvhhd ON lb_cuid=hh_cuid WHERE TRIM(lb_BundleBC)=? and lb_cuid<>0", new String[] {enteredBundleBarcode});
		
		if (c.moveToFirst()) {
			BundleObject assignedBundle = new BundleObject();
			assignedBundle.cuid = c.getInt(0);
			assignedBundle.status = c.getString(1);
			assignedBundle.invoice = c.getString(2);
			assignedBundle.customerName = c.getString(3);
			c.close();
			
			return assignedBundle;
		}
		
		c.close();
		return null;
	}
	
	private void saveDeassignedBundles() {
		// Every bundle whose flag is false is cleared. The seven arguments fill the six SET
		// placeholders in order, and the last one matches lb_BundleBC exactly as it was loaded,
		// untrimmed.
		for (int i = 0; i < bundleAdapter.getCount(); i++) {
			if (bundleAdapter.getItem(i).enabled == false) {
				String[] args = new String[] { "", "1900-1-1", "0", "0", "0", "", bundleAdapter.getItem(i).barcode };
				adb.execSQL("UPDATE clbundles SET lb_InvoiceNumber=?, lb_InvoiceDate=?, lb_cuid=?, lb_duid=?, lb_ItemID=?, lb_empl=? WHERE lb_BundleBC=?", args);
				deassignedSkus.add(bundleAdapter.getItem(i).sku);
			}
		}
	}
	
	/**
	 * A linear scan over the adapter; it returns the first bundle whose trimmed barcode equals the
	 * entry, or null.
	 */
	private DeassignBundles.BundleObject getBundleObjectInList(String bannercode) {
		for (int i = 0; i < bundleAdapter.getCount(); i++) {
			if (bundleAdapter.getItem(i).barcode.trim().equals(bannercode)) {
				return bundleAdapter.getItem(i);
			}
		}
		
		return null;
	}
	
	/**
	 * Changes only the in-memory flag and repaints the list; nothing is written until
	 * saveDeassignedBundles runs.
	 */
	private void deassignBundle(BundleObject bundle) {
		bundle.enabled = false;
		bundleAdapter.notifyDataSetChanged();
	}
	
	private void assignBundle(BundleObject bundle) {
		bundle.enabled = true;
		bundleAdapter.notifyDataSetChanged();
	}
	
	/**
	 * An assigned bundle is deassigned directly after a scan, or after a Yes for a long press. An
	 * already-deassigned bundle always asks whether to undo. After a scan, the field is cleared
	 * once the dialog is answered.
	 */
	private void toggleBundleAssignment(DeassignBundles.BundleObject bundleObject, boolean calledFromOnKeyListener) {
		if (bundleObject.enabled) {
			if (calledFromOnKeyListener) {
				deassignBundle(bundleObject);
				etGID.setText("");
			}
			else {
				AlertDialog.Builder doYouWantToToggle = new AlertDialog.Builder(this);
				doYouWantToToggle.setTitle("Zalrafen Mobile");
				doYouWantToToggle.setMessage("Deassign bundle " + bundleObject.barcode.trim() + "?");
				doYouWantToToggle.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// bundleObject is captured by the listener, so the bundle that was pressed
						// is changed even if the list changes before the user taps Yes.
						deassignBundle(bundleObject);
					}
				});
				doYouWantToToggle.setNegativeButton("No", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {}
				});
				doYouWantToToggle.show();
			}
		}
		else {
			AlertDialog.Builder doYouWantToToggle = new AlertDialog.Builder(this);
			doYouWantToToggle.setTitle("Zalrafen Mobile");
			doYouWantToToggle.setMessage("Bundle has already been deassigned. Would you like to undo deassignment?");
			doYouWantToToggle.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					assignBundle(bundleObject);
					
					if (calledFromOnKeyListener) {
						etGID.setText("");
					}
				}
			});
			doYouWantToToggle.setNegativeButton("No", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// After a scan the field is cleared whichever answer is given, so the next
					// scan starts empty.
					if (calledFromOnKeyListener) {
						etGID.setText("");
					}
				}
			});
			doYouWantToToggle.show();
		}
	}
	
	/**
	 * True as soon as any bundle's flag is false. An empty invoice list returns false, so the OK
	 * item stays disabled.
	 */
	private boolean deassignmentsMade() {
		for (int i = 0; i < bundleAdapter.getCount(); i++) {
			if (bundleAdapter.getItem(i).enabled == false) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Used in two ways: list rows made with the barcode and SKU constructor, and lookup results
	 * from getAssignedBundleObjectNotInList, which fill only cuid, status, invoice and
	 * customerName.
	 */
	private class BundleObject {
        String barcode, sku, status, invoice, customerName;
        boolean enabled;
        int cuid;

        public BundleObject() {
        	
        }
        
        public BundleObject(String barcode, String sku) {
        	this.barcode = barcode;
        	this.sku = sku;
        	// New list rows start as assigned; a false flag is what marks a row for deassignment.
        	enabled = true;
        }
    }
	
	private class BundleAdapter extends ArrayAdapter<BundleObject> {
        public BundleAdapter(Context context, ArrayList<BundleObject> bundleItems) {
            // Resource id 0 is passed because getView inflates its own layout for each row.
            super(context, 0, bundleItems);
        }
        
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
           // Check if an existing view is being reused, otherwise inflate the view
           if (convertView == null) {
              convertView = LayoutInflater.from(getContext()).inflate(R.layout.chippedlinenbundle, parent, false);
           }

           TextView tvBundleBC = (TextView) convertView.findViewById(R.id.bundleBC);
           tvBundleBC.setText(getItem(position).barcode.trim());
           TextView tvBundleQty = (TextView) convertView.findViewById(R.id.label1);
           TextView tvBundleQTY = (TextView) convertView.findViewById(R.id.bundleQTY);
           tvBundleQTY.setText("SKU:  " + getItem(position).sku.trim());
           
           // Assigned rows are drawn in black and deassigned rows in grey, so the colour follows
           // the enabled flag.
           if (bundleAdapter.getItem(position).enabled) {
        	   tvBundleBC.setTextColor(Color.BLACK);
        	   tvBundleQty.setTextColor(Color.BLACK);
        	   tvBundleQTY.setTextColor(Color.BLACK);
           }
           else {
        	   tvBundleBC.setTextColor(Color.GRAY);
        	   tvBundleQty.setTextColor(Color.GRAY);
        	   tvBundleQTY.setTextColor(Color.GRAY);
           }

           return convertView;
        }
   }
}
