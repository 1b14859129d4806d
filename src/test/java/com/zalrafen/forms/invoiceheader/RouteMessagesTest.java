/*
 * Checks how the waiting route messages of the 07/17 route get answered, both from Home's prompts
 * at start and from the message list. retrieve marks the day's retrieve finished before any screen
 * opens. shown idles the looper and insists the newest dialog carries the expected text. Answers
 * are read back from amRouteMessaging by rm_count: number 3 is the question and number 4 the
 * notice.
 */
package com.zalrafen.forms.invoiceheader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrafen.Home;
import com.zalrafen.OfficeFixture;
import com.zalrafen.R;
import com.zalrafen.database.ZalrafenDB;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The route messages of the sample office's 07/17 route: a yes/no question and a notice, both waiting. */
@RunWith(RobolectricTestRunner.class)
public class RouteMessagesTest
{
	@Rule
	public OfficeFixture office = new OfficeFixture();

	/**
	 * Only the newest dialog is read, so each message must be answered before the next one can be
	 * checked.
	 */
	private static AlertDialog shown(String message)
	{
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(message, shadowOf(d).getMessage().toString());
		return d;
	}

	/** The route of 07/17 as a finished retrieve leaves it (ConnectOperations.finishRetrieve). */
	private ZalrafenDB retrieve() throws Exception
	{
		ZalrafenDB adb = office.retrieve(1, 5, "07/17/2025");
		// The flag is written straight into the handheld's DayInfo, so no connection needs to run
		// for the day to count as retrieved.
		adb.execSQL("UPDATE DayInfo SET RetrieveFinished=1");
		return adb;
	}

	private static String response(ZalrafenDB adb, int count)
	{
		// Reads only route-level messages, picked by their rm_count.
		return adb.getString("SELECT rm_response FROM amRouteMessaging WHERE rm_lvl='R' AND rm_count=" + count);
	}

	@Test
	public void homeAsksTheWaitingMessagesInTurn() throws Exception
	{
		ZalrafenDB adb = retrieve();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Home.class).putExtra("AllowConnect", true);
		Home home = Robolectric.buildActivity(Home.class, intent).setup().get();

		// The two dialogs come one after the other. The positive button stores Y for the question
		// and O for the notice, as the asserts below show.
		shown("Truck 12 is due for service. Can you bring it in at 3pm?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shown("Safety meeting Friday at 7am.").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("Y", response(adb, 3));
		assertEquals("O", response(adb, 4));
		// The smallest rm_viewed of the two rows being 1 means both were marked viewed.
		assertEquals("1", adb.getString("SELECT MIN(rm_viewed) FROM amRouteMessaging WHERE rm_count IN (3, 4)"));
		// the answered messages leave the tile without a count
		GridView grid = home.findViewById(R.id.gridview);
		// Grid tile 4 is the Messages tile, and with nothing waiting its label carries no count.
		View tile = grid.getAdapter().getView(4, null, grid);
		assertEquals("Messages", ((TextView) tile.findViewById(R.id.icon_text)).getText().toString());
	}

	@Test
	public void aMessageOfTheListIsAnswered() throws Exception
	{
		ZalrafenDB adb = retrieve();
		// as Home's Messages tile opens it
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessageList.class).putExtra("MessageType", "R").putExtra("Cuid", 0)
				.putExtra("Branch", 1).putExtra("Route", 5).putExtra("Invoice", "0");
		MessageList list = Robolectric.buildActivity(MessageList.class, intent).setup().get();
		assertEquals("Messages (2)", ((TextView) list.findViewById(R.id.ml_tv_heading)).getText().toString());

		ListView lv = list.findViewById(R.id.lv_table);
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		// The neutral button answers the question N. Afterwards the notice's row reads C and the
		// heading's count drops from 2 to 1.
		shown("Truck 12 is due for service. Can you bring it in at 3pm?").getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("N", response(adb, 3));
		assertEquals("C", response(adb, 4));
		assertEquals("Messages (1)", ((TextView) list.findViewById(R.id.ml_tv_heading)).getText().toString());
	}
}
