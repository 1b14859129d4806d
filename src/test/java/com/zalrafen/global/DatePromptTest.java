/*
 * Runs DatePrompt with fixed extras and a starting date, then presses OK to see whether it refuses
 * or returns the date. ValidDays marks the allowed weekdays and MinDate the earliest date, each
 * with its own message extra. A refusal shows an alert and leaves the screen open. An accepted
 * date comes back as RESULT_OK with SelectedDate in yyyy-MM-dd form.
 */
package com.zalrafen.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrafen.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The transaction date prompt as ChangeInventory starts it: weekdays only, no date before 2024-03-05. */
@RunWith(RobolectricTestRunner.class)
public class DatePromptTest
{
	/**
	 * SelectedDate is both the day shown and the day checked when OK is pressed without a tap.
	 */
	private DatePrompt start(String selectedDate)
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DatePrompt.class);
		intent.putExtra("Title", "Select transaction date");
		// Monday first: Saturday and Sunday are not delivery days.
		intent.putExtra("ValidDays", new boolean[]{true, true, true, true, true, false, false});
		intent.putExtra("InvalidDayMessage", "Invalid delivery day");
		intent.putExtra("MinDate", "2024-03-05");
		intent.putExtra("BelowErrorMessage", "Transaction Date must be after last create date");
		intent.putExtra("SelectedDate", selectedDate);
		return Robolectric.buildActivity(DatePrompt.class, intent).setup().get();
	}

	private void assertRefused(DatePrompt prompt, String message)
	{
		prompt.findViewById(R.id.cmdOK).performClick();
		// Failing here first makes a missing dialog fail plainly, instead of failing inside
		// shadowOf.
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(message, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// A refused date keeps the prompt open for another pick.
		assertFalse(prompt.isFinishing());
	}

	/** The day cell of the shown month with the given number; only those cells hold digits. */
	private TextView dayCell(View v, String day)
	{
		// Depth-first: the first TextView whose text equals the day wins; null means no such cell,
		// and the caller's click then throws.
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(day))
			return (TextView) v;
		if (v instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
			{
				TextView found = dayCell(((ViewGroup) v).getChildAt(i), day);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	@Test
	public void refusesADayThatIsNotADeliveryDay()
	{
		// 2024-03-09 is a Saturday, after MinDate.
		assertRefused(start("2024-03-09"), "Invalid delivery day");
	}

	@Test
	public void refusesADateBeforeMinDate()
	{
		// 2024-03-04 is a Monday, one day before MinDate.
		assertRefused(start("2024-03-04"), "Transaction Date must be after last create date");
	}

	@Test
	public void returnsTheTappedDate()
	{
		// Starting on 2024-03-05 shows March 2024; the 6th is a Wednesday after MinDate, so both
		// checks pass.
		DatePrompt prompt = start("2024-03-05");
		assertEquals("Select transaction date", ((TextView) prompt.findViewById(R.id.lblTitle)).getText().toString());
		// Wednesday the 6th of the shown March 2024.
		dayCell(prompt.findViewById(R.id.cvDate), "6").performClick();
		prompt.findViewById(R.id.cmdOK).performClick();

		assertEquals(Activity.RESULT_OK, shadowOf(prompt).getResultCode());
		// The tapped day replaces the starting one in the result.
		assertEquals("2024-03-06", shadowOf(prompt).getResultIntent().getStringExtra("SelectedDate"));
	}
}
