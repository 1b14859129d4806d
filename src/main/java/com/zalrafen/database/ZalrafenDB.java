/*
 * Gives the app one SQLite connection obtained from a helper, plus convenience methods built on
 * it. open() asks the helper for a writable database and records in SDCardNotAvailable whether
 * storage could be reached. setDatabaseLocation, exportDatabase and importDatabase close the
 * connection around the helper's file work and then reopen it. getSystemOptions fills a
 * SystemOptions object from several configuration tables, and the DayInfo methods write and read
 * the current branch, route, date and rdCount. Every query and write goes through the db field, so
 * open() must have set it before any other method is used.
 */
package com.zalrafen.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteTransactionListener;
import android.os.Bundle;
import android.util.Log;

import com.zalrafen.classes.ZalrafenDecimal;
import com.zalrafen.classes.SystemOptions;

/**
 * Wraps one SQLiteDatabase from ZalrafenDBSystemHelper, created with the name "Zalrafen" and version
 * 1. Most read helpers swallow errors and return a default, so callers cannot tell a failed query
 * from an empty result.
 */
public class ZalrafenDB
{
	/**
	 * The live connection; null until open() first succeeds, and kept (not nulled) after close().
	 */
	private SQLiteDatabase db;
	/**
	 * open() reports nothing itself, so callers read this flag: true after the helper threw
	 * SDCardNotAvailableException, false after a successful open.
	 */
	public boolean SDCardNotAvailable = false;
	private final Context context;
	private final ZalrafenDBSystemHelper dbhelper;

	public ZalrafenDB(Context ctx)
	{
		this.context = ctx;
		// Only the helper is built here; no connection exists until open() is called.
		dbhelper = new ZalrafenDBSystemHelper(context, "Zalrafen", null, 1);
	}

	public void open()
	{
		try
		{
			// A connection that is already open is kept, so calling open() repeatedly never
			// fetches a second one.
			if (db != null && db.isOpen());
			else
			{
				db = dbhelper.getWritableDatabase();
			}
			// Cleared on every successful open so that an earlier storage failure does not stay
			// flagged.
			SDCardNotAvailable = false;
		}
		catch (ZalrafenDBSystemHelper.SDCardNotAvailableException exc)
		{
			// db keeps whatever it held before, so isOpen() still tells whether a usable
			// connection exists.
			SDCardNotAvailable = true;
		}
	}

	/**
	 * Errors while closing are ignored. db is not nulled, so a later open() sees isOpen() false
	 * and fetches a fresh connection.
	 */
	public void close()
	{
		try
		{
			if (db != null && db.isOpen())
			{
				db.close();
			}
		}
		catch (Exception exc) {}
	}

	/**
	 * True only for a non-null connection that is still open; a failed or missing open() gives
	 * false.
	 */
	public boolean isOpen()
	{
		if (db != null && db.isOpen())
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * The connection is closed before the helper switches files so no handle stays on the old one.
	 * It is always reopened afterwards, even if it was closed on entry, and the reopen sets
	 * SDCardNotAvailable as usual.
	 */
	public void setDatabaseLocation(String fileName)
	{
		if (db != null && db.isOpen())
		{
			db.close();
		}

		dbhelper.setDatabaseLocation(fileName);
		open();
	}

	/**
	 * db.isOpen() is called directly, so open() must have set db at least once. The open state is
	 * remembered so the connection is reopened only if it was open on entry. The helper copies the
	 * file while no connection is held, and its result is returned unchanged.
	 */
	public boolean exportDatabase(String fileName)
	{
		boolean isOpen = db.isOpen();
		if (isOpen)
		{
			db.close();
		}

		boolean retval = dbhelper.exportDatabase(fileName);

		if (isOpen)
		{
			open();
		}

		return retval;
	}

	/**
	 * Same close-copy-reopen order as exportDatabase. Because the reopen happens after the
	 * helper's work, later queries use whatever file the helper left in place.
	 */
	public boolean importDatabase(String fileName)
	{
		boolean isOpen = db.isOpen();
		if (isOpen)
		{
			db.close();
		}

		boolean retval = dbhelper.importDatabase(fileName);

		if (isOpen)
		{
			open();
		}

		return retval;
	}

	/**
	 * "if exists" makes a missing table succeed, so false means the statement itself failed, for
	 * example when there is no open connection. Both outcomes are logged at verbose level.
	 */
	public boolean deleteTable(String tableName)
	{
		try
		{
			Log.v("DB", "Deleting table if exists " + tableName);
			execSQL("drop table if exists " + tableName);
		}
		catch (Exception exc)
		{
			Log.v("DB", "Failed to delete table " + tableName);
			return false;
		}

		return true;
	}

	/**
	 * Reads six tables in turn: ris_mast, raplant, raplant2, amPlant, inmaster and raroute. Only
	 * the first row of each is used, and each table has its own try block, so a missing table or
	 * failing query leaves only that table's fields at their SystemOptions defaults. Columns are
	 * read by name through the static get...Value helpers, so a missing column also yields a
	 * default rather than an error. The single cursor variable is reused, and each finally closes
	 * the cursor of its block.
	 */
	public SystemOptions getSystemOptions()
	{
		SystemOptions options = new SystemOptions();
		Cursor c = null;
		String sys1;

		// Each table is read on its own; a failing query leaves the defaults for that table
		try
		{
			// ris_mast is read by position: 0 is ris_sys1, 1 is ris_cuscod, 2 is ris_cussub, 3 is
			// ris_sys28.
			c = rawQuery("SELECT ris_sys1, ris_cuscod, ris_cussub, ris_sys28  FROM ris_mast", new String[]{});
			if (c.getCount() > 0)
			{
				c.moveToFirst();
				// Upper-casing and trimming make the comparison tolerant. "ara2t " becomes "ARA2T"
				// and sets both onARA20 and onARA2T, while "ARA20" sets only onARA20. A NULL value
				// throws here, which ends this block with the remaining ris_mast fields at their
				// defaults.
				sys1 = c.getString(0).toUpperCase().trim();
				options.onARA20 = sys1.equals("ARA20") || sys1.equals("ARA2T");
				options.onARA2T = sys1.equals("ARA2T");
				// Column 3 is normalised the same way before the exact comparison.
				options.CRM = c.getString(3).toUpperCase().trim().equals("RS2H1");
				// Customer number and sub value come from columns 1 and 2 of the same row.
				options.setCustomer(c.getInt(1), c.getString(2));
			}
		}
		catch (Exception exc)
		{

		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}

		try
		{
			// moveToFirst returns false on an empty table, which leaves every raplant field at its
			// default. Boolean columns count as true only when they store exactly 1.
			c = rawQuery("SELECT * FROM raplant", new String[]{});
			if (c.moveToFirst())
			{
				options.cf_rnd_inv = getBooleanValue(c, "cf_rnd_inv");
				options.cf_imd_up = getBooleanValue(c, "cf_imd_up");
				options.cf_addspin = getBooleanValue(c, "cf_addspin");
				options.cf_canada = getBooleanValue(c, "cf_canada");
				options.cf_PT17CreditPrompt = getBooleanValue(c, "cf_PT17CreditPrompt");
				options.cf_NoRecalcSRCOnHH = getBooleanValue(c, "cf_NoRecalcSRCOnHH");
				options.cf_roundSRCUp = getBooleanValue(c, "cf_roundSRCUp");
				options.cf_misc_up = getBooleanValue(c, "cf_misc_up");
				options.cf_pt17shelf = getBooleanValue(c, "cf_pt17shelf");
				options.cf_sundel = getBooleanValue(c, "cf_sundel");
				options.cf_mondel = getBooleanValue(c, "cf_mondel");
				options.cf_tuedel = getBooleanValue(c, "cf_tuedel");
				options.cf_weddel = getBooleanValue(c, "cf_weddel");
				options.cf_thudel = getBooleanValue(c, "cf_thudel");
				options.cf_fridel = getBooleanValue(c, "cf_fridel");
				options.cf_satdel = getBooleanValue(c, "cf_satdel");
				options.cf_pt17req = getBooleanValue(c, "cf_pt17req");
				options.cf_maxRdtDays = getIntValue(c, "cf_maxRdtDays");
				options.cf_HoldoutDays = getIntValue(c, "cf_HoldoutDays");
				options.cf_SoilPullDays = getIntValue(c, "cf_SoilPullDays");
				options.cf_DueDays = getIntValue(c, "cf_DueDays");
				options.cf_wo_appr = getBooleanValue(c, "cf_wo_appr");
				options.cf_rwo_tcMobile = getStringValue(c, "cf_rwo_tcMobile");
				options.cf_rwo_tc = getStringValue(c, "cf_rwo_tc");
				options.cf_rwo_allow = getBooleanValue(c, "cf_rwo_allow");
				options.cf_abu_delay = getIntValue(c, "cf_abu_delay");
				options.cf_abu_life = getIntValue(c, "cf_abu_life");
				options.cf_abu_freq = getIntValue(c, "cf_abu_freq");
				options.cf_NYTax = getBooleanValue(c, "cf_NYTax");
				options.cf_exclGRCTax = getBooleanValue(c, "cf_exclGRCTax");
				options.cf_mv_TrackStart = getStringValue(c, "cf_mv_TrackStart");
				options.cf_mv_TrackStop = getStringValue(c, "cf_mv_TrackStop");
				options.cf_mv_PollFreq = getIntValue(c, "cf_mv_PollFreq");
				options.cf_crdTPP = getBooleanValue(c, "cf_crdTPP");
				options.cf_crdTMP = getBooleanValue(c, "cf_crdTMP");
				options.cf_mc_neg = getBooleanValue(c, "cf_mc_neg");
				options.cf_HCTruckSeals = getBooleanValue(c, "cf_HCTruckSeals");
				options.cf_DPinEC = getBooleanValue(c, "cf_DPinEC");
				options.cf_DPinEV = getBooleanValue(c, "cf_DPinEV");
				options.cf_DPinCC = getBooleanValue(c, "cf_DPinCC");
				options.cf_DPinDC = getBooleanValue(c, "cf_DPinDC");
				options.cf_MVUseCustLatLon = getBooleanValue(c, "cf_MVUseCustLatLon");
				options.cf_ExcludeURICredits = getBooleanValue(c, "cf_ExcludeURICredits");
				options.cf_EnableReplGroups = getBooleanValue(c, "cf_EnableReplGroups");
				options.cf_TrackCubicleCurtains = getBooleanValue(c, "cf_TrackCubicleCurtains");
				options.cf_SAMDP = getBooleanValue(c, "cf_SAMDP");
				options.cf_SAMTransCodes = getStringValue(c, "cf_SAMTransCodes");
				options.cf_SAMRecalculate = getBooleanValue(c, "cf_SAMRecalculate");
				options.cf_SAMDiscount = getBooleanValue(c, "cf_SAMDiscount");
				options.cf_SAMEnviron = getBooleanValue(c, "cf_SAMEnviron");
				options.cf_SAMEnergy = getBooleanValue(c, "cf_SAMEnergy");
				options.cf_SAMOther = getBooleanValue(c, "cf_SAMOther");
				options.cf_SAMLNO = getBooleanValue(c, "cf_SAMLNO");
				options.cf_SAMMBE = getBooleanValue(c, "cf_SAMMBE");
				options.cf_sc_pct = getIntValue(c, "cf_sc_pct");
				options.cf_SAMExcludeSM = getBooleanValue(c, "cf_SAMExcludeSM");
				options.cf_hideContractAll = getBooleanValue(c, "cf_hideContractAll");
				options.cf_ShowMonthsOnInvAging = getBooleanValue( c, "cf_ShowMonthsOnInvAging" );
			}
		}
		catch (Exception exc)
		{

		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}

		try
		{
			// Column names here are looked up exactly as written. A name absent from this table's
			// schema simply yields the default.
			c = rawQuery("SELECT * FROM raplant2", new String[]{});
			if (c.moveToFirst())
			{
				options.cf_CRMURL = getStringValue(c, "cf_CRMURL");
				options.cf_PT17editmobile = getBooleanValue(c, "cf_PT17editmobile");
				options.soil_bag_barcode_length = getIntValue(c, "soil_bag_barcode_length");
				options.cf_excludeMinOnPT17Credit = getBooleanValue(c, "cf_excludeMinOnPT17Credit");
				options.avatax = getBooleanValue(c, "avatax");
			}
		}
		catch (Exception exc)
		{

		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}

		try
		{
			// The lookup strings differ in case from some field names (mp_onlyRoute feeds
			// mp_onlyroute). The string passed to getColumnIndex is what must match the table.
			c = rawQuery("SELECT * FROM amPlant", new String[]{});
			if (c.moveToFirst())
			{
				options.mp_onlyroute = getBooleanValue(c, "mp_onlyRoute");
				options.mp_rollItem = getBooleanValue(c, "mp_rollItem");
				options.mp_rollEmpl = getBooleanValue(c, "mp_rollEmpl");
				options.mp_red_sti_uri_lns = getBooleanValue(c, "mp_red_sti_uri_lns");
				options.mp_show_inv = getBooleanValue(c, "mp_show_inv");
				options.ma_UHF = getBooleanValue(c, "ma_UHF");
				options.ma_UHF24 = getBooleanValue(c, "ma_UHF24");
				options.mp_NoCancelledGarmsOnExchange = getBooleanValue(c, "mp_NoCancelledGarmsOnExchange");
				options.ma_ClRequestedQuantityPT17 = getBooleanValue(c, "ma_ClRequestedQuantityPT17");
				options.ma_RCBundleLoad = getBooleanValue(c, "ma_RCBundleLoad");
				options.mp_cs_snhh = getBooleanValue(c, "mp_cs_snhh");
			}
		}
		catch (Exception exc)
		{

		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}

		try
		{
			// Only the first row's ma_abu_ro is used; other inmaster rows are ignored.
			c = rawQuery("SELECT * FROM inmaster", new String[]{});
			if (c.moveToFirst())
			{
				options.ma_abu_ro = getBooleanValue(c, "ma_abu_ro");
			}
		}
		catch (Exception exc)
		{

		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}

		try
		{
			c = rawQuery("SELECT * FROM raroute", new String[]{});
			// Checking getCount then calling moveToFirst has the same effect as the moveToFirst
			// test used in the other blocks.
			if (c.getCount() > 0)
			{
				c.moveToFirst();

				options.rt_invoice = getBooleanValue(c, "rt_invoice");
				options.rt_count = getBooleanValue(c, "rt_count");
				options.rt_cashDelay = getBooleanValue(c, "rt_cashDelay");
				options.rt_serviceNotes = getBooleanValue(c, "rt_serviceNotes");
				options.rt_serviceNotesRequireType = getBooleanValue(c, "rt_serviceNotesRequireType");
				options.rt_serviceNotesRequireSubtype = getBooleanValue(c, "rt_serviceNotesRequireSubtype");

				options.rt_garminq = getBooleanValue(c, "rt_garminq");
				options.rt_wo = getBooleanValue(c, "rt_wo");
				options.rt_sizeChange = getBooleanValue(c, "rt_sizeChange");
				options.rt_rteAudit = getBooleanValue(c, "rt_rteAudit");
				options.rt_MatScan = getBooleanValue(c, "rt_MatScan");
				options.rt_mileentry = getBooleanValue(c, "rt_mileentry");
				options.rt_Unload = getBooleanValue(c, "rt_Unload");
				options.rt_wtd = getBooleanValue(c, "rt_WTD");
				options.rt_soil = getBooleanValue(c, "rt_soil");
				options.rt_matRoute = getBooleanValue(c, "rt_matRoute");
				options.rt_IAR = getBooleanValue(c, "rt_IAR");
				options.rt_StartEnd = getBooleanValue(c, "rt_StartEnd");
				options.rt_StartEndPrompt = getBooleanValue(c, "rt_StartEndPrompt");
				options.rt_CountType = getBooleanValue(c, "rt_CountType");
				options.rt_sel_code = getStringValue(c, "rt_sel_code");
				options.rt_NOF = getBooleanValue(c, "rt_NOF");
				options.rt_redateSig = getBooleanValue(c, "rt_redateSig");
				options.rt_CODsig = getBooleanValue(c, "rt_CodSig");
				options.rt_redateIAR = getBooleanValue(c, "rt_RedateIAR");
				options.rt_maxRdtDays = getIntValue(c, "rt_maxRdtDays");
				options.rt_prompSigRedate = getBooleanValue(c, "rt_prompSigRedate");
				options.rt_CreditIAR = getBooleanValue(c, "rt_CreditIAR");
				options.rt_smNofin = getBooleanValue(c, "rt_smNoFin");
				options.rt_cod = getBooleanValue(c, "rt_cod");
				options.rt_roa = getBooleanValue(c, "rt_roa");
				options.rt_unsettled = getBooleanValue(c, "rt_unsettled");
				options.rt_usePT17Reason = getBooleanValue(c, "rt_usePT17Reason");
				options.rt_pt17Reason = getStringValue(c, "rt_pt17Reason");
				options.rt_no_credit_EntInv = getBooleanValue(c, "rt_no_credit_EntInv");
				options.rt_noRedates = getBooleanValue(c, "rt_noRedates");
				options.rt_stopEM = getBooleanValue(c, "rt_stopEM");
				options.rt_stopEI = getBooleanValue(c, "rt_stopEI");
				options.rt_no_credit_InvLine = getBooleanValue(c, "rt_no_credit_InvLine");
				options.rt_imd = getBooleanValue(c, "rt_IMD");
				options.rt_serviceNotes = getBooleanValue(c, "rt_serviceNotes");
				options.rt_serviceNotesRequireType = getBooleanValue(c, "rt_serviceNotesRequireType");
				options.rt_serviceNotesRequireSubtype = getBooleanValue(c, "rt_serviceNotesRequireSubtype");
				options.rt_ChangeInv = getBooleanValue(c, "rt_ChangeInv");
				options.rt_ChangeStopInv = getBooleanValue(c, "rt_ChangeStopInv");
				options.rt_add_rc = getBooleanValue(c, "rt_add_rc");
				options.rt_no_neg_adj_repl = getBooleanValue(c, "rt_no_neg_adj_repl");
				options.rt_payType = getBooleanValue(c, "rt_payType");
				options.rt_payTypeCODOnly = getBooleanValue(c, "rt_paytypeCODonly");
				options.rt_NoCRI = getBooleanValue(c, "rt_NoCRI");
				options.rt_PCRI = getBooleanValue(c, "rt_PCRI");
				options.rt_noStopANC = getBooleanValue(c, "rt_noStopANC");
				options.rt_NoChargeInvoices = getBooleanValue(c, "rt_NoChargeInvoices");
				options.rt_ChangePo = getBooleanValue(c, "rt_changePo");
				options.rt_lcreate = getStringValue(c, "rt_lcreate");
				options.rt_trnCD = getBooleanValue(c, "rt_trnCD");
				// Branch and route here come from raroute, not from the DayInfo table written by
				// createDayInfo.
				options.rt_branch = getIntValue(c, "rt_branch");
				options.rt_route = getIntValue(c, "rt_route");
				options.rt_RealTime = getBooleanValue(c, "rt_RealTime");
				options.rt_affectInv = getBooleanValue(c, "rt_affectInv");
				options.rt_soilRedate = getBooleanValue(c, "rt_soilRedate");
				options.rt_RecalcWeekSM = getBooleanValue(c, "rt_RecalcWeekSM");
				options.rt_ReplWO = getBooleanValue(c, "rt_ReplWO");
				options.rt_ChangeRoute = getBooleanValue(c, "rt_ChangeRoute");
				options.rt_noAdj = getBooleanValue(c, "rt_noAdj");
				options.rt_CollectCustCoord = getBooleanValue(c, "rt_CollectCustCoord");
				options.rt_openWo = getBooleanValue(c, "rt_openWo");
				options.rt_use_srvCd = getBooleanValue(c, "rt_use_srvCd");
				options.rt_srv_cd = getStringValue(c, "rt_srv_cd");
				options.rt_noRagoutWO = getBooleanValue(c, "rt_noRagoutWO");
				options.rt_ancillary = getBooleanValue(c, "rt_ancillary");
				options.rt_AutoAddProduction = getBooleanValue(c, "rt_AutoAddProduction");
				options.rt_ScanCurtains = getBooleanValue(c, "rt_ScanCurtains");
				options.rt_sharedCredit = getBooleanValue(c, "rt_sharedCredit");
				options.rt_ShowInvoiceCall = getBooleanValue(c, "rt_ShowInvoiceCall");
				options.rt_ShowInvoiceDirections = getBooleanValue(c, "rt_ShowInvoiceDirections");
				options.rt_ChippedLinen = getBooleanValue(c, "rt_ChippedLinen");
				options.rt_CashDelayCrgCusts = getBooleanValue(c, "rt_CashDelayCrgCusts");
				options.rt_AllowOverFill = getBooleanValue(c, "rt_AllowOverFill");
				options.rt_ChippedRecalculate = getBooleanValue(c, "rt_ChippedRecalculate");
				// Reading the int and comparing it to 1 gives the same answer as getBooleanValue:
				// 1 is true, any other value or a missing column is false.
				options.rt_atRisk = getIntValue(c, "rt_atRisk") == 1;
				options.rt_SetatRisk = getBooleanValue( c, "rt_Setatrisk" );
				options.rt_UseRouteLists = getBooleanValue(c, "rt_UseRouteLists");
				options.rt_RequireRouteStartEnd = getBooleanValue(c, "rt_RequireRouteStartEnd");
				options.rt_RequireInvoiceSettlement = getBooleanValue(c, "rt_RequireInvoiceSettlement");
				options.rt_adj_inv_min = getBooleanValue(c, "rt_adj_inv_min");
				options.rt_RealTimeGarmScans = getBooleanValue(c, "rt_RealTimeGarmScans");
				options.rt_GarmScansNoOneTime = getBooleanValue(c, "rt_GarmScansNoOneTime");
				options.rt_GarmScansDetail = getBooleanValue(c, "rt_GarmScansDetail");
				options.rt_GarmScansSummary = getBooleanValue(c, "rt_GarmScansSummary");
				options.rt_GarmScansType = getBooleanValue(c, "rt_GarmScansType");
				options.rt_GarmScansCodes = getStringValue(c, "rt_GarmScansCodes");
				options.rt_dftPT17_credit = getBooleanValue( c, "rt_dftPT17_credit" );
				options.rt_ChippedCleanReturns = getBooleanValue( c, "rt_ChippedCleanReturns" );
				options.rt_SkipASAConfirmHandheld = getBooleanValue( c, "rt_SkipASAConfirmHandheld" );
				options.rt_CopySoundsToHandheld = getBooleanValue(c, "rt_CopySoundsToHandheld");
				options.rt_PromptDecreaseAfterStop = getBooleanValue(c, "rt_PromptDecreaseAfterStop");

				options.rt_SC_Auto = getBooleanValue( c, "rt_SC_Auto" );
				options.rt_SC_cancel = getBooleanValue( c, "rt_SC_cancel" );
				options.rt_SC_trans = getStringValue( c, "rt_SC_trans" );

				options.rt_stylechange = getBooleanValue(c, "rt_stylechange");
				options.rt_style_cancel = getBooleanValue(c, "rt_style_cancel");
				options.rt_style_trans = getStringValue(c, "rt_style_trans");

				options.rt_showRedateCode = getBooleanValue( c, "rt_showRedateCode" );
				options.rt_GISLockNumSort = getBooleanValue( c, "rt_GISLockNumSort" );
				options.rt_PromptToOrder = getBooleanValue( c, "rt_PromptToOrder");
				options.rt_ReplWOOrdByLocker = getBooleanValue( c, "rt_ReplWOOrdByLocker");
				options.rt_UseDefaultGrade = getBooleanValue( c, "rt_UseDefaultGrade" );

				options.rt_soilLimits = getBooleanValue(c, "rt_soilLimits");
				// The percentage limits are read as doubles and the quantity limits as ints; a
				// missing column gives 0 or 0.0.
				options.rt_maxsoilpct = getDoubleValue(c, "rt_maxsoilpct");
				options.rt_maxsoilqty = getIntValue(c, "rt_maxsoilqty");
				options.rt_maxabusepct = getDoubleValue(c, "rt_maxabusepct");
				options.rt_maxabuseqty = getIntValue(c, "rt_maxabuseqty");
				options.rt_maxlosspct = getDoubleValue(c, "rt_maxlosspct");
				options.rt_maxlossqty = getIntValue(c, "rt_maxlossqty");

				options.rt_activeURI = getBooleanValue( c, "rt_activeURI" );
				options.rt_activeURI_trans = getStringValue( c, "rt_activeURI_trans" );
				options.rt_CopyFNameBadgeID = getBooleanValue( c, "rt_CopyFNameBadgeID" );

				options.rt_routeadd = getBooleanValue(c, "rt_routeadd");
				options.rt_routeadd_pc = getBooleanValue(c, "rt_routeadd_pc");
				options.rt_routeadd_sg = getBooleanValue(c, "rt_routeadd_sg");
				options.rt_disableAging = getBooleanValue(c, "rt_disableAging");

				options.rt_GarmentVerification = getBooleanValue(c, "rt_GarmentVerification");
				options.rt_NoNegativeSRC = getBooleanValue( c, "rt_NoNegativeSRC" );

				options.rt_CreditStopMinimum = getBooleanValue( c, "rt_CreditStopMinimum" );
				options.rt_CLBulkAssignmentOnSite = getBooleanValue(c, "rt_CLBulkAssignmentOnSite");
				options.rt_ReqFullNameInvoice = getBooleanValue(c, "rt_ReqFullNameInvoice");
				options.rt_disablePricingOnHandheld = getBooleanValue( c, "rt_disablePricingOnHandheld" );
				options.assign_soil_bags = getBooleanValue( c, "assign_soil_bags" );
				options.ignore_invalid_scans = getBooleanValue( c, "ignore_invalid_scans" );
				options.log_invalid_scans = getBooleanValue( c, "log_invalid_scans" );
				options.real_time_copy_add = getBooleanValue( c, "real_time_copy_add" );
				options.real_time_size_changes = getBooleanValue( c, "real_time_size_changes" );
				options.real_time_style_changes = getBooleanValue( c, "real_time_style_changes" );
				options.rt_defaultToInvAmtForCHG = getBooleanValue( c, "rt_defaultToInvAmtForCHG" );
				options.real_time_service_notes = getBooleanValue( c, "real_time_service_notes" );
				options.real_time_inventory_changes = getBooleanValue( c, "real_time_inventory_changes" );
				options.real_time_soil_counts = getBooleanValue( c, "real_time_soil_counts" );
				options.real_time_special_credits = getBooleanValue( c, "real_time_special_credits" );
				options.real_time_route_messages = getBooleanValue( c, "real_time_route_messages" );

				options.rt_InventoryScans = getBooleanValue(c, "rt_InventoryScans");
				options.rt_hideInvoiceTotalsOnHandheld = getBooleanValue(c, "rt_hideInvoiceTotalsOnHandheld");
			}
		}
		catch (Exception exc)
		{

		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}

		// Returned even when every query failed, in which case all fields hold the SystemOptions
		// defaults.
		return options;
	}

	/**
	 * These static readers work on the cursor's current row, so the caller must have positioned
	 * it. getColumnIndex returns -1 for an unknown name, and that case yields the default instead
	 * of an exception.
	 */
	public static int getIntValue(Cursor c, String column)
	{
		return getIntValue( c, column, 0 );
	}

	/**
	 * With defaultValue 5, a cursor lacking the column returns 5; a cursor that has the column
	 * returns its stored int.
	 */
	public static int getIntValue(Cursor c, String column, int defaultValue )
	{
		int index = c.getColumnIndex(column);
		if (index > -1)
		{
			return c.getInt(index);
		}
		else
		{
			return defaultValue;
		}
	}

	public static boolean getBooleanValue(Cursor c, String column)
	{
		return getBooleanValue( c, column, false );
	}

	public static boolean getBooleanValue(Cursor c, String column, boolean defaultValue )
	{
		int index = c.getColumnIndex(column);
		if (index > -1)
		{
			// Only exactly 1 counts as true. A stored 2 or -1 gives false, not the default.
			return c.getInt(index) == 1;
		}
		else
		{
			return defaultValue;
		}
	}

	public static String getStringValue(Cursor c, String column)
	{
		return getStringValue( c, column, "" );
	}

	public static String getStringValue(Cursor c, String column, String defaultValue )
	{
		int index = c.getColumnIndex(column);
		if (index > -1)
		{
			// The default applies only when the column is absent, not when the column is present
			// but empty.
			return c.getString(index);
		}
		else
		{
			return defaultValue;
		}
	}

	public static double getDoubleValue(Cursor c, String column)
	{
		return getDoubleValue( c, column, 0 );
	}

	public static double getDoubleValue(Cursor c, String column, double defaultValue )
	{
		int index = c.getColumnIndex(column);
		if (index > -1)
		{
			return c.getDouble(index);
		}
		else
		{
			return defaultValue;
		}
	}

	/**
	 * Drops and recreates DayInfo so it holds exactly one row for the current day, with DataSent,
	 * RetrieveFinished and RetrieveErrorMsg starting at 0. Any exception returns false. These
	 * steps have no transaction of their own, so a failure part way keeps whatever the earlier
	 * steps did.
	 */
	public boolean createDayInfo(int branch, int route, String date, int rdCount)
	{
		try
		{
			// deleteTable swallows its own errors, so a failed drop surfaces here only if the
			// CREATE below then fails.
			deleteTable("DayInfo");

			execSQL("CREATE TABLE DayInfo(" +
				"Branch integer, " +
				"Route integer, " +
				"Date text, " +
				"DataSent integer, " +
				"rdCount integer, " +
				"RetrieveFinished integer, " +
				"RetrieveErrorMsg integer);");

			// The bound values fill the placeholders in column order: Branch, Route, Date, then
			// rdCount in the fifth position. The three literal zeros fill the remaining columns.
			execSQL("INSERT INTO DayInfo VALUES(?, ?, ?, 0, ?, 0, 0);",
				new Object[]{ branch, route, date, rdCount });

			// The table is checked first because deleting from a missing table would throw and
			// make the method return false after the day row was already written.
			if (checkTable("amRouteMessaging"))
			{
				// Only rows with level 'R' whose message text matches this exact string are
				// removed.
				execSQL("DELETE FROM amRouteMessaging WHERE " +
					"rm_lvl = 'R' " +
					" AND rm_msg='This device did not retrieve correctly. Please retrieve again.';");
			}
		}
		catch (Exception exc)
		{
			Log.v("DB", "Failed to create DayInfo Table");
			return false;
		}

		return true;
	}

	/**
	 * Goes through getInt, so a missing DayInfo table or an empty one gives 0, the same value as a
	 * stored 0.
	 */
	public int getRDCount()
	{
		return getInt("SELECT rdCount FROM DayInfo;");
	}

	public int getBranch()
	{
		return getInt("SELECT Branch FROM DayInfo;");
	}

	public int getRoute()
	{
		return getInt("SELECT Route FROM DayInfo;");
	}

	/**
	 * Goes through getString: no row or an error gives "", and a NULL Date gives null.
	 */
	public String getRouteDate()
	{
		return getString("SELECT Date FROM DayInfo");
	}

	/**
	 * The name is placed inside quotes in the SQL text and must match sqlite_master exactly.
	 * Because getInt returns 0 on error, a failed query also reads as "no such table".
	 */
	public boolean checkTable(String table)
	{
		return getInt("SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name='" + table + "';") > 0;
	}

	/**
	 * Returns users sorted by ru_user; no rows or any error gives an empty array, never null.
	 */
	public String[] getRouteUsers()
	{
		String[] users = new String[0];
		Cursor c = null;
		try
		{
			c = rawQuery("SELECT ru_user FROM amRouteUsers ORDER BY ru_user;", new String[]{});
			if (c.getCount() > 0)
			{
				users = new String[c.getCount()];
				c.moveToFirst();

				for (int i = 0; i < c.getCount(); i++)
				{
					users[i] = c.getString(0);
					// The cursor is not advanced past the last row. The loop is bounded by
					// getCount, so the number of array entries always equals the number of rows.
					if (i < c.getCount() - 1)
					{
						c.moveToNext();
					}
				}
			}
		}
		catch (Exception exc)
		{

		}

		// The cursor is closed here after the catch, so it is also closed when the query failed
		// part way.
		if (c != null)
		{
			c.close();
		}

		return users;
	}

	/**
	 * No row, a NULL value and an error all give 0, so a caller cannot tell any of them from a
	 * stored 0.
	 */
	public double getDouble(String SQL)
	{
		double result = 0;
		Cursor c = null;
		try
		{
			c = rawQuery(SQL);
			if (c.moveToFirst())
			{
				if (!c.isNull(0))
				{
					result = c.getDouble(0);
				}
			}
		}
		catch (Exception exc)
		{
			return 0;
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}

		return result;
	}

	/**
	 * The value is read as text so the decimal is built from the stored digits rather than through
	 * a double. No row, NULL or an error all give a new default ZalrafenDecimal.
	 */
	public ZalrafenDecimal getDecimal(String SQL)
	{
		ZalrafenDecimal result = new ZalrafenDecimal();
		Cursor c = null;
		try
		{
			c = rawQuery(SQL);
			if (c.moveToFirst())
			{
				if (!c.isNull(0))
				{
					result.setValue(c.getString(0));
				}
			}
		}
		catch (Exception exc)
		{
			return result;
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}

		return result;
	}

	/**
	 * The value comes from column 0 of the first row. For example, "SELECT COUNT(*) FROM t"
	 * returns the count, and 0 if t does not exist.
	 */
	public int getInt(String SQL)
	{
		int result = 0;
		Cursor c = null;
		try
		{
			c = rawQuery(SQL);
			if (c.moveToFirst())
			{
				if (!c.isNull(0))
				{
					result = c.getInt(0);
				}
			}
		}
		catch (Exception exc)
		{
			return 0;
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}

		return result;
	}

	/**
	 * Only a stored 1 gives true; 0, 2, NULL, no row and an error all give false.
	 */
	public boolean getBoolean(String SQL)
	{
		Cursor c = null;

		boolean result = false;

		try
		{
			c = rawQuery(SQL);
			if (c.moveToFirst())
			{
				if (!c.isNull(0))
				{
					result = c.getInt(0) == 1;
				}
			}
		}
		catch (Exception exc)
		{
			return false;
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}

		return result;
	}

	/**
	 * There are three outcomes: no row or an error gives "", a NULL value gives null, and
	 * otherwise the stored text is returned. Callers must handle both null and "".
	 */
	public String getString(String SQL)
	{
		Cursor c = null;
		String result = "";
		try
		{
			c = rawQuery(SQL);
			if (c.moveToFirst())
			{
				result = (c.isNull(0) ? null : c.getString(0));
			}
		}
		catch (Exception exc)
		{
			return "";
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}

		return result;
	}

	public Bundle getRecord(String SQL)
	{
		return getRecord(SQL, true);
	}

	/**
	 * Stores every column of the first row as a string under its column name. If two columns share
	 * a name, the later one overwrites the earlier. With suppressError set, a RuntimeException
	 * returns the Bundle built so far, which may be partly filled. Otherwise the exception is
	 * rethrown after finally has closed the cursor.
	 */
	public Bundle getRecord(String SQL, boolean suppressError)
	{
		Cursor c = null;
		Bundle result = new Bundle();

		try
		{
			c = rawQuery(SQL);
			if (c.moveToFirst())
			{
				String[] colNames = c.getColumnNames();

				for (int i = 0; i < colNames.length; i++)
				{
					result.putString(colNames[i], c.getString(i));
				}
			}
		}
		catch (RuntimeException exc)
		{
			if (suppressError)
			{
				return result;
			}

			throw (exc);
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}

		return result;
	}

	public Bundle[] getRecords(String SQL)
	{
		return getRecords(SQL, true);
	}

	/**
	 * Builds one Bundle per row, with the array sized from getCount. A suppressed error returns
	 * the array as it stands, and any slots not yet reached are still null.
	 */
	public Bundle[] getRecords(String SQL, boolean suppressError)
	{
		Cursor c = null;
		Bundle[] result = new Bundle[0];

		try
		{
			c = rawQuery(SQL);
			if (c.moveToFirst())
			{
				result = new Bundle[c.getCount()];

				String[] colNames = c.getColumnNames();

				for (int i = 0; i < c.getCount(); i++)
				{
					result[i] = new Bundle();

					for (int j = 0; j < colNames.length; j++)
					{
						result[i].putString(colNames[j], c.getString(j));
					}

					// The cursor is advanced once per row; after the last row the loop ends on the
					// count, not on moveToNext's result.
					c.moveToNext();
				}
			}
		}
		catch (RuntimeException exc)
		{
			if (suppressError)
			{
				return result;
			}

			throw (exc);
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}

		return result;
	}

	/**
	 * These transaction methods pass straight to db. Each beginTransaction must be matched by an
	 * endTransaction on the same connection.
	 */
	public void beginTransaction()
	{
		db.beginTransaction();
	}

	public void beginTransactionWithListener(SQLiteTransactionListener listener)
	{
		db.beginTransactionWithListener(listener);
	}

	public void endTransaction()
	{
		db.endTransaction();
	}

	/**
	 * Unlike the read helpers, the SQL execution methods let errors propagate to the caller.
	 */
	public void execSQL(String sql)
	{
		db.execSQL(sql);
	}

	public void execSQL(String sql, Object[] bindArgs)
	{
		db.execSQL(sql, bindArgs);
	}

	public boolean inTransaction()
	{
		return db.inTransaction();
	}

	/**
	 * An empty argument array is passed, so the SQL must contain no ? placeholders.
	 */
	public Cursor rawQuery(String sql)
	{
		return db.rawQuery(sql, new String[]{});
	}

	public Cursor rawQuery(String sql, String[] selectionArgs)
	{
		return db.rawQuery(sql, selectionArgs);
	}

	public Cursor rawQueryWithFactory(SQLiteDatabase.CursorFactory factory, String sql, String[] selectionArgs, String editTable)
	{
		return db.rawQueryWithFactory(factory, sql, selectionArgs, editTable);
	}

	/**
	 * Returns the number of rows changed; a whereClause of null updates every row.
	 */
	public int update(String table, ContentValues values, String whereClause, String[] whereArgs)
	{
		return db.update(table, values, whereClause, whereArgs);
	}

	/**
	 * Passes null as the null-column hack, so an empty ContentValues cannot be inserted. The
	 * result is the new row ID, or -1 on error.
	 */
	public long insert(String table, ContentValues values)
	{
		return db.insert(table, null, values);
	}

	/**
	 * conflictAlgorithm takes one of the SQLiteDatabase CONFLICT_ constants and decides what
	 * happens when the update breaks a constraint.
	 */
	public int updateWithOnConflict(String table, ContentValues values,
																	String whereClause, String[] whereArgs, int conflictAlgorithm)
	{
		return db.updateWithOnConflict(table, values, whereClause, whereArgs, conflictAlgorithm);
	}
}
