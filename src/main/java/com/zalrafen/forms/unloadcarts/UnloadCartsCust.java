/*
 * Lists the route's healthcare delivery units, each followed by the carts already saved for it,
 * and opens UnloadCart to add or edit a cart. bindData rebuilds the shared rows list, which backs
 * the list adapter, so a tap position indexes straight into it. openCart reads the tapped row and
 * passes its unit and cart fields as extras. A new cart's number is computed from the saved carts.
 * CustListView must be found in initializeControls before startEventHandlers and bindData use it.
 */
package com.zalrafen.forms.unloadcarts;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrafen.R;
import com.zalrafen.parents.ZalrafenForm;

import java.util.ArrayList;
import java.util.List;

/**
 * First unload screen: each healthcare delivery unit of the route, followed by its carts. Tapping a
 * unit adds a cart to it and tapping a cart edits it, both in UnloadCart.
 */
public class UnloadCartsCust extends ZalrafenForm {

	private ListView CustListView;
	/**
	 * Unit rows and cart rows in display order; a cart row also holds uc_CartNo.
	 */
	private final List<Bundle> rows = new ArrayList<Bundle>();

	@Override
	protected void setScreen() {
		setContentView(R.layout.unloadcarts_cust);
	}

	@Override
	protected void initializeControls() {
		CustListView = (ListView) findViewById(R.id.UnloadCartsCustList);
	}

	@Override
	protected void startEventHandlers() {
		// The adapter wraps rows itself, so a list position is also the index into rows.
		CustListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openCart(rows.get(position));
			}
		});
	}

	@Override
	protected void bindData() {
		// Rebuilt on every start, so a cart saved in UnloadCart shows on return.
		rows.clear();
		// Healthcare invoice lines are grouped to one row per customer and unit; MIN and MAX pick
		// one name and message when invoices differ. For example, two invoices for the same unit
		// at stops 5 and 3 give one row sorted as stop 3.
		Bundle[] units = adb.getRecords("SELECT hh_cuid, hd_duid, MIN(TRIM(hh_name)) AS hh_name, MAX(TRIM(hd_msg)) AS hd_msg FROM rainvhhd " +
				"INNER JOIN rainvhdt ON hh_invoice=hd_invoice AND hh_date=hd_date " +
				"WHERE hh_healthcare=1 GROUP BY hh_cuid, hd_duid ORDER BY MIN(hh_stop), hh_name, hd_msg");
		for (Bundle unit : units) {
			rows.add(unit);
			// IFNULL turns a missing cart or weight into "", so the row shows a blank rather than
			// "null".
			Cursor c = adb.rawQuery("SELECT IFNULL(uc_cart, ''), uc_CartNo, IFNULL(uc_GrossWeight, '') FROM UnloadCarts WHERE uc_cuid=? AND uc_duid=? ORDER BY uc_CartNo",
					new String[] {unit.getString("hh_cuid"), unit.getString("hd_duid")});
			while (c.moveToNext()) {
				// The cart copies every unit key, so openCart reads hh_cuid, hd_duid, hh_name and
				// hd_msg from a cart row just as from a unit row.
				Bundle cart = new Bundle(unit);
				cart.putString("uc_cart", c.getString(0));
				cart.putInt("uc_CartNo", c.getInt(1));
				cart.putString("uc_GrossWeight", c.getString(2));
				rows.add(cart);
			}
			c.close();
		}

		// The layout id 0 is never inflated, because getView builds each row from
		// simple_list_item_2.
		CustListView.setAdapter(new ArrayAdapter<Bundle>(this, 0, rows) {
			@Override
			public View getView(int position, View view, ViewGroup parent) {
				if (view == null) {
					view = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
				}
				Bundle b = getItem(position);
				TextView text1 = (TextView) view.findViewById(android.R.id.text1);
				TextView text2 = (TextView) view.findViewById(android.R.id.text2);
				// Whether the uc_CartNo key is present, not its value, tells a cart row from a
				// unit row.
				if (b.containsKey("uc_CartNo")) {
					text1.setText("    Cart " + b.getString("uc_cart"));
					text2.setText("    Gross weight: " + b.getString("uc_GrossWeight"));
				} else {
					text1.setText(b.getString("hh_name"));
					text2.setText(b.getString("hd_msg") + " - tap to add a cart");
				}
				return view;
			}
		});
	}

	private void openCart(Bundle row) {
		// Only unit rows lack uc_CartNo, so a tap on a unit means adding a cart.
		boolean addCart = !row.containsKey("uc_CartNo");
		Intent i = new Intent(this, UnloadCart.class);
		i.putExtra("CUID", row.getString("hh_cuid"));
		i.putExtra("DUID", row.getString("hd_duid"));
		i.putExtra("CustomerName", row.getString("hh_name"));
		i.putExtra("DUName", row.getString("hd_msg"));
		if (addCart) {
			// A new cart takes the number after the unit's highest one.
			Cursor c = adb.rawQuery("SELECT IFNULL(MAX(uc_CartNo), 0) + 1 FROM UnloadCarts WHERE uc_cuid=? AND uc_duid=?",
					new String[] {row.getString("hh_cuid"), row.getString("hd_duid")});
			// The aggregate always returns one row, and IFNULL gives 1 for a unit with no carts;
			// carts 1 and 3 give 4.
			c.moveToFirst();
			i.putExtra("CartNo", c.getInt(0));
			c.close();
			i.putExtra("Cart", "");
			i.putExtra("GrossWeight", "");
		} else {
			i.putExtra("CartNo", row.getInt("uc_CartNo"));
			i.putExtra("Cart", row.getString("uc_cart"));
			i.putExtra("GrossWeight", row.getString("uc_GrossWeight"));
		}
		i.putExtra("AddCart", addCart);
		startActivity(i);
	}
}
