/*
 * Lists stored messages from amRouteMessaging as a table, filtered by the "MessageType" intent
 * extra, and opens a dialog for the row the user taps. bindData fills the table through
 * getTableData, which also sets messageCount for the "Total" label. Tapping a row runs
 * showMessage, which looks the message up again by its rm_count and lets MessageOperations show a
 * yes/no or OK dialog. A broadcast receiver is registered in onResume and unregistered in onPause.
 * While registered, a refresh broadcast clears the snooze, rebuilds the table and updates the
 * count and, for "R", the heading.
 */
package com.zalrafen.forms.invoiceheader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrafen.R;
import com.zalrafen.classes.Enumerations;
import com.zalrafen.operations.Helper;
import com.zalrafen.operations.MessageOperations;
import com.zalrafen.parents.ZalrafenForm;
import com.zalrafen.rztable.RZTable;
import com.zalrafen.rztable.RZTableAdapter;
import com.zalrafen.rztable.RZTableRow;

public class MessageList extends ZalrafenForm {
	private RZTableAdapter tableData;
	private RZTable msgTable;
	private TextView tvHeading, tvCount;
	private ListView lv;
	private MessageOperations msgOp;
	/**
	 * Kept in a field so that the object registered in onResume is the same one unregistered in
	 * onPause; unregisterReceiver throws for a receiver that is not registered.
	 */
	private RefreshMessageListReceiver rmlr = new RefreshMessageListReceiver();
	/**
	 * Set by getTableData to the cursor's row count and read afterwards for the "Total: n" label.
	 */
	private int messageCount = 0;
	
	@Override
	protected void setScreen() {
		setContentView(R.layout.messagelist);
	}
	
	@Override
	protected void onPause() {
		unregisterReceiver(rmlr);
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Both actions go to one receiver, but onReceive acts only on the refresh action, so a
		// service-fail broadcast reaches it and changes nothing here.
		IntentFilter intentFilter = new IntentFilter("com.zalrafen.custom.intent.action.service.fail");
		intentFilter.addAction("com.zalrafen.custom.intent.action.refreshmessages");
		
		// The overload that takes an export flag exists only from API 33, so older releases take
		// the app's own broadcast permission.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
			registerReceiver(rmlr, intentFilter, RECEIVER_NOT_EXPORTED);
		}else{
			registerReceiver(rmlr, intentFilter, Enumerations.ZalrafenAction.OWN_BROADCAST_PERMISSION, null);
		}
		super.onResume();
	}
	
	@Override
	protected void initializeControls() {
		tvHeading = (TextView) findViewById(R.id.ml_tv_heading);
		msgTable = (RZTable) findViewById(R.id.ml_messagetable);
		lv = (ListView) findViewById(R.id.lv_table);
		tvCount = (TextView) findViewById(R.id.ml_tv_count);
		
		// Any MessageType other than "C" or "R" falls through to the invoice heading; for "R" a
		// count of zero or below is shown as "Messages (0)".
		if(this.getIntent().getExtras().getString("MessageType").equals("C"))
			tvHeading.setText("Customer Messages");
		else if(this.getIntent().getExtras().getString("MessageType").equals("R")) {
			MessageOperations mo = new MessageOperations(this, adb);
			int unreadCount = mo.getTotalRouteMessageCount();
			
			if(unreadCount > 0) {
				tvHeading.setText("Messages (" + Integer.toString(unreadCount).trim() + ")");
			} else {
				tvHeading.setText("Messages (0)");
			}
		}else
			tvHeading.setText("Invoice Messages");
	}

	@Override
	protected void startEventHandlers() {
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View arg1, int position, long arg3) {
				showMessage(adapter, position);
			}
		});
	}

	@Override
	protected void bindData() {
		msgTable.setNumberOfVisibleColumns(4);
		// The two null headers leave cells 4 and 5 untitled, and only four columns show; cell5
		// still holds rm_count, the key that showMessage uses.
		msgTable.setColumnHeaders("Received","Message","V","R",null,null);
		getTableData();
		tvCount.setText("Total: " + Integer.toString(messageCount));
		msgTable.setAdapter(tableData);
	}
	
	private void getTableData() {
		Cursor c;
		
		if(this.getIntent().getExtras().getString("MessageType").equals("C"))
			c = adb.rawQuery("SELECT rm_ent_dt, rm_msg, rm_response, rm_viewed, rm_count  FROM amRouteMessaging  WHERE rm_lvl=? AND rm_branch=? AND rm_cuid=?",new String[]{"C",Integer.toString(getIntent().getExtras().getInt("Branch")),Integer.toString(getIntent().getExtras().getInt("Cuid"))});
		else if(this.getIntent().getExtras().getString("MessageType").equals("R")) { //route
			c = adb.rawQuery("SELECT rm_ent_dt, rm_msg, rm_response, rm_viewed, rm_count  FROM amRouteMessaging  WHERE rm_lvl=?",new String[]{"R"});
		} else
			c = adb.rawQuery("SELECT rm_ent_dt, rm_msg, rm_response, rm_viewed, rm_count  FROM amRouteMessaging  WHERE rm_lvl=? AND TRIM(rm_invoice)=?",new String[]{"I",getIntent().getExtras().getString("Invoice").trim()});
		
		if(c.getCount() > 0) {
			c.moveToFirst();
		}
		
		// The array is sized from the cursor and the same count is saved in messageCount. With
		// zero rows the array is empty and the loop never runs, so the table is empty and the
		// label reads "Total: 0".
		RZTableRow[] rows = new RZTableRow[messageCount = c.getCount()];
		
		for(int i = 0;i < c.getCount();i++) {
			rows[i] = new RZTableRow();
			rows[i].setCell0(Helper.sqlDateToReadableDate(c.getString(0)));
			rows[i].setCell1(c.getString(1).trim());
			String viewed = "F";
			// rm_viewed of 1 gives "T"; any other value, for example 0, gives "F".
			if(c.getInt(3) == 1)
				viewed = "T";
			rows[i].setCell2(viewed);
			rows[i].setCell3(c.getString(2).trim());
			// rm_count is kept as text; showMessage passes it back as a query argument and parses
			// it with Integer.parseInt for the dialog.
			rows[i].setCell5(c.getString(4));
			c.moveToNext();
		}
		tableData = new RZTableAdapter(this,R.layout.rztablerow,rows,4);
		c.close();
	}
	
	private void showMessage(AdapterView<?> adapter, int position) {
		msgOp = new MessageOperations(this, adb);
		RZTableRow selectedRow = (RZTableRow) adapter.getItemAtPosition(position);
		Cursor c;
		
		// "R" rows are matched by level and rm_count alone; every other type also needs the
		// Invoice, Branch, Route and Cuid extras to match the row.
		if(this.getIntent().getExtras().getString("MessageType").equals("R")) {
			// rm_type is selected ahead of * so that column 0 is the type, whatever columns *
			// expands to.
			c = adb.rawQuery("SELECT rm_type,* FROM amRouteMessaging  WHERE rm_lvl=? AND rm_count=? ",new String[]{"R",selectedRow.getCell5()});
		} else {
			c = adb.rawQuery("SELECT rm_type,* FROM amRouteMessaging  WHERE TRIM(rm_invoice)=? AND rm_branch=? AND rm_route=?  AND rm_count=? AND rm_cuid=?",new String[]{getIntent().getExtras().getString("Invoice").trim(),Integer.toString(getIntent().getExtras().getInt("Branch")),Integer.toString(getIntent().getExtras().getInt("Route")),selectedRow.getCell5(),Integer.toString(getIntent().getExtras().getInt("Cuid"))});
		}
			
		// When no row matches, no dialog is shown and the cursor is still closed below.
		if(c.getCount() > 0) {
			c.moveToFirst();
			
			int type = c.getInt(0);

			if(type == MessageOperations.MESSAGE_TYPE_YESNO) {
				//Display dialog with yes/no question.
				msgOp.displayYesNoDialog(selectedRow.getCell1(), getIntent().getExtras().getString("Invoice").trim(),getIntent().getExtras().getInt("Branch"),getIntent().getExtras().getInt("Route"),getIntent().getExtras().getInt("Cuid"), Integer.parseInt(selectedRow.getCell5()));
			} else {
				//Display OK dialog with wrap around text. 
				msgOp.displayOkDialog(selectedRow.getCell1(), getIntent().getExtras().getString("Invoice").trim(),getIntent().getExtras().getInt("Branch"),getIntent().getExtras().getInt("Route"),getIntent().getExtras().getInt("Cuid"), Integer.parseInt(selectedRow.getCell5()));
			}
		}
		
		c.close();
	}
	public class RefreshMessageListReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {			
			if(intent.getAction().toString().equals("com.zalrafen.custom.intent.action.refreshmessages")) {
				// msgOp is set in showMessage only after a row has been tapped, so a refresh that
				// arrives first has to create it before clearSnooze.
				if(msgOp == null)
					msgOp = new MessageOperations(MessageList.this, adb);
				msgOp.clearSnooze();
				getTableData();
				tvCount.setText("Total: " + Integer.toString(messageCount));
				msgTable.setAdapter(tableData);
				
				if(MessageList.this.getIntent().getExtras().getString("MessageType").equals("R")) {
					int unreadCount = MessageList.this.msgOp.getTotalRouteMessageCount();
					
					if(unreadCount > 0) {
						MessageList.this.tvHeading.setText("Messages (" + Integer.toString(unreadCount).trim() + ")");
					} else {
						MessageList.this.tvHeading.setText("Messages (0)");
					}
				}
			}
		}
		
	}
}
