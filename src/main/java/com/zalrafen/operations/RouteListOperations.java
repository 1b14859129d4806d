/*
 * Tracks checklist-style route lists: definitions and their questions live in MobileRouteLists and
 * MobileRouteListItems, and each started copy is a row in RouteLists. The count and check methods
 * go through the definitions flagged for one prompt point (route start, route end, or customer
 * start/accept). For each one they ask RouteLists whether a completed copy exists, meaning a
 * non-empty rl_CompleteTime. getAllLists turns definitions and copies into display bundles, and
 * startList inserts a copy. The navigation methods move between questions by ri_Order and open the
 * item or signature screens, and finishList stamps the completion time. All methods share the one
 * database handle opened in the constructor.
 */
package com.zalrafen.operations;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import com.zalrafen.R;
import com.zalrafen.classes.Enumerations;
import com.zalrafen.database.ZalrafenDB;
import com.zalrafen.forms.routelists.RouteListItem;
import com.zalrafen.forms.routelists.RouteListSignature;

import java.util.ArrayList;

public class RouteListOperations {
	/**
	 * Database handle used by every method; it is opened once in the constructor and never closed
	 * here.
	 */
	private ZalrafenDB adb;

	public RouteListOperations(ZalrafenDB db) {
		adb = db;
		// Opening here lets every later query run without further setup, so an instance is ready
		// to use as soon as it is constructed.
		db.open();
	}
	
	
	/**
	 * Get the Count of Route Lists which have not been completed
	 * @return count of uncompleted Route Lists, or -1 if no Route Lists are defined
	 */
	public int GetRouteListsNotCompleteCount()
	{
		Cursor c = adb.rawQuery("SELECT rl_code, rl_PromptAtRouteStart, rl_PromptAtRouteEnd FROM MobileRouteLists WHERE rl_PromptAtRouteStart=1 OR rl_PromptAtRouteEnd=1");
		// Stays -1 only when no definition is flagged for route start or end. Each prompt point is
		// counted separately, so one unfinished definition flagged for both start and end adds 2.
		int result = -1;
		if (c.moveToFirst()) { result = 0; do {
			if (c.getInt(1) == 1)
			{
				// A prompt point counts as outstanding while no copy of this code for that point
				// has a non-empty completion time; started but unfinished copies do not count as
				// done.
				if (adb.getInt("SELECT COUNT(*) FROM RouteLists WHERE rl_code='" + Helper.aq(c.getString(0)) + "' AND rl_PromptAtRouteStart=1 AND rl_CompleteTime<>''") == 0) { result++; }
			}
			if (c.getInt(2) == 1)
			{
				if (adb.getInt("SELECT COUNT(*) FROM RouteLists WHERE rl_code='" + Helper.aq(c.getString(0)) + "' AND rl_PromptAtRouteEnd=1 AND rl_CompleteTime<>''") == 0) { result++; }
			}
		} while (c.moveToNext()); }
		c.close();
		return result;
	}
	
	/**
	 * Get the record count of Customer Route Lists that have not been completed
	 * @param cuid The customer's cuid
	 * @return count of Customer Route List records that have not been completed, or -1 if none are defined
	 */
	public int GetCustomerListsNotCompleteCount(int cuid)
	{
		// ml_customers holds either 'All' or a comma-separated id list. Wrapping both sides in
		// commas means cuid 12 matches ",3,12,40," but not ",112,".
		Cursor c = adb.rawQuery("SELECT rl_code, rl_PromptAtCustomerStart FROM MobileRouteLists WHERE rl_PromptAtCustomerStart=1 AND (ml_customers = 'All' OR ',' || ml_customers || ',' like '%," + Integer.toString(cuid) + ",%')");
		int result = -1;
		if (c.moveToFirst()) { result = 0; do {
			if (c.getInt(1) == 1)
			{
				// Completion is checked only against copies recorded for this customer through
				// rl_Cuid, so another customer's finished copy does not count.
				if (adb.getInt("SELECT COUNT(*) FROM RouteLists WHERE rl_code='" + Helper.aq(c.getString(0)) + "' AND rl_PromptAtCustomerStart=1 AND rl_CompleteTime<>'' AND rl_Cuid=" + cuid) == 0) { result++; }
			}
		} while (c.moveToNext()); }
		c.close();
		return result;
	}
	
	/**
	 * Check for unfinished Route Lists
	 * @param routeStart true=start, false=end
	 * @return 0: None / 1: Optional lists outstanding / 2: A required list outstanding / 3: Lists requiring a reason code outstanding
	 */
	public int CheckForAvailableRouteLists(boolean routeStart)
	{
		String routeField;
		// The chosen column name is concatenated into both queries, so the same prompt point
		// filters the definitions and their completed copies.
		if (routeStart) { routeField = "rl_PromptAtRouteStart"; } else { routeField = "rl_PromptAtRouteEnd"; }
		Cursor c = adb.rawQuery("SELECT rl_code, rl_type, rl_RequireReasonCode FROM MobileRouteLists WHERE " + routeField + "=1");
		int result = 0;
		if (c.moveToFirst()) { do {
			if (adb.getInt("SELECT COUNT(*) FROM RouteLists WHERE rl_code='" + Helper.aq(c.getString(0)) + "' AND " + routeField + "=1 AND rl_CompleteTime<>''") == 0)
			{
				// A required definition (non-zero rl_type) with no completed copy ends the scan at
				// once with 2, overriding any earlier 1 or 3.
				if (c.getInt(1) != 0) { result = 2; break; }
				// Once 3 is reached it is kept, so a later optional list without a reason code
				// cannot lower it. For example, reason-code list then plain list gives 3, 3, while
				// plain then reason-code gives 1, 3.
				if (c.getInt(2) != 0 || result == 3) { result = 3; } else { result = 1; }
			}
		} while (c.moveToNext()); }
		c.close();
		return result;
	}
	
	/**
	 * Check if there are any outstanding customer start route lists.
	 * @param cuid The customer's cuid
	 * @return 0: None / 1: Optional lists outstanding / 2: A required list outstanding / 3: Lists requiring a reason code outstanding
	 */
	public int CheckForAvailableCustomerLists(int cuid)
	{
		// Defaults to the customer-start prompt point.
		return CheckForAvailableCustomerLists(cuid, "rl_PromptAtCustomerStart");
	}

	/**
	 * Check if there are any outstanding customer route lists of the given type.
	 * @param cuid The customer's cuid
	 * @param field The list type column, e.g. rl_PromptAtCustomerStart or rl_PromptAtAccept
	 * @return 0: None / 1: Optional lists outstanding / 2: A required list outstanding / 3: Lists requiring a reason code outstanding
	 */
	public int CheckForAvailableCustomerLists(int cuid, String field)
	{
		// field is pasted into SQL as a column name, so it must name a column present in both
		// MobileRouteLists and RouteLists.
		Cursor c = adb.rawQuery("SELECT rl_code, rl_type, rl_requireReasonCode FROM MobileRouteLists WHERE " + field + "=1 AND (ml_customers = 'All' OR ',' || ml_customers || ',' like '%," + Integer.toString(cuid) + ",%')");
		int result = 0;
		if (c.moveToFirst()) { do {
			if (adb.getInt("SELECT COUNT(*) FROM RouteLists WHERE rl_code='" + Helper.aq(c.getString(0)) + "' AND " + field + "=1 AND rl_CompleteTime<>'' AND rl_Cuid=" + cuid) == 0)
			{
				if (c.getInt(1) != 0) { result = 2; break; }
				if (c.getInt(2) != 0 || result == 3) { result = 3; } else { result = 1; }
			}
		} while (c.moveToNext()); }
		c.close();
		return result;
	}
	
	/**
	 * Get the various list counts
	 * @param listType The list type
	 * @return The list counts
	 */
	public Bundle getListCounts(Enumerations.RouteListTypes listType)
	{
		// -1 means no specific customer.
		return getListCounts(listType, -1);
	}
	
	/**
	 * Get the various list counts
	 * @param listType The list type
	 * @param cuid The customer Order's cuid
	 * @return The list counts
	 */
	public Bundle getListCounts(Enumerations.RouteListTypes listType, int cuid)
	{
		Bundle data = new Bundle();
		String listField = "";
		String cuidClause = "";
		switch (listType) {
			case RouteStart:
				listField = "rl_PromptAtRouteStart=1";
				break;
			case RouteEnd:
				listField = "rl_PromptAtRouteEnd=1";
				break;
			case CustomerStart:
				// Only the customer type adds the ml_customers filter. Customer-start and accept
				// prompts are grouped, matching the flags startList writes for customer copies.
				cuidClause = " AND (ml_customers = 'All' OR ',' || ml_customers || ',' like '%," + Integer.toString(cuid) + ",%')";
				listField = "(rl_PromptAtCustomerStart=1 OR rl_PromptAtAccept=1)";
				break;
		}
		Cursor c = null;
		// With cuid -1 the customer clause is dropped, so every customer definition is counted.
		if (cuid == -1)
		{
			c = adb.rawQuery("SELECT rl_code, rl_type FROM MobileRouteLists WHERE " + listField);
		}
		else
		{
			c = adb.rawQuery("SELECT rl_code, rl_type FROM MobileRouteLists WHERE " + listField + cuidClause);
		}
		int requiredComplete = 0;
		int requiredIncomplete = 0;
		int optionalComplete = 0;
		int optionalIncomplete = 0;
		if (c.moveToFirst()) {
			do
			{
				// rl_Cuid is added only for a specific customer; otherwise completed copies for
				// any customer are counted.
				int completedLists = adb.getInt("SELECT COUNT(*) FROM RouteLists WHERE rl_code='" + Helper.aq(c.getString(0)) + "' AND " + listField + " AND rl_CompleteTime<>''" + (cuid != -1 && listType == Enumerations.RouteListTypes.CustomerStart ? " AND rl_Cuid=" + cuid : ""));
				if (completedLists == 0)
				{
					if (c.getInt(1) == 0) { optionalIncomplete++; }
					else { requiredIncomplete++; }
				}
				else
				{
					// With no customer given, a customer definition is complete only if every
					// hh_cuid in rainvhhd has a completed copy. For example, with three rows and
					// two finished, missingCustomerLists is 1 and the definition counts as
					// incomplete.
					if (listType == Enumerations.RouteListTypes.CustomerStart && cuid == -1)
					{
						int missingCustomerLists = adb.getInt("SELECT COUNT(*) FROM rainvhhd WHERE (SELECT COUNT(*) FROM RouteLists WHERE rl_code='" + Helper.aq(c.getString(0)) + "' AND " + listField + " AND rl_CompleteTime<>'' AND rl_Cuid=hh_cuid)=0");
						if (missingCustomerLists > 0)
						{
							if (c.getInt(1) == 0) { optionalIncomplete++; }
							else { requiredIncomplete++; }
						}
						else
						{
							if (c.getInt(1) == 0) { optionalComplete++; }
							else { requiredComplete++; }
						}
					}
					else
					{
						// Here the count of completed copies is added rather than 1, so a
						// definition completed twice adds 2 to its complete tally.
						if (c.getInt(1) == 0) { optionalComplete += completedLists; }
						else { requiredComplete += completedLists; }
					}
				}
			} while (c.moveToNext());
		}
		c.close();
		
		// Each tally is returned under its own Bundle key.
		data.putInt("RequiredComplete", requiredComplete);
		data.putInt("RequiredIncomplete", requiredIncomplete);
		data.putInt("OptionalComplete", optionalComplete);
		data.putInt("OptionalIncomplete", optionalIncomplete);
		
		return data;
	}

	/**
	 * Get All lists
	 * @param listType The list type
	 * @return A Bundle array
	 */
	public Bundle[] getAllLists(Enumerations.RouteListTypes listType)
	{
		// -1 means no specific customer.
		return getAllLists(listType, -1);
	}
	
	/**
	 * Get all lists of the specified type
	 * @param listType The list type
	 * @param cuid The customer's cuid
	 * @return A Bundle array
	 */
	public Bundle[] getAllLists(Enumerations.RouteListTypes listType, int cuid)
	{
		String listField = "";
		String cuidClause = "";
		switch (listType) {
			case RouteStart:
				listField = "rl_PromptAtRouteStart=1";
				break;
			case RouteEnd:
				listField = "rl_PromptAtRouteEnd=1";
				break;
			case CustomerStart:
				cuidClause = " AND (ml_customers = 'All' OR ',' || ml_customers || ',' like '%," + Integer.toString(cuid) + ",%') ";
				listField = "(rl_PromptAtCustomerStart = 1 OR rl_PromptAtAccept = 1)";
				break;
		}
		int items = 0;
		int x = 0;
		// Larger rl_type values sort first, then rows are ordered by description, so the returned
		// order follows definition type before name.
		Bundle[] lists = adb.getRecords("SELECT rl_code, rl_desc, rl_type, rl_PromptForSignature, rl_SignatureRequired, rl_AllowMultiple, rl_requireReasonCode FROM MobileRouteLists WHERE " + listField + " " + cuidClause + " ORDER BY rl_type DESC, rl_desc");
		ArrayList<Bundle> data = new ArrayList<Bundle>();
		for (x = 0; x < lists.length; ++x)
		{
			Bundle record = new Bundle();
			record.putString("rl_code", lists[x].getString("rl_code"));
			record.putString("rl_desc", lists[x].getString("rl_desc"));
			record.putString("rl_type", lists[x].getString("rl_type"));
			record.putString("rl_PromptForSignature", lists[x].getString("rl_PromptForSignature"));
			record.putString("rl_SignatureRequired", lists[x].getString("rl_SignatureRequired"));
			record.putString("rl_requireReasonCode", lists[x].getString("rl_requireReasonCode"));
			// Flags are compared as the strings "1" and "0". A signature prompt that is not
			// required is labelled optional, and no prompt at all gives "No signature".
			if (lists[x].getString("rl_PromptForSignature").equals("1"))
			{
				if (lists[x].getString("rl_SignatureRequired").equals("0"))
				{
					record.putString("Signature", "Signature not required");
				}
				else
				{
					record.putString("Signature", "Signature required");					
				}
			}
			else
			{
				record.putString("Signature", "No signature");
			}
			record.putSerializable("ListType", listType);
			// Number of questions defined for this list, stored with every entry built from this
			// definition.
			items = adb.getInt("SELECT COUNT(*) FROM MobileRouteListItems WHERE ri_code='" + Helper.aq(lists[x].getString("rl_code")) + "'");
			record.putInt("Items", items);
			// For the customer type without a positive cuid no entries are produced, so such
			// definitions are left out of the result entirely.
			if (listType != Enumerations.RouteListTypes.CustomerStart || cuid > 0)
			{
				Cursor c = adb.rawQuery("SELECT rl_CompleteTime, rl_ID, rl_incompleteCode FROM RouteLists WHERE rl_code='" + Helper.aq(lists[x].getString("rl_code")) + "' AND " + listField + "" + (listType == Enumerations.RouteListTypes.CustomerStart ? " AND rl_Cuid=" + Integer.toString(cuid) : ""));
				int started = 0;
				if (c.moveToFirst()) { do {
					String startTime = c.getString(0);
					String incompleteCode = c.getString(2);
					// Each copy gets its own clone of the definition bundle, so status and rl_ID
					// differ per copy while the shared fields stay the same.
					Bundle r2 = new Bundle(record);
					// The value tested is rl_CompleteTime; an empty date means the copy is still
					// in progress, so it gets status 1.
					if (Helper.EmptyDate(startTime))
					{
						r2.putString("StatusString", "Started");
						r2.putInt("Status", 1);
						++started;
					}
					else
					{
						// A completion with no incomplete code is a normal finish (status 2);
						// otherwise the code is shown and the status is 3.
						if (incompleteCode.equals(""))
						{
							r2.putString("StatusString", "Completed at " + Helper.formatDate(Helper.sqlDateToCalendar(startTime), "h:mm a"));
							r2.putInt("Status", 2);
						}
						else
						{
							r2.putString("StatusString", "Incomplete Code: " + incompleteCode);
							r2.putInt("Status", 3);
						}
					}
					r2.putInt("rl_ID", c.getInt(1));
					data.add(r2);
				} while (c.moveToNext()); if (started == 0 && lists[x].getString("rl_AllowMultiple").equals("1")) {
					Bundle r2 = new Bundle(record);
					r2.putString("StatusString", "Not yet started");
					r2.putInt("Status", 0);
					r2.putInt("rl_ID", 0);
					data.add(r2);
				}} else {
					// With no copies at all, the definition appears once as not started with rl_ID
					// 0.
					record.putString("StatusString", "Not yet started");
					record.putInt("Status", 0);
					record.putInt("rl_ID", 0);
					data.add(record);
				}
				c.close();
			}
		}
		return data.toArray(new Bundle[data.size()]);
	}
	
	public int startList(String listCode, Enumerations.RouteListTypes listType)
	{
		// -1 means no specific customer.
		return startList(listCode, listType, -1);
	}

	/**
	 * Start the Route List
	 * @param listCode The list code
	 * @param listType The list type
	 * @param cuid The customer's cuid
	 * @return The List ID
	 */
	public int startList(String listCode, Enumerations.RouteListTypes listType, int cuid)
	{
		String listField = "";
		switch (listType) {
			case RouteStart:
				listField = "rl_PromptAtRouteStart=1";
				break;
			case RouteEnd:
				listField = "rl_PromptAtRouteEnd=1";
				break;
			case CustomerStart:
				listField = "(rl_PromptAtCustomerStart=1 OR rl_PromptAtAccept=1)";
				break;
		}
		// Looks up an existing copy of this code for the same prompt point, limited to the
		// customer for the customer type.
		int listID = adb.getInt("SELECT rl_ID FROM RouteLists WHERE rl_code='" + Helper.aq(listCode) + "' AND " + listField + (listType == Enumerations.RouteListTypes.CustomerStart ? " AND rl_Cuid=" + Integer.toString(cuid) : ""));
		Bundle l = adb.getRecord("SELECT * FROM MobileRouteLists WHERE rl_code='" + Helper.aq(listCode) + "'");
		// When multiple copies are not allowed, an existing copy is reused. When they are allowed,
		// a new row is always inserted.
		if (listID > 0 && l.getString("rl_AllowMultiple").equals("0")) { return listID; }
		int maxListID = adb.getInt("SELECT MAX(rl_ID) FROM RouteLists");
		// The new id is the largest existing one plus 1, with 0 taken as an empty table; a maximum
		// of 7 gives 8, and an empty table gives 1.
		if (maxListID == 0) { maxListID = 1; } else { ++maxListID; }
		ContentValues valuesRouteList = new ContentValues();
		valuesRouteList.put("rdCount", adb.getRDCount());
		valuesRouteList.put("rl_ID", Integer.valueOf(maxListID));
		valuesRouteList.put("rl_code", listCode);
		valuesRouteList.put("rl_desc", l.getString("rl_desc"));
		// The prompt flags mirror listType. Customer copies set both customer-start and accept, so
		// the OR filters in the other queries find them.
		valuesRouteList.put("rl_PromptAtRouteStart", (listType == Enumerations.RouteListTypes.RouteStart ? 1 : 0));
		valuesRouteList.put("rl_PromptAtRouteEnd", (listType == Enumerations.RouteListTypes.RouteEnd ? 1 : 0));
		valuesRouteList.put("rl_PromptAtCustomerStart", (listType == Enumerations.RouteListTypes.CustomerStart ? 1 : 0));
		valuesRouteList.put("rl_PromptAtAccept", (listType == Enumerations.RouteListTypes.CustomerStart ? 1 : 0));
		valuesRouteList.put("rl_type", l.getString("rl_type"));
		valuesRouteList.put("rl_PromptForSignature", l.getString("rl_PromptForSignature"));
		valuesRouteList.put("rl_SignatureRequired", l.getString("rl_SignatureRequired"));
		valuesRouteList.putNull("rl_Signature");
		valuesRouteList.put("rl_Initials", "");
		// An empty completion time keeps the copy out of the completed counts until finishList
		// sets it.
		valuesRouteList.put("rl_CompleteTime", "");
		// Only customer copies store the cuid; route copies store 0.
		valuesRouteList.put("rl_Cuid", (listType == Enumerations.RouteListTypes.CustomerStart ? cuid : 0));
		valuesRouteList.put("rl_requireReasonCode", l.getString("rl_requireReasonCode"));
		valuesRouteList.put("was_sent", 0);
		adb.insert("RouteLists", valuesRouteList);
		return maxListID;
	}
	
	/**
	 * Go to the previous List Item
	 * @param act
	 * @param listCode
	 * @param listID
	 * @param curListItemItem
	 * @param listInfo
	 */
	public boolean goToPreviousListItem(Activity act, String listCode, int listID, int curListItemItem, Bundle listInfo)
	{
		// 0 means there is no current item, so there is nothing to go back to and no screen is
		// opened.
		if (curListItemItem == 0) { return true; }
		int lastItem = 0;
		// Integer.MAX_VALUE is the end-of-list marker from getNextListItem, so stepping back from
		// it opens the last question.
		if (curListItemItem == Integer.MAX_VALUE) { lastItem = getLastListItem(listCode); }
		else { lastItem = getPreviousListItem(listCode, curListItemItem); }
		// No earlier question exists, so the current screen stays.
		if (lastItem == 0) { return true; }
		Intent i = new Intent(act, RouteListItem.class);
		i.putExtra("ListCode", listCode);
		i.putExtra("ListID", listID);
		i.putExtra("Item", lastItem);
		i.putExtra("ListInfo", listInfo);
		act.startActivity(i);
		act.overridePendingTransition(R.anim.slide_right, R.anim.hold);
		return true;
	}
	
	/**
	 * Go to the next list item
	 * @param act
	 * @param listCode
	 * @param listID
	 * @param curListItemItem
	 * @param listInfo
	 */
	public boolean goToNextListItem(final Activity act, final String listCode, final int listID, int curListItemItem, final Bundle listInfo)
	{
		int firstItem = 0;
		// A current item of 0 means navigation starts at the first question by ri_Order.
		if (curListItemItem == 0) { firstItem = getFirstListItem(listCode); }
		else { firstItem = getNextListItem(listCode, curListItemItem); }
		// No further question exists, so the finishing path follows: the signature screen, a
		// signature prompt, or direct completion.
		if (firstItem == Integer.MAX_VALUE)
		{
			boolean hasSigned = false;
			// Status 2 is the completed status from getAllLists. Only then is a stored signature
			// or non-blank initials looked up.
			if (listInfo.getInt("Status") == 2)
			{
				if (adb.getInt("SELECT COUNT(*) FROM RouteLists WHERE rl_ID=" + listID + " AND (TRIM(rl_Initials) <> '' OR rl_Signature IS NOT NULL)") > 0) { hasSigned = true; }
			}
			if (listInfo.getString("rl_PromptForSignature").equals("1"))
			{
				// The signature screen opens when a signature is required, or when a completed
				// list already carries one.
				if (listInfo.getString("rl_SignatureRequired").equals("1") || hasSigned)
				{
					Intent i = new Intent(act, RouteListSignature.class);
					i.putExtra("ListCode", listCode);
					i.putExtra("ListID", listID);
					i.putExtra("ListInfo", listInfo);
					act.startActivity(i);
					act.overridePendingTransition(R.anim.slide_left, R.anim.hold);
					return true;
				}
				else
				{
					// An already-completed list with an optional, unsigned signature needs nothing
					// more.
					if (listInfo.getInt("Status") == 2) { return true; }
					AlertDialog.Builder builder = new AlertDialog.Builder(act);
					builder.setTitle("Zalrafen Mobile");
					builder.setMessage("Do you wish to sign for this list?");
					builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							Intent i = new Intent(act, RouteListSignature.class);
							i.putExtra("ListCode", listCode);
							i.putExtra("ListID", listID);
							i.putExtra("ListInfo", listInfo);
							act.startActivity(i);
							act.overridePendingTransition(R.anim.slide_left, R.anim.hold);
							// Closes the item or signature screen that showed the dialog once the
							// signature screen is launched.
							finishActivity(act);
						}
					});
					builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// Declining to sign completes the list with no initials or signature.
							finishList(listCode, listID, listInfo);
							finishActivity(act);
						}
					});
					builder.show();
					// Returns false because the outcome waits on the dialog, unlike every other
					// path, which returns true.
					return false;
				}
			}
			else
			{
				// Lists without a signature prompt are completed directly.
				finishList(listCode, listID, listInfo);
				return true;
			}
		}
		Intent i = new Intent(act, RouteListItem.class);
		i.putExtra("ListCode", listCode);
		i.putExtra("ListID", listID);
		i.putExtra("Item", firstItem);
		i.putExtra("ListInfo", listInfo);
		act.startActivity(i);
		act.overridePendingTransition(R.anim.slide_left, R.anim.hold);
		return true;
	}
	
	private void finishActivity(Activity act)
	{
		// Only RouteListItem and RouteListSignature screens are closed, matched by simple class
		// name; any other activity stays open.
		String className = act.getClass().getSimpleName();
		if (className.equals("RouteListItem")) { act.finish(); }
		if (className.equals("RouteListSignature")) { act.finish(); }
	}
	
	/**
	 * Get the previous list item based on current list item
	 * @param listCode
	 * @param curItem
	 * @return
	 */
	public int getPreviousListItem(String listCode, int curItem)
	{
		int curItemOrder = 0;
		if (curItem == 0) { curItemOrder = 0; }
		else { curItemOrder = adb.getInt("SELECT ri_Order FROM MobileRouteListItems WHERE ri_code='" + Helper.aq(listCode) + "' AND ri_Item=" + Integer.toString(curItem)); }
		int prevItem = adb.getInt("SELECT ri_Item FROM MobileRouteListItems WHERE ri_code='" + Helper.aq(listCode) + "' AND ri_Order<" + Integer.toString(curItemOrder) + " ORDER BY ri_Order DESC LIMIT 1");
		return prevItem;
	}
	
	/**
	 * Get the next list item based on current list item
	 * @param listCode
	 * @param curItem
	 * @return
	 */
	public int getNextListItem(String listCode, int curItem)
	{
		int curItemOrder = 0;
		if (curItem == 0) { curItemOrder = 0; }
		else { curItemOrder = adb.getInt("SELECT ri_Order FROM MobileRouteListItems WHERE ri_code='" + Helper.aq(listCode) + "' AND ri_Item=" + Integer.toString(curItem)); }
		int nextItem = adb.getInt("SELECT ri_Item FROM MobileRouteListItems WHERE ri_code='" + Helper.aq(listCode) + "' AND ri_Order>" + Integer.toString(curItemOrder) + " ORDER BY ri_Order LIMIT 1");
		// A result of 0 becomes the Integer.MAX_VALUE end marker that both navigation methods test
		// for.
		if (nextItem == 0) { return Integer.MAX_VALUE; }
		return nextItem;
	}
	
	/**
	 * Get the current list item
	 * @param listCode
	 * @param listID
	 * @return
	 */
	public int getCurrentListItem(String listCode, int listID)
	{
		// Picks the answered question (non-null ri_Response) with the highest ri_Order in this
		// copy.
		return adb.getInt("SELECT ri_Item FROM RouteListItems WHERE ri_ID=" + Integer.toString(listID) + " AND NOT ri_Response IS NULL ORDER BY ri_Order DESC LIMIT 1");
	}
	/**
	 * Get the first list item
	 * @param listCode
	 * @return
	 */
	public int getFirstListItem(String listCode)
	{
		// Lowest ri_Order question of the definition.
		return adb.getInt("SELECT ri_Item FROM MobileRouteListItems WHERE ri_code='" + Helper.aq(listCode) + "' ORDER BY ri_Order LIMIT 1");
	}
	
	/**
	 * Get the last list item
	 * @param listCode
	 * @return
	 */
	public int getLastListItem(String listCode)
	{
		// Highest ri_Order question of the definition.
		return adb.getInt("SELECT ri_Item FROM MobileRouteListItems WHERE ri_code='" + Helper.aq(listCode) + "' ORDER BY ri_Order DESC LIMIT 1");
	}
	
	public void finishList(String listCode, int listID, Bundle listInfo)
	{
		// Completes with no initials and a null signature.
		finishList(listCode, listID, listInfo, "", null);
	}

	public void finishList(String listCode, int listID, Bundle listInfo, String rlInitials, byte[] rlSignature)
	{
		// An empty incomplete code marks a normal completion, shown as "Completed at" by
		// getAllLists.
		finishList(listCode, listID, listInfo, rlInitials, rlSignature, "");
	}
	
	/**
	 * Complete the Route List
	 * @param listCode
	 */
	public void finishList(String listCode, int listID, Bundle listInfo, String rlInitials, byte[] rlSignature, String incompleteCode)
	{
		// A copy already in status 2 is left untouched, so its completion time and signature are
		// not overwritten.
		if (listInfo.getInt("Status") == 2) { return; }
		ContentValues valuesRouteList = new ContentValues();
		valuesRouteList.put("rl_Signature", rlSignature);
		valuesRouteList.put("rl_Initials", rlInitials);
		valuesRouteList.put("rl_incompleteCode", incompleteCode);
		// Setting the completion time is what makes the copy count as completed in the count and
		// check queries.
		valuesRouteList.put("rl_CompleteTime", Helper.getDateTime());
		// The row is chosen only by rl_ID; listCode plays no part in the update.
		adb.update("RouteLists", valuesRouteList, "rl_ID=" + Integer.toString(listID), null);
	}
}
