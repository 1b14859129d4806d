/*
 * Shows a curtain review screen for one customer, with customer totals at the top and one
 * expandable row per delivery unit, each holding its room rows. getCustomer sums the customer's
 * riemploy rows and builds a Customer, whose constructor loads header details from rainvhhd and
 * then its delivery units. Each DeliveryUnit constructor in turn loads its rooms, so one
 * getCustomer call runs every query. A room's status comes from its dates and is rolled up to unit
 * and customer level, with N/A outranking Temp and Temp outranking Complete. FillScreen then
 * inflates the nested rows from that object tree.
 */
package com.zalrafen.forms.curtains;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrafen.R;
import com.zalrafen.parents.ZalrafenForm;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CurtianReviewRoomList extends ZalrafenForm {

	/**
	 * Holds a barcode with its delivered and moved counts, status and new flag, all set only
	 * through the constructor.
	 */
	private class Bed {
		String _Barcode;
		int _Delivered;
		int _Moved;
		String _Status;
		boolean _New;
		
		public Bed(String barcode,int delivered, int moved, String status,boolean New){
			_Barcode = barcode;
			_Delivered = delivered;
			_Moved = moved;
			_Status = status;
			_New = New;
		}
	}
	
	/**
	 * One room or bed line of a delivery unit, carrying its counts, derived status, new flag and
	 * employee name and locker details.
	 */
	private class Room {
		ArrayList<Bed> _Beds = null;
		String _Empl;
		int _Delivered;
		int _Moved;
		String _Status;
		boolean _New;
		String _FirstName;
		String _LastName;
		String _Locker;
		
		
		/**
		 * The roombed argument is stored in _Empl, which getRoomBedName returns.
		 */
		public Room(String roombed,String first, String last, String locker,int delivered, int moved, String status,boolean New){
			_Empl = roombed;
			_Delivered = delivered;
			_Moved = moved;
			_Status = status;
			_New = New;
			_FirstName = first;
			_LastName = last;
			_Locker = locker;
		}
		
		public String getRoomBedName(){
			return _Empl;
		}
		
		public String getStatus(){
			return _Status;
		}
		
		public int getDelivered(){
			return _Delivered;
		}
		
		public int getMoved(){
			return _Moved;
		}
		
		
		public boolean getNew(){
			return _New;
		}
		
	}
	
	private class DeliveryUnit {
		Room[] _Rooms = null;
		int _Cuid;
		int _Duid;
		int _Delivered;
		int _Moved;
		String _Status;
		String _DUName;
		boolean _New;
		
		/**
		 * The constructor loads the rooms itself, so _Rooms is filled as soon as the object
		 * exists.
		 */
		public DeliveryUnit(int cuid,int duid,String du, int delivered, int moved, String status,boolean New){
			_Cuid = cuid;
			_Duid = duid;
			_Delivered = delivered;
			_Moved = moved;
			_Status = status;
			_DUName = du;
			_New = New;
			RefreshRooms();
		}
		
		public void RefreshRooms(){
			// Groups riemploy rows per employee within this customer and unit. A group is kept
			// when it has deliveries or moves, is new, or has a not-available, temp or completed
			// date other than the 1900-01-01 or empty unset markers together with the changed
			// flag.
			Cursor c = adb.rawQuery("SELECT em_empl AS Empl, MAX(Cast(New as int)) AS New,em_firstn AS FirstName, em_lastn AS LastName, em_locker AS Locker, SUM(DeliveredCount) AS Delivered, SUM(MovedCount) AS Moved, MAX(em_NotAvailable)  AS em_NotAvailable, MAX(em_TempChange) AS em_TempChange, MAX(em_LastCurtainChangeDt) AS em_LastCurtainChangeDt, MIN(CAST(changed as int)) AS changed FROM riemploy WHERE em_cuid=? AND em_duid=? GROUP BY em_empl,em_duid, em_firstn, em_lastn, em_locker HAVING SUM(DeliveredCount)>0 OR SUM(MovedCount)>0 OR MAX(CAST(New as int))=1 OR (MAX(em_NotAvailable) <>'1900-01-01' AND MAX(em_NotAvailable) <> '' AND MAX(CAST(changed as int))=1) OR (MAX(em_TempChange) <>'1900-01-01' AND MAX(em_TempChange) <> '' AND MIN(CAST(changed as int))=1) OR (MAX(em_LastCurtainChangeDt) <>'1900-01-01' AND MAX(em_LastCurtainChangeDt) <> '' AND MIN(CAST(changed as int))=1)",new String[] {Integer.toString(_Cuid),Integer.toString(_Duid)});
        
			// The array is sized to the row count and each row writes the slot at its cursor
			// position, so every slot is filled.
			_Rooms = new Room[c.getCount()];
            if (c.moveToFirst()) { //must check the result to prevent exception
            	do {
            		// changed is the MIN over the group, so it is 1 only when every grouped row is
            		// flagged; otherwise the status stays empty.
            		int changed = c.getInt(c.getColumnIndex("changed"));
            		Date NotAvail;
            		Date Temp;
            		Date Complete;
            		String status = "";
            		if (changed == 1){ 
	              		DateFormat dt = new SimpleDateFormat("yyyy-MM-dd");
	              		try {
	              			NotAvail = dt.parse(c.getString(c.getColumnIndex("em_NotAvailable")));
	              			// A parsed date equal to 1900-01-01 is the unset marker and leaves the
	              			// status alone.
	              			if (!NotAvail.equals(dt.parse("1900-01-01")))
	              				status = "N/A";
	              		} catch (Exception ex){
	              			// An unparsable value falls back to this placeholder, which the later
	              			// compareTo checks use to tell that no not-available date was read.
	              			NotAvail = new Date(1900,1,1);
	              		}
	              		try {
	              			Temp = dt.parse(c.getString(c.getColumnIndex("em_TempChange")));
	              			if (!Temp.equals(dt.parse("1900-01-01"))){
	              				// Temp replaces N/A only when the temp change is on or after the
	              				// not-available date, or no not-available date was read.
	              				if (NotAvail.compareTo(new Date(1900,1,1))==0 || Temp.compareTo(NotAvail)>=0)
	              					status = "Temp";
	              			}
	              		} catch (Exception ex){
	              			Temp = new Date(1900,1,1);
	              		}
	              		try {
	              			Complete = dt.parse(c.getString(c.getColumnIndex("em_LastCurtainChangeDt")));
	              			if (!Complete.equals(dt.parse("1900-01-01"))){
	              				// Complete needs the last change on or after both other dates. For
	              				// example, with a not-available date, a later temp change and a
	              				// completion between the two, the status stays Temp.
	              				if (NotAvail.compareTo(new Date(1900,1,1))==0 || Complete.compareTo(NotAvail)>=0)
	              					if (Temp.compareTo(new Date(1900,1,1))==0 || Complete.compareTo(Temp)>=0)
	              						status = "Complete";
	              			}
	              		} catch (Exception ex){
	              			Complete = new Date(1900,1,1);
	              		}
            		}
            		int delivered = c.getInt(c.getColumnIndex("Delivered"));
            		int moved = c.getInt(c.getColumnIndex("Moved"));
            		String empl = c.getString(c.getColumnIndex("Empl"));
            		// New is the group MAX, so a single new row marks the whole room new.
            		boolean New = c.getInt(c.getColumnIndex("New"))==1;
            		String first = c.getString(c.getColumnIndex("FirstName"));
            		String last = c.getString(c.getColumnIndex("LastName"));
            		String locker = c.getString(c.getColumnIndex("Locker"));
            		_Rooms[c.getPosition()] = new Room(empl,first,last,locker, delivered,moved,status,New);
            		
            	} while (c.moveToNext());
                  
            }
            c.close();
		}
		
		public String getDeliveryUnitName(){
			return _DUName;
		}
		
		public Room[] getRooms(){
			return _Rooms;
		}
		
		public int getDelivered(){
			return _Delivered;
		}
		
		public int getMoved(){
			return _Moved;
		}
		
		public String getStatus(){
			return _Status;
		}
		
		/**
		 * Maps the new flag to the Y or N text shown in the row.
		 */
		public String getNew(){
			if (_New){
				return "Y";
			}
			else return "N";
		}
	}
	
	/**
	 * Top-level customer record that owns the delivery units shown on screen.
	 */
	private class Customer {
		private DeliveryUnit[] _DeliveryUnits;
		private int _cuid;
		private int _DeliveredCount;
		private int _MoveCount;
		private String _Status;
		private int _Account;
		private int _Branch;
		private String _Dept;
		private String _Name;
		private boolean _New;
		
		/**
		 * Header details are loaded first, then the delivery units, each of which loads its rooms.
		 */
		public Customer(int cuid, int delivered, int move, String status,boolean New){
			_cuid = cuid;
			_DeliveredCount = delivered;
			_MoveCount = move;
			_Status = status;
			_New = New;
			CompleteCustomerInformation();
			RefreshDeliveryUnits();
		}
		
		/**
		 * Reads account, branch, department and name from the first matching rainvhhd row.
		 */
		private void CompleteCustomerInformation() {
			Cursor c = adb.rawQuery("SELECT hh_account,hh_branch,hh_dept,hh_name FROM rainvhhd WHERE hh_cuid = ?",new String[] {Integer.toString(_cuid)});
			if (c.moveToFirst()){
				_Account = c.getInt(c.getColumnIndex("hh_account"));
				_Branch = c.getInt(c.getColumnIndex("hh_branch"));
				_Dept = c.getString(c.getColumnIndex("hh_dept"));
				_Name = c.getString(c.getColumnIndex("hh_name"));
			}
			else {
				// With no header row the customer number becomes 0-0-00000 and the name is empty.
				_Account = 0;
				_Branch = 0;
				_Dept = "00000";
				_Name = "";
			}
			c.close();
		}
		
		private void RefreshDeliveryUnits(){
			// Groups the customer's riemploy rows per delivery unit with the same keep rules as
			// the room query, except that changed is the MAX here. The unit name comes from the
			// highest hd_msg on the customer's invoice lines for that unit.
			Cursor c = adb.rawQuery("SELECT em_duid AS Duid, (SELECT hd_msg FROM rainvhdt JOIN rainvhhd ON hh_date = hd_date and hh_invoice=hd_invoice WHERE hh_cuid = em_cuid and hh_date = hd_date AND hh_invoice = hd_invoice AND hd_duid = em_duid ORDER BY hd_msg desc LIMIT 1) AS DUName, MAX(Cast(New as int)) AS New, SUM(DeliveredCount) AS Delivered, SUM(MovedCount) AS Moved, MAX(em_NotAvailable)  AS em_NotAvailable, MAX(em_TempChange) AS em_TempChange, MAX(em_LastCurtainChangeDt) AS em_LastCurtainChangeDt, MAX(CAST(changed as int)) AS changed FROM riemploy WHERE em_cuid=? GROUP BY em_duid HAVING SUM(DeliveredCount)>0 OR SUM(MovedCount)>0 OR MAX(CAST(New as int))=1 OR (MAX(em_NotAvailable) <>'1900-01-01' AND MAX(em_NotAvailable) <> '' AND MAX(CAST(changed as int))=1) OR (MAX(em_TempChange) <>'1900-01-01' AND MAX(em_TempChange) <> '' AND MAX(CAST(changed as int))=1) OR (MAX(em_LastCurtainChangeDt) <>'1900-01-01' AND MAX(em_LastCurtainChangeDt) <> '' AND MAX(CAST(changed as int))=1)",new String[] {Integer.toString(_cuid)});
            _DeliveryUnits = new DeliveryUnit[c.getCount()];
            if (c.moveToFirst()) { //must check the result to prevent exception
            	do {
            		int duid = c.getInt(c.getColumnIndex("Duid"));
            		String du = c.getString(c.getColumnIndex("DUName"));
            		int delivered = c.getInt(c.getColumnIndex("Delivered"));
            		int move = c.getInt(c.getColumnIndex("Moved"));
            		boolean New = c.getInt(c.getColumnIndex("New"))==1;
            		// The unit starts with an empty status and receives the rolled-up room status
            		// below.
            		_DeliveryUnits[c.getPosition()] = new DeliveryUnit(_cuid,duid,du,delivered,move,"",New);
            		Room[] tempRooms = _DeliveryUnits[c.getPosition()].getRooms();
            		String duStatus = "";
            		// Rolls room statuses into one value. The first room seeds it, Temp gives way
            		// to N/A, and Complete gives way to N/A or Temp. Rooms Complete, Temp, N/A end
            		// as N/A, and an empty status never replaces a set one.
            		for(Room tRoom : tempRooms ){
            			String status = tRoom.getStatus();
            			if (duStatus == ""){
            				duStatus = status;
	              		} else if ((duStatus == "Temp" && status == "N/A")){
	              			duStatus = status;
	              		} else if (duStatus == "Complete" && (status == "N/A" || status == "Temp")){
	              			duStatus = status;
	              		}
	              		// Because this is assigned inside the loop, a unit without rooms keeps its
	              		// empty status.
	              		_DeliveryUnits[c.getPosition()]._Status = duStatus;
            		}
            	} while (c.moveToNext());
            }
            c.close();
		}
		
		public DeliveryUnit[] getDeliveryUnits(){
			return _DeliveryUnits;
		}
		
		public int getDelivered(){
			return _DeliveredCount;
		}
		
		public int getMoved(){
			return _MoveCount;
		}
		
		public String getStatus(){
			return _Status;
		}
		
		public String getName(){
			return _Name;
		}
		
		/**
		 * Joins account, branch and department with dashes, for example 12-3-00045.
		 */
		public String getCustomerNumber(){
			return Integer.toString(_Account) + "-" + Integer.toString(_Branch) + "-" + _Dept;
		}
		
		public String getNew(){
			if (_New){
				return "Y";
			}
			else return "N";
		}
	}
	
	boolean firstChange = true;
	/**
	 * Customer id read from the launching intent and passed to FillScreen.
	 */
	int CUID;
	
	/**
	 * Does nothing here; the screen is built in setScreen.
	 */
	@Override
	protected void initializeControls() {
		
	}

	@Override
	protected void setScreen() {
		Bundle extras = getIntent().getExtras();
		// Expects a cuid int extra on the starting intent.
		CUID = extras.getInt("cuid");
		// The layout must be set before FillScreen so its findViewById calls find the views.
		setContentView(R.layout.curtian_review_roomlist);
		
		FillScreen(CUID);
	}
	
	private void FillScreen(int CUID) {
		final LinearLayout llPlaceHolder = (LinearLayout)findViewById(R.id.flPlaceHolder);
		Customer C = getCustomer(CUID);
		TextView CustD = (TextView)findViewById(R.id.tvCustDelivered);
		TextView CustM = (TextView)findViewById(R.id.tvCustMoved);
		TextView CustS = (TextView)findViewById(R.id.tvCustStatus);
		TextView CustNew = (TextView)findViewById(R.id.tvCustNew);
		TextView BranchDeptName = (TextView)findViewById(R.id.tvAccountBranchDept);
		TextView tvCustName = (TextView)findViewById(R.id.tvCustName);
		// Child index of the unit row just added to llPlaceHolder.
		int position = 0;
		BranchDeptName.setText(C.getCustomerNumber());
		tvCustName.setText(C.getName());
		CustD.setText(Integer.toString(C.getDelivered()));
		CustM.setText(Integer.toString(C.getMoved()));
		CustS.setText(C.getStatus());
		CustNew.setText(C.getNew());
		for(DeliveryUnit du : C.getDeliveryUnits()){
			// Inflating with attachToRoot true appends one row to llPlaceHolder.
			// getChildAt(position) finds that row only while the placeholder starts empty and each
			// pass adds exactly one child.
			LayoutInflater.from(CurtianReviewRoomList.this).inflate(R.layout.curtian_review_roomlist_delivunit,llPlaceHolder,true);
			TextView DUName = (TextView)llPlaceHolder.getChildAt(position).findViewById(R.id.tvDUName);
    		TextView DUDelivered = (TextView)llPlaceHolder.getChildAt(position).findViewById(R.id.tvDelivered);
    		TextView DUMoved = (TextView)llPlaceHolder.getChildAt(position).findViewById(R.id.tvMoved);
    		TextView DUStatus = (TextView)llPlaceHolder.getChildAt(position).findViewById(R.id.tvStatus);
    		TextView DUNew = (TextView)llPlaceHolder.getChildAt(position).findViewById(R.id.tvNew);
    		DUName.setText(du.getDeliveryUnitName());
    		DUDelivered.setText(Integer.toString(du.getDelivered()));
    		DUMoved.setText(Integer.toString(du.getMoved()));
    		DUStatus.setText(du.getStatus());
    		DUNew.setText(du.getNew());
			final LinearLayout DUPlaceHolder = (LinearLayout)llPlaceHolder.getChildAt(position).findViewById(R.id.llPlaceHolder);
			final View Line = llPlaceHolder.getChildAt(position).findViewById(R.id.LineBottom);
			DUName.setText(du.getDeliveryUnitName());
			
			// Tapping a delivery unit row expands or collapses its room list
			llPlaceHolder.getChildAt(position).setOnClickListener(new View.OnClickListener() {@Override public void onClick(View v) {
        		// One computed value is applied to both the room list and its bottom line, so they
        		// show and hide together.
        		int Visibility = DUPlaceHolder.getVisibility() == View.GONE ? View.VISIBLE : View.GONE;
        		DUPlaceHolder.setVisibility(Visibility);
        		Line.setVisibility(Visibility);
        	}
            });
			int RoomPosition = 0;
			for(Room r : du.getRooms()){
				// Room rows are appended to this unit's own container, so RoomPosition restarts at
				// zero for each unit.
				LayoutInflater.from(llPlaceHolder.getContext()).inflate(R.layout.curtian_review_roomlist_roombed,DUPlaceHolder,true);
				TextView RoomName = (TextView)DUPlaceHolder.getChildAt(RoomPosition).findViewById(R.id.tvBed);
	    		TextView RoomDelivered = (TextView)DUPlaceHolder.getChildAt(RoomPosition).findViewById(R.id.tvDelivered);
	    		TextView RoomMoved = (TextView)DUPlaceHolder.getChildAt(RoomPosition).findViewById(R.id.tvMoved);
	    		TextView RoomStatus = (TextView)DUPlaceHolder.getChildAt(RoomPosition).findViewById(R.id.tvStatus);
	    		TextView RoomNew = (TextView)DUPlaceHolder.getChildAt(RoomPosition).findViewById(R.id.tvNew);
	    		RoomName.setText(r.getRoomBedName());
	    		RoomDelivered.setText(Integer.toString(r.getDelivered()));
	    		RoomMoved.setText(Integer.toString(r.getMoved()));
	    		RoomStatus.setText(r.getStatus());
	    		// Uses ParseNew because Room.getNew returns a boolean, not the Y or N text.
	    		RoomNew.setText(ParseNew(r.getNew()));
				RoomPosition += 1;
			}
			position+= 1;
		}
	}
	
	/**
	 * Gives the same Y or N mapping as the getNew methods for a raw boolean.
	 */
	private String ParseNew(boolean New){
		if (New)
			return "Y";
		else return "N";
	}
	
	/**
	 * Returns null when the HAVING filter drops the customer, that is when there are no counts, no
	 * new rows and no flagged dates.
	 */
	private Customer getCustomer(int CUID){
		// Sums the customer's counts, with New as the MAX so any new row marks the customer new.
		Cursor c = adb.rawQuery("SELECT em_cuid, SUM(DeliveredCount) AS Delivered, SUM(MovedCount) AS Moved, MAX(CAST(New AS int)) AS New FROM riemploy WHERE em_cuid=? GROUP BY em_cuid HAVING SUM(DeliveredCount)>0 OR SUM(MovedCount)>0 OR SUM(MovedCount)>0 OR MAX(CAST(New as int))=1 OR (MAX(em_NotAvailable) <>'1900-01-01' AND MAX(em_NotAvailable) <> '' AND MAX(CAST(changed as int))=1)OR (MAX(em_TempChange) <>'1900-01-01' AND MAX(em_TempChange) <> '' AND MAX(CAST(changed as int))=1) OR (MAX(em_LastCurtainChangeDt) <>'1900-01-01' AND MAX(em_LastCurtainChangeDt) <> '' AND MAX(CAST(changed as int))=1) ",new String[] {Integer.toString(CUID)});
		if (c.moveToFirst()){ //must check the result to prevent exception
			int delivered = c.getInt(c.getColumnIndex("Delivered"));
    		int move = c.getInt(c.getColumnIndex("Moved"));
    		boolean New = c.getInt(c.getColumnIndex("New"))==1;
			Customer C = new Customer(CUID,delivered,move,"",New);
			DeliveryUnit[] dTempU = C.getDeliveryUnits();
    		String custStatus = "";
    		// Uses the same precedence as the unit roll-up, N/A over Temp over Complete, applied
    		// across the delivery units.
    		for(DeliveryUnit dt : dTempU ){
    			String status = dt.getStatus();
    			if (custStatus == ""){
    				custStatus = status;;
          		} else if ((custStatus == "Temp" && status == "N/A")){
          			custStatus = status;
          		} else if (custStatus == "Complete" && (status == "N/A" || status == "Temp")){
          			custStatus = status;
          		}
          		C._Status  = custStatus;
    		}
    		// The cursor is closed on both paths before returning.
    		c.close();
			return C;
		}
		else {
			c.close();
			return null;
		}
		
	}

	/**
	 * Does nothing here; data is loaded in FillScreen.
	 */
	@Override
	protected void bindData() {
		
	}

	/**
	 * Does nothing here; the only listeners are the unit row click handlers set in FillScreen.
	 */
	@Override
	protected void startEventHandlers() {
		
	}

}
