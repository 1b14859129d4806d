/*
 * Collects a new room/bed entry for one customer and delivery unit, checks it against the riemploy
 * table and inserts it after the user confirms. The overridden form hooks read cuid, duid and
 * rdCount from the launching intent, look up the widgets, wire both buttons to onClick, and fill
 * the header labels from the invoice tables. OK runs finishAddRoom, which validates the trimmed
 * inputs, stores them in fields and shows a Yes/No dialog. dialogClickListener reads those same
 * fields to build the insert, then returns RESULT_OK with the trimmed room in the wearer extra;
 * Cancel returns RESULT_CANCELED.
 */
package com.zalrafen.forms.curtains;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalrafen.R;
import com.zalrafen.operations.Helper;
import com.zalrafen.parents.ZalrafenForm;
import com.zalrafen.widgets.ZalrafenEditText;

public class AddRoom extends ZalrafenForm implements View.OnClickListener
{
    TextView hh_name, hd_msg;
    ZalrafenEditText room, txtBarcode, firstn, lastn;
    Button cmdOk, cmdCancel;

    /**
     * Context values from the caller; cuid and duid scope the queries here, and rdCount is only
     * copied into the new row.
     */
    int cuid, duid, rdCount;

    /**
     * Inputs captured by finishAddRoom and reused by dialogClickListener when Yes is pressed.
     */
    String wearer, barcode, firstName, lastName;

    @Override
    protected void setScreen()
    {
        // Get passed in variable(s)
        Bundle b = getIntent().getExtras();
        cuid = b.getInt("cuid");
        duid = b.getInt("duid");
        rdCount = b.getInt("rdCount");

        setContentView(R.layout.curtain_add_room);
    }

    @Override
    protected void initializeControls()
    {
        hh_name = (TextView)findViewById(R.id.lblhh_name);
        hd_msg = (TextView)findViewById(R.id.lblhd_msg);
        room = (ZalrafenEditText)findViewById(R.id.txtroom);
        txtBarcode = (ZalrafenEditText)findViewById(R.id.txtbarcode);
        firstn = (ZalrafenEditText)findViewById(R.id.txtfirstn);
        lastn = (ZalrafenEditText)findViewById(R.id.txtlastn);
        cmdOk = (Button)findViewById(R.id.cmdOk);
        cmdCancel = (Button)findViewById(R.id.cmdCancel);
    }

    @Override
    protected void startEventHandlers()
    {
        // Register click event handlers for the buttons
        cmdOk.setOnClickListener(this);
        cmdCancel.setOnClickListener(this);
    }

    @Override
    protected void bindData()
    {
        // Joins invoice header and detail on invoice number and date; grouping collapses the
        // invoices of one customer/unit to distinct name/message pairs, and only the first pair is
        // shown.
        Cursor c = adb.rawQuery("SELECT hh_name, hd_msg FROM rainvhhd INNER JOIN rainvhdt ON hh_invoice=hd_invoice AND hh_date=hd_date WHERE hh_cuid=? and hd_duid=? GROUP BY hh_name, hd_msg", new String[]{Integer.toString(cuid), Integer.toString(duid)});
        if(c.moveToFirst())
        {
            hh_name.setText(c.getString(0).trim());
            hd_msg.setText(c.getString(1).trim());
        }
        else
        {
            hh_name.setText("");
            hd_msg.setText("");
        }
        c.close();
    }

    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
            case R.id.cmdOk:
                finishAddRoom();
                break;
            case R.id.cmdCancel:
                // Notify caller
                setResult(Activity.RESULT_CANCELED);
                finish();
                break;
            default:
                break;
        }
    }

    // User clicked OK on add room screen
    void finishAddRoom()
    {
        // Every input is trimmed first, so input made only of spaces counts as empty.
        wearer = room.getText().toString().trim();
        barcode = txtBarcode.getText().toString().trim();
        firstName = firstn.getText().toString().trim();
        lastName = lastn.getText().toString().trim();

        // Validate user input
        if(wearer.equals(""))
        {
            Helper.showAlert(this, "Zalrafen Mobile", "Room/Bed Number is required.");
            room.requestFocus();
            room.selectAll();
            return;
        }
        else if(wearer.equals("0"))
        {
            Helper.showAlert(this, "Zalrafen Mobile", "Invalid room/bed number.");
            room.requestFocus();
            room.selectAll();
            return;
        }
        else
        {
            // Pad any numbers into the right length
            wearer = String.format("%6s", wearer);

            // Verify room is not a dup
            Cursor c = adb.rawQuery("SELECT * FROM riemploy WHERE em_cuid=? AND em_duid=? and em_empl=?", new String[]{Integer.toString(cuid), Integer.toString(duid), wearer});
            // The room is right-aligned to six characters before the lookup, e.g. 12 becomes four
            // spaces then 12; input of six or more characters is unchanged. The padded value is
            // what is compared to em_empl and what gets inserted, and a match for the same
            // customer and unit is a duplicate.
            if(c.moveToFirst())
            {
                Helper.showAlert(this, "Zalrafen Mobile", "This room/bed number already exists for this delivery unit.");
                room.requestFocus();
                room.selectAll();
                c.close();
                return;
            }
            else
            {
                c.close();
            }

            // Barcode validation to prevent dups
            if(!barcode.equals(""))
            {
                // Barcode uniqueness spans the whole customer, not just this unit, and stored
                // barcodes are trimmed before comparing; an empty barcode skips this check.
                c = adb.rawQuery("SELECT * FROM riemploy WHERE em_cuid=? AND trim(em_barcode)=?", new String[]{Integer.toString(cuid), barcode});
                if(c.moveToFirst())
                {
                    Helper.showAlert(this, "Zalrafen Mobile", "Duplicate barcode. Barcodes must be unique across the entire customer.");
                    txtBarcode.requestFocus();
                    txtBarcode.selectAll();
                    c.close();
                    return;
                }
                else
                {
                    c.close();
                }
            }

            // First name required
            if(firstName.equals(""))
            {
                // Last name is optional; first name is the final check before confirming.
                Helper.showAlert(this, "Zalrafen Mobile", "First name is required.");
                firstn.requestFocus();
                firstn.selectAll();
                return;
            }

            // Show confirmation dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The prompt shows the room without padding; the insert happens only in
            // dialogClickListener.
            builder.setMessage("Create new room/bed " + wearer.trim() + "?")
                    .setPositiveButton("Yes", dialogClickListener)
                    .setNegativeButton("No", dialogClickListener)
                    .show();
        }
    }

    // User confirmation to add a new empl record
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            switch (which)
            {
                case DialogInterface.BUTTON_POSITIVE:
                    // Generate next rowId
                    int rowId = 1;
                    // New ids are one past the current maximum across the whole table, e.g. a
                    // maximum of 41 gives 42; the default of 1 applies only if the cursor has no
                    // row.
                    Cursor c = adb.rawQuery("SELECT max(EmplId) FROM riemploy");
                    if(c.moveToFirst())
                        rowId = c.getInt(0) + 1;
                    c.close();

                    // Values are bound in column order: the padded room, the barcode and the names
                    // from the form, zero counts and was_sent, and changed and New set to 1; the
                    // remaining text columns get empty strings.
                    try
                    {
                        // Insert new room
                        adb.execSQL("INSERT INTO riemploy(rdCount, EmplId, em_cuid, em_duid, em_empl, em_CurtainChangeFreq, em_CurtainChangeStart, em_barcode, em_LastCurtainChangeDt, em_LastCurtainChangeBy, em_firstn, em_lastn, em_locker, was_sent, DeliveredCount, MovedCount, NOFCount, changed, em_TempChange, em_NotAvailable, New) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                                new String[]{Integer.toString(rdCount), Integer.toString(rowId), Integer.toString(cuid), Integer.toString(duid), wearer, "", "", barcode, "", "", firstName, lastName, "", "0", "0", "0", "0", "1", "", "", "1"});
                    }
                    catch(Exception ex)
                    {
                        // On failure the alert is shown and the form stays open with its input, so
                        // the user can try again.
                        Helper.showAlert(AddRoom.this, "Zalrafen Mobile", "Error saving room.");
                        return;
                    }

                    // Notify caller to refresh screen
                    Intent returnIntent = new Intent();
                    // Returns the trimmed room, not the padded value stored in the row.
                    returnIntent.putExtra("wearer", wearer.trim());
                    setResult(Activity.RESULT_OK, returnIntent);
                    finish();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    // No leaves the form open for edits.
                    break;
            }
        }
    };
}
