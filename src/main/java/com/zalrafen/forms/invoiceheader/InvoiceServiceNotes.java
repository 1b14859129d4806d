/*
 * An Android form for entering a service note on an invoice, either at customer level ("C") or at
 * invoice level ("N"), chosen with two radio buttons. bindData reads the invoice header into a
 * Bundle (hh_cuid, rdCount) and fills the type and subtype spinners. doCheckRadios then reloads
 * the saved note and the attachment list for the chosen level. OK validates the input and calls
 * updateNotes, which inserts or updates one ServiceNotes row per cuid and level. A long-press
 * deletes an attachment from ServiceAttach and renumbers the rows after it. With the real-time
 * option on, a note marked as sent locks the editing controls and is not written again.
 */
package com.zalrafen.forms.invoiceheader;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalrafen.R;
import com.zalrafen.classes.ZalrafenMenuItem;
import com.zalrafen.classes.SystemOptions;
import com.zalrafen.operations.Helper;
import com.zalrafen.operations.InvoiceOperations;
import com.zalrafen.parents.ZalrafenForm;
import com.zalrafen.parents.ZalrafenMenu;
import com.zalrafen.widgets.ZalrafenEditText;

public class InvoiceServiceNotes extends ZalrafenForm{

	private ZalrafenEditText etNotes;
	private RadioGroup rgNoteType;
	private Spinner spTypes, spSubTypes;
	private RadioButton rCustomer, rInvoice;
	private Button btnOk, btnCancel;
	private ListView lvLines;
	private ImageButton ibAddAttachment;
	
	private String invoice;
	private String invoiceDate;
	/**
	 * Holds hh_cuid and rdCount from loadInvoiceHeader; if no header row matched it stays empty
	 * and getInt returns 0 for both keys.
	 */
	private Bundle rainvhhd;
	private SystemOptions so;
	/**
	 * Rows shown in lvLines in sa_id order, so an array index equals a list position; null when
	 * neither level is chosen or the load failed.
	 */
	private ServiceAttachmentListViewRow[] attachments;
	/**
	 * True only when the real-time option is on and the saved note's SentRealTime is "1"; it
	 * blocks updateNotes and disables the menu item.
	 */
	private boolean sentRealTime;
	/**
	 * Position of the last long-pressed row, kept in a field because the delete runs later from
	 * the dialog callback.
	 */
	private int listposition;
	
	@Override
	protected void setScreen() {
		invoice = getIntent().getExtras().getString("Invoice");
		invoiceDate = getIntent().getExtras().getString("InvoiceDate");
		// System options are fetched only when not already set, so a value assigned earlier is
		// kept.
		if(so==null)
		{
			so = adb.getSystemOptions();
		}
		InvoiceOperations.setFrame(this, adb, so, invoice, invoiceDate, R.layout.invoiceservicenotes);
	}

	@Override
	protected void initializeControls() {
		etNotes = (ZalrafenEditText)findViewById(R.id.isn_et_notes);
		rgNoteType = (RadioGroup)findViewById(R.id.isn_radio_group);
		spTypes = (Spinner)findViewById(R.id.isn_sp_type);
		spSubTypes = (Spinner)findViewById(R.id.isn_sp_subtype);
		rCustomer = (RadioButton)findViewById(R.id.isn_r_customer);
		rInvoice = (RadioButton)findViewById(R.id.isn_r_invoice);
		btnOk = (Button)findViewById(R.id.isn_btn_ok);
		btnCancel = (Button)findViewById(R.id.isn_btn_cancel);
		lvLines = (ListView)findViewById(R.id.lvAttachments);
		ibAddAttachment = (ImageButton)findViewById(R.id.ibAddAttachment);
	}

	@Override
	protected void startEventHandlers() {
		
		lvLines.setLongClickable(true);
		lvLines.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, final View v, int position, long id) 
			{
				// Rows already sent in real time cannot be deleted; returning true consumes the
				// long-press either way.
				listposition = position;
				if(!attachments[position].getSentRealTime())
				{
					promptforDelete();
				}
				return true;
			}
		});
		
	    spTypes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			    // Subtypes depend on the selected type, so the subtype list is rebuilt on every
			    // type change.
			    populateSubTypeSpinner();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				populateSubTypeSpinner();
			}
	    });
		
		rgNoteType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				doCheckRadios();				
			}
		});

		btnOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			
				doOkClick();
				
			}
		});
		
		btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			
				doCancelClick();
				
			}
		});
		
		// The add button is null-checked here and wherever it is enabled, so a layout without it
		// does not fail.
		if (ibAddAttachment != null) {
			ibAddAttachment.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					addAttachment();
				}
			});
		}
	}

	
	@Override
	protected void bindData() {
		Helper.hideSoftKeyboard2(this, etNotes);
		// The header must be loaded first, because the attachment query, updateNotes and
		// doCheckRadios all read hh_cuid from it; types are filled before subtypes because the
		// subtype list reads the selected type.
		rainvhhd = loadInvoiceHeader();
		populateTypeSpinner();
		populateSubTypeSpinner();
		populateAttachments();
		// Runs last so the saved note can select entries in the already filled spinners; it also
		// reloads the attachments.
		doCheckRadios();
		
		etNotes.setImeOptions(EditorInfo.IME_ACTION_DONE);
	}

	
	private void populateAttachments()
	{
		// On null the old adapter is left in place, while a zero-length array clears the list.
		attachments = getServAttachmentList();
		if(attachments!=null){
			ServiceAttachmentAdapter lineAdapter = new ServiceAttachmentAdapter(InvoiceServiceNotes.this, R.layout.invoiceserviceattachmentline, attachments);
			lvLines.setAdapter(lineAdapter);
			Helper.setListViewHeightBasedOnItems(lvLines);
		
			if (getIntent().getExtras() != null) {
				// Restores the scroll offset when the launching intent carries "position" and
				// "top" extras.
				if (getIntent().getExtras().containsKey("position")) {
					lvLines.setSelectionFromTop(getIntent().getExtras().getInt(
							"position"), getIntent().getExtras().getInt("top"));
				}
			}
		}
	}
	
	private void populateTypeSpinner()
	{
		String[] typeList = InvoiceOperations.getServiceTypes(adb);
		
		// An empty type list leaves the spinner without an adapter, so its selected item is null
		// and populateSubTypeSpinner does nothing.
		if(typeList.length > 0)
		{
			ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>
		        (this, R.layout.spinner_entry_left_medium, typeList);
		    spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_entry_left_medium);
		    if (spTypes != null) spTypes.setAdapter(spinnerArrayAdapter);
		}
	}
	
	private void populateSubTypeSpinner()
	{
		String selectedType = (String)spTypes.getSelectedItem();
		if(selectedType!=null)
		{
			// The old subtype is read before the adapter is replaced, so the same text can be
			// selected again in the new list.
			String selectedSubType = (String)spSubTypes.getSelectedItem();
			String[] typeList = InvoiceOperations.getServiceSubTypes(adb, selectedType);
			if(typeList.length > 0)
			{
				ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>
			        (this, R.layout.spinner_entry_left_medium, typeList);
			    spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_entry_left_medium);
			    if (spSubTypes != null) spSubTypes.setAdapter(spinnerArrayAdapter);
			}
			
			if(selectedSubType!=null)
			{
				selectedSubType = selectedSubType.trim();
				int position = 0;
				// Matching is on trimmed text; with old value "Repair " and list
				// ["Install","Repair"] position becomes 1, and with no match it falls back to 0.
				for (int i = 0; i < typeList.length; i++)
				{
					if (selectedSubType.equals(typeList[i].trim()))
					{
						position = i;
						break;
					}
				}
				spSubTypes.setSelection(position);
			}
		}
		
	}
	
	protected ServiceAttachmentListViewRow[] getServAttachmentList(){
		ServiceAttachmentListViewRow[] retval = null;
		Cursor c = null;
		try{
			if(Integer.toString(rainvhhd.getInt("hh_cuid")).trim().equals("")) throw new Exception();
			// Returns null when no level is chosen.
			if(rCustomer.isChecked() || rInvoice.isChecked()){
				String query = "";
				// SentRealTime is selected only with the real-time option on; the column index
				// check below still guards reading it.
				if (so.real_time_service_notes) {
					query =	"SELECT sa_cuid, sa_id, TRIM(sa_desc), sa_date, sa_level, sa_filename, SentRealTime ";
				} else {
					query = "SELECT sa_cuid, sa_id, TRIM(sa_desc), sa_date, sa_level, sa_filename";
				}
				// sa_level 'C' maps to the customer radio and 'N' to the invoice radio, matching
				// the levels written by updateNotes and addAttachment.
				query +=" FROM ServiceAttach" +
						" WHERE sa_cuid = "+Integer.toString(rainvhhd.getInt("hh_cuid"))+
						" AND sa_level = '"+(rCustomer.isChecked()?"C":"N")+"'"+
						" ORDER BY sa_id";
					c=adb.rawQuery(query);
					// The array is sized to the row count, so an empty result gives a zero-length
					// array rather than null.
					retval = new ServiceAttachmentListViewRow[c.getCount()];
					if(c.getCount()>0){
						c.moveToFirst();
						for(int i=0;i<c.getCount();i++){
							String sACUID = (Integer.toString(c.getInt(0)) == null ? "" : Integer.toString(c.getInt(0)));
							String sAID = (Integer.toString(c.getInt(1)) == null ? "" : Integer.toString(c.getInt(1)));
							String sADESC = (c.getString(2) == null ? "" : c.getString(2));
							String sADATE = (c.getString(3) == null ? "" : c.getString(3));
							String sALEVEL = (c.getString(4) == null ? "" : c.getString(4));
							String fileName = (c.getString(5) == null ? "" : c.getString(5));
							boolean sentRealTime = false;
							if (so.real_time_service_notes) {
								int sentRealTimeColumn = c.getColumnIndex("SentRealTime");
								if (sentRealTimeColumn > -1) {
									int sentRealTimeInt = c.getInt(sentRealTimeColumn);
									if (sentRealTimeInt == 1) {
										sentRealTime = true;
									}
								}
							}
							
							retval[i] = new ServiceAttachmentListViewRow();
							retval[i].setSACUID(sACUID);
							retval[i].setSAID(sAID);
							retval[i].setSADESC(sADESC);
							retval[i].setSADATE(sADATE);
							retval[i].setSALEVEL(sALEVEL);
							retval[i].setFileName(fileName);
							retval[i].setSentRealTime(sentRealTime);
							c.moveToNext();
						}
					}
			}
		}catch(Exception e){
			//do nothing
		}
		// The cursor is closed after the catch so it is released on both the success and the
		// failure path.
		if(c != null){c.close();c=null;}
		return retval;
	}
	
	@Override
	protected void onPrepareZalrafenMenu(ZalrafenMenu menu) {
		super.onPrepareZalrafenMenu(menu);
		menu.clearItems();
		ZalrafenMenuItem ami = new ZalrafenMenuItem();
		ami.Text = "Add Attachment";
		// The menu item is disabled once the note has been sent in real time.
		if (sentRealTime) {
			ami.enabled = false;
		}
		menu.addItem(ami);
	}
	
	@Override
	protected void onMenuItemSelected(ZalrafenMenuItem menuItem) {
		super.onMenuItemSelected(menuItem);

		// Menu items are matched by lower-cased text, so this string must match the one added in
		// onPrepareZalrafenMenu.
		adb.open();
		if (menuItem.Text.toLowerCase().equals("add attachment")) {			
			addAttachment();
		}
	}
	
	private void addAttachment(){
		// Attachments are keyed by level, so one must be chosen before the attachment screen
		// opens.
		if(!rCustomer.isChecked() && !rInvoice.isChecked()){
			Helper.showAlert(this, "Field Service", "Please choose either customer or invoice");
			return;
		}
		// The current note is saved before leaving so its text is stored when the attachment
		// screen opens.
		updateNotes();
		
		Intent intent = new Intent(InvoiceServiceNotes.this, 
				InvoiceAddServiceAttachment.class);
		intent.putExtra("Invoice", invoice);
		intent.putExtra("InvoiceDate", invoiceDate);
		intent.putExtra("cuid", rainvhhd.getInt("hh_cuid"));
		intent.putExtra("rdCount", rainvhhd.getInt("rdCount"));	
		intent.putExtra("line", 0);
		if(rCustomer.isChecked()){
			intent.putExtra("level", "C");
		}else{
			intent.putExtra("level", "N");
		}
		startActivity(intent);
	}
	
	private void doOkClick(){

		if(!rCustomer.isChecked() && !rInvoice.isChecked()){
			Helper.showAlert(this, "Field Service", "Please choose either customer or invoice");
			return;
		}
		if(etNotes.getText().toString().trim().equals("")){
			Helper.showAlert(this, "Field Service", "Notes are required");
			return;
		}
		
		// Type and subtype checks apply only when the system options require them.
		if(so.rt_serviceNotesRequireType && spTypes.getSelectedItem().toString().trim().equals(""))
		{
			Helper.showAlert(this, "Field Service", "Service Type is required");
			return;
		}
		
		if(so.rt_serviceNotesRequireSubtype && (spSubTypes.getSelectedItem() == null || spSubTypes.getSelectedItem().toString().trim().equals("")))
		{
			Helper.showAlert(this, "Field Service", "Service Subtype is required");
			return;
		}
		
		// When sentRealTime is true nothing is written, but the screen still closes.
		updateNotes();
		
		finish();
	}
	
	private void updateNotes()
	{
		// One ServiceNotes row per cuid and level; the row count decides between insert and
		// update. An update changes only type, subtype, notes and timestamp, while an insert also
		// sets the key fields and blanks the rest.
		if (!sentRealTime) {
			if(rCustomer.isChecked()){
				Cursor ca = adb.rawQuery("SELECT sn_notes,sn_type,sn_subtype FROM ServiceNotes WHERE sn_cuid="+Integer.toString(rainvhhd.getInt("hh_cuid"))+" AND sn_level='C'");
				try {
				ContentValues cv = new ContentValues();
				cv.put("sn_type", spTypes.getSelectedItem().toString());
				// A missing subtype is stored as an empty string.
				cv.put("sn_subtype", spSubTypes.getSelectedItem() == null ? "" : spSubTypes.getSelectedItem().toString());
				cv.put("sn_notes", etNotes.getText().toString().trim());
				cv.put("sn_create_timestamp", Helper.getDateTime());
				if(ca.getCount()==0)
				{
					cv.put("sn_invoice",invoice);
					cv.put("sn_invDate",invoiceDate);
					cv.put("sn_line",0);
					cv.put("sn_level","C");
					cv.put("sn_cuid",rainvhhd.getInt("hh_cuid"));
					cv.put("sn_empl","");
					cv.put("sn_sku","");
					cv.put("sn_size_a","");
					cv.put("sn_size_b","");
					// sn_ItemID is written only when the onARA2T option is set.
					if(so.onARA2T){
						cv.put("sn_ItemID", 0);
					}
					cv.put("rdCount",rainvhhd.getInt("rdCount"));
					adb.insert("ServiceNotes", cv);
				}else{
					adb.update("ServiceNotes", cv, "sn_level=? AND sn_cuid=?", new String[] { "C", Integer.toString(rainvhhd.getInt("hh_cuid"))});
				}
				} finally {
					ca.close();
					ca=null;
				}
			}else if(rInvoice.isChecked()){
				// Same steps as the customer branch above, using level 'N'.
				Cursor ca = adb.rawQuery("SELECT sn_notes,sn_type,sn_subtype FROM ServiceNotes WHERE sn_cuid="+Integer.toString(rainvhhd.getInt("hh_cuid"))+" AND sn_level='N'");
				try {
				ContentValues cv = new ContentValues();
				cv.put("sn_type", spTypes.getSelectedItem().toString());
				cv.put("sn_subtype", spSubTypes.getSelectedItem() == null ? "" : spSubTypes.getSelectedItem().toString());
				cv.put("sn_notes", etNotes.getText().toString().trim());
				cv.put("sn_create_timestamp", Helper.getDateTime());
				if(ca.getCount()==0)
				{
					cv.put("sn_invoice",invoice);
					cv.put("sn_invDate",invoiceDate);
					cv.put("sn_line",0);
					cv.put("sn_level","N");
					cv.put("sn_cuid",rainvhhd.getInt("hh_cuid"));
					cv.put("sn_empl","");
					cv.put("sn_sku","");
					cv.put("sn_size_a","");
					cv.put("sn_size_b","");
					if(so.onARA2T){
						cv.put("sn_ItemID", 0);
					}
					cv.put("rdCount",rainvhhd.getInt("rdCount"));
					adb.insert("ServiceNotes", cv);
				}else{
					adb.update("ServiceNotes", cv, "sn_level=? AND sn_cuid=?", new String[] { "N", Integer.toString(rainvhhd.getInt("hh_cuid"))});
				}
				} finally {
					ca.close();
					ca=null;
				}
			}
		}
	}
	
	private void doCancelClick(){
		
		//do not process on cancel click
		finish();
	
	}

	private Bundle loadInvoiceHeader(){
		Bundle bh = new Bundle();
		Cursor ca = null;
		try{
			// The invoice number is trimmed and compared with TRIM(hh_invoice); both values are
			// escaped with sqlEscapeString, and only the first matching row is read.
			ca = adb.rawQuery("SELECT hh_cuid, rdCount FROM rainvhhd WHERE TRIM(hh_invoice)="+DatabaseUtils.sqlEscapeString(invoice.trim())+" AND hh_date="+DatabaseUtils.sqlEscapeString(String.valueOf(invoiceDate)));

			if(ca.getCount() > 0){
				ca.moveToFirst();
				bh.putInt("hh_cuid", ca.getInt(0));
				bh.putInt("rdCount", ca.getInt(1));
			}
		}catch(Exception e){Log.v("InvoiceHeader.java", "Failed to populate rainvhhd bundle "+e.getMessage());}
		if(ca != null){ca.close();ca=null;}
		return bh;
	}
	
	/**
	 * Keeps its own reference to the row array so getView can index it by position; recycled row
	 * views are reused instead of inflated again.
	 */
	private class ServiceAttachmentAdapter extends ArrayAdapter<ServiceAttachmentListViewRow>
	{
		private ServiceAttachmentListViewRow[] items;

		public ServiceAttachmentAdapter(
				Context context,
				int textViewResourceId, 
				ServiceAttachmentListViewRow[] items){
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View inventoryLineView = convertView;

			if(convertView == null)
			{
				LayoutInflater inventoryLineInflater = 
						(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				inventoryLineView = inventoryLineInflater.inflate(R.layout.invoiceserviceattachmentline, null);
			}

			// A null slot from a partial load leaves the recycled or new view unchanged.
			ServiceAttachmentListViewRow serviceattachmentLine = items[position];
			if(serviceattachmentLine != null){

				//id
				TextView tvID = (TextView)inventoryLineView.findViewById(R.id.lblStatus);
				if (tvID != null)
				{
					tvID.setText(serviceattachmentLine.getSAID());
				}
				
				//description
				TextView tvDesc = (TextView)inventoryLineView.findViewById(R.id.lblDescription);
				if (tvDesc != null)
				{
					tvDesc.setText(serviceattachmentLine.getSADESC());
				}

				//date
				TextView tvDate = (TextView)inventoryLineView.findViewById(R.id.lblDate);
				if (tvDate != null)
				{
					tvDate.setText(serviceattachmentLine.getSADATE());
				}
				
				//filename
				TextView tvFileName = (TextView)inventoryLineView.findViewById(R.id.lblFileName);
				if (tvFileName != null)
				{
					tvFileName.setText(serviceattachmentLine.getFileName());
				}
			}
			return inventoryLineView;
		}

	}
	
	private void promptforDelete(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setTitle("Field Service");
		builder.setMessage("Delete this attachment?");
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(which==DialogInterface.BUTTON_POSITIVE){	
					doDeleteAttachment();
				}
			}
		});
		builder.setNegativeButton("No", null);
		
		builder.show();
	}

	private void doDeleteAttachment() {

		try {
			// The row is identified by the cuid, id and level of the attachment at listposition;
			// if this fails the user is alerted and the list is reloaded without renumbering.
			adb.execSQL("DELETE FROM ServiceAttach " +
					" WHERE sa_cuid = "+attachments[listposition].getSACUID()+
					" AND sa_id = "+attachments[listposition].getSAID()+
					" AND sa_level='"+attachments[listposition].getSALEVEL()+"';");
		} catch (Exception e){
			Helper.showAlert(this, "Field Service", "Could not delete the attachment.");
			populateAttachments();
			return;
		}
		try {
			// renumber the attachments that followed the deleted one
			for(int i=listposition+1;i<lvLines.getCount();i++){
				ContentValues cv = new ContentValues();
				cv.put("sa_id", i);
				adb.update("ServiceAttach", cv, "sa_cuid=? AND sa_id=? AND sa_level=?",
						new String[]{attachments[i].getSACUID(),attachments[i].getSAID(),attachments[i].getSALEVEL()});
			}
		} catch (Exception ex){

		}
		// The list is reloaded whether or not the renumbering succeeded, and renumbering errors
		// are ignored.
		populateAttachments();
	}
	
	private void doCheckRadios(){
		// With no level chosen the spinners are disabled, and the note text and attachment list
		// are left as they are.
		if(rCustomer.isChecked() || rInvoice.isChecked()){
			spTypes.setEnabled(true);
			spSubTypes.setEnabled(true);
		}else{
			spTypes.setEnabled(false);
			spSubTypes.setEnabled(false);
			return;
		}
		Bundle savedNotes = null;
		if(rCustomer.isChecked()){
			String query = "SELECT sn_notes,sn_type,sn_subtype";
			if (so.real_time_service_notes) {query += ",SentRealTime";}
			query += " FROM ServiceNotes WHERE sn_cuid="+rainvhhd.getInt("hh_cuid")+" AND sn_level='C'";
			savedNotes = adb.getRecord(query);
		}else if(rInvoice.isChecked()){
			String query = "SELECT sn_notes,sn_type,sn_subtype";
			if (so.real_time_service_notes) {query += ",SentRealTime";}
			query += " FROM ServiceNotes WHERE sn_cuid="+rainvhhd.getInt("hh_cuid")+" AND sn_level='N'";
			savedNotes = adb.getRecord(query);
		}
		
		// A saved row whose sn_type is null is treated the same as having no saved note.
		if(savedNotes!=null && savedNotes.getString("sn_type")!=null)
		{
			
			etNotes.setText(savedNotes.getString("sn_notes"));
			String type = savedNotes.getString("sn_type");
			String[] typeList = InvoiceOperations.getServiceTypes(adb);
			if(type!=null)
			{
				type = type.trim();
				int position = 0;
				for (int i = 0; i < typeList.length; i++)
				{
					// The saved type is found by trimmed text and falls back to the first entry
					// when not found.
					if (type.equals(typeList[i].trim()))
					{
						position = i;
						break;
					}
				}
				spTypes.setSelection(position);
				// The subtypes are rebuilt for the restored type before the saved subtype is
				// searched in the spinner's current items.
				populateSubTypeSpinner();
				String subType = savedNotes.getString("sn_subtype");

				if (subType == null)
				{
					spSubTypes.setSelection(-1);
				} else {
					subType = subType.trim();
					int subTypePosition = 0;
					for (int i = 0; i < spSubTypes.getCount(); i++)
					{
						if (subType.equals(((String)spSubTypes.getItemAtPosition(i)).trim()))
						{
							subTypePosition = i;
							break;
						}
					}
					spSubTypes.setSelection(subTypePosition);
				}
			} else {
				spTypes.setSelection(0);
				spSubTypes.setSelection(0);
			}
			if (so.real_time_service_notes) {
				// SentRealTime "1" marks a note already sent; the type, subtype, text, add button
				// and list are then disabled.
				sentRealTime = savedNotes.getString("SentRealTime").equals("1");
				spTypes.setEnabled(!sentRealTime);
				spSubTypes.setEnabled(!sentRealTime);
				etNotes.setEnabled(!sentRealTime);
				if (ibAddAttachment != null) ibAddAttachment.setEnabled(!sentRealTime);
				lvLines.setEnabled(!sentRealTime);
			}
		}else{
			// With no saved note the form is reset to an editable blank note with the first type
			// and subtype selected.
			sentRealTime = false;
			etNotes.setEnabled(true);
			if (ibAddAttachment != null) ibAddAttachment.setEnabled(true);
			lvLines.setEnabled(true);
			etNotes.setText("");
			spTypes.setSelection(0);
			spSubTypes.setSelection(0);
		}
		// Loads the attachments for the newly chosen level.
		populateAttachments();
	}
	
}
