/*
 * Edits the hand-held collected amount and check number of one CashDelay row, identified by
 * customer id, trimmed invoice, invoice date and trimmed sequence taken from the intent extras.
 * bindData loads the row and shows amount, paid, collected and due to two decimals; only collected
 * and check number can be edited. Due is recomputed as amount minus paid minus collected whenever
 * the collected text changes or its focus changes, and collected is rounded to cents when it loses
 * focus. OK writes the two edited values back under the same key; Cancel just finishes, and
 * neither sets a result.
 */
package com.zalrafen.forms.invoiceheader;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalrafen.R;
import com.zalrafen.operations.Helper;
import com.zalrafen.parents.ZalrafenForm;
import com.zalrafen.widgets.ZalrafenEditText;

import java.math.BigDecimal;
import java.text.DecimalFormat;

public class CashDelay extends ZalrafenForm {
	
	/**
	 * invoice, sequence, cuid and invoiceDate together form the row key used by both the load and
	 * the update.
	 */
	private String abd, customerName, invoice, sequence, invoiceDate;
	private int cuid;
	
	private Bundle cashDelay;
	
	private Button btnOk, btnCancel;
	private ZalrafenEditText etDate, etAmount, etPaid, etCollected, etDue, etCheckNo;
	private TextView tvAbd, tvCustomerName, tvInvoice;
	private ScrollView svFrame;

	@Override
	protected void setScreen() {
		setContentView(R.layout.cashdelay);
	}

	@Override
	protected void initializeControls() {
		svFrame = (ScrollView) findViewById(R.id.cd_scroll);
		tvAbd = (TextView)findViewById(R.id.cd_tv_abd);
		tvCustomerName = (TextView)findViewById(R.id.cd_tv_customername);
		tvInvoice = (TextView)findViewById(R.id.cd_tv_invoice);
		btnOk = (Button)findViewById(R.id.cd_btn_ok);
		btnCancel = (Button)findViewById(R.id.cd_btn_cancel);
		etAmount = (ZalrafenEditText)findViewById(R.id.cd_et_amt);
		etCheckNo = (ZalrafenEditText)findViewById(R.id.cd_et_check);
		etCollected = (ZalrafenEditText)findViewById(R.id.cd_et_collected);
		etDate = (ZalrafenEditText)findViewById(R.id.cd_et_date);
		etDue = (ZalrafenEditText)findViewById(R.id.cd_et_due);
		etPaid = (ZalrafenEditText)findViewById(R.id.cd_et_paid);
		
		// These fields are display-only; collected and check number remain editable.
		etAmount.setEnabled(false);
		etDate.setEnabled(false);
		etDue.setEnabled(false);
		etPaid.setEnabled(false);
	}

	@Override
	protected void startEventHandlers() {
		btnOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				doOkClick();
			}
		});
		
		btnCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				doCancelClick();
			}
		});
		
		etCollected.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable arg0) {
				tryCalculatingRemainingDue();
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {}

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {}
		});
		
		// Due is recomputed from the current text first, then the collected value is rounded when
		// focus leaves.
		etCollected.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				tryCalculatingRemainingDue();
				roundCollected(view, hasFocus);
			}
		});
		
		etCollected.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Next moves focus to the check number; returning false leaves the event
				// unconsumed so default handling still runs.
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					etCheckNo.requestFocus();
				}
				return false;
			}
		});
		

	}

	
	/**
	 * When no row matches, the bundle stays empty, so getDouble yields 0.0 and bindData's
	 * getString default gives "", showing 0.00 amounts and a blank check number.
	 */
	private Bundle loadCashDelayInvoice() {
		Bundle bundle = new Bundle();
		Cursor cursor = adb.rawQuery("SELECT cd_paid, cd_paid_hh, cd_invAmt, cd_checkno " +
				" FROM CashDelay WHERE cd_cuid=? AND TRIM(cd_invoice)=? AND cd_date=? AND TRIM(cd_seq)=?", new String[] {
						Integer.toString(cuid), invoice.trim(), invoiceDate, sequence.trim()
		});
		
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			
			bundle.putDouble("cd_paid", cursor.getDouble(0));
			bundle.putDouble("cd_paid_hh", cursor.getDouble(1));
			bundle.putDouble("cd_invAmt", cursor.getDouble(2));
			bundle.putString("cd_checkno", cursor.getString(3));
		}
		cursor.close();
		
		return bundle;
	}
	
	@Override
	protected void bindData() {
		// The extras must be read before loadCashDelayInvoice, which builds its query from cuid,
		// invoice, invoiceDate and sequence.
		abd = getIntent().getExtras().getString("Abd").trim();
		customerName = getIntent().getExtras().getString("CustomerName").trim();
		invoice = getIntent().getExtras().getString("Invoice").trim();
		cuid = getIntent().getExtras().getInt("Cuid");
		sequence = getIntent().getExtras().getString("Sequence");
		invoiceDate = getIntent().getExtras().getString("InvoiceDate");
		
		cashDelay = loadCashDelayInvoice();
		
		tvAbd.setText(abd);
		tvCustomerName.setText(customerName);
		tvInvoice.setText(invoice);
		etDate.setText(Helper.sqlDateToReadableDate(invoiceDate));
		etCheckNo.setText(cashDelay.getString("cd_checkno", "").trim());
		
		DecimalFormat dFormat = new DecimalFormat("#0.00");
		// The double is converted exactly and then rounded HALF_UP to cents, so a stored 2.675,
		// whose binary value lies just below, shows as 2.67.
		BigDecimal amt = new BigDecimal(cashDelay.getDouble("cd_invAmt")).setScale(2, BigDecimal.ROUND_HALF_UP);
		etAmount.setText(dFormat.format(amt.doubleValue()));
		amt = new BigDecimal(cashDelay.getDouble("cd_paid")).setScale(2, BigDecimal.ROUND_HALF_UP);
		etPaid.setText(dFormat.format(amt.doubleValue()));
		amt = new BigDecimal(cashDelay.getDouble("cd_paid_hh")).setScale(2, BigDecimal.ROUND_HALF_UP);
		etCollected.setText(dFormat.format(amt.doubleValue()));
		// Due is shown as 0.00 until the collected field changes text or focus.
		amt = new BigDecimal(0).setScale(2, BigDecimal.ROUND_HALF_UP);
		etDue.setText(dFormat.format(amt.doubleValue()));
	}
	
	private void doOkClick() {
		ContentValues cv = new ContentValues();
		
		// Only the collected amount and check number are stored; amount, paid and due are left as
		// they are.
		cv.put("cd_paid_hh", etCollected.getDoubleValue());
		cv.put("cd_checkno", etCheckNo.getText().toString());
		
		adb.update("CashDelay", cv, "cd_cuid=? AND TRIM(cd_invoice)=? AND cd_date=? AND TRIM(cd_seq)=?", new String[] {
				Integer.toString(cuid), invoice.trim(), invoiceDate, sequence.trim()
		});
		
		finish();
	}
	
	private void doCancelClick() {
		finish();
	}
	
	private void tryCalculatingRemainingDue() {
		try {
			DecimalFormat dFormat = new DecimalFormat("#0.00");
			
			// Each value is rounded to cents before subtracting, e.g. 100.00 - 40.00 - 25.50 gives
			// 34.50, and collecting 70.00 of the same invoice gives -10.00.
			BigDecimal amt = new BigDecimal(Double.parseDouble(etAmount.getText().toString())).setScale(2, BigDecimal.ROUND_HALF_UP);
			BigDecimal paid = new BigDecimal(Double.parseDouble(etPaid.getText().toString())).setScale(2, BigDecimal.ROUND_HALF_UP);
			BigDecimal collected = new BigDecimal(Double.parseDouble(etCollected.getText().toString())).setScale(2, BigDecimal.ROUND_HALF_UP);
			
			BigDecimal due = amt.subtract(paid).subtract(collected).setScale(2, BigDecimal.ROUND_HALF_UP);
			
			etDue.setText(dFormat.format(due.doubleValue()));
		} catch (Exception ex) {
			// unparsable amounts leave the due field unchanged
		}
	}
	
	private void roundCollected(View v, boolean hasFocus) {
		// Runs only on focus loss; the setText below fires the text watcher, so due is recomputed
		// from the rounded value.
		if (!hasFocus) {
			ZalrafenEditText etCollected = (ZalrafenEditText)v;
			
			DecimalFormat dFormat = new DecimalFormat("#0.00");
			
			BigDecimal amt = new BigDecimal(etCollected.getDoubleValue()).setScale(2, BigDecimal.ROUND_HALF_UP);
			etCollected.setText(dFormat.format(amt.doubleValue()));
		}
	}
	
	@Override
	protected void onResume() {
		// The form is scrolled back to the top each time the activity resumes.
		svFrame.scrollTo(0,0);
		
		super.onResume();
	}

}
