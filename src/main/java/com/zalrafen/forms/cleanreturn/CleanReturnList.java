/*
 * Lists inventory items in a four-column table with any clean returned count already saved for
 * each, and opens the item entry form when a row is tapped unless the list is finalized. The table
 * is built in two passes: one query lists the items, and a second fills in saved counts by
 * matching SKU and sizes. The menu offers Finalize or View Signatures depending on isFinalized,
 * and both open the signature form. The scroll position is saved on pause and restored on resume.
 */
package com.zalrafen.forms.cleanreturn;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalrafen.R;
import com.zalrafen.classes.ZalrafenMenuItem;
import com.zalrafen.parents.ZalrafenForm;
import com.zalrafen.parents.ZalrafenMenu;
import com.zalrafen.rztable.RZTable;
import com.zalrafen.rztable.RZTableAdapter;
import com.zalrafen.rztable.RZTableRow;

public class CleanReturnList extends ZalrafenForm {
    private RZTable returnTable;
    private RZTableAdapter tableData;
    /**
     * The list inside the table; its scroll position is what savePreferences records.
     */
    private ListView lv;

    @Override
    protected void setScreen() {
        setContentView(R.layout.cleanreturnlist);
    }

    @Override
    protected void initializeControls() {
        returnTable = (RZTable) findViewById(R.id.crl_messagetable);
        lv = (ListView) findViewById(R.id.lv_table);
    }

    @Override
    protected void startEventHandlers() {
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Once finalized, taps do nothing, so counts can't be edited from this list.
                if (!isFinalized()) {
                    showItem((RZTableRow) parent.getItemAtPosition(position));
                }
            }
        });
    }

    /**
     * Show CleanReturnItem form when the user clicks an item.
     *
     * @param rtr  Table row with info about the item they clicked
     */
    private void showItem(RZTableRow rtr) {
        Intent intent = new Intent(CleanReturnList.this, CleanReturnItem.class);
        intent.putExtra("Description", rtr.getCell1());
        intent.putExtra("Sku", rtr.getCell0());

        // Sizes are split back out of the combined Sizes cell, so they depend on the way
        // getTableData joined them.
        String[] sizes = getSeparateSizes(rtr.getCell2());
        intent.putExtra("SizeA", sizes[0]);
        intent.putExtra("SizeB", sizes[1]);

        CleanReturnList.this.startActivity(intent);
    }

    /**
     * Get sizes A and B from the string passed in.
     *
     * @param sizeString String that may have one or two sizes.  Sizes are separated by a space.
     * @return String array that contains sizes A and B
     */
    private String[] getSeparateSizes(String sizeString) {
        // Example: "32 L" splits to "32" and "L"; "32 " trims to "32", giving "32" and " ". A
        // blank cell trims to "", which splits into one empty string, so size A is "" and size B
        // is " ".
        String[] sizeSet = sizeString.trim().split(" ");
        String[] sArSizes = new String[2];

        if (sizeSet.length > 0) {
            sArSizes[0] = sizeSet[0];
        } else {
            sArSizes[0] = " ";
        }

        if (sizeSet.length > 1) {
            sArSizes[1] = sizeSet[1];
        } else {
            sArSizes[1] = " ";
        }

        return sArSizes;
    }

    @Override
    protected void bindData() {
        // Four visible columns match the four cells each row fills; the last two headers are null.
        returnTable.setNumberOfVisibleColumns(4);
        returnTable.setColumnHeaders("SKU", "Description", "Sizes", "Return", null, null);
        getTableData();
        returnTable.setAdapter(tableData);
    }

    private void getTableData() {
        // first get all raInvHdt items
        String query =
                " SELECT DISTINCT hd_sku, hd_desc, hd_size_a, hd_size_b " + " FROM rainvhdt " +
                        " WHERE LENGTH(TRIM(hd_type))=0 OR (TRIM(hd_type) ='LND' AND hd_pr_type = 20)" +
                        "ORDER BY hd_sku, hd_size_a, hd_size_b";

        Cursor cursor = adb.rawQuery(query);
        int rowCount = cursor.getCount();
        // Sized to the first query's row count; the loop fills every slot, each with an empty
        // Return cell as the default.
        RZTableRow[] rowList = new RZTableRow[rowCount];
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();

            for (int i = 0; i < cursor.getCount(); i++) {
                rowList[i] = new RZTableRow();
                rowList[i].setCell0(cursor.getString(0).trim());
                rowList[i].setCell1(cursor.getString(1).trim());
                // Each size is trimmed and the two are joined with one space, e.g. "32" and ""
                // become "32 "; the matching below builds the same form from the saved record.
                rowList[i].setCell2(cursor.getString(2).trim() + " " + cursor.getString(3).trim());
                rowList[i].setCell3("");
                cursor.moveToNext();
            }
        }
        cursor.deactivate();

        // now get all clean returned items
        String sql = "SELECT cr_sku, cr_size_a, cr_size_b, cr_cleanRtn " +
                " FROM raRteCleanReturn " + "ORDER BY cr_sku, cr_size_a, cr_size_b";

        Cursor csrHeaders = adb.rawQuery(sql);
        if (csrHeaders.getCount() > 0) {
            csrHeaders.moveToFirst();
            // put clean returned items into row list
            // cell 0 is sku, cell 1 is description, cell 2 is sizes, cell 3 is count (add)
            for (int i = 0; i < csrHeaders.getCount(); i++) {
                // Each saved count is checked against every listed row. A saved record matching no
                // row is not shown, and a match writes the raw count text into the Return column.
                for (int j = 0; j < rowCount; j++) {
                    if (rowList[j].getCell0().equals(csrHeaders.getString(0).trim()) &&
                            rowList[j].getCell2().equals(
                                    csrHeaders.getString(1).trim() + " " + csrHeaders.getString(2).trim())) {
                        rowList[j].setCell3(csrHeaders.getString(3));
                    }
                }

                csrHeaders.moveToNext();
            }
        }
        csrHeaders.deactivate();

        tableData = new RZTableAdapter(this, R.layout.rztablerow, rowList, 4);
    }

    @Override
    protected void onPrepareZalrafenMenu(ZalrafenMenu menu) {
        super.onPrepareZalrafenMenu(menu);

        // Only one choice is offered at a time, picked by isFinalized, which queries the signature
        // table each time the menu is prepared.
        menu.clearItems();
        if (isFinalized()) {
            menu.addItem("View Signatures");
        } else {
            menu.addItem("Finalize");
        }
    }

    @Override
    protected void onMenuItemSelected(ZalrafenMenuItem item) {
        super.onMenuItemSelected(item);
        adb.open();
        // Matching is on the lowercased label, so it must stay in step with the text added in
        // onPrepareZalrafenMenu.
        String text = item.Text.toLowerCase();

        if (text.equals("view signatures")) {
            viewSignatures();
        } else if (text.equals("finalize")) {
            getSignatures();
        }
    }

    /**
     * Open the Signatures form to collect the signatures that finalize the list
     */
    private void getSignatures() {
        Intent intent = new Intent(this, CleanReturnSignature.class);
        // false asks the signature form to collect signatures; viewSignatures passes true with the
        // same signature type.
        intent.putExtra("View", false);
        intent.putExtra("SignatureType", CleanReturnSignature.SignatureType.RouteServiceRep);
        startActivity(intent);
    }

    /**
     * Load the existing signatures into the Signatures form for viewing
     */
    private void viewSignatures() {
        Intent intent = new Intent(this, CleanReturnSignature.class);
        intent.putExtra("View", true);
        intent.putExtra("SignatureType", CleanReturnSignature.SignatureType.RouteServiceRep);
        startActivity(intent);
    }

    /**
     * Is the Clean Returned list finalized
     *
     * @return True if finalized and false if not
     */
    private boolean isFinalized() {
        Cursor csr = adb.rawQuery("SELECT rs_mgrInits, rs_rtemanInits FROM raRteAuditSigs");
        csr.moveToFirst();

        // With no rows there is nothing to read, so an empty signature table counts as not
        // finalized.
        if (csr.getCount() < 1) {
            csr.deactivate();
            return false;
        }

        // finalized when the manager initials are present and the route man initials are not empty
        if ((csr.getString(0) != null) && !(csr.getString(1).equals(""))) {
            csr.deactivate();
            return true;
        }

        csr.deactivate();

        return false;
    }

    // LIST VIEW STORE/LOAD FUNCTIONS
    private void loadPreferences() {
        SharedPreferences prefs = getSharedPreferences("CleanReturn", 0);
        returnTable.setListViewPositionFromTop(prefs.getInt("CleanReturnListPosition", 0),
                prefs.getInt("CleanReturnListTop", 0));
    }

    private void savePreferences() {
        SharedPreferences.Editor edit = getSharedPreferences("CleanReturn", 0).edit();
        edit.putInt("CleanReturnListPosition", lv.getFirstVisiblePosition());
        View v = lv.getChildAt(0);
        // The first visible child's top offset is stored with its position so the list returns to
        // the exact offset, not just the row; with no child it is 0.
        int top = (v == null) ? 0 : v.getTop();
        edit.putInt("CleanReturnListTop", top);
        edit.commit();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause and read on every resume, so returning from an item form puts the
        // list back where it was.
        savePreferences();
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadPreferences();
    }
}
