package com.zalrafen.forms.invoicedetail;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalrafen.OfficeFixture;
import com.zalrafen.R;
import com.zalrafen.database.ZalrafenDB;
import com.zalrafen.parents.ZalrafenForm;
import com.zalrafen.parents.ZalrafenMenu;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The line requests of the sample office's first stop (Acme Diner, invoice 100001 of 07/15/2025, line 1: wearer
 * E001's shirts), made from the line screen's menu as the driver makes them.
 */
@RunWith(RobolectricTestRunner.class)
public class LineRequestsTest
{
	@Rule
	public OfficeFixture office = new OfficeFixture();

	private ZalrafenDB adb;

	/** The line screen as InvoiceLines opens it. */
	private InvoiceLine openLine(int line) throws Exception
	{
		adb = office.retrieve(1, 5, "07/15/2025");
		Intent i = new Intent(RuntimeEnvironment.getApplication(), InvoiceLine.class);
		i.putExtra("Invoice", "100001");
		i.putExtra("Date", "2025-07-15");
		i.putExtra("Line", line);
		i.putExtra("OpenCopyAdd", false);
		i.putExtra("CopyAddWearer", "");
		return Robolectric.buildActivity(InvoiceLine.class, i).setup().get();
	}

	/** Picks the menu item of a screen of this package and returns the screen it starts for a result. */
	private static ShadowActivity.IntentForResult menu(ZalrafenForm screen, String item)
	{
		ZalrafenMenu menu = new ZalrafenMenu(screen, screen.findViewById(R.id.ivTitleBar));
		if (screen instanceof InvoiceLine)
			((InvoiceLine) screen).onPrepareZalrafenMenu(menu);
		else if (screen instanceof CopyAdd)
			((CopyAdd) screen).onPrepareZalrafenMenu(menu);
		else
			((AncillaryCharges) screen).onPrepareZalrafenMenu(menu);
		if (screen instanceof InvoiceLine)
			((InvoiceLine) screen).onMenuItemSelected(menu.getItem(item));
		else if (screen instanceof CopyAdd)
			((CopyAdd) screen).onMenuItemSelected(menu.getItem(item));
		else
			((AncillaryCharges) screen).onMenuItemSelected(menu.getItem(item));
		return shadowOf(screen).getNextStartedActivityForResult();
	}

	/** Hands a finished screen's result back the way Android does: the caller starts again, then gets it. */
	private static void giveResult(ActivityController<? extends Activity> caller, Intent request, Activity done)
	{
		caller.restart();
		shadowOf(caller.get()).receiveResult(request, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
		caller.resume();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void copyToANewWearerWritesTheCopyAddRowAndItsEmblem() throws Exception
	{
		InvoiceLine line = openLine(1);
		ShadowActivity.IntentForResult open = menu(line, "Copy/Add");
		ActivityController<CopyAdd> cc = Robolectric.buildActivity(CopyAdd.class, open.intent).setup();
		CopyAdd copy = cc.get();
		Spinner wearer = copy.findViewById(R.id.cboWearer);
		wearer.setSelection(wearer.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		((TextView) copy.findViewById(R.id.txtFirstName)).setText("Bob");
		((TextView) copy.findViewById(R.id.txtLastName)).setText("Ray");
		((Spinner) copy.findViewById(R.id.cboSize)).setSelection(2);
		((TextView) copy.findViewById(R.id.txtQuantity)).setText("3");

		ShadowActivity.IntentForResult charges = menu(copy, "OK");
		assertEquals(AncillaryCharges.class.getName(), charges.intent.getComponent().getClassName());
		cc.pause().stop();
		AncillaryCharges anc = Robolectric.buildActivity(AncillaryCharges.class, charges.intent).setup().get();
		ExpandableListView list = anc.findViewById(R.id.GarmList);
		View group = list.getExpandableListAdapter().getGroupView(0, true, null, list);
		group.findViewById(R.id.ancCheck).performClick();
		View logo = list.getExpandableListAdapter().getChildView(0, 0, false, null, list);
		logo.findViewById(R.id.embCheck).performClick();
		menu(anc, "OK");

		giveResult(cc, charges.intent, anc);
		Bundle row = adb.getRecord("SELECT ca_empl, ca_firstn, ca_lastn, ca_sku, ca_size_a, ca_qty, ca_trn_cd, ca_origempl FROM copyadd WHERE ca_invoice='100001'");
		assertEquals("NEW2 Bob Ray SHIRT01 M 3 N E001", row.getString("ca_empl") + " " + row.getString("ca_firstn") + " " + row.getString("ca_lastn") + " "
				+ row.getString("ca_sku") + " " + row.getString("ca_size_a") + " " + row.getString("ca_qty") + " " + row.getString("ca_trn_cd") + " " + row.getString("ca_origempl"));
		Bundle emblem = adb.getRecord("SELECT op_empl, op_skugrup, op_size_a, op_ac_code, op_ee_code, op_trn_cds FROM snoption WHERE op_level='I'");
		assertEquals("NEW2 SHIRT01 M EMB LOGO N", emblem.getString("op_empl") + " " + emblem.getString("op_skugrup") + " " + emblem.getString("op_size_a") + " "
				+ emblem.getString("op_ac_code") + " " + emblem.getString("op_ee_code") + " " + emblem.getString("op_trn_cds"));
		assertEquals(Activity.RESULT_OK, shadowOf(copy).getResultCode());
	}
}
