/*
 * Lets a user view and edit one service note for an invoice line at one of three levels (wearer,
 * item or line), chosen by radio buttons, and manage the attachments filed at that level.
 * setScreen reads the invoice, date and line from the intent and loads the line's customer,
 * wearer, SKU, sizes and item id, which later queries use as keys. Each radio change runs
 * doCheckRadios, which loads any stored note into the type, subtype and notes controls, locks them
 * if the note was sent in real time, and reloads the attachment list. OK validates the note and
 * upserts it into ServiceNotes. Adding an attachment saves the note first and opens another
 * screen, and long-pressing an attachment deletes it and renumbers the rest.
 */
package com.zalrafen.forms.invoicedetail;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalrafen.R;
import com.zalrafen.classes.ZalrafenMenuItem;
import com.zalrafen.classes.SystemOptions;
import com.zalrafen.forms.invoiceheader.InvoiceAddServiceAttachment;
import com.zalrafen.forms.invoiceheader.ServiceAttachmentListViewRow;
import com.zalrafen.operations.Helper;
import com.zalrafen.operations.InvoiceDetailOperations;
import com.zalrafen.operations.InvoiceOperations;
import com.zalrafen.parents.ZalrafenForm;
import com.zalrafen.parents.ZalrafenMenu;

/**
 * Acts as its own listener for the radios, the type spinner and the OK and Cancel buttons, so one
 * onCheckedChanged, onItemSelected and onClick serve all of them.
 */
public class LineServiceNotes extends ZalrafenForm implements CompoundButton.OnCheckedChangeListener, AdapterView.OnItemSelectedListener, View.OnClickListener {
	private RadioButton rdoWearer;
	private RadioButton rdoItem;
	private RadioButton rdoLine;
	private Spinner cboType;
	private Spinner cboSubtype;
	private EditText txtNotes;
	private Button cmdOK;
	private Button cmdCancel;
	private ListView lvLines;
	/**
	 * Invoice, Date and Line come from the launching intent and identify the detail row; the
	 * fields below them are copied from that row in setScreen.
	 */
	private String Invoice;
	private String Date;
	private int Line;
	private String Cuid;
	private String Duid;
	private String Empl;
	private String SKU;
	private String SizeA;
	private String SizeB;
	private String ItemID;
	/**
	 * Service type names shown in cboType; doCheckRadios maps a stored type back to an index in
	 * this array.
	 */
	private String[] Types;
	private SystemOptions so;
	/**
	 * Position of the last long-pressed attachment, read by doDeleteAttachment once the user
	 * confirms.
	 */
	private int listposition;
	/**
	 * Rows currently shown in lvLines, replaced on each populateAttachments call that gets a
	 * non-null array.
	 */
	private ServiceAttachmentListViewRow[] attachments;
	/**
	 * True when the loaded note is flagged as sent in real time; saveNote then writes nothing and
	 * the menu item is disabled.
	 */
	private boolean sentRealTime;
	private ImageButton ibAddAttachment;

	/**
	 * Guards bindData so the type adapter is set and the note is loaded only once.
	 */
	private boolean loaded = false;

	@Override
	protected void setScreen() {
		Bundle bundle = getIntent().getExtras();
		Invoice = bundle.getString("Invoice");
		Date = bundle.getString("Date");
		Line = bundle.getInt("Line");

		// System options are fetched once and reused; later methods read onARA2T,
		// real_time_service_notes and the require flags from them.
		if (so == null) {
			so = adb.getSystemOptions();
		}

		// When onARA2T is off, the item id column is replaced by a constant 0 under the same
		// alias, so hd_ItemID can still be read below.
		Bundle rec = adb
				.getRecord(
						"SELECT hh_cuid, hd_duid, hd_empl, hd_sku, hd_size_a, hd_size_b, "+(so.onARA2T?"":"0 AS ")+
										"hd_ItemID " +
										"FROM rainvhhd " +
										"INNER JOIN rainvhdt " +
										"ON hh_invoice=hd_invoice AND hh_date=hd_date " +
										"WHERE TRIM(hd_invoice)='"+sqlText(Invoice.trim())+"' AND hd_date='"+sqlText(Date)+"' AND hd_line="+
										Integer.toString(Line) + ";"
						);

		Cuid = rec.getString("hh_cuid");
		Duid = rec.getString("hd_duid");
		Empl = rec.getString("hd_empl");
		SKU = rec.getString("hd_sku");
		SizeA = rec.getString("hd_size_a");
		SizeB = rec.getString("hd_size_b");
		ItemID = rec.getString("hd_ItemID");

		Types = InvoiceOperations.getServiceTypes(adb);

		InvoiceDetailOperations.setFrame(this, adb, so, Invoice, Date, Line, R.layout.lineservicenotes, true, false, true);
	}

	@Override
	protected void initializeControls() {
		rdoWearer = (RadioButton) findViewById(R.id.rdoWearer);
		rdoItem = (RadioButton) findViewById(R.id.rdoItem);
		rdoLine = (RadioButton) findViewById(R.id.rdoLine);
		cboType = (Spinner) findViewById(R.id.cboType);
		cboSubtype = (Spinner) findViewById(R.id.cboSubtype);
		txtNotes = (EditText) findViewById(R.id.txtNotes);
		cmdOK = (Button) findViewById(R.id.cmdOK);
		cmdCancel = (Button) findViewById(R.id.cmdCancel);
		lvLines = (ListView) findViewById(R.id.lvAttachments);
		ibAddAttachment = (ImageButton) findViewById(R.id.ibAddAttachment);
	}

	@Override
	protected void startEventHandlers() {
		if (rdoWearer != null) {
			rdoWearer.setOnCheckedChangeListener(this);
		}
		if (rdoItem != null) {
			rdoItem.setOnCheckedChangeListener(this);
		}
		if (rdoLine != null) {
			rdoLine.setOnCheckedChangeListener(this);
		}
		if (cboType != null) {
			cboType.setOnItemSelectedListener(this);
		}
		if (cmdOK != null) {
			cmdOK.setOnClickListener(this);
		}
		if (cmdCancel != null) {
			cmdCancel.setOnClickListener(this);
		}

		lvLines.setLongClickable (true);

		lvLines.setOnItemLongClickListener (new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {

				// Stored so the confirm dialog's callback knows which row to delete; rows already
				// sent in real time ignore the long press.
				listposition = position;

				if (!attachments[listposition].getSentRealTime())
					promptforDelete();

				// Returning true marks the long press as handled.
				return true;
			}
		});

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
		if (!loaded) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					R.layout.spinner_entry_left_small, Types);

			adapter.setDropDownViewResource(R.layout.spinner_entry_left_medium);
			cboType.setAdapter(adapter);
			// Loads any note for a level that is already checked.
			doCheckRadios();

			loaded = true;
		}

		// Runs on every call, outside the loaded guard, so repeated binds refresh the attachment
		// list.
		populateAttachments();
	}

	private void populateSubTypeCombo() {
		String selectedType = (String) cboType.getSelectedItem();
		if (selectedType != null) {
			// Captured before the adapter is swapped so it can be reselected in the new list.
			String selectedSubType = (String) cboSubtype.getSelectedItem();

			String[] types = InvoiceOperations.getServiceSubTypes(adb, selectedType);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					R.layout.spinner_entry_left_small, types);

			adapter.setDropDownViewResource(R.layout.spinner_entry_left_medium);
			cboSubtype.setAdapter(adapter);

			//set the subtype back to what it was before
			if (selectedSubType != null) {
				selectedSubType = selectedSubType.trim();

				// A previous subtype of "Leak " matches "Leak" at, say, index 2 of the new list;
				// with no match the first entry, index 0, is chosen.
				int selection = 0;
				for (int i=0;i<types.length;i++) {
					String s  = types[i].trim();
					if (selectedSubType.equals(s)) {
						selection = i;
						break;
					}
				}
				cboSubtype.setSelection(selection);
			}
		}
	}

	@Override
	protected void onPrepareZalrafenMenu(ZalrafenMenu menu) {
		super.onPrepareZalrafenMenu(menu);
		// The menu is rebuilt from empty with a single item, disabled while the note is locked as
		// sent in real time.
		menu.clearItems();

		ZalrafenMenuItem menuItem = new ZalrafenMenuItem();
		menuItem.Text = "Add Attachment";
		if (this.sentRealTime) menuItem.enabled = false;
		menu.addItem(menuItem);
	}

	@Override
	protected void onMenuItemSelected (ZalrafenMenuItem menuItem) {
		super.onMenuItemSelected(menuItem);

		// The database is opened before addAttachment, which queries and writes through adb.
		adb.open();

		String strSelectedMenuOption = menuItem.Text.toLowerCase();

		// The menu text is matched in lowercase, so this must stay in step with the item text set
		// in onPrepareZalrafenMenu.
		if (strSelectedMenuOption.equals ("add attachment")) {
			addAttachment();
		}
	}

	private void addAttachment () {

		// A level must be chosen, since it decides which note is saved and which level code the
		// attachment screen receives.
		if (rdoWearer.isChecked() == false && rdoItem.isChecked() == false && rdoLine.isChecked() == false) {
			Helper.showAlert(LineServiceNotes.this, "Zalrafen Mobile", "Please choose either wearer, item, or line");
			return;
		} else {
			// The note is saved before leaving so the typed text is kept; saveNote does nothing if
			// the note is locked.
			saveNote();
		}

		Intent i = new Intent(this, InvoiceAddServiceAttachment.class);
		i.putExtra("Invoice", Invoice);
		i.putExtra("InvoiceDate", Date);
		// Cuid must hold integer text here, as Integer.parseInt throws otherwise.
		i.putExtra("cuid", Integer.parseInt(Cuid));
		i.putExtra("rdCount", adb.getRDCount());
		i.putExtra("line", Line);

		if (rdoWearer.isChecked()) {
			i.putExtra("level", "E");
		} else if (rdoItem.isChecked()) {
			i.putExtra("level", "I");
		} else if (rdoLine.isChecked()) {
			i.putExtra("level", "L");
		}

		startActivity(i);
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Runs on any checked-state change, including a button being unchecked; doCheckRadios
		// reads all three radios, so the result depends only on their final state.
		doCheckRadios();
	}

	@Override
	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
			long arg3) {
		// Each type change reloads the subtype list for that type.
		populateSubTypeCombo();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cmdOK:
			// Checks run in order: level, non-blank notes, then type and subtype only when the
			// system options require them; the first failure shows an alert and leaves the screen
			// open.
			if (rdoWearer.isChecked() == false && rdoItem.isChecked() == false && rdoLine.isChecked() == false) {
				Helper.showAlert(LineServiceNotes.this, "Zalrafen Mobile", "Please choose either wearer, item, or line");
				return;
			}

			String strNotes = txtNotes.getText().toString();
			if (strNotes == null || strNotes.trim().equals("")) {
				Helper.showAlert(LineServiceNotes.this, "Zalrafen Mobile", "Notes are required");
				txtNotes.requestFocus();
				return;
			}
			if (so.rt_serviceNotesRequireType) {

				// Blank or whitespace-only entries count as missing.
				if (cboType.getSelectedItem().toString().trim().equals("")) {
					Helper.showAlert(LineServiceNotes.this, "Zalrafen Mobile", "Service Type is required");
					return;
				}

			}

			if (so.rt_serviceNotesRequireSubtype) {
				if (cboSubtype.getSelectedItem().toString().trim().equals("")) {
					Helper.showAlert(LineServiceNotes.this, "Zalrafen Mobile", "Service Subtype is required");
					return;
				}
			}

			// Saving and then finishing returns to the caller; Cancel below finishes without
			// writing.
			saveNote();

			finish();

			break;
		case R.id.cmdCancel:
			finish();
			break;
		}
	}

	private void saveNote() {
		// check if note already exists (if rt, note update is disabled)

		if (!sentRealTime) {

			String sql = null;

			// Null selections become empty strings, so an empty spinner stores an empty type or
			// subtype.
			String strType = (String) cboType.getSelectedItem();
			if (strType == null) {
				strType = "";
			}
			String strSubType = (String) cboSubtype.getSelectedItem();
			if (strSubType == null) {
				strSubType = "";
			}
			String strNotes = txtNotes.getText().toString();
			int rdCount = adb.getRDCount();

			// Each level is an upsert: a count of matching rows decides between INSERT and UPDATE,
			// and both use the same key. Wearer notes key on customer, employee and duid.
			if (rdoWearer.isChecked()) {
				// check if wearer note exists and if so update it, if not insert it
				int counter = adb.getInt("SELECT Count(*) AS counter FROM ServiceNotes WHERE sn_cuid="+Cuid+" AND TRIM(sn_empl)='"+sqlText(Empl.trim())+"' AND sn_duid="+Duid+" AND sn_level='E';");
				if (counter == 0) {
					// A new wearer note leaves sku and sizes empty and, with onARA2T, stores item
					// id 0, since it is not tied to one item.
					sql = "INSERT INTO ServiceNotes (sn_invoice, sn_invDate, sn_line, sn_level, sn_cuid, sn_empl, sn_sku, sn_size_a, sn_size_b, sn_type, sn_subtype, sn_notes, rdCount, sn_duid"
							+ (so.onARA2T?", sn_ItemID":"")
							+ ",sn_create_timestamp"
							+ ") VALUES ('"
							+sqlText(Invoice)+"', '"+sqlText(Date)+"', "+Integer.toString(Line)+", 'E', "+Cuid+", '"+sqlText(Empl)+"', '', '', '', "
							+ "'"+Helper.aq(strType)+"', '"+Helper.aq(strSubType)+"', '"+Helper.aq(strNotes)+"', "+Integer.toString(rdCount)+", "+Duid
							+(so.onARA2T?", 0":"")
							+ ", '"+Helper.getDateTime()+"');";
				} else {
					// Updates change only type, subtype and notes, keeping the row's original
					// rdCount and create timestamp.
					sql = "UPDATE ServiceNotes SET sn_type='"+Helper.aq(strType)+"', sn_subtype='"+Helper.aq(strSubType)+"', "
							+ "sn_notes='"+Helper.aq(strNotes)+"' WHERE sn_cuid="+Cuid+" AND TRIM(sn_empl)='"+sqlText(Empl.trim())+"' AND sn_duid="+Duid+" AND sn_level='E';";
				}
			} else if (rdoItem.isChecked()) {
				// check if item note exists and if so update it, if not insert it
				int counter = adb.getInt("SELECT Count(*) AS counter FROM ServiceNotes WHERE sn_cuid="+Cuid+" AND sn_duid="+Duid+" AND TRIM(sn_empl)='"+sqlText(Empl.trim())+"' AND TRIM(sn_sku)='"+sqlText(SKU.trim())+"' AND TRIM(sn_size_a)='"+sqlText(SizeA.trim())+"' AND TRIM(sn_size_b)='"+sqlText(SizeB.trim())+"'"+(so.onARA2T?" AND sn_ItemID="+ItemID:"")+" AND sn_level='I';");
				if (counter == 0) {
					sql = "INSERT INTO ServiceNotes (sn_invoice, sn_invDate, sn_line, sn_level, sn_cuid, sn_empl, sn_sku, sn_size_a, sn_size_b, sn_type, sn_subtype, sn_notes, rdCount, sn_duid"
							+ (so.onARA2T?", sn_ItemID":"")
							+ ",sn_create_timestamp"
							+ ") VALUES ('"
							+sqlText(Invoice)+"', '"+sqlText(Date)+"', "+Integer.toString(Line)+", 'I', "+Cuid+", '"+sqlText(Empl)+"', '"+sqlText(SKU)+"', '"+sqlText(SizeA)+"', '"+sqlText(SizeB)+"', "
							+ "'"+Helper.aq(strType)+"', '"+Helper.aq(strSubType)+"', '"+Helper.aq(strNotes)+"', "+Integer.toString(rdCount)+", "+Duid
							+(so.onARA2T?", "+ItemID:"")
							+ ", '"+Helper.getDateTime()+"');";
				} else {
					sql = "UPDATE ServiceNotes SET sn_type='"+Helper.aq(strType)+"', sn_subtype='"+Helper.aq(strSubType)+"', "
							+ "sn_notes='"+Helper.aq(strNotes)+"' WHERE sn_cuid="+Cuid+" AND sn_duid="+Duid+" AND TRIM(sn_empl)='"+sqlText(Empl.trim())+"' AND TRIM(sn_sku)='"+sqlText(SKU.trim())+"' AND TRIM(sn_size_a)='"+sqlText(SizeA.trim())+"' AND TRIM(sn_size_b)='"+sqlText(SizeB.trim())+"'"+(so.onARA2T?" AND sn_ItemID="+ItemID:"")+" AND sn_level='I';";
				}
			} else if (rdoLine.isChecked()) {
				// check if line note exists and if so update it, if not insert it
				int counter = adb.getInt("SELECT Count(*) AS counter FROM ServiceNotes WHERE sn_invoice='"+sqlText(Invoice)+"' AND sn_invDate='"+sqlText(Date)+"' AND sn_line="+Integer.toString(Line)+" AND sn_level='L';");
				if (counter == 0) {
					sql = "INSERT INTO ServiceNotes (sn_invoice, sn_invDate, sn_line, sn_level, sn_cuid, sn_empl, sn_sku, sn_size_a, sn_size_b, sn_type, sn_subtype, sn_notes, rdCount, sn_duid"
							+ (so.onARA2T?", sn_ItemID":"")
							+ ",sn_create_timestamp"
							+ ") VALUES ('"
							+sqlText(Invoice)+"', '"+sqlText(Date)+"', "+Integer.toString(Line)+", 'L', "+Cuid+", '"+sqlText(Empl)+"', '"+sqlText(SKU)+"', '"+sqlText(SizeA)+"', '"+sqlText(SizeB)+"', "
							+ "'"+Helper.aq(strType)+"', '"+Helper.aq(strSubType)+"', '"+Helper.aq(strNotes)+"', "+Integer.toString(rdCount)+", "+Duid
							+(so.onARA2T?", "+ItemID:"")
							+ ", '"+Helper.getDateTime()+"');";
				} else {
					sql = "UPDATE ServiceNotes SET sn_type='"+Helper.aq(strType)+"', sn_subtype='"+Helper.aq(strSubType)+"', "
							+ "sn_notes='"+Helper.aq(strNotes)+"' WHERE sn_invoice='"+sqlText(Invoice)+"' AND sn_invDate='"+sqlText(Date)+"' AND sn_line="+Integer.toString(Line)+" AND sn_level='L';";
				}
			}

			// sql stays null when no radio is checked, and then nothing is written.
			if (sql != null) adb.execSQL(sql);
		}

	}

	protected ServiceAttachmentListViewRow[] getServAttachmentList() {
		Cursor c = null;
		ServiceAttachmentListViewRow[] attachments = null;

		try {

			// Returns null when Cuid is blank or no level is checked, which leaves the caller's
			// list untouched.
			if (Cuid.trim().equals("") == false && (rdoWearer.isChecked() || rdoItem.isChecked() || rdoLine.isChecked())) {

				// Starts at L and is overridden for wearer or item, so it holds whichever level is
				// checked.
				String strLevel = "L";

				if (rdoWearer.isChecked())
					strLevel = "E";
				else if (rdoItem.isChecked())
					strLevel = "I";

				StringBuilder sb = new StringBuilder();

				// SentRealTime is selected only when real-time notes are enabled; without it
				// getColumnIndex returns -1 and every row counts as not sent.
				if (so.real_time_service_notes) {

					sb.append("SELECT sa_cuid, sa_id, TRIM(sa_desc), sa_date, sa_level, sa_filename, SentRealTime ");

				} else {

					sb.append("SELECT sa_cuid, sa_id, TRIM(sa_desc), sa_date, sa_level, sa_filename");

				}

				// Rows are ordered by sa_id, so list positions follow attachment ids.
				sb.append(" FROM ServiceAttach WHERE sa_cuid = " + Cuid + " AND sa_level = '" + strLevel + "' "
						+ " AND sa_invoice='" + sqlText(Invoice) + "' AND sa_date='" + sqlText(Date) + "' AND sa_line=" + Line + " ORDER BY sa_id");

				String strSQL = sb.toString();

				c = adb.rawQuery(strSQL);

				// An empty result gives an empty, non-null array, which still replaces the
				// adapter.
				attachments = new ServiceAttachmentListViewRow[c.getCount()];

				if (c.getCount() > 0) {
					c.moveToFirst();

					for (int i = 0; i < c.getCount(); i++) {
						String strCUID = Integer.toString(c.getInt(0)) == null ? "" : Integer.toString(c.getInt(0));
						String strID = Integer.toString(c.getInt(1)) == null ? "" : Integer.toString(c.getInt(1));
						String strDESC = c.getString(2) == null ? "" : c.getString(2);
						String strDATE = c.getString(3) == null ? "" : c.getString(3);
						String strLEVEL = c.getString(4) == null ? "" : c.getString(4);
						String strFILE = c.getString(5) == null ? "" : c.getString(5);

						boolean sentRealTime = false;

						int flagindex = c.getColumnIndex("SentRealTime");

						if (flagindex > -1) {

							if (c.getInt(flagindex) == 1) {
								sentRealTime = true;
							}
						}

						attachments[i] = new ServiceAttachmentListViewRow();
						attachments[i].setSACUID(strCUID);
						attachments[i].setSAID(strID);
						attachments[i].setSADESC(strDESC);
						attachments[i].setSADATE(strDATE);
						attachments[i].setSALEVEL(strLEVEL);
						attachments[i].setFileName(strFILE);
						attachments[i].setSentRealTime(sentRealTime);
						c.moveToNext();
					}
				}
			} // data check

		} catch (Exception e) {

		}

		// Reached after success or a swallowed exception, so the cursor is closed in both cases;
		// on an exception the array built so far, or null, is returned.
		if (c != null) {
			c.close();
		}

		return attachments;
	}

	/**
	 * Binds each attachment row to the invoiceserviceattachmentline layout, reusing a recycled
	 * view when one is passed in.
	 */
	private class ServiceAttachmentAdapter extends
	ArrayAdapter<ServiceAttachmentListViewRow> {

		private ServiceAttachmentListViewRow[] items;

		public ServiceAttachmentAdapter(Context context,
				int textViewResourceId, ServiceAttachmentListViewRow[] items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.invoiceserviceattachmentline, null);
			}
			ServiceAttachmentListViewRow o = items[position];
			if (o != null) {
				// The attachment id is shown in the lblStatus field.
				TextView lblId = (TextView) v.findViewById(R.id.lblStatus);
				if (lblId != null) {
					lblId.setText(o.getSAID());
				}
				TextView lblDesc = (TextView) v.findViewById(R.id.lblDescription);
				if (lblDesc != null) {
					lblDesc.setText(o.getSADESC());
				}
				TextView lblDate = (TextView) v.findViewById(R.id.lblDate);
				if (lblDate != null) {
					lblDate.setText(o.getSADATE());
				}
				TextView lblFileName = (TextView) v.findViewById(R.id.lblFileName);
				if (lblFileName != null) {
					lblFileName.setText(o.getFileName());
				}
			}
			return v;
		}
	}

	private void populateAttachments() {
		attachments = getServAttachmentList();

		// A null result keeps the previous adapter and rows.
		if (attachments != null) {
			ServiceAttachmentAdapter adapter = new ServiceAttachmentAdapter(
					this, R.layout.invoiceserviceattachmentline, attachments);
			lvLines.setAdapter(adapter);
			// List height is recomputed after each new adapter.
			Helper.setListViewHeightBasedOnItems(lvLines);

			// If the launching intent carried position and top extras, that scroll offset is
			// restored.
			if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("position"))
				lvLines.setSelectionFromTop(getIntent().getExtras().getInt("position"), getIntent()
						.getExtras().getInt("top")); // restore scroll position
		}
	}

	private void promptforDelete () {
		// set the actions that will be done on yes/no
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which){
				// Only Yes leads to doDeleteAttachment; No is given a null listener, so it just
				// closes the dialog.
				case DialogInterface.BUTTON_POSITIVE:
					//Yes button clicked
					doDeleteAttachment();
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					//No button clicked
					break;
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Zalrafen Mobile");
		builder.setMessage("Delete this attachment?");
		builder.setPositiveButton("Yes", dialogClickListener);
		builder.setNegativeButton("No", null);
		builder.show();  
	};

	private void doDeleteAttachment() {
		try {
			// The row is matched by customer, id and level taken from the long-pressed entry.
			String sql = "DELETE FROM ServiceAttach WHERE sa_cuid = " + attachments[listposition].getSACUID()
					+ " AND sa_id = " + attachments[listposition].getSAID() +
					" AND sa_level='"+sqlText(attachments[listposition].getSALEVEL())+"';";

			adb.execSQL (sql);

		} catch (Exception e) {
			// On failure the list is reloaded in case the delete took effect, and renumbering is
			// skipped.
			Helper.showAlert(LineServiceNotes.this, "Zalrafen Mobile", "Could not delete the attachment.");

			//just in case the changes saved
			populateAttachments();

			return;
		}

		// re-number the line items
		try {

			// lvLines still holds the pre-delete rows here, so the loop visits each row after the
			// deleted one and sets its id to its old index. For example, with ids 1, 2, 3 at
			// positions 0, 1, 2, deleting position 0 sets id 2 to 1 and id 3 to 2.
			for (int i = listposition + 1; i < lvLines.getCount(); i++) {

				int newid = i;

				ContentValues update = new ContentValues();
				update.put("sa_id", newid);
				String where = "sa_cuid=? AND sa_id=? and sa_level=?";
				String[] whereargs = new String[3];
				whereargs[0] =  attachments[newid].getSACUID();
				whereargs[1] =  attachments[newid].getSAID();
				whereargs[2] =  attachments[newid].getSALEVEL();
				// Each row is found by its old id through a parameterised where clause.
				adb.update ("ServiceAttach", update, where, whereargs);
			}

		} catch (Exception e) {}

		// The list is reloaded even if renumbering stopped partway.
		populateAttachments();
	}

	/**
	 * Passes null through unchanged and otherwise defers to Helper.aq before the value is placed
	 * between quotes in SQL.
	 */
	private static String sqlText(String value) {
		return value == null ? null : Helper.aq(value);
	}

	private void doCheckRadios() {
		// With no level checked, the notes and both combos are cleared and the combos disabled;
		// the notes field, add button and list keep their current enabled state.
		if (rdoWearer.isChecked() == false && rdoItem.isChecked() == false && rdoLine.isChecked() == false) {
			// nothing selected so don't enable anything
			txtNotes.setText("");
			cboType.setSelection(0);
			cboSubtype.setSelection(0);
			cboType.setEnabled(false);
			cboSubtype.setEnabled(false);

			return;
		} else {
			// check if this note exists and populate controls accordingly
			cboType.setEnabled(true);
			cboSubtype.setEnabled(true);
			txtNotes.setEnabled(true);
			ibAddAttachment.setEnabled(true);
			lvLines.setEnabled(true);
			this.sentRealTime = false;

			Bundle rec = null;

			// Uses the same key per level as saveNote, so the note found here is the one saveNote
			// will update.
			if (rdoWearer.isChecked()) {
				rec = adb.getRecord("SELECT sn_notes, sn_type, sn_subtype "
						+ (so.real_time_service_notes ? ",SentRealTime ":"")
						+ "FROM ServiceNotes WHERE sn_cuid="+Cuid+" AND TRIM(sn_empl)='"+sqlText(Empl.trim())+"' AND sn_duid="+Duid+" AND sn_level='E';");
			} else if (rdoItem.isChecked()) {
				rec = adb.getRecord("SELECT sn_notes, sn_type, sn_subtype "
						+ (so.real_time_service_notes ? ",SentRealTime ":"")
						+ "FROM ServiceNotes WHERE sn_cuid="+Cuid+" AND sn_duid="+Duid+" AND TRIM(sn_empl)='"+sqlText(Empl.trim())+"' AND TRIM(sn_sku)='"+sqlText(SKU.trim())+"' AND TRIM(sn_size_a)='"+sqlText(SizeA.trim())+"' AND TRIM(sn_size_b)='"+sqlText(SizeB.trim())+"'"+(so.onARA2T?" AND sn_ItemID="+ItemID:"")+" AND sn_level='I';");
			} else if (rdoLine.isChecked()) {
				rec = adb.getRecord("SELECT sn_notes, sn_type, sn_subtype "
						+ (so.real_time_service_notes ? ",SentRealTime ":"")
						+ "FROM ServiceNotes WHERE sn_invoice='"+sqlText(Invoice)+"' AND sn_invDate='"+sqlText(Date)+"' AND sn_line="+Integer.toString(Line)+" AND sn_level='L';");
			}

			// A missing row or a null type counts as no note.
			if (rec == null || rec.getString("sn_type") == null) {
				txtNotes.setText("");
				cboType.setSelection(0);
				cboSubtype.setSelection(0);
			} else {
				txtNotes.setText(rec.getString("sn_notes"));

				// set the type combo
				String strType = rec.getString("sn_type");
				int selection = 0;

				if (strType != null) {
					strType = strType.trim();

					// Uses the same trimmed match as for subtypes; an unknown type falls back to
					// index 0.
					for (int i=0;i<Types.length;i++) {
						String s  = Types[i].trim();
						if (strType.equals(s)) {
							selection = i;
							break;
						}
					}
					cboType.setSelection(selection);

					// Called directly so the subtype adapter matches the new type before the
					// stored subtype is looked up, rather than waiting for the selection callback.
					populateSubTypeCombo();

					// set the subtype combo
					strType = rec.getString("sn_subtype");

					if (strType == null) {
						// A null stored subtype asks for position -1 instead of a list entry.
						cboSubtype.setSelection(-1);
					} else {
						strType = strType.trim();

						selection = 0;
						for (int i=0;i<cboSubtype.getCount();i++) {
							String s = ((String) cboSubtype.getItemAtPosition(i)).trim();
							if (strType.equals(s)) {
								selection = i;
								break;
							}
						}
						cboSubtype.setSelection(selection);
					}
				} else {
					cboType.setSelection(0);
					cboSubtype.setSelection(0);
				}

				// sentRealTime is reset above and set here from a found note row. When it is set, every
				// edit and attachment control is disabled.
				if (so.real_time_service_notes) {
					// The flag column holds 1 when sent; any other value leaves the note editable.
					this.sentRealTime = rec.getString("SentRealTime").equals("1");

					cboType.setEnabled(!sentRealTime);
					cboSubtype.setEnabled(!sentRealTime);
					txtNotes.setEnabled(!sentRealTime);
					ibAddAttachment.setEnabled(!sentRealTime);
					lvLines.setEnabled(!sentRealTime);
				}
			}

			// Attachments are reloaded for the newly checked level.
			populateAttachments();
		}
	}
}
