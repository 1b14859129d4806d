/*
 * Builds the item list for one invoice, found by invoice number and date. Invoice detail rows from
 * rainvhdt are joined by UNION ALL with SoilCount rows for the invoice's customer. The header's
 * hh_healthcare value picks one of two queries. Both produce Bundles with the same string keys, so
 * callers can handle either alike. SystemOptions flags change the quantity column, which ID fills
 * the Line and ItemID slots, and the sort order. The static position helpers find an item in such
 * an array and step to its neighbour.
 */
package com.zalrafen.operations;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;

import com.zalrafen.classes.Enumerations;
import com.zalrafen.classes.SystemOptions;
import com.zalrafen.database.ZalrafenDB;

//Class Summary: Contains methods related to getting items for units invoices.
public class SoilCount {

	/**
	 * Captured once so the instance method can call the static overload without passing them in.
	 */
	private ZalrafenDB adb;
	private SystemOptions so;

	public SoilCount(ZalrafenDB db) {
		adb = db;
		so = db.getSystemOptions();
	}

	//Method Summary: Returns the value as a quoted SQL string literal.
	private static String sqlString(String value) {
		// Wraps the value in single quotes and doubles any quote inside it, so O'Neil becomes
		// 'O''Neil'. A null String becomes the literal 'null' through String.valueOf.
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	//Method Summary: Calls static getInvoiceItems method
	public Bundle[] getInvoiceItems(String invNo, String cDate) {
		return getInvoiceItems(adb, so, invNo, cDate);
	}

	//Method Summary: Get items for the invoice.
	//	Determine if invoice is for health care customer.
	//	If health care will return the invoice items with a health care list
	//	If not health care will return invoice items witha items not health care list
	public static Bundle[] getInvoiceItems(ZalrafenDB adb, SystemOptions so, String invNo, String cDate) {
		// Both sides of the invoice number are trimmed before comparing. The header row supplies
		// the customer ID and the two ordering settings used later.
		Bundle b = adb.getRecord("SELECT hh_name, hh_prt_lk, hh_healthcare, hh_cuid, cu_ft_ord, cu_inv_ord FROM rainvhhd WHERE TRIM(hh_invoice)=" + sqlString(invNo.trim()) + " AND hh_date=" + sqlString(cDate) + ";");
		// Only the exact string "1" selects the health care path. Any other value takes the
		// non-health-care path.
		if (b.getString("hh_healthcare").equals("1"))
			return getHealthcareItems(adb, so, invNo, cDate, b);
		else return getNonHealthcareItems(adb, so, invNo, cDate, b);
	}

	//Method Summary: Gets the items for the non health care invoice
	//	Non health care will contain EMPL, SOILCOUNT, ITEMID.
	private static Bundle[] getNonHealthcareItems(ZalrafenDB adb, SystemOptions so, String invNo, String cDate, Bundle b) {
		Cursor c;
		Bundle[] items;

		// For the Allen customer, hd_special is added to inventory. The sum is aliased back to
		// hd_ras_qty so the column positions do not move.
		String ras_qty = so.cust == Enumerations.CustList.Allen ? "(hd_ras_qty+hd_special) AS hd_ras_qty" : "hd_ras_qty";

		// The bundle loop reads columns by position, so the second SELECT must keep the same
		// column order. It puts 0 in the delivery slot and sc_ID or sc_ItemID in the Line slot.
		// FlatGoodOrder is 0 when Empl trims to '0' and 1 otherwise.
		String query = "SELECT hd_empl AS Empl, hd_desc, "+ras_qty.trim()+", hd_trn_qty, hd_line, hd_locker AS Locker, hd_sc, hd_sku AS SKU, hd_size_a AS SizeA, hd_size_b AS SizeB, hd_firstn AS FirstN, hd_lastn AS LastN, (CASE WHEN TRIM(hd_empl)='0' THEN 0 ELSE 1 END) AS FlatGoodOrder, hd_duid AS Duid, " + (so.onARA2T ? "hd_ItemID" : "0") + " AS ItemID, " + 
				"CASE WHEN su_RequireSoilOnAccept=1 AND hd_pr_type IN (1,2,3,4,5,7,8,9,12,13,14,16,20,22) AND TRIM(hd_trn_cd) = 'RS' AND hd_sc < 0 THEN 1 ELSE 0 END as RequireSoilOnAccept FROM rainvhdt " +
				"WHERE TRIM(hd_invoice)=" + sqlString(invNo.trim()) + " AND hd_date=" + sqlString(cDate) + " AND ei_exclse=0 AND (length(trim(hd_type))=0 OR (TRIM(hd_type)='LND' AND hd_pr_type=20)) " +
				"UNION ALL " +
				"SELECT sc_empl AS Empl, sc_desc, sc_ras_qty, 0, " + (so.onARA2T ? "sc_ID" : "sc_ItemID") + ", sc_locker AS Locker, sc_soil, sc_sku AS SKU, sc_size_a AS SizeA, sc_size_b AS SizeB, sc_firstn AS FirstN, sc_lastn AS LastN, (CASE WHEN TRIM(sc_empl)='0' THEN 0 ELSE 1 END) AS FlatGoodOrder, sc_duid AS Duid, " + (so.onARA2T ? "sc_ItemID" : "0") + " AS ItemID, 0 as RequireSoilOnAccept FROM SoilCount " +
				"WHERE sc_cuid=" + sqlString(b.getString("hh_cuid"));

		// The value 'E' sorts rows with FlatGoodOrder 1 ahead of the '0'-employee rows. Any other
		// value puts the '0'-employee rows first.
		if (b.getString("cu_ft_ord").equals("E")) query += " ORDER BY FlatGoodOrder DESC";
		else query += " ORDER BY FlatGoodOrder";

		// Secondary sort: L gives LastN then FirstN, F gives FirstN then LastN, K gives Locker,
		// and anything else gives Empl. SKU, sizes and, when onARA2T is set, ItemID break any
		// remaining ties.
		String strInvOrder = b.getString("cu_inv_ord").trim();
		if (strInvOrder.equals("L")) query += ", LastN, FirstN";
		else if (strInvOrder.equals("F")) query += ", FirstN, LastN";
		else if (strInvOrder.equals("K")) query += ", Locker";
		else query += ", Empl";

		c = adb.rawQuery(query + ", SKU, SizeA, SizeB" + (so.onARA2T ? ", ItemID" : "") + ";");
		// The array is sized to the cursor count, so an empty result gives a zero-length array.
		// The indexes below follow the SELECT list: 13 is Duid, 14 is ItemID and 15 is
		// RequireSoilOnAccept.
		items = new Bundle[c.getCount()];

		if (c.moveToFirst()) {
			for (int i = 0; i < c.getCount(); i++) {
				items[i] = new Bundle();
				items[i].putString("Duid", c.getString(13));
				items[i].putString("Empl", c.getString(0));
				items[i].putString("SKU", c.getString(7));
				items[i].putString("SizeA", c.getString(8));
				items[i].putString("SizeB", c.getString(9));
				items[i].putString("ItemID", c.getString(14));
				items[i].putString("Locker", c.getString(5));
				items[i].putString("Description", c.getString(1));
				items[i].putString("Inventory", c.getString(2));
				items[i].putString("DeliveryQty", c.getString(3));
				items[i].putString("SoilCount", c.getString(6));
				items[i].putString("Line", c.getString(4));
				items[i].putString("RequireSoilOnAccept", c.getString(15));

				c.moveToNext();
			}
		}

		c.close();
		return items;
	}

	//Method Summary: Gets the items for the health care invoice
	//	Health care will contain EMPL, SKU, SIZES, ITEMID, LOCKER, SOIL COUNT, DUID, LINE
	private static Bundle[] getHealthcareItems(ZalrafenDB adb, SystemOptions so, String invNo, String cDate, Bundle b) {
		Cursor c;
		Bundle[] items;

		// DISTINCT merges identical invoice rows. Invoice rows carry OnInvoice 1 with zero
		// placeholders for quantities, and SoilCount rows carry OnInvoice 0 with their own
		// quantities. SKUs LBS and LBS+ are left out. The sort ignores the customer's order
		// settings.
		c = adb.rawQuery("SELECT DISTINCT hd_empl AS Empl, hd_sku AS SKU, hd_size_a AS SizeA, hd_size_b AS SizeB, hd_desc AS Description, hd_locker AS Locker, 1 AS OnInvoice, 0 AS ID, 0 AS Inventory, 0 AS Soil, hd_duid AS Duid, " + (so.onARA2T ? "hd_ItemID" : "0") + " AS ItemID, " +
				"CASE WHEN su_RequireSoilOnAccept=1 AND hd_pr_type IN (1,2,3,4,5,7,8,9,12,13,14,16,20,22) AND TRIM(hd_trn_cd) = 'RS' AND hd_sc < 0 THEN 1 ELSE 0 END as RequireSoilOnAccept FROM rainvhdt " +
				"WHERE TRIM(hd_invoice)=" + sqlString(invNo.trim()) + " AND hd_date=" + sqlString(cDate) + " AND TRIM(hd_sku) <> 'LBS' AND TRIM(hd_sku) <> 'LBS+' AND TRIM(hd_type)='' " +
				"UNION ALL " +
				"SELECT sc_empl AS Empl, sc_sku AS SKU, sc_size_a AS SizeA, sc_size_b AS SizeB, sc_desc AS Description, sc_locker AS Locker, 0 AS OnInvoice, " + (so.onARA2T ? "sc_ID" : "sc_ItemID") + " AS ID, sc_ras_qty AS Inventory, sc_soil AS Soil, sc_duid AS Duid, " + (so.onARA2T ? "sc_ItemID" : "0") + " AS ItemID, 0 as RequireSoilOnAccept FROM SoilCount " +
				"WHERE sc_cuid=" + sqlString(b.getString("hh_cuid")) + " ORDER BY Empl, SKU, SizeA, SizeB" + (so.onARA2T ? ", ItemID" : "") + ";");
		try {
		items = new Bundle[c.getCount()];

		if (c.moveToFirst()) {
			for (int i = 0; i < c.getCount(); i++) {
				String SKU, SizeA, SizeB, Empl;
				int ItemID, Line, Inventory, Soil, DeliveryQty;

				// For invoice rows, the quantities come from two more queries. Each matches the
				// same employee, SKU and sizes, and also ItemID when onARA2T is set.
				if (c.getString(c.getColumnIndex("OnInvoice")).equals("1")) {
					Empl = c.getString(c.getColumnIndex("Empl"));
					SKU = c.getString(c.getColumnIndex("SKU"));
					SizeA = c.getString(c.getColumnIndex("SizeA"));
					SizeB = c.getString(c.getColumnIndex("SizeB"));
					ItemID = c.getInt(c.getColumnIndex("ItemID"));

					// Sums the delivered quantity over matching lines with a nonzero cart number
					// only.
					DeliveryQty = adb.getInt("SELECT SUM(hd_trn_qty) FROM rainvhdt WHERE TRIM(hd_invoice)=" + sqlString(invNo.trim()) + " AND hd_date=" + sqlString(cDate) + " AND hd_empl=" + sqlString(Empl) + " AND hd_sku=" + sqlString(SKU) + " AND hd_size_a=" + sqlString(SizeA) + " AND hd_size_b=" + sqlString(SizeB) + (so.onARA2T ? " AND hd_ItemID=" + Integer.toString(ItemID) : "") + " AND TRIM(hd_type)='' AND hd_cartNo<>0;");
					// Takes the first matching line, ordered by cart number and then line number,
					// for inventory, line and soil.
					Bundle b2 = adb.getRecord("SELECT hd_ras_qty, hd_line, hd_sc FROM rainvhdt WHERE TRIM(hd_invoice)=" + sqlString(invNo.trim()) + " AND hd_date=" + sqlString(cDate) + " AND hd_empl=" + sqlString(Empl) + " AND hd_sku=" + sqlString(SKU) + " AND hd_size_a=" + sqlString(SizeA) + " AND hd_size_b=" + sqlString(SizeB) + (so.onARA2T ? " AND hd_ItemID=" + Integer.toString(ItemID) : "") + " AND TRIM(hd_type)='' ORDER BY hd_cartNo, hd_line LIMIT 1;");
					// If any of the three fails, all three fall back to 0, including any already
					// parsed.
					try {
						Inventory = Integer.parseInt(b2.getString("hd_ras_qty"));
						Line = Integer.parseInt(b2.getString("hd_line"));
						Soil = Integer.parseInt(b2.getString("hd_sc"));
					}
					catch (Exception e) {
						Inventory = 0;
						Line = 0;
						Soil = 0;
					}
				}
				else {
					// For SoilCount rows, Line holds the row's own ID. These parses are not
					// caught, so a bad value propagates after the finally closes the cursor.
					Inventory = Integer.parseInt(c.getString(c.getColumnIndex("Inventory")));
					Line = Integer.parseInt(c.getString(c.getColumnIndex("ID")));
					Soil = Integer.parseInt(c.getString(c.getColumnIndex("Soil")));
					DeliveryQty = 0;
				}

				// The indexes follow this SELECT list: 10 is Duid, 11 is ItemID and 12 is
				// RequireSoilOnAccept. Numbers are stored as strings to match the non-health-care
				// bundles.
				items[i] = new Bundle();
				items[i].putString("Duid", c.getString(10));
				items[i].putString("Empl", c.getString(0));
				items[i].putString("SKU", c.getString(1));
				items[i].putString("SizeA", c.getString(2));
				items[i].putString("SizeB", c.getString(3));
				items[i].putString("ItemID", c.getString(11));
				items[i].putString("Locker", c.getString(5));
				items[i].putString("Description", c.getString(4));
				items[i].putString("Inventory", Integer.toString(Inventory));
				items[i].putString("DeliveryQty", Integer.toString(DeliveryQty));
				items[i].putString("SoilCount", Integer.toString(Soil));
				items[i].putString("Line", Integer.toString(Line));
				items[i].putString("RequireSoilOnAccept", c.getString(12));

				c.moveToNext();
			}
		}
		}
		finally {
			c.close();
		}
		return items;
	}

	//Method Summary: Iterate through each item in items and compare with empl, sku, sizeA, sizeB, ItemID
	public static int getItemPostion(Bundle[] items, String empl, String sku, String sizeA, String sizeB, int ItemID) {
		// Returns the first matching index. Empl, SKU and sizes are trimmed on both sides, but
		// ItemID must equal its decimal string exactly: ItemID 5 matches "5" but not " 5". Returns
		// -1 when nothing matches.
		Bundle b;

		for (int i = 0; i < items.length; i++) {
			b = items[i];
			if (b.getString("Empl").trim().equals(empl.trim()) &&
					b.getString("SKU").trim().equals(sku.trim()) &&
					b.getString("SizeA").trim().equals(sizeA.trim()) &&
					b.getString("SizeB").trim().equals(sizeB.trim()) &&
					b.getString("ItemID").equals(Integer.toString(ItemID)))
				return i;
		}

		return -1;
	}

	//Method Summary: Calls getItemPostion.
	public static int getNextOrPreviousItemPostion(boolean next, Bundle[] items, String empl, String sku, String sizeA, String sizeB, int ItemID) {
		// A missing item gives -1. With a non-empty array, next then moves to index 0, while
		// previous stays at -1.
		return getNextOrPreviousItemPostion(next, items, getItemPostion(items, empl, sku, sizeA, sizeB, ItemID));
	}

	//Method Summary: Determine if next or prev button was pressed.
	//	If next iterate forward to go since position is index base pos should never exceed len(items) -1.
	//	IF prev iterate in reverse.
	public static int getNextOrPreviousItemPostion(boolean next, Bundle[] items, int pos) {
		// Clamps to the ends of the array. With length 3, next from index 2 stays at 2 and
		// previous from 1 goes to 0.
		if (next) {
			if (pos < items.length - 1) pos++;
		}
		else {
			if (pos > 0) pos--;
		}

		return pos;
	}
}
