/*
 * Lists customers from the riemploy table who have deliveries, moves, new records or changed
 * dates, and opens a room list for a customer when tapped. getCustomerData aggregates riemploy per
 * customer, then per employee and department to derive a status, and builds CustListItem objects
 * that look up account details in rainvhhd. FillScreen inflates one row view per item into a
 * placeholder layout and wires each row's click to start CurtianReviewRoomList with the customer
 * id.
 */
package com.zalrafen.forms.curtains;

import android.content.Intent;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrafen.R;
import com.zalrafen.parents.ZalrafenForm;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CurtianReviewCustList extends ZalrafenForm {

    @Override
    protected void setScreen() {
        getIntent().getExtras();

        // The content view must be set before FillScreen, because FillScreen finds the placeholder
        // through findViewById.
        setContentView(R.layout.curtian_review_custlist);

        FillScreen();
    }
    @Override
    protected void initializeControls() {
    }

    private void FillScreen() {
        CustListItem[] deo=getCustomerData();

        LinearLayout cl=(LinearLayout)findViewById(R.id.flPlaceHolder);

        // x counts only inflated rows, so getChildAt(x) is the row just added, provided the
        // placeholder holds no other children.
        int x=0;
        for(CustListItem c:deo) {
            // A slot stays null when the per-customer query returned no rows for that customer.
            if (c == null) continue;
            // With attachToRoot true the row is appended to cl, and inflate returns cl rather than
            // the row, which is why the row is fetched again by index.
            LayoutInflater.from(this).inflate(R.layout.curtian_review_custlist_item, cl, true);
            TextView tvCustName = (TextView) cl.getChildAt(x).findViewById(R.id.tvCustName);
            TextView tvAccountBranchDept = (TextView) cl.getChildAt(x).findViewById(R.id.tvAccountBranchDept);
            TextView tvDelivered = (TextView) cl.getChildAt(x).findViewById(R.id.tvDelivered);
            TextView tvMoved = (TextView) cl.getChildAt(x).findViewById(R.id.tvMoved);
            TextView tvStatus = (TextView) cl.getChildAt(x).findViewById(R.id.tvStatus);
            TextView tvCuid = (TextView) cl.getChildAt(x).findViewById(R.id.tvCUID);


            tvCustName.setText(c.getName());
            // Shown as account-branch-dept; a customer with no rainvhhd record shows "0-0-00000".
            tvAccountBranchDept.setText(Integer.toString(c.getAccount()) + "-" + Integer.toString(c.getBranch()) + "-" + c.getDept());
            tvDelivered.setText("Delivered: "+Integer.toString(c.getDeliveredCount()));
            tvMoved.setText("Moved: "+Integer.toString(c.getMovedCount()));
            tvStatus.setText("Status: "+c.getStatus());
            tvCuid.setText(Integer.toString(c.getCuid()));


            cl.getChildAt(x).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(CurtianReviewCustList.this, CurtianReviewRoomList.class);
                    // The customer id is read back from the clicked row's own tvCUID text, so each
                    // listener needs no captured variable.
                    intent.putExtra("cuid", Integer.parseInt(((TextView) v.findViewById(R.id.tvCUID)).getText().toString()));
                    startActivity(intent);
                }
            });


            x++;
        }

    }

    /**
     * Returns one slot per customer row of the outer query, in cursor order; slots are filled by
     * cursor position.
     */
    private CustListItem[] getCustomerData() {
        // The HAVING clause keeps a customer only if something happened: counts above zero, a new
        // record, or a date other than the sentinel that is also flagged changed.
        Cursor c = adb.rawQuery("SELECT em_cuid AS cuid, SUM(DeliveredCount) AS Delivered, SUM(MovedCount) AS Moved, MAX(em_NotAvailable)  AS em_NotAvailable, MAX(em_TempChange) AS em_TempChange, MAX(em_LastCurtainChangeDt) AS em_LastCurtainChangeDt, MAX(CAST(changed as int)) AS changed FROM riemploy GROUP BY em_cuid HAVING SUM(DeliveredCount)>0 OR SUM(MovedCount)>0 OR MAX(CAST(New as int))=1 OR (MAX(em_NotAvailable) <>'1900-01-01' AND MAX(em_NotAvailable) <> '' AND MAX(CAST(changed as int))=1) OR (MAX(em_TempChange) <>'1900-01-01' AND MAX(em_TempChange) <> '' AND MAX(CAST(changed as int))=1) OR (MAX(em_LastCurtainChangeDt) <>'1900-01-01' AND MAX(em_LastCurtainChangeDt) <> '' AND MAX(CAST(changed as int))=1)");
        int rows=c.getCount();

        CustListItem[] crs=new CustListItem[rows];

        if (c.moveToFirst()) {
            do {

                int cuid = c.getInt(c.getColumnIndex("cuid"));
                int Delivered=c.getInt(c.getColumnIndex("Delivered"));
                int Moved=c.getInt(c.getColumnIndex("Moved"));

                // The same filter as the outer query, run per employee and department pair within
                // this customer, so each pair's dates can be judged separately.
                Cursor c2 = adb.rawQuery("SELECT em_empl AS Empl,em_duid AS Duid, MAX(Cast(New as int)) AS New, SUM(DeliveredCount) AS Delivered, SUM(MovedCount) AS Moved, MAX(em_NotAvailable)  AS em_NotAvailable, MAX(em_TempChange) AS em_TempChange, MAX(em_LastCurtainChangeDt) AS em_LastCurtainChangeDt, MIN(CAST(changed as int)) AS changed FROM riemploy WHERE em_cuid=? GROUP BY em_empl,em_duid HAVING SUM(DeliveredCount)>0 OR SUM(MovedCount)>0 OR MAX(CAST(New as int))=1 OR (MAX(em_NotAvailable) <>'1900-01-01' AND MAX(em_NotAvailable) <> '' AND MAX(CAST(changed as int))=1) OR (MAX(em_TempChange) <>'1900-01-01' AND MAX(em_TempChange) <> '' AND MAX(CAST(changed as int))=1) OR (MAX(em_LastCurtainChangeDt) <>'1900-01-01' AND MAX(em_LastCurtainChangeDt) <> '' AND MAX(CAST(changed as int))=1)",new String[]{Integer.toString(cuid)});
                if (c2.moveToFirst()) {
                    // Status is "Temp", "Complete", "N/A" or empty
                    String Status="";
                    do {
                        String Empl=c2.getString(c2.getColumnIndex("Empl"));

                        // This reads the outer cursor's customer-wide changed flag, so when no
                        // record of the customer is changed, every pair is skipped and Status
                        // stays empty.
                        if(c.getInt(c.getColumnIndex("changed"))==1) {
                            String mStatus="";
                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                            Date NotAvailable,Temp,LastCutainChange;
                            Date zeroDate=new Date(1900,1,1);
                            //Need to check if the record is NotAvailable
                            try {
                                NotAvailable = dateFormat.parse(c2.getString(c2.getColumnIndex("em_NotAvailable")));
                                if(!NotAvailable.equals(dateFormat.parse("1900-01-01"))) {
                                    //NA has a date, so change the mStatus to NA
                                    mStatus="N/A";
                                }
                            } catch (Exception e) {
                                // On a parse failure, including an empty string, the date falls
                                // back to zeroDate, which the later checks treat as "no date".
                                NotAvailable = zeroDate;
                            }

                            //need to check if temps are changed
                            try {
                                Temp = dateFormat.parse(c2.getString(c2.getColumnIndex("em_TempChange")));
                                // Temp replaces N/A only when there is no not-available date or
                                // the temp change is on or after it.
                                if(!Temp.equals(dateFormat.parse("1900-01-01")) && (NotAvailable.compareTo(zeroDate)==0 || Temp.compareTo(NotAvailable)>= 0)) {
                                    mStatus="Temp";
                                }
                            } catch (Exception e) {
                                Temp = zeroDate;
                            }

                            //Check if complete
                            try {
                                LastCutainChange = dateFormat.parse(c2.getString(c2.getColumnIndex("em_LastCurtainChangeDt")));
                                // Complete wins only if the last change is on or after both the
                                // not-available and the temp dates, whenever those are set.
                                if(!LastCutainChange.equals(dateFormat.parse("1900-01-01")) && (NotAvailable.compareTo(zeroDate)==0 || LastCutainChange.compareTo(NotAvailable)>= 0) && (Temp.compareTo(zeroDate)==0 || LastCutainChange.compareTo(Temp)>= 0)) {
                                    mStatus="Complete";
                                }
                            } catch (Exception e) {
                                LastCutainChange = new Date(1900,1,1);
                            }

                            // Across pairs the status keeps the highest priority seen: N/A over
                            // Temp over Complete. For example, pairs judged Complete, then Temp,
                            // then N/A give Complete, then Temp, then N/A, and once N/A is set it
                            // no longer changes.
                            if(Status==""||(Status=="Temp" && mStatus == "N/A") || (Status=="Complete" && (mStatus == "N/A" || mStatus == "Temp")) ) {
                                Status=mStatus;
                            }

                        }
                    }  while (c2.moveToNext());
                    // The counts come from the outer cursor's customer totals, not from the
                    // per-pair rows.
                    CustListItem d = new CustListItem(cuid, c.getInt(c.getColumnIndex("Delivered")), c.getInt(c.getColumnIndex("Moved")),Status);
                    crs[c.getPosition()]=d;
                }
                c2.close();
            }  while (c.moveToNext());
        }
        c.close();
        return crs;
    }


    /**
     * Holds one customer row; being an inner class, it can reach the outer form's adb to complete
     * its own details.
     */
    private class CustListItem {
        private int _Account;
        private int _Branch;
        private String _Dept;
        private String _Name;
        private int _cuid;

        private int _DeliveredCount;
        private int _MoveCount;

        private String _Status;

        /**
         * The constructor runs a database query, so each item built costs one rainvhhd lookup.
         */
        public CustListItem(int cuid, int deliveredcount,int movecount, String status ) {
            _cuid = cuid;
            _DeliveredCount=deliveredcount;
            _MoveCount=movecount;
            _Status = status;
            CompleteCustomerInformation();
        }

        private void CompleteCustomerInformation() {
            // Only the first matching rainvhhd row is used if several share the id.
            Cursor c = adb.rawQuery("SELECT hh_account,hh_branch,hh_dept,hh_name FROM rainvhhd WHERE hh_cuid = ?", new String[] {Integer.toString(_cuid)});
            if (c.moveToFirst()) {
                _Account = c.getInt(c.getColumnIndex("hh_account"));
                _Branch = c.getInt(c.getColumnIndex("hh_branch"));
                _Dept = c.getString(c.getColumnIndex("hh_dept"));
                _Name = c.getString(c.getColumnIndex("hh_name"));
            } else {
                _Account =0;
                _Branch=0;
                _Dept="00000";
                _Name="";
            }
            c.close();
        }

        public int getAccount() {
            return _Account;
        }
        public int getBranch() {
            return _Branch;
        }
        public String getDept() {
            return _Dept;
        }
        public String getName() {
            return _Name;
        }

        public int getDeliveredCount() {
            return  _DeliveredCount;
        }
        public int getMovedCount() {
            return  _MoveCount;
        }
        public String getStatus() {
            return  _Status;
        }
        public int getCuid() {
            return _cuid;
        }
    }
    @Override
    protected void startEventHandlers() {
    }
    @Override
    protected void bindData() {
    }
}
