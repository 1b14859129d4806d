package com.zalrafen.forms.cleanreturn;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrafen.R;
import com.zalrafen.classes.SystemOptions;
import com.zalrafen.forms.soil.CountEntry;
import com.zalrafen.operations.Helper;
import com.zalrafen.parents.ZalrafenSwipeLeftRightForm;

/**
 * Edits the clean-returned count for one SKU and size pair. The count is saved on OK or on a
 * swipe, and a swipe then opens the neighbouring item.
 */
public class CleanReturnItem extends ZalrafenSwipeLeftRightForm {
    private SystemOptions so;
    private RelativeLayout rlPage;
    private TextView tvDesc;
    private TextView tvSku;
    private TextView tvSizes;
    private CountEntry ceCleanReturned;
    private Button btnOk;
    private Button btnCancel;
    private String lsDesc;
    private String lsSku;
    private String lsSizeA;
    private String lsSizeB;
    private String routeDate;
    private String skuab;

    @Override
    protected void setScreen() {
        setContentView(R.layout.cleanreturnitem);
    }

    @Override
    protected void initializeControls() {
        tvDesc = (TextView) findViewById(R.id.cri_tv_description);
        tvSku = (TextView) findViewById(R.id.cri_tv_sku);
        tvSizes = (TextView) findViewById(R.id.cri_tv_sizes);
        ceCleanReturned = (CountEntry) findViewById(R.id.cri_ce_cleanreturned);
        btnOk = (Button) findViewById(R.id.cri_btn_ok);
        btnCancel = (Button) findViewById(R.id.cri_btn_cancel);
        rlPage = (RelativeLayout) findViewById(R.id.cri_page);
    }

    @Override
    protected void startEventHandlers() {
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Save first, then close. Cancel closes without writing anything.
                saveCleanReturnedCount();
                finish();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        initGestures(rlPage);
    }

    @Override
    protected void bindData() {
        so = adb.getSystemOptions();

        // Description, Sku, SizeA and SizeB extras must all be present. The sizes and SKU are
        // trimmed or padded later, so a null would throw.
        lsDesc = getIntent().getExtras().getString("Description");
        lsSku = getIntent().getExtras().getString("Sku");
        lsSizeA = getIntent().getExtras().getString("SizeA");
        lsSizeB = getIntent().getExtras().getString("SizeB");
        // skuab is the lookup key in raRteCleanReturn. It is built the same way as the cr_sku,
        // cr_size_a and cr_size_b values written in saveCleanReturnedCount, so loads and saves
        // find the same row.
        skuab = Helper.padSku(lsSku) + Helper.padRight(lsSizeA, 3) + Helper.padRight(lsSizeB, 3);

        setIncrementToBundleQty();

        if (tvDesc != null) tvDesc.setText(lsDesc);
        if (tvSku != null) tvSku.setText("SKU " + lsSku);
        if (tvDesc != null) tvSizes.setText("Size " + lsSizeA + lsSizeB);
        // The size line is hidden only when both sizes are blank.
        if (lsSizeA.trim().equals("") && lsSizeB.trim().equals("")) {
            tvSizes.setVisibility(View.GONE);
        }

        // we will need route date so save that first

        Cursor cursor = adb.rawQuery("SELECT Date FROM DayInfo");
        // Assumes DayInfo holds a row. Its date is written into any new raRteCleanReturn record.
        cursor.moveToFirst();
        routeDate = cursor.getString(0);
        cursor.deactivate();

        // now load what we have for the current item

        ceCleanReturned.setCount(loadCleanReturnedCount());
    }

    /**
     * Load clean returned count if it has been entered previously
     *
     * @return - Value of clean returned count
     */
    private int loadCleanReturnedCount() {
        int rowInfo = 0;

        Cursor cursor = adb.rawQuery("SELECT cr_cleanRtn FROM raRteCleanReturn  WHERE skuab=?", new String[]{
                skuab
        });

        // With no saved row, the count starts at 0.
        int c = cursor.getCount();

        if (c > 0) {
            cursor.moveToFirst();
            rowInfo = cursor.getInt(0);
        }

        cursor.deactivate();

        return rowInfo;
    }

    /**
     * Save clean returned count to the database
     */
    private void saveCleanReturnedCount() {

        // do we already have an entry for this item?
        Cursor cursor = adb.rawQuery("SELECT * FROM raRteCleanReturn WHERE skuab=?", new String[]{
                skuab
        });

        ContentValues values = new ContentValues();
        values.put("cr_cleanRtn", ceCleanReturned.getCount());

        // An existing row has only its count updated. The other columns keep the values from its
        // first insert.
        if (cursor.getCount() > 0) {
            adb.update("raRteCleanReturn", values, "skuab=?", new String[]{
                    skuab
            });
        }

        // new so write a new record
        else {
            // A new row gets the route columns, the padded SKU and sizes, and skuab, so later
            // lookups by skuab find it.
            values.put("rdCount", adb.getRDCount());
            values.put("cr_branch", so.rt_branch);
            values.put("cr_route", so.rt_route);
            values.put("cr_date", routeDate);
            values.put("cr_sku", Helper.padSku(lsSku));
            values.put("cr_size_a", Helper.padRight(lsSizeA, 3));
            values.put("cr_size_b", Helper.padRight(lsSizeB, 3));
            values.put("cr_cleanRtn", ceCleanReturned.getCount());
            values.put("skuab", skuab);

            adb.insert("raRteCleanReturn", values);
        }

        cursor.close();
    }

    @Override
    protected void swipePrevious() {
        // Save before moving, because the next form loads its count from the database.
        saveCleanReturnedCount();
        tryGoingToNextPreviousItem(false);
    }

    @Override
    protected void swipeNext() {
        saveCleanReturnedCount();
        tryGoingToNextPreviousItem(true);
    }


    /**
     * Go to the next or previous clean returned item.
     * <p>
     * This is done via a swipe in that direction.  The item determined by the swipe will open if it
     * exists.
     *
     * @param isNext True means next and false means previous
     */
    private void tryGoingToNextPreviousItem(boolean isNext) {
        // Option 1: open next item after the current one or option 2: open previous item before
        // current one

        String sql = (isNext)
                ? // did they swipe to the next item?
                " SELECT DISTINCT hd_sku, hd_desc, hd_size_a, hd_size_b " + " FROM rainvhdt " +
                        " WHERE LENGTH(TRIM(hd_type))=0 " + " AND hd_sku >=?" +
                        " ORDER BY hd_sku, hd_size_a, hd_size_b"
                : // did they swipe to the previous item?
                " SELECT DISTINCT hd_sku, hd_desc, hd_size_a, hd_size_b " + " FROM rainvhdt " +
                        " WHERE LENGTH(TRIM(hd_type))=0 " + " AND hd_sku <=?" +
                        " ORDER BY hd_sku DESC, hd_size_a DESC, hd_size_b DESC";

        // Using ">=" or "<=" on the padded SKU keeps the current SKU's rows in the result, so the
        // loop below can locate the current size and step one past it. Items whose hd_type is
        // non-blank are not in this result, so for them the loop ends without moving.
        Cursor cursor = adb.rawQuery(sql, new String[]{Helper.padSku(lsSku)});

        // move the cursor to the current item, then one further to the next or previous record
        // (the query order already follows the swipe direction)

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            // Database values are padded, so both sides are trimmed before comparing.
            while (!(cursor.getString(0).trim().equals(lsSku.trim()) &&
                     cursor.getString(2).trim().equals(lsSizeA.trim()) &&
                     cursor.getString(3).trim().equals(lsSizeB.trim()))) {
                // move until we find it; stay put if it isn't there
                if (!cursor.moveToNext()) {
                    cursor.deactivate();
                    return;
                }
            }

            // found it, now move to the item after or before it; stay put at the end of the list
            if (!cursor.moveToNext()) {
                cursor.deactivate();
                return;
            }
            Intent intent = new Intent(CleanReturnItem.this, CleanReturnItem.class);
            intent.putExtra("Description", cursor.getString(1).trim());
            intent.putExtra("Sku", cursor.getString(0).trim());
            intent.putExtra("SizeA", cursor.getString(2).trim());
            intent.putExtra("SizeB", cursor.getString(3).trim());
            cursor.deactivate();

            startActivity(intent);
            if (isNext) {
                overridePendingTransition(R.anim.slide_left, R.anim.hold);
            } else {
                overridePendingTransition(R.anim.slide_right, R.anim.hold);
            }
            // Finishing after the start means swipes replace this form rather than stacking forms.
            finish();
        }
    }

    /**
     * Set the CountEntry increment size to bundle quantity
     */
    private void setIncrementToBundleQty() {
        // read increment size - use hd_sbqty if > 0, otherwise 1
        int increment = 1;

        // Only the first matching row decides the increment. An hd_sbqty of 12, for example, makes
        // the count step by 12. A value of 0 or less, or no row at all, falls back to 1.
        String sql =
                "SELECT DISTINCT hd_sku, hd_size_a, hd_size_b, hd_sbqty " + " FROM rainvhdt " +
                        "WHERE TRIM(hd_sku)=?";
        Cursor cursor = adb.rawQuery(sql, new String[]{lsSku.trim()});

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();

            if (cursor.getInt(3) > 0) {
                ceCleanReturned.setIncrement(cursor.getInt(3));
                cursor.deactivate();

                return;
            }
        }

        cursor.deactivate();

        ceCleanReturned.setIncrement(increment);
    }
}
