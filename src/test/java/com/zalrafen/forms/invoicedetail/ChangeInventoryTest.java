package com.zalrafen.forms.invoicedetail;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Spinner;

import com.zalrafen.OfficeFixture;
import com.zalrafen.R;
import com.zalrafen.database.ZalrafenDB;
import com.zalrafen.global.DatePrompt;
import com.zalrafen.parents.ZalrafenMenu;
import com.zalrafen.widgets.ZalrafenEditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Changing the inventory of Acme Diner's shirt line (6 on hand) on the sample route, from the line's menu. */
@RunWith(RobolectricTestRunner.class)
public class ChangeInventoryTest
{
	@Rule
	public OfficeFixture office = new OfficeFixture();

	@Test
	public void aFutureDecreaseAsksForItsDateAndIsSavedOnTheLine() throws Exception
	{
		ZalrafenDB adb = office.retrieve(1, 5, "07/15/2025");
		Intent open = new Intent(RuntimeEnvironment.getApplication(), InvoiceLine.class);
		open.putExtra("Invoice", "100001");
		open.putExtra("Date", "2025-07-15");
		open.putExtra("Line", 1);
		InvoiceLine line = Robolectric.buildActivity(InvoiceLine.class, open).setup().get();
		ZalrafenMenu menu = new ZalrafenMenu(line, line.findViewById(R.id.ivTitleBar));
		line.onPrepareZalrafenMenu(menu);
		line.onMenuItemSelected(menu.getItem("Change Inventory"));
		ShadowActivity.IntentForResult change = shadowOf(line).getNextStartedActivityForResult();

		ChangeInventory screen = Robolectric.buildActivity(ChangeInventory.class, change.intent).setup().get();
		Spinner codes = screen.findViewById(R.id.cboTranCode);
		// D Delivery, FD Future decrease, I Inventory increase
		codes.setSelection(1);
		ZalrafenEditText qty = screen.findViewById(R.id.txtQty);
		qty.requestFocus();
		// a tapped field has the focus; Robolectric's getCurrentFocus answers what it is told
		shadowOf(screen).setCurrentFocus(qty);
		qty.setText("2");
		assertEquals("4", ((android.widget.TextView) screen.findViewById(R.id.txtNewInv)).getText().toString());
		screen.findViewById(R.id.cmdOK).performClick();

		ShadowActivity.IntentForResult prompt = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(DatePrompt.class.getName(), prompt.intent.getComponent().getClassName());
		// the day after the last create date (rt_lcreate 2025-07-14)
		assertEquals("2025-07-15", prompt.intent.getStringExtra("SelectedDate"));
		Intent date = new Intent().putExtra("SelectedDate", "2025-07-22");
		shadowOf(screen).receiveResult(prompt.intent, Activity.RESULT_OK, date);

		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals("2|FD|2025-07-22", adb.getString("SELECT hd_inv_adj || '|' || hd_invadjtc || '|' || hd_invadjdte FROM rainvhdt WHERE hd_invoice='100001' AND hd_line=1"));
	}
}
