/*
 * Adds a lost or abused replacement line to an invoice detail line. setScreen finds any existing
 * loss (RC) and abuse (AL) lines for the same employee, SKU and sizes, and loads the lost and
 * abused rates from the current line. bindData disables the type that already has a line, zeroes
 * the inputs and fills the reason list. Choosing a type sets the rate, and each change of type or
 * quantity recomputes the amount. OK checks the type, reason and quantity, then hands off to
 * InvoiceDetailOperations.addReplacementLine and closes.
 */
package com.zalrafen.forms.invoicedetail;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalrafen.R;
import com.zalrafen.classes.ZalrafenDecimal;
import com.zalrafen.classes.SystemOptions;
import com.zalrafen.operations.Helper;
import com.zalrafen.operations.InvoiceDetailOperations;
import com.zalrafen.parents.ZalrafenForm;
import com.zalrafen.widgets.ZalrafenEditText;

public class AddReplacementLine extends ZalrafenForm implements View.OnClickListener, CompoundButton.OnCheckedChangeListener{

	private SystemOptions so;
	private String Invoice, Date, SKU, SizeA, SizeB, Empl;
	/**
	 * lossLine and abuseLine hold the invoice line numbers of an existing RC or AL line for this
	 * item, taken from extras or looked up in setScreen.
	 */
	private int Line, Duid, lossLine, abuseLine, ItemID;
	private InvoiceDetailOperations detailOp;
	private TextView txtAmount, txtRate;
	private Button cmdOK, cmdCancel;
	private RadioButton rdoAbused, rdoLost;
	private Spinner cboReason;
	private ZalrafenEditText txtQty;
	/**
	 * Rates read from the current line: LRC is shown for Lost and BRC for Abused.
	 */
	private ZalrafenDecimal LRC, BRC;

	@Override
	protected void setScreen() {
		so = adb.getSystemOptions();
		Bundle b = getIntent().getExtras();

		Invoice = b.getString("Invoice");
		Date 	= b.getString("Date");
		Line 	= b.getInt("Line");
		Duid	= b.getInt("Duid");
		Empl	= b.getString("Empl");
		SKU		= b.getString("SKU");
		SizeA	= b.getString("SizeA");
		SizeB	= b.getString("SizeB");
		ItemID	= b.getInt("ItemID");

		detailOp = new InvoiceDetailOperations(adb);

		InvoiceDetailOperations.setFrame(
				this, 
				adb, 
				so, 
				Invoice,
				Date,
				Line,
				R.layout.addreplacementline);

		lossLine = -1;
		// A "Loss" extra of zero or more is used directly; a missing key gives -1, so the database
		// lookup below runs.
		try{lossLine = b.getInt("Loss", -1);}catch(Exception e){}

		if (lossLine < 0){
			// A line counts as a loss when its transaction code is RC, or when that code is blank
			// and its adjustment code is RC; ItemID is matched only when so.onARA2T is set.
			lossLine = adb.getInt("SELECT hd_line FROM rainvhdt WHERE hd_invoice='" + sqlLiteral(Invoice) + "' AND hd_date='" + sqlLiteral(Date) + "' AND hd_duid=" + Duid +
					" AND hd_empl='" + sqlLiteral(Empl) + "' AND hd_sku='" + sqlLiteral(SKU) + "' AND hd_size_a='" + sqlLiteral(SizeA) + "' AND hd_size_b='" + sqlLiteral(SizeB) + "'" +(so.onARA2T?" AND hd_ItemID="+Integer.toString(ItemID):"")+
					" AND (TRIM(hd_trn_cd)='RC' OR (TRIM(hd_trn_cd)='' AND TRIM(hd_adj_cd)='RC'));");
		}

		abuseLine = -1;
		try{abuseLine = b.getInt("Abuse", -1);}catch(Exception e){}

		if (abuseLine < 0){
			// The same lookup as for the loss line, matching AL instead of RC.
			abuseLine = adb.getInt("SELECT hd_line FROM rainvhdt WHERE hd_invoice='" + sqlLiteral(Invoice) + "' AND hd_date='" + sqlLiteral(Date) + "' AND hd_duid=" + Duid +
					" AND hd_empl='" + sqlLiteral(Empl) + "' AND hd_sku='" + sqlLiteral(SKU) + "' AND hd_size_a='" + sqlLiteral(SizeA) + "' AND hd_size_b='" + sqlLiteral(SizeB) + "'"+(so.onARA2T?" AND hd_ItemID="+Integer.toString(ItemID):"")+
					" AND (TRIM(hd_trn_cd)='AL' OR (TRIM(hd_trn_cd)='' AND TRIM(hd_adj_cd)='AL'));");
		}

		LRC = new ZalrafenDecimal();
		BRC = new ZalrafenDecimal();
		// The rates come from the row for this invoice, date and Line.
		Bundle c = adb.getRecord("SELECT LRC, BRC FROM rainvhdt WHERE hd_invoice='" + sqlLiteral(Invoice) + "' AND hd_date='" + sqlLiteral(Date) + "' AND hd_line=" + Integer.toString(Line) + ";");
		LRC.setValue(c.getString("LRC"));
		BRC.setValue(c.getString("BRC"));
	}

	private static String sqlLiteral(String s){
		return s == null ? null : s.replace("'", "''");
	}

	@Override
	protected void initializeControls() {		
		cmdOK 			= (Button) 	findViewById(R.id.cmdOK);
		cmdCancel 		= (Button) 	findViewById(R.id.cmdCancel);
		rdoLost			= (RadioButton) findViewById(R.id.rdoLost);
		rdoAbused		= (RadioButton) findViewById(R.id.rdoAbused);
		txtQty			= (ZalrafenEditText) findViewById(R.id.txtQty);
		txtRate			= (TextView) findViewById(R.id.txtRate);
		txtAmount		= (TextView) findViewById(R.id.txtAmount);
		cboReason		= (Spinner) findViewById(R.id.cboReason);

	}

	@Override
	protected void startEventHandlers() {
		if (cmdOK != null)
			cmdOK.setOnClickListener(this);

		if (cmdCancel != null)
			cmdCancel.setOnClickListener(this);

		if (rdoLost != null)
			rdoLost.setOnCheckedChangeListener(this);

		if (rdoAbused != null)
			rdoAbused.setOnCheckedChangeListener(this);

		if (txtQty != null){
			txtQty.addTextChangedListener(new TextWatcher(){

				@Override
				public void afterTextChanged(Editable s) {
					calculateAmount();
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}});

		}
	}
	
	@Override
	protected void bindData() {
		String[] r;
		
		// A type stays selectable only while no line of that type exists (a value of zero or
		// less), so with lossLine 3 the Lost button is disabled.
		if (rdoLost != null)
			rdoLost.setEnabled(lossLine <=0);
		
		if (rdoAbused != null)
			rdoAbused.setEnabled(abuseLine <=0);
		
		if (txtQty != null)
			txtQty.setText("0");
		
		if (txtRate != null)
			txtRate.setText("0.0000");
		
		if (txtAmount != null)
			txtAmount.setText("0.00");
		
		if (cboReason != null){
			// The reason entries are expected to begin with the code; OK keeps the first four
			// characters, trimmed.
			r = detailOp.getAdjustmentReasons();
			
			ArrayAdapter<String> adjReason = new ArrayAdapter<String>(
					this, 
					R.layout.spinner_entry_left_small,
					r);

			adjReason.setDropDownViewResource(R.layout.spinner_entry_left_medium);
			cboReason.setAdapter(adjReason);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Both buttons are read instead of buttonView because the listener also fires when a
		// button is unchecked; with LRC 12.5, choosing Lost shows 12.5000.
		if (rdoLost.isChecked())
			txtRate.setText(LRC.toString("#0.0000"));
		else if (rdoAbused.isChecked())
			txtRate.setText(BRC.toString("#0.0000"));
		else
			txtRate.setText("0.0000");
		
		calculateAmount();
	}
	
	/**
	 * Reads the rate back from its label, so the rate must be set first; for example, a rate of
	 * 12.5000 and quantity 3 show 37.50.
	 */
	private void calculateAmount(){
		int q = txtQty.getIntValue();
		ZalrafenDecimal amount = new ZalrafenDecimal(txtRate.getText().toString());
		amount.multiply(q).round(2);
		txtAmount.setText(amount.toString("#0.00"));
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.cmdCancel:
			finish();
			break;
		case R.id.cmdOK:
			if (!rdoLost.isChecked() && !rdoAbused.isChecked()){
				Helper.showAlert(this, "Zalrafen Mobile", "Please choose a replacement type");
				rdoLost.requestFocus();
				return;
			}
			
			String r = (String) cboReason.getSelectedItem();
				
			// For example, an entry of "AB  - Abuse" gives the code "AB".
			r = (r == null ? "" : r.substring(0, 4).trim());
			
			if (r.equals("")){
				Helper.showAlert(this, "Zalrafen Mobile", "Please enter an adjustment reason");
				cboReason.requestFocus();
				return;
			}

			
			// -1 marks an unparsable quantity, so text that is not a number and negative numbers
			// are rejected, while zero is accepted.
			int q = -1;
			
			try{q = Integer.parseInt(txtQty.getText().toString());}catch(Exception e){}
			
			if (q < 0){
				Helper.showAlert(this, "Zalrafen Mobile", "Invalid quantity");
				txtQty.requestFocus();
				return;
			}
			
			// At least one of the two type flags is true here; the screen closes without setting a
			// result.
			detailOp.addReplacementLine(Invoice, Date, Line, rdoLost.isChecked(), rdoAbused.isChecked(), q, r);

			finish();
		}
	}
}
