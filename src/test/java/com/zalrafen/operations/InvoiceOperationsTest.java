package com.zalrafen.operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalrafen.OfficeFixture;
import com.zalrafen.classes.InvoiceLineObject;
import com.zalrafen.classes.InvoiceTotal;
import com.zalrafen.classes.SystemOptions;
import com.zalrafen.database.ZalrafenDB;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.sql.Statement;

/** The charge rules of InvoiceOperations and InvoiceDetailOperations on a route retrieved from the office stand-in (credits and redates are tested through their screens). */
@RunWith(RobolectricTestRunner.class)
public class InvoiceOperationsTest
{
	@Rule
	public OfficeFixture office = new OfficeFixture();

	private ZalrafenDB adb;
	private SystemOptions so;
	private InvoiceOperations invOp;

	@Before
	public void retrieve() throws Exception
	{
		try (Statement st = office.office().createStatement())
		{
			// a 10% program on the first stop: its TPP line is charged on the wearer's lines
			st.executeUpdate("UPDATE rainvhhd SET hh_tpp_pct=10 WHERE hh_invoice='100001'");
			st.executeUpdate("UPDATE rainvhdt SET hd_tpp=1 WHERE hd_invoice='100001' AND hd_line=1");
			// the second stop is taxed at 6.25%
			st.executeUpdate("UPDATE rainvhhd SET hh_st_rsrt=6.25, hh_st=0.75 WHERE hh_invoice='100002'");
			st.executeUpdate("UPDATE rainvhdt SET hd_st=0.75 WHERE hd_invoice='100002'");
			st.executeUpdate("INSERT INTO rainvhdt(scope_branch, scope_route, scope_date, hd_invoice, hd_date, hd_line, hd_sku, hd_desc, hd_trn_cd, hd_pr_type, hd_type)"
					+ " VALUES(1, 5, '2025-07-15', '100001', '2025-07-15', 9, 'TPP', 'Program', 'D', 1, '')");
			// a designer program of the first stop's customer: 20% of its delivered lines, billed to the invoice
			st.executeUpdate("INSERT INTO DPCustomer(scope_branch, scope_route, scope_date, dc_cuid, dp_sku, dc_name, dc_pct, dp_BillMode, dp_BillingGroup, dp_recalc, dp_recalcAddToInvoice, dp_TransCodes, dw_BillByWearer)"
					+ " VALUES(1, 5, '2025-07-15', 1001, 'DPLINEN', 'Linen program', 20, 0, 1, 1, 1, 'D', 0)");
		}
		adb = office.retrieve(1, 5, "07/15/2025");
		so = adb.getSystemOptions();
		invOp = new InvoiceOperations(adb);
	}

	@Test
	public void aLineAdjustmentChangesTheInvoiceChargesAndTotals()
	{
		InvoiceTotal before = invOp.getInvoiceTotal("100002", "2025-07-15");
		InvoiceDetailOperations ido = new InvoiceDetailOperations(adb);
		InvoiceLineObject line = ido.getInvoiceLine("100002", "2025-07-15", 1);
		assertTrue(ido.adjustLine(line, 1, true, true)); // three mats at 4.00 delivered as one

		assertEquals(-8.0, adb.getDouble("SELECT hd_adj_amt FROM rainvhdt WHERE hd_invoice='100002' AND hd_line=1"), 0.001);
		assertEquals(-0.5, adb.getDouble("SELECT hd_st_adj FROM rainvhdt WHERE hd_invoice='100002' AND hd_line=1"), 0.001);
		InvoiceTotal after = invOp.getInvoiceTotal("100002", "2025-07-15");
		assertEquals(before.ActualTax.doubleValue() - 0.5, after.ActualTax.doubleValue(), 0.001);
		assertEquals(before.ActualTotal.doubleValue() - 8.5, after.ActualTotal.doubleValue(), 0.001);
	}

	@Test
	public void theProgramChargeIsItsPercentOfTheProgramLines()
	{
		InvoiceOperations.RecalculateCharges(adb, so, "100001", "2025-07-15");
		assertEquals(1.25, adb.getDouble("SELECT hd_trn_amt+hd_adj_amt FROM rainvhdt WHERE hd_invoice='100001' AND hd_line=9"), 0.001);
	}

	@Test
	public void aDesignerProgramAddsItsLineForItsPercentOfTheEligibleLines()
	{
		InvoiceOperations.RecalculateCharges(adb, so, "100001", "2025-07-15");
		InvoiceOperations.RecalculateCharges(adb, so, "100001", "2025-07-15"); // finds its line again, adds no other
		// 20% of the delivered lines 12.50 + 8.00 + 1.00 and the TPP line 1.25, on one line of its own
		assertEquals(1, adb.getInt("SELECT COUNT(*) FROM rainvhdt WHERE hd_invoice='100001' AND TRIM(hd_sku)='DPLINEN' AND IsDesignerProg=1 AND hd_desc='Linen program'"));
		assertEquals(4.55, adb.getDouble("SELECT hd_trn_amt+hd_adj_amt FROM rainvhdt WHERE hd_invoice='100001' AND TRIM(hd_sku)='DPLINEN'"), 0.001);
	}
}
