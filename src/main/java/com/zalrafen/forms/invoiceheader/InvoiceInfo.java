/*
 * Shows one of four detail views for a single invoice, picked by the "Sender" extra: customer
 * info, special instructions, driving instructions or delivery info. The invoice number and date
 * from the intent are the key for each query against the rainvhhd table. Each loader copies the
 * first matching row into a Bundle, and the matching bind method writes that Bundle into views
 * looked up in initializeControls. The customer view fills a variable number of info lines through
 * getLabel, so lines after a skipped item move up, and it shows an aging block shaped by system
 * options. Once binding is done, suppressBlankFields removes any views left empty.
 */
package com.zalrafen.forms.invoiceheader;

import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrafen.R;
import com.zalrafen.classes.Enumerations.CustList;
import com.zalrafen.classes.SystemOptions;
import com.zalrafen.operations.Helper;
import com.zalrafen.operations.InvoiceOperations;
import com.zalrafen.parents.ZalrafenForm;

import java.math.BigDecimal;
import java.text.DecimalFormat;

public class InvoiceInfo extends ZalrafenForm {

	 /**
	  * Filled from intent extras; invoice and invoiceDate are bound into every loader's WHERE
	  * clause, and sender selects the bind method.
	  */
	 private String invoice, invoiceDate, sender;
	 /**
	  * Assigned in bindData and then read by bindCustomerInfo for customer-specific branches and
	  * for the pricing and aging flags.
	  */
	 private SystemOptions so;
	 /**
	  * Holds the Bundle from the most recent loader call; only the keys that loader put are
	  * present.
	  */
	 private Bundle rainvhhd;
	 private TextView ii_lbl_total; 
	 private TextView tvAddr1, tvAddr2, tvAddr3, tvAddr4, tvFreq, tvComment,
	 lblBusinessamt, lblBalanceamt, tvInvMsg1, tvInvMsg2, tvInvMsg3, lbl30amt, lbl60amt, lbl90amt, lbl120amt;

	private TextView tvInfo1, tvInfo2, tvInfo3, tvInfo4, tvInfo5, tvInfo6, tvInfo7,tvInfo8, tvInfo9 ;
	private TextView lblBusiness, lblBalance,lbl30,lbl60,lbl90, lbl120;
	/**
	 * Containers that are hidden as a whole: the comment block for every sender but CustomerInfo,
	 * and the aging block when aging is disabled.
	 */
	private LinearLayout rlComment, rlAging;
	
	/**
	 * Reads the invoice key from the intent and passes it, with the layout id, to the shared frame
	 * setup.
	 */
	@Override
	protected void setScreen() {
		
		// get invoice and invoice date from previous form
		invoice = getIntent().getExtras().getString("Invoice");
		// Neither value is trimmed here; only invoice is trimmed later, when it is passed to a
		// query.
		invoiceDate = getIntent().getExtras().getString("InvoiceDate");

		// set the frame
		InvoiceOperations.setFrame(this, adb, so, invoice, invoiceDate, R.layout.invoiceinfo);
	}

       @Override
       protected void initializeControls() {

    	   // bindData and suppressBlankFields both compare this value, so this method must run
    	   // before them.
    	   sender = getIntent().getExtras().getString("Sender");
    	   
    		// findViewById returns null when the id is not in the inflated layout, and the null
    		// checks in the bind and suppress methods rely on that.
    		tvAddr1 = (TextView)findViewById(R.id.ii_tv_addr1);
    		tvAddr2 = (TextView)findViewById(R.id.ii_tv_addr2);
    		tvAddr3 = (TextView)findViewById(R.id.ii_tv_addr3);
    		tvAddr4 = (TextView)findViewById(R.id.ii_tv_addr4);
    		tvFreq = (TextView)findViewById(R.id.ii_tv_freq);
    		tvInfo1 = (TextView)findViewById(R.id.ii_tv_info1);
    		tvInfo2 = (TextView)findViewById(R.id.ii_tv_info2);
    		tvInfo3 = (TextView)findViewById(R.id.ii_tv_info3);
    		tvInfo4 = (TextView)findViewById(R.id.ii_tv_info4);
    		tvInfo5 = (TextView)findViewById(R.id.ii_tv_info5);
    		tvInfo6 = (TextView)findViewById(R.id.ii_tv_info6);
    		tvInfo7 = (TextView)findViewById(R.id.ii_tv_info7);
    		tvInfo8 = (TextView)findViewById(R.id.ii_tv_info8);
    		tvInfo9 = (TextView)findViewById(R.id.ii_tv_info9);

    		tvComment = (TextView)findViewById(R.id.ii_tv_comment);
    		rlComment = (LinearLayout)findViewById(R.id.ii_rl_comment);
    		
    		tvInvMsg1 = (TextView)findViewById(R.id.ii_tv_hh_invmsg1);
    		tvInvMsg2 = (TextView)findViewById(R.id.ii_tv_hh_invmsg2);
    		tvInvMsg3 = (TextView)findViewById(R.id.ii_tv_hh_invmsg3);
    		rlAging = (LinearLayout)findViewById(R.id.ii_rl_aging);
    		lblBusinessamt = (TextView)findViewById(R.id.lblBusinessamt);
    		lblBalanceamt = (TextView)findViewById(R.id.lblBalanceamt);
    		lbl30amt = (TextView)findViewById(R.id.lbl30amt);
    		lbl60amt = (TextView)findViewById(R.id.lbl60amt);
    		lbl90amt = (TextView)findViewById(R.id.lbl90amt);
    		lbl120amt = (TextView)findViewById(R.id.lbl120amt);
    		ii_lbl_total = (TextView)findViewById(R.id.ii_lbl_total);
    		lblBusiness = (TextView)findViewById(R.id.lblBusiness);
    		lblBalance = (TextView)findViewById(R.id.lblBalance);
    		lbl30 = (TextView)findViewById(R.id.lbl30);
    		lbl60 = (TextView)findViewById(R.id.lbl60);
    		lbl90 = (TextView)findViewById(R.id.lbl90);
    		lbl120 = (TextView)findViewById(R.id.lbl120);
 }
	
       /**
        * Loads the system options first, because bindCustomerInfo reads their flags. A sender that
        * matches none of the four names binds nothing, but blank fields are still suppressed.
        */
       @Override
	protected void bindData() {
		// get system options
		so = adb.getSystemOptions();

		if (sender.equals("CustomerInfo")) bindCustomerInfo();
		else if (sender.equals("SpecialInstructions")) bindSpecialInstructions();
		else if (sender.equals("DrivingInstructions")) bindDrivingInstructions();
		else if (sender.equals("DeliveryInfo")) bindDeliveryInfo();

		// Runs after binding so it sees the final text, including lines that bindCustomerInfo
		// shifted up.
		suppressBlankFields();
	}

       /**
        * Hides an address, info or frequency view only when its text is empty after trimming, so a
        * view holding only spaces is hidden as well. GONE also frees the layout space the view
        * took.
        */
       private void suppressBlankFields()
       {
           if (tvAddr1 != null) if (tvAddr1.getText().toString().trim().equals("")) tvAddr1.setVisibility(View.GONE);
           if (tvAddr2 != null) if (tvAddr2.getText().toString().trim().equals("")) tvAddr2.setVisibility(View.GONE);
           if (tvAddr3 != null) if (tvAddr3.getText().toString().trim().equals("")) tvAddr3.setVisibility(View.GONE);
           if (tvAddr4 != null) if (tvAddr4.getText().toString().trim().equals("")) tvAddr4.setVisibility(View.GONE);
           if (tvInfo1 != null) if (tvInfo1.getText().toString().trim().equals("")) tvInfo1.setVisibility(View.GONE);
           if (tvInfo2 != null) if (tvInfo2.getText().toString().trim().equals("")) tvInfo2.setVisibility(View.GONE);
           if (tvInfo3 != null) if (tvInfo3.getText().toString().trim().equals("")) tvInfo3.setVisibility(View.GONE);
           if (tvInfo4 != null) if (tvInfo4.getText().toString().trim().equals("")) tvInfo4.setVisibility(View.GONE);
           if (tvInfo5 != null) if (tvInfo5.getText().toString().trim().equals("")) tvInfo5.setVisibility(View.GONE);
           if (tvInfo6 != null) if (tvInfo6.getText().toString().trim().equals("")) tvInfo6.setVisibility(View.GONE);
           if (tvInfo7 != null) if (tvInfo7.getText().toString().trim().equals("")) tvInfo7.setVisibility(View.GONE);
           if (tvInfo8 != null) if (tvInfo8.getText().toString().trim().equals("")) tvInfo8.setVisibility(View.GONE);
           if (tvInfo9 != null) if (tvInfo9.getText().toString().trim().equals("")) tvInfo9.setVisibility(View.GONE);
           if (tvFreq != null) if (tvFreq.getText().toString().trim().equals("")) tvFreq.setVisibility(View.GONE);
           // The comment block is filled only by bindCustomerInfo, so every other sender hides it.
           if (!sender.equals("CustomerInfo")) rlComment.setVisibility(View.GONE);
       }

    //-------- DeliveryInfo ---------------//
    private void bindDeliveryInfo() {

        rainvhhd =  loadInvoiceHeaderForDeliveryInfo();

        if (tvAddr1 != null)
        {
            tvAddr1.setText("Delivery Point:");
            tvAddr1.setGravity(Gravity.LEFT);
            // Caption colour, so the captions stand apart from the value lines below them.
            tvAddr1.setTextColor(Color.rgb(47, 79, 122));
        }
        if (tvAddr2 != null)
        {
            tvAddr2.setText(rainvhhd.getString("cu_delvPnt"));
            tvAddr2.setGravity(Gravity.LEFT);
            // Setting padding replaces all four sides. The value gets a 10 px left indent, and its
            // 10 px bottom padding separates it from the second pair.
            tvAddr2.setPadding(10, 0, 0, 10);
        }
        if (tvAddr3 != null)
        {
            tvAddr3.setText("Delivery Hours:");
            tvAddr3.setGravity(Gravity.LEFT);
            tvAddr3.setTextColor(Color.rgb(47, 79, 122));
        }
        if (tvAddr4 != null)
        {
            tvAddr4.setText(rainvhhd.getString("cu_delvHrs"));
            tvAddr4.setGravity(Gravity.LEFT);
            tvAddr4.setPadding(10, 0, 0, 0);
        }
    }

    //-------- SpecialInstructions ---------------//
    private void bindSpecialInstructions() {
        // Only tvAddr1 is filled. The other address and info views keep their layout text, and
        // suppressBlankFields hides them if that text is blank.
        rainvhhd = loadInvoiceHeaderForSpecialInstructions();

        if (tvAddr1 != null)
        {
            tvAddr1.setText(rainvhhd.getString("cu_spcInst"));
            tvAddr1.setGravity(Gravity.LEFT);
            // Linkify.ALL turns recognised web addresses, email addresses and phone numbers in the
            // instruction text into tappable links.
            Linkify.addLinks(tvAddr1, Linkify.ALL);
        }
    }

    //-------- DrivingInstructions ---------------//
    private void bindDrivingInstructions() {
        // Same pattern as special instructions, but plain text with no links.
        rainvhhd = loadInvoiceHeaderForDrivingInstructions();

        if (tvAddr1 != null)
        {
            tvAddr1.setText(rainvhhd.getString("cu_drvInst"));
            tvAddr1.setGravity(Gravity.LEFT);
        }
    }

    //-------- CustomerInfo ---------------//
    private void bindCustomerInfo() {


        // Unlike the other bind methods, this one uses its views without null checks, so the
        // customer-info layout needs every view it touches.
        rainvhhd = loadInvoiceHeaderForCustomerInfo();

        tvAddr1.setText(rainvhhd.getString("hh_addr1"));
        tvAddr2.setText(rainvhhd.getString("hh_addr2"));
        // The third line combines city, state and zip, for example "Springfield, IL 62701".
        tvAddr3.setText(rainvhhd.getString("hh_city") + ", " + rainvhhd.getString("hh_state") + " " + rainvhhd.getString("hh_zip"));
        tvAddr4.setText(rainvhhd.getString("hh_phone"));
        tvFreq.setText("Frequency - " + rainvhhd.getString("hh_freq"));
        tvComment.setText(rainvhhd.getString("hh_comment"));

        // if line 3 is empty, move line 4 up to 3 and blank out 4
        if (tvAddr3.getText().toString().trim().equals("")) {
            tvAddr3.setText(tvAddr4.getText());
            tvAddr4.setText("");
        }
        // if line 2 is empty, move lines 3 and 4 up one and blank out 4
        if (tvAddr2.getText().toString().trim().equals("")) {
            tvAddr2.setText(tvAddr3.getText());
            tvAddr3.setText(tvAddr4.getText());
            tvAddr4.setText("");
        }
        // if line 1 is empty, move lines 2, 3 and 4 up one and blank out 4
        if (tvAddr1.getText().toString().trim().equals("")) {
            tvAddr1.setText(tvAddr2.getText());
            tvAddr2.setText(tvAddr3.getText());
            tvAddr3.setText(tvAddr4.getText());
            tvAddr4.setText("");
        }

        // For this customer a pay type of "L" shows "Collect COD" when ar_collect is true and
        // "Charge" when it is false; any other pay type shows "COD". The pay type is compared
        // after trimming and upper-casing.
        if (so.cust == CustList.GeneralLinenService){
            if(rainvhhd.getString("hh_paytype").toUpperCase().trim().equals("L"))
                if (rainvhhd.getBoolean("ar_collect"))
                    tvInfo1.setText("Collect COD");
                else
                    tvInfo1.setText("Charge");
            else
                tvInfo1.setText("COD");
        }
        else {
            // Maurers shows net terms in place of the pay type. Other customers show "Charge" for
            // pay type "L" and "COD" for anything else.
            if (so.cust == CustList.Maurers)
                tvInfo1.setText("NetTerm: " + rainvhhd.getString("hh_terms"));
            else if(rainvhhd.getString("hh_paytype").toUpperCase().trim().equals("L"))
                    tvInfo1.setText("Charge");
                else
                    tvInfo1.setText("COD");
        }
        // Index of the next free info line for getLabel. Each optional item that is shown adds
        // one, so skipped items leave no gaps.
        int currentCounter = 0;
        if (!rainvhhd.getString("hh_gmark").trim().equals("")) {
            getLabel(currentCounter).setText("GMark: " + rainvhhd.getString("hh_gmark").trim());
            currentCounter = currentCounter + 1;
        }
        // The contract line appears only when the customer is neither Jolicoeur nor IronCity, the
        // expiration is non-null and differs from the fixed date literal, and neither the global
        // hide option nor this customer's hide flag is set.
        if (so.cust != CustList.Jolicoeur && so.cust != CustList.IronCity && rainvhhd.getString("cu_con_exp") != null && !rainvhhd.getString("cu_con_exp").equals("1900-01-01") && !so.cf_hideContractAll && !rainvhhd.getBoolean("cu_hidecontract")) {
            getLabel(currentCounter).setText("Contract Expiration: " + Helper.sqlDateToReadableDate(rainvhhd.getString("cu_con_exp")));
            currentCounter = currentCounter + 1;
        }
        // Plymate uses this slot for the signed status: "A" shows Automatic, "S" shows Signed, and
        // anything else shows a single space. The slot is used even in that last case. It is
        // skipped only when the contract is hidden.
        if (so.cust == CustList.Plymate){
            if (!rainvhhd.getBoolean("cu_hidecontract")) {

                if (rainvhhd.getString("cu_signed").equals("A")) getLabel(currentCounter).setText("Automatic");
                else if (rainvhhd.getString("cu_signed").equals("S")) getLabel(currentCounter).setText("Signed");
                else getLabel(currentCounter).setText(" ");


                currentCounter = currentCounter + 1;
            }
        }
        else {
            // Other customers use the slot for the environmental percentage, shown via
            // Double.toString, so 2.5 reads "Env. %: 2.5". A zero value leaves the slot to the
            // next item.
            if (rainvhhd.getDouble("hh_env_pct") != 0){
                getLabel(currentCounter).setText("Env. %: " + (Double.toString(rainvhhd.getDouble("hh_env_pct"))));
                currentCounter = currentCounter + 1;
            }
        }
        // The contact line is always written, using whatever slot is next.
        getLabel(currentCounter).setText("Contact: " + rainvhhd.getString("cu_contact"));
        currentCounter = currentCounter + 1;

        {
            // A zero balance is skipped. Any other balance is written as a bare number with no
            // caption.
            if( rainvhhd.getDouble("ar_balance") != 0)
            {
                // Rounds half-up to two places, then formats with at least one integer digit and
                // no grouping, so 0.5 becomes "0.50" and 1234.5 becomes "1234.50".
                DecimalFormat df = new DecimalFormat("#0.00");
                BigDecimal bd = new BigDecimal(rainvhhd.getDouble("ar_balance"));
                bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
                getLabel(currentCounter).setText(df.format(bd.doubleValue()));
                // INVISIBLE hides the amount but keeps its space. The text is non-empty, so
                // suppressBlankFields does not remove it.
                if (so.rt_disablePricingOnHandheld) getLabel(currentCounter).setVisibility(View.INVISIBLE);
                currentCounter = currentCounter + 1;
            }
        }

        // Not trimmed, so a value made only of spaces still takes a slot.
        if (!rainvhhd.getString("cu_deldays").equals("")){
            getLabel(currentCounter).setText("Delivery days: " + rainvhhd.getString("cu_deldays"));
            currentCounter = currentCounter + 1;
        }

        // Bundle.getInt gives 0 when the key is absent, so the line reads "Group #: 0" in that
        // case.
        getLabel(currentCounter).setText(  "Group #: " + rainvhhd.getInt("cu_grp_acct")  );
        currentCounter = currentCounter + 1;
        {

            DecimalFormat df = new DecimalFormat("#0.00");
            BigDecimal bd = new BigDecimal(rainvhhd.getDouble("cu_stopmin"));
            bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
            // Always written, in the last used slot. With every optional item shown, this lands in
            // index 7, tvInfo9, the last slot getLabel maps.
            getLabel(currentCounter).setText("Customer stop min.: $" + df.format(bd.doubleValue()));
            if (so.rt_disablePricingOnHandheld) getLabel(currentCounter).setVisibility(View.INVISIBLE);
        }

        //hide aging information to user
        if (so.rt_disableAging) rlAging.setVisibility(View.GONE);
        else{
            //aging information

            if(so.cf_ShowMonthsOnInvAging) {

                // With the option on, the six column captions come from the text columns loaded
                // alongside the amounts. Otherwise they keep their layout text.
                lblBusiness.setText(rainvhhd.getString("hh_curBusn"));
                lblBalance.setText(rainvhhd.getString("hh_curBaln"));
                lbl30.setText(rainvhhd.getString("hh_ar30n"));
                lbl60.setText(rainvhhd.getString("hh_ar60n"));
                lbl90.setText(rainvhhd.getString("hh_ar90n"));
                lbl120.setText(rainvhhd.getString("hh_ar120n"));
            }
            DecimalFormat df = new DecimalFormat("#0.00");
            BigDecimal bd = null;
            // BayTowel merges current business and current balance into a single "Current" amount
            // and hides the business column. For example, 10.10 plus 5.00 shows "$15.10".
            if (so.cust == CustList.BayTowel){
                bd = new BigDecimal(rainvhhd.getDouble("hh_curBus")).add(new BigDecimal(rainvhhd.getDouble("hh_curBal"))).setScale(2,BigDecimal.ROUND_HALF_UP);
                lblBalanceamt.setText("$" + df.format(bd.doubleValue()));
                lblBusiness.setVisibility(View.GONE);
                lblBusinessamt.setVisibility(View.GONE);
                lblBalance.setText("Current");
            }else{
                // For all other customers, business and balance are rounded and shown separately.
                bd = new BigDecimal(rainvhhd.getDouble("hh_curBus")).setScale(2,BigDecimal.ROUND_HALF_UP);
                lblBusinessamt.setText("$" + df.format(bd.doubleValue()));
                bd = new BigDecimal(rainvhhd.getDouble("hh_curBal")).setScale(2,BigDecimal.ROUND_HALF_UP);
                lblBalanceamt.setText("$" + df.format(bd.doubleValue()));
            }
            // Each aging bucket is rounded half-up to cents and prefixed with "$".
            bd = new BigDecimal(rainvhhd.getDouble("hh_ar30")).setScale(2,BigDecimal.ROUND_HALF_UP);
            lbl30amt.setText("$" + df.format(bd.doubleValue()));
            bd = new BigDecimal(rainvhhd.getDouble("hh_ar60")).setScale(2,BigDecimal.ROUND_HALF_UP);
            lbl60amt.setText("$" + df.format(bd.doubleValue()));
            bd = new BigDecimal(rainvhhd.getDouble("hh_ar90")).setScale(2,BigDecimal.ROUND_HALF_UP);
            lbl90amt.setText("$" + df.format(bd.doubleValue()));
            bd = new BigDecimal(rainvhhd.getDouble("hh_ar120")).setScale(2, BigDecimal.ROUND_HALF_UP);
            lbl120amt.setText("$" +df.format(bd.doubleValue()));
            // The total adds the six raw doubles before rounding, so it can differ by a cent from
            // the sum of the rounded figures shown. For example, 1.004 twice shows "$1.00" in each
            // column but "Total: $2.01". The BayTowel merge does not change this sum.
            bd = new BigDecimal(rainvhhd.getDouble("hh_curBus") + rainvhhd.getDouble("hh_curBal") + rainvhhd.getDouble("hh_ar30") +
                    rainvhhd.getDouble("hh_ar60") + rainvhhd.getDouble("hh_ar90") + rainvhhd.getDouble("hh_ar120")).setScale(2,BigDecimal.ROUND_HALF_UP);
            ii_lbl_total.setText("Total: $"+ df.format(bd.doubleValue()));

        }
        // Only CrownULS shows the three invoice messages. Each one is shown when its text is
        // non-empty; an untrimmed space counts as text.
        if(so.cust == CustList.CrownULS) {

            if (tvInvMsg1 != null) {
                tvInvMsg1.setText(rainvhhd.getString("hh_invmsg1"));
                if (tvInvMsg1.getText().toString().equals(""))
                    tvInvMsg1.setVisibility(View.GONE);
                else
                    tvInvMsg1.setVisibility(View.VISIBLE);
            }

            if (tvInvMsg2 != null) {
                tvInvMsg2.setText(rainvhhd.getString("hh_invmsg2"));
                if (tvInvMsg2.getText().toString().equals(""))
                    tvInvMsg2.setVisibility(View.GONE);
                else
                    tvInvMsg2.setVisibility(View.VISIBLE);
            }

            if (tvInvMsg3 != null) {
                tvInvMsg3.setText(rainvhhd.getString("hh_invmsg3"));
                if (tvInvMsg3.getText().toString().equals(""))
                    tvInvMsg3.setVisibility(View.GONE);
                else
                    tvInvMsg3.setVisibility(View.VISIBLE);
            }
        }else{
            // Every other customer hides all three message views, and these lines have no null
            // check.
            tvInvMsg1.setVisibility(View.GONE);
            tvInvMsg2.setVisibility(View.GONE);
            tvInvMsg3.setVisibility(View.GONE);
        }
    }

    /**
     * Selects 40 columns. The cursor index of each put below must match its position in the SELECT
     * list, so adding or reordering a column means renumbering every later index.
     */
    private Bundle loadInvoiceHeaderForCustomerInfo(){

		// Returned empty when no row matches. Bundle getters then give null for strings, 0 for
		// numbers and false for booleans.
		Bundle invHH = new Bundle();
        
		// execute query
		Cursor cursor = adb.rawQuery(   
				"SELECT hh_addr1, hh_addr2, hh_city, hh_state, hh_zip,  hh_phone, hh_freq, hh_comment, hh_name, hh_account, "                                                                              
				+" hh_branch, hh_dept, hh_paytype, ar_collect, hh_terms,  hh_gmark, cu_con_exp, cu_hidecontract, cu_signed, hh_env_pct, "                     
				+" cu_contact, ar_balance, hh_invmsg1, hh_invmsg2, hh_invmsg3, "
				+" cu_grp_acct, cu_stopmin, cu_deldays, hh_curBus, hh_curBal, hh_ar30, hh_ar60, hh_ar90, hh_ar120, hh_curBusn, hh_curBaln, "
				+" hh_ar30n, hh_ar60n, hh_ar90n, hh_ar120n "
				+" FROM rainvhhd "  
				+ " WHERE TRIM(hh_invoice)=? AND hh_date=? ", new String[] {invoice.trim(), invoiceDate});

		// if there are rows returned
		if(cursor.getCount() > 0) {
			// Get first record
			cursor.moveToFirst();
		
			// Set variables
			invHH.putString("hh_addr1",cursor.getString(0).trim());
			// String columns are trimmed here so later blank checks and comparisons see no
			// padding.
			invHH.putString("hh_addr2",cursor.getString(1).trim());
			invHH.putString("hh_city",cursor.getString(2).trim());
			invHH.putString("hh_state",cursor.getString(3).trim());
			invHH.putString("hh_zip",cursor.getString(4).trim());
			invHH.putString("hh_phone",cursor.getString(5).trim());
			invHH.putString("hh_freq",cursor.getString(6).trim());
			invHH.putString("hh_comment",cursor.getString(7).trim());
			invHH.putString("hh_name",cursor.getString(8).trim());
			invHH.putInt("hh_account",cursor.getInt(9));
			invHH.putInt("hh_branch",cursor.getInt(10));        
			invHH.putString("hh_dept", cursor.getString(11).trim());
			invHH.putString("hh_paytype", cursor.getString(12).trim());
			// Stored as true only when the column equals 1, so 0 or 2 both read as false.
			invHH.putBoolean("ar_collect", cursor.getInt(13) == 1 ? true : false);
			invHH.putString("hh_terms", cursor.getString(14).trim());
			invHH.putString("hh_gmark", cursor.getString(15).trim());
			// Kept untrimmed and possibly null; bindCustomerInfo checks it for null before
			// comparing it.
			invHH.putString("cu_con_exp", cursor.getString(16));
			invHH.putBoolean("cu_hidecontract", cursor.getInt(17) == 1 ? true : false);
			invHH.putString("cu_signed", cursor.getString(18).trim());    
			invHH.putDouble("hh_env_pct", cursor.getDouble(19));
			invHH.putString("cu_contact", cursor.getString(20).trim());
			invHH.putDouble("ar_balance", cursor.getDouble(21));	
			// The invoice messages and the aging captions are stored exactly as read, without
			// trimming.
			invHH.putString("hh_invmsg1", cursor.getString(22));
			invHH.putString("hh_invmsg2", cursor.getString(23));
			invHH.putString("hh_invmsg3", cursor.getString(24));
			invHH.putInt("cu_grp_acct", cursor.getInt(25));
			invHH.putDouble("cu_stopmin", cursor.getDouble(26));
			invHH.putString("cu_deldays", cursor.getString(27));
			invHH.putDouble("hh_curBus", cursor.getDouble(28));
			invHH.putDouble("hh_curBal", cursor.getDouble(29));
			invHH.putDouble("hh_ar30", cursor.getDouble(30));
			invHH.putDouble("hh_ar60", cursor.getDouble(31));
			invHH.putDouble("hh_ar90", cursor.getDouble(32));
			invHH.putDouble("hh_ar120", cursor.getDouble(33));
			invHH.putString("hh_curBusn", cursor.getString(34));
			invHH.putString("hh_curBaln", cursor.getString(35));
			invHH.putString("hh_ar30n", cursor.getString(36));
			invHH.putString("hh_ar60n", cursor.getString(37));
			invHH.putString("hh_ar90n", cursor.getString(38));
			invHH.putString("hh_ar120n", cursor.getString(39));
		}
		// Closed on both paths, whether or not a row was found.
		cursor.close();

		return invHH;
	} 

       /**
        * Same key and pattern as the customer loader, reading only the driving-instruction column
        * from the first matching row.
        */
       private Bundle loadInvoiceHeaderForDrivingInstructions() {

        Bundle invHH = new Bundle();

        // execute query
        Cursor cursor = adb.rawQuery(
                "SELECT cu_drvInst "                                                                              
                + " FROM rainvhhd "  
                + " WHERE TRIM(hh_invoice)=? AND hh_date=? ", new String[] {invoice.trim(), invoiceDate});

        // if there are rows returned
        if(cursor.getCount() > 0) {
                // Get first record
                cursor.moveToFirst();

                // Set variables
                invHH.putString("cu_drvInst",cursor.getString(0).trim());
        }
        cursor.close();
        return invHH;
    } 

       /**
        * Reads only the special-instruction column for the same invoice key.
        */
       private Bundle loadInvoiceHeaderForSpecialInstructions() {

        Bundle invHH = new Bundle();

        // execute query
        Cursor cursor = adb.rawQuery(
                "SELECT cu_spcInst "                                                                              
                + " FROM rainvhhd "  
                + " WHERE TRIM(hh_invoice)=? AND hh_date=? ", new String[] {invoice.trim(), invoiceDate});

        // if there are rows returned
        if(cursor.getCount() > 0) {
                // Get first record
                cursor.moveToFirst();

                // Set variables
                invHH.putString("cu_spcInst",cursor.getString(0).trim());
        }
        cursor.close();

        return invHH;

} 

       /**
        * Reads the delivery point and delivery hours, trimmed, for the same invoice key.
        */
       private Bundle loadInvoiceHeaderForDeliveryInfo(){

		Bundle invHH = new Bundle();

		// execute query
		Cursor cursor = adb.rawQuery(  
				"SELECT cu_delvPnt, cu_delvHrs "                                                                              
				+ " FROM rainvhhd "  
				+ " WHERE TRIM(hh_invoice)=? AND hh_date=? ", new String[] {invoice.trim(), invoiceDate});

		// if there are rows returned
		if(cursor.getCount() > 0) {
			// Get first record
			cursor.moveToFirst();

			// Set variables
			invHH.putString("cu_delvPnt",cursor.getString(0).trim());
			invHH.putString("cu_delvHrs",cursor.getString(1).trim());
		}
		cursor.close();

		return invHH;
	}   

	/**
	 * Maps slot indices 0 to 7 to tvInfo2 through tvInfo9; tvInfo1 is left for the pay-type line.
	 * Any other index returns null. bindCustomerInfo can fill at most eight slots, reaching index
	 * 7 at the stop-minimum line.
	 */
	private TextView getLabel(int i){

		switch (i) {
		case 0:
			return tvInfo2;
		case 1:
			return tvInfo3;
		case 2:
			return tvInfo4;
		case 3:
			return tvInfo5;
		case 4:
			return tvInfo6;
		case 5:
			return tvInfo7;
		case 6:
			return tvInfo8;
		case 7:
			return tvInfo9;
		}
		return null;
	}

       /**
        * Attaches nothing; this form registers no listeners of its own.
        */
       @Override
       protected void startEventHandlers() {

    }
}
