package com.zalrafen.operations;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrafen.R;
import com.zalrafen.ReceiverRegistrar;
import com.zalrafen.classes.Enumerations;
import com.zalrafen.classes.SystemOptions;
import com.zalrafen.database.ZalrafenDB;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers shared by every screen: alerts and toasts, SQL text and padding, dates, sounds,
 * garment scan classification and small device tasks. Dates are stored as yyyy-MM-dd (times as
 * yyyy-MM-dd HH:mm:ss) and shown as MM/dd/yyyy; 1900-01-01 or blank means no date.
 */
public final class Helper
{
	//region Private Constants
	private static final String SQL_DATE = "yyyy-MM-dd";
	private static final String SQL_DATE_TIME = "yyyy-MM-dd HH:mm:ss";
	private static final String READABLE_DATE = "MM/dd/yyyy";
	/** Tried in order; a 12-hour pattern comes before its 24-hour twin so the AM/PM is not ignored. */
	private static final String[] PARSE_PATTERNS = new String[] {
		SQL_DATE_TIME, "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm", SQL_DATE,
		"MM/dd/yyyy hh:mm:ss a", "MM/dd/yyyy HH:mm:ss", READABLE_DATE };
	/** Stored SKUs are 10 wide: the code right-justified in 9, then a 1-character suffix (e.g. "      LBS+"). */
	private static final int SKU_CODE_WIDTH = 9;
	//endregion

	private Helper()
	{
	}

	//region Alerts
	/** Shows a message with an OK button. */
	public static void showAlert(Context context, String caption, String message)
	{
		showAlert(context, caption, message, true);
	}

	/** Shows a message with an OK button; cancelable says whether Back or a tap outside may close it. */
	public static void showAlert(Context context, String caption, String message, boolean cancelable)
	{
		AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		alertDialog.setTitle(caption);
		alertDialog.setMessage(message);
		alertDialog.setCancelable(cancelable);
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});
		alertDialog.show();
	}

	/** Shows a long toast; Green and Red show the text white on that colour. */
	public static void showToast(Activity activity, String message, Enumerations.ToastStyles style)
	{
		Toast toast = Toast.makeText(activity, message, Toast.LENGTH_LONG);
		if (style == Enumerations.ToastStyles.Green || style == Enumerations.ToastStyles.Red)
		{
			TextView tv = new TextView(activity);
			tv.setText(message);
			tv.setTextColor(Color.WHITE);
			tv.setBackgroundColor(style == Enumerations.ToastStyles.Green ? Color.rgb(0, 128, 0) : Color.rgb(192, 0, 0));
			tv.setPadding(24, 16, 24, 16);
			toast.setView(tv);
		}
		toast.show();
	}
	//endregion

	//region Text
	/** Doubles single quotes for use inside a '...' SQL literal. */
	public static String aq(String s)
	{
		return s.replace("'", "''");
	}

	/** Same as aq. */
	public static String escapeQuotes(String s)
	{
		return aq(s);
	}

	/** Right-justifies s in a field of the given width, padding with spaces; longer text is kept whole. */
	public static String padLeft(String s, int width)
	{
		return padLeft(s, width, ' ');
	}

	/** Right-justifies s in a field of the given width, padding with c; longer text is kept whole. */
	public static String padLeft(String s, int width, char c)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = s.length(); i < width; i++)
		{
			sb.append(c);
		}
		return sb.append(s).toString();
	}

	/** Left-justifies s in a field of the given width, padding with spaces; longer text is kept whole. */
	public static String padRight(String s, int width)
	{
		StringBuilder sb = new StringBuilder(s);
		while (sb.length() < width)
		{
			sb.append(' ');
		}
		return sb.toString();
	}

	/** Pads a SKU to its stored form: "LBS" gives "      LBS " and "LBS+" gives "      LBS+". */
	public static String padSku(String sku)
	{
		String code = sku.trim();
		String suffix = " ";
		if (code.endsWith("+"))
		{
			code = code.substring(0, code.length() - 1);
			suffix = "+";
		}
		return padLeft(code, SKU_CODE_WIDTH) + suffix;
	}

	/** True when value equals one of items. */
	public static boolean InList(String value, String... items)
	{
		for (String item : items)
		{
			if (item.equals(value))
				return true;
		}
		return false;
	}

	/** True when value equals one of items. */
	public static boolean InList(int value, int... items)
	{
		for (int item : items)
		{
			if (item == value)
				return true;
		}
		return false;
	}

	/** Keeps only the digits (and a +) of a phone number, for a tel: URI. */
	public static String FormatPhone(String phone)
	{
		return phone.replaceAll("[^0-9+]", "");
	}

	/** Rounds half up to the given number of decimal places. */
	public static double round(double value, int places)
	{
		return BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).doubleValue();
	}
	//endregion

	//region Dates
	/** Now as yyyy-MM-dd HH:mm:ss. */
	public static String getDateTime()
	{
		return getDateTime(SQL_DATE_TIME);
	}

	/** Now in the given SimpleDateFormat pattern. */
	public static String getDateTime(String pattern)
	{
		return new SimpleDateFormat(pattern, Locale.US).format(new Date());
	}

	/** Today as yyyy-MM-dd. */
	public static String getDate()
	{
		return getDateTime(SQL_DATE);
	}

	/** The yyyy-MM-dd date of a date or date-time; null stays null, blank or unreadable text is returned as given. */
	public static String getDate(String date)
	{
		return sqlDateToString(date, SQL_DATE);
	}

	/** Today as MM/dd/yyyy. */
	public static String getReadableDate()
	{
		return getDateTime(READABLE_DATE);
	}

	/** yyyy-MM-dd[ HH:mm:ss] to MM/dd/yyyy; null stays null, blank or unreadable text is returned as given. */
	public static String sqlDateToReadableDate(String sqlDate)
	{
		return sqlDateToString(sqlDate, READABLE_DATE);
	}

	/** MM/dd/yyyy to yyyy-MM-dd; any other text (such as a value already in SQL form) is returned as given. */
	public static String readableDateToSQLDate(String readableDate)
	{
		if (readableDate == null)
			return null;
		SimpleDateFormat in = new SimpleDateFormat(READABLE_DATE, Locale.US);
		in.setLenient(false);
		try
		{
			return new SimpleDateFormat(SQL_DATE, Locale.US).format(in.parse(readableDate.trim()));
		}
		catch (ParseException e)
		{
			return readableDate;
		}
	}

	/** A date or date-time in the given pattern; null stays null, blank or unreadable text is returned as given. */
	public static String sqlDateToString(String sqlDate, String pattern)
	{
		Calendar c = parseOrNull(sqlDate);
		if (c == null)
			return sqlDate;
		return formatDate(c, pattern);
	}

	/** Parses a date or date-time; blank gives 1900-01-01 and unreadable text throws IllegalArgumentException. */
	public static Calendar sqlDateToCalendar(String sqlDate)
	{
		return ParseDateTime(sqlDate);
	}

	/** True for null, blank, unreadable text or a date in 1900 or before (the 1900-01-01 / 1/1/1900 markers). */
	public static boolean EmptyDate(String date)
	{
		Calendar c = parseOrNull(date);
		return c == null || c.get(Calendar.YEAR) <= 1900;
	}

	/** Style 0 = MM/dd/yyyy, 2 = yyyy-MM-dd, 3 = yyyy-MM-dd HH:mm:ss (read back by ParseDateTime). */
	public static String formatDate(Calendar c, int style)
	{
		switch (style)
		{
		case 0:
			return formatDate(c, READABLE_DATE);
		case 2:
			return formatDate(c, SQL_DATE);
		case 3:
			return formatDate(c, SQL_DATE_TIME);
		default:
			throw new IllegalArgumentException("Unknown date style " + style);
		}
	}

	/** The calendar in the given SimpleDateFormat pattern. */
	public static String formatDate(Calendar c, String pattern)
	{
		return new SimpleDateFormat(pattern, Locale.US).format(c.getTime());
	}

	/** A new Calendar at midnight of a SQL or readable date; blank gives 1900-01-01, unreadable text throws IllegalArgumentException. */
	public static Calendar ParseDate(String date)
	{
		Calendar c = ParseDateTime(date);
		clearTime(c);
		return c;
	}

	/** A new Calendar from a SQL or readable date-time; blank gives 1900-01-01, unreadable text throws IllegalArgumentException. */
	public static Calendar ParseDateTime(String dateTime)
	{
		if (dateTime == null || dateTime.trim().equals(""))
		{
			Calendar c = Calendar.getInstance();
			c.clear();
			c.set(1900, Calendar.JANUARY, 1);
			return c;
		}
		Calendar c = parseOrNull(dateTime);
		if (c == null)
			throw new IllegalArgumentException("Invalid date: " + dateTime);
		return c;
	}

	/** ParseDateTime as a Date; null or blank gives null. */
	public static Date ParseDateTimeAsDate(String dateTime)
	{
		if (dateTime == null || dateTime.trim().equals(""))
			return null;
		return ParseDateTime(dateTime).getTime();
	}

	/** Week of the month the date falls in: days 1-7 are week 1, 8-14 week 2, and so on (29-31 give 5). */
	public static int getWeek(Calendar c)
	{
		return (c.get(Calendar.DAY_OF_MONTH) - 1) / 7 + 1;
	}

	/** getWeek of a SQL or readable date. */
	public static int getWeek(String date)
	{
		return getWeek(ParseDate(date));
	}

	/** Day of the week with 0 = Monday through 6 = Sunday. */
	public static int getDOW(Calendar c)
	{
		return (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
	}

	/** Whole days from a to b (negative when b is earlier); times of day are ignored. */
	public static long daysBetween(Calendar a, Calendar b)
	{
		Calendar from = (Calendar) a.clone();
		Calendar to = (Calendar) b.clone();
		clearTime(from);
		clearTime(to);
		// Rounded, so a daylight-saving day of 23 or 25 hours still counts as one.
		return Math.round((to.getTimeInMillis() - from.getTimeInMillis()) / 86400000.0);
	}

	/** Whole days from date a to date b. */
	public static long daysBetween(String a, String b)
	{
		return daysBetween(ParseDate(a), ParseDate(b));
	}

	/** Adds amount of a Calendar field to a date and returns yyyy-MM-dd. */
	public static String dateAdd(String date, int calendarField, int amount)
	{
		Calendar c = ParseDate(date);
		c.add(calendarField, amount);
		return formatDate(c, SQL_DATE);
	}
	//endregion

	//region Sounds and storage
	/** Plays the downloaded sound for code (0 service code, 1 not on file, 2 pull garment, 3 duplicate) when sounds are copied to the handheld. */
	public static void PlaySound(Context context, int code, SystemOptions so)
	{
		if (!so.rt_CopySoundsToHandheld)
			return;
		String name = getSoundFilename(code);
		if (name == null)
			return;
		File f = new File(getSDCardPath(), name);
		if (!f.exists())
			return;
		MediaPlayer mp = MediaPlayer.create(context, Uri.fromFile(f));
		if (mp == null)
			return;
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer player)
			{
				player.release();
			}
		});
		mp.start();
	}

	/** File name on the SD card for a sound code, in the order of the inmaster update columns; null for an unknown code. */
	public static String getSoundFilename(int code)
	{
		switch (code)
		{
		case 0:
			return "ServiceCode.wav";
		case 1:
			return "NotOnFile.wav";
		case 2:
			return "PullGarment.wav";
		case 3:
			return "DuplicateScan.wav";
		default:
			return null;
		}
	}

	/** True when external storage is mounted read/write. */
	public static boolean SDCardAvailable()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** External storage root, without a trailing "/". */
	public static String getSDCardPath()
	{
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}
	//endregion

	//region Garments
	/**
	 * Classifies a scan with the amPlant settings into Bundle "GarmentType": 1 = RFID, 0 = garment
	 * number, -1 = undecided (callers then try both columns). With UHF a hex scan of the tag width
	 * (24 with UHF24, else 16) is an RFID; by length, rfLength means RFID and a label length means
	 * garment; otherwise a set prefix means RFID and its absence garment.
	 */
	public static Bundle validGarment(String scan, String rfPrefix, boolean rfByLength, int rfLength, int labelLength, double label2Length, boolean uhf, boolean uhf24)
	{
		String s = scan.trim();
		int type = -1;

		if ((uhf || uhf24) && s.length() == (uhf24 ? 24 : 16) && s.matches("[0-9A-Fa-f]+"))
		{
			type = 1;
		}
		else if (rfByLength)
		{
			if (rfLength > 0 && s.length() == rfLength)
				type = 1;
			else if (s.length() == labelLength || s.length() == (int) label2Length)
				type = 0;
		}
		else if (rfPrefix != null && !rfPrefix.trim().equals(""))
		{
			type = s.startsWith(rfPrefix.trim()) ? 1 : 0;
		}

		Bundle b = new Bundle();
		b.putInt("GarmentType", type);
		return b;
	}

	/** instatus.st_desc for a status code, trimmed; "" when the code is not on file. */
	public static String getStatusDescription(String code, ZalrafenDB adb)
	{
		Cursor c = adb.rawQuery("SELECT st_desc FROM instatus WHERE TRIM(st_code)=?", new String[] { code.trim() });
		try
		{
			if (c.moveToFirst() && !c.isNull(0))
				return c.getString(0).trim();
			return "";
		}
		finally
		{
			c.close();
		}
	}
	//endregion

	//region Screen
	/** Shows the title-bar menu button on devices without a hardware Menu key; a click acts as that key. */
	public static void setMenuButtonVisible(final Activity activity)
	{
		View button = activity.findViewById(R.id.menuButton);
		if (button == null)
			return;
		button.setVisibility(ViewConfiguration.get(activity).hasPermanentMenuKey() ? View.GONE : View.VISIBLE);
		// ZalrafenForm sets its own listener in onStart; list screens keep this one.
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
			}
		});
	}

	/** Hides the soft keyboard of the focused view, if any. */
	public static void hideSoftKeyboard(Activity activity)
	{
		View focus = activity.getCurrentFocus();
		if (focus != null)
		{
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	/** Hides the soft keyboard opened for the given field. */
	public static void hideSoftKeyboard2(Activity activity, EditText field)
	{
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(field.getWindowToken(), 0);
	}

	/** Sets a list's height to the sum of its rows and dividers, so it shows every row inside a scrolling parent. */
	public static void setListViewHeightBasedOnItems(ListView listView)
	{
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null)
			return;

		int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
		int height = 0;
		for (int i = 0; i < adapter.getCount(); i++)
		{
			View row = adapter.getView(i, null, listView);
			row.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			height += row.getMeasuredHeight();
		}
		if (adapter.getCount() > 1)
			height += listView.getDividerHeight() * (adapter.getCount() - 1);

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = height + listView.getPaddingTop() + listView.getPaddingBottom();
		listView.setLayoutParams(params);
		listView.requestLayout();
	}

	/** Opens this app's page in the system settings, as a separate task kept out of history and recents. */
	public static void startInstalledAppDetailsActivity(Activity activity)
	{
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setData(Uri.parse("package:" + activity.getPackageName()));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		activity.startActivity(intent);
	}

	/**
	 * Turns a camera picture upright from its EXIF orientation. A picture that cannot be read
	 * throws IllegalStateException.
	 */
	public static Bitmap rotateImageIfRequired(Context context, Bitmap img, Uri selectedImage)
	{
		int orientation;
		try
		{
			InputStream input = context.getContentResolver().openInputStream(selectedImage);
			try
			{
				ExifInterface ei = ReceiverRegistrar.createExifInterface(input);
				orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			}
			finally
			{
				input.close();
			}
		}
		catch (IOException e)
		{
			throw new IllegalStateException("Unable to read the picture", e);
		}

		int degrees;
		switch (orientation)
		{
		case ExifInterface.ORIENTATION_ROTATE_90:
			degrees = 90;
			break;
		case ExifInterface.ORIENTATION_ROTATE_180:
			degrees = 180;
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			degrees = 270;
			break;
		default:
			return img;
		}

		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);
	}
	//endregion

	//region Device
	/** Stores the server URL in the "Reg" preferences before registration completes (RegisterDevice later writes the final one there). */
	public static void saveTemporaryURL(Context context, String url)
	{
		context.getSharedPreferences("Reg", Context.MODE_PRIVATE).edit().putString("URL", url).commit();
	}

	/** The device's Settings.Secure.ANDROID_ID, sent as the id of a new registration. */
	public static String getDeviceID(Context context)
	{
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/** True when a network connection is up. */
	public static boolean networkAvailable(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		return ni != null && ni.isConnected();
	}
	//endregion

	//region Private Methods
	/** Parses with the first matching pattern; null for null, blank or unreadable text. */
	private static Calendar parseOrNull(String text)
	{
		if (text == null || text.trim().equals(""))
			return null;
		String t = text.trim();
		for (String pattern : PARSE_PATTERNS)
		{
			SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
			f.setLenient(false);
			try
			{
				Calendar c = Calendar.getInstance();
				c.setTime(f.parse(t));
				return c;
			}
			catch (ParseException e)
			{
				// try the next pattern
			}
		}
		return null;
	}

	private static void clearTime(Calendar c)
	{
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
	}
	//endregion
}
