/*
 * Shows one invoice's header charges beside their editable adjustments and saves the adjustments.
 * bindData loads the header row into the rainvhhd Bundle; loadInvoiceHeader must run first because
 * it also sets st_adjustments and gst_adjustments, which loadControlValues then displays. Each
 * non-tax adjustment field rounds its text to two places when it loses focus and reruns the sales
 * tax and GST recalculation on each focus change, writing the results into the two tax adjustment
 * fields. OK passes every adjustment to InvoiceOperations.updateCharges and closes the screen;
 * Cancel only closes it.
 */
package com.zalrafen.forms.invoiceheader;

import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.zalrafen.R;
import com.zalrafen.classes.ZalrafenDecimal;
import com.zalrafen.classes.SystemOptions;
import com.zalrafen.operations.Helper;
import com.zalrafen.operations.InvoiceOperations;
import com.zalrafen.parents.ZalrafenForm;
import com.zalrafen.widgets.ZalrafenEditText;

import java.math.BigDecimal;
import java.text.DecimalFormat;

public class InvoiceCharges extends ZalrafenForm {
  /**
   * Set by setAdjustmentsAllowed from system options and header state on each bindData call.
   */
  private boolean noAdjust;

  private ZalrafenEditText et_stopmin;
  private ZalrafenEditText et_energy;
  private ZalrafenEditText et_env;
  private ZalrafenEditText et_other;
  private ZalrafenEditText et_discount;
  private ZalrafenEditText et_handling;
  private ZalrafenEditText et_st;
  private ZalrafenEditText et_gst;

  private ZalrafenEditText et_stopmin_adj;
  private ZalrafenEditText et_energy_adj;
  private ZalrafenEditText et_env_adj;
  private ZalrafenEditText et_other_adj;
  private ZalrafenEditText et_discount_adj;
  private ZalrafenEditText et_handling_adj;
  private ZalrafenEditText et_st_adj;
  private ZalrafenEditText et_gst_adj;

  /**
   * Header-level sales tax adjustment plus the line-level part, at scale 2; this is the value
   * shown in et_st_adj, so that field holds the combined total.
   */
  private BigDecimal st_adjustments;
  /**
   * Same as st_adjustments but for GST: header-level plus line-level GST adjustment, at scale 2,
   * shown in et_gst_adj.
   */
  private BigDecimal gst_adjustments;

  private Button btnOk;
  private Button btnCancel;

  private String invoice, invoicedate;
  /**
   * Header row keyed by column name, filled by loadInvoiceHeader; the line-level tax amounts are
   * read back from it at recalculation and save time.
   */
  private Bundle rainvhhd;
  private SystemOptions so;
  private LinearLayout gstPanel;
  private TextView lblSt, lblDiscountChg, lblHandlingChg, lblEnvChg, lblOtherChg, lblEnergyChg, 
      lblStopMin, lblGst;
  private RelativeLayout charges;
  
  @Override
  protected void setScreen() {
    // Both extras must be present; the pair identifies the header row that loadInvoiceHeader
    // queries.
    invoice = this.getIntent().getExtras().getString("Invoice");
    invoicedate = this.getIntent().getExtras().getString("Date");
    InvoiceOperations.setFrame(this, adb, so, invoice, invoicedate, R.layout.invoicecharges);
  }

  @Override
  protected void initializeControls() {
    et_stopmin = (ZalrafenEditText) findViewById(R.id.chg_et_stopmin);
    et_energy = (ZalrafenEditText) findViewById(R.id.chg_et_energy);
    et_env = (ZalrafenEditText) findViewById(R.id.chg_et_env);
    et_other = (ZalrafenEditText) findViewById(R.id.chg_et_other);
    et_discount = (ZalrafenEditText) findViewById(R.id.chg_et_discount);
    et_handling = (ZalrafenEditText) findViewById(R.id.chg_et_handling);
    et_st = (ZalrafenEditText) findViewById(R.id.chg_et_st);
    et_gst = (ZalrafenEditText) findViewById(R.id.chg_et_gst);

    et_stopmin_adj = (ZalrafenEditText) findViewById(R.id.chg_et_stopmin_adj);
    et_energy_adj = (ZalrafenEditText) findViewById(R.id.chg_et_energy_adj);
    et_env_adj = (ZalrafenEditText) findViewById(R.id.chg_et_env_adj);
    et_other_adj = (ZalrafenEditText) findViewById(R.id.chg_et_other_adj);
    et_discount_adj = (ZalrafenEditText) findViewById(R.id.chg_et_discount_adj);
    et_handling_adj = (ZalrafenEditText) findViewById(R.id.chg_et_handling_adj);
    et_st_adj = (ZalrafenEditText) findViewById(R.id.chg_et_st_adj);
    et_gst_adj = (ZalrafenEditText) findViewById(R.id.chg_et_gst_adj);

    btnOk = (Button) findViewById(R.id.chg_btn_ok);
    btnCancel = (Button) findViewById(R.id.chg_btn_cancel);
    gstPanel = (LinearLayout) findViewById(R.id.chg_panel_gst);

    lblSt = (TextView) findViewById(R.id.chg_lbl_st);
    lblDiscountChg = (TextView) findViewById(R.id.chg_lbl_discount);
    lblEnergyChg = (TextView) findViewById(R.id.chg_lbl_energy);
    lblEnvChg = (TextView) findViewById(R.id.chg_lbl_env);
    lblGst = (TextView) findViewById(R.id.chg_lbl_gst);
    lblHandlingChg = (TextView) findViewById(R.id.chg_lbl_handling);
    lblOtherChg = (TextView) findViewById(R.id.chg_lbl_other);
    lblStopMin = (TextView) findViewById(R.id.chg_lbl_stopmin);

    charges = (RelativeLayout) this.findViewById(R.id.charges);

  }

  @Override
  protected void startEventHandlers() {
    btnOk.setOnClickListener(new View.OnClickListener() {

      public void onClick(View v) {
        doOkClick();
      }
    });
    btnCancel.setOnClickListener(new View.OnClickListener() {

      public void onClick(View v) {
        doCancelClick();
      }
    });

    // Adjustment fields are null-checked because the layout may omit some of them; each present
    // field passes Next focus along the order stop min, energy, environmental, handling, discount,
    // other, sales tax, GST, then OK.
    if (et_stopmin_adj != null) {
      et_stopmin_adj.setOnEditorActionListener(new OnEditorActionListener() {

        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
          if (actionId == EditorInfo.IME_ACTION_NEXT) {
            et_energy_adj.requestFocus();
          }
          // Returning false leaves the editor action to the default handling after focus has been
          // moved.
          return false;
        }
      });

      // Rounding runs before the recalculation, so the recalculation reads the already rounded
      // value from this field.
      et_stopmin_adj.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        public void onFocusChange(View v, boolean hasFocus) {
          genericFocusChangeRoundingEvent(v, hasFocus);
          genericFocusChangeTaxRecalcEvent(v, hasFocus);
        }
      });
    }

    if (et_energy_adj != null) {
      et_energy_adj.setOnEditorActionListener(new OnEditorActionListener() {

        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
          if (actionId == EditorInfo.IME_ACTION_NEXT) {
            et_env_adj.requestFocus();
          }
          return false;
        }
      });

      et_energy_adj.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        public void onFocusChange(View v, boolean hasFocus) {
          genericFocusChangeRoundingEvent(v, hasFocus);
          genericFocusChangeTaxRecalcEvent(v, hasFocus);
        }
      });
    }

    if (et_env_adj != null) {
      et_env_adj.setOnEditorActionListener(new OnEditorActionListener() {

        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
          if (actionId == EditorInfo.IME_ACTION_NEXT) {
            et_handling_adj.requestFocus();
          }
          return false;
        }
      });

      et_env_adj.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        public void onFocusChange(View v, boolean hasFocus) {
          genericFocusChangeRoundingEvent(v, hasFocus);
          genericFocusChangeTaxRecalcEvent(v, hasFocus);
        }
      });
    }

    if (et_handling_adj != null) {
      et_handling_adj.setOnEditorActionListener(new OnEditorActionListener() {

        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
          if (actionId == EditorInfo.IME_ACTION_NEXT) {
            et_discount_adj.requestFocus();
          }
          return false;
        }
      });

      et_handling_adj.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        public void onFocusChange(View v, boolean hasFocus) {
          genericFocusChangeRoundingEvent(v, hasFocus);
          genericFocusChangeTaxRecalcEvent(v, hasFocus);
        }
      });
    }

    if (et_discount_adj != null) {
      et_discount_adj.setOnEditorActionListener(new OnEditorActionListener() {

        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
          if (actionId == EditorInfo.IME_ACTION_NEXT) {
            et_other_adj.requestFocus();
          }
          return false;
        }
      });

      et_discount_adj.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        public void onFocusChange(View v, boolean hasFocus) {
          genericFocusChangeRoundingEvent(v, hasFocus);
          genericFocusChangeTaxRecalcEvent(v, hasFocus);
        }
      });
    }

    if (et_other_adj != null) {
      et_other_adj.setOnEditorActionListener(new OnEditorActionListener() {

        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
          if (actionId == EditorInfo.IME_ACTION_NEXT) {
            et_st_adj.requestFocus();
          }
          return false;
        }
      });

      et_other_adj.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        public void onFocusChange(View v, boolean hasFocus) {
          genericFocusChangeRoundingEvent(v, hasFocus);
          genericFocusChangeTaxRecalcEvent(v, hasFocus);
        }
      });
    }

    if (et_st_adj != null) {
      et_st_adj.setOnEditorActionListener(new OnEditorActionListener() {

        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
          if (actionId == EditorInfo.IME_ACTION_NEXT) {
            // When the layout has no GST adjustment field, Next goes straight to the OK button.
            if (et_gst_adj != null) {
              et_gst_adj.requestFocus();
            } else {
              btnOk.requestFocus();
            }
          }
          return false;
        }
      });

      // Tax fields only round on focus loss; they do not trigger a recalculation, but any later
      // recalculation from a charge field overwrites what was typed here.
      et_st_adj.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        public void onFocusChange(View v, boolean hasFocus) {
          genericFocusChangeRoundingEvent(v, hasFocus);
        }
      });
    }

    if (et_gst_adj != null) {
      et_gst_adj.setOnEditorActionListener(new OnEditorActionListener() {

        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
          if (actionId == EditorInfo.IME_ACTION_NEXT) {
            btnOk.requestFocus();
          }
          return false;
        }
      });

      et_gst_adj.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        public void onFocusChange(View v, boolean hasFocus) {
          genericFocusChangeRoundingEvent(v, hasFocus);
        }
      });
    }

  }

  @Override
  protected void bindData() {
    // Must precede every step below: it fills rainvhhd and the two tax adjustment totals they
    // read.
    rainvhhd = loadInvoiceHeader();
    // setAdjustmentsAllowed and setCanadianTaxPanels read so, so it is loaded before them.
    so = adb.getSystemOptions();

    setAdjustmentsAllowed();
    loadControlValues();
    setControlsEnabled();
    setCanadianTaxPanels();
    setChargeDescriptions();

    // If we cannot enable Pricing on the handheld, set the field  text color to transparent
    if (this.charges != null && so.rt_disablePricingOnHandheld) {
      ViewGroup parent;
      // Walks two levels, charges' children and their children; each direct child of charges must
      // be a ViewGroup or the cast throws. Fields nested deeper keep their color.
      for (int i = 0; i < this.charges.getChildCount(); i++) {
        parent = (ViewGroup) charges.getChildAt(i);
        for (int c = 0; c < parent.getChildCount(); c++) {
          if (parent.getChildAt(c) instanceof ZalrafenEditText) {
            ((ZalrafenEditText) parent.getChildAt(c)).setTextColor(Color.TRANSPARENT);
          }
        }
      }
    }

  }

  private void setChargeDescriptions() {
    // A blank description falls back to the fixed label; these columns must be non-null because
    // trim() is called on them.
    if (rainvhhd.getString("hh_sm_desc").trim().equals("")) {
      lblStopMin.setText("Stop Min."); // stop min label
    } else {
      lblStopMin.setText(rainvhhd.getString("hh_sm_desc"));      
    }
    if (rainvhhd.getString("hh_ec_desc").trim().equals("")) {
      lblEnergyChg.setText("Energy");
    } else {
      lblEnergyChg.setText((rainvhhd.getString("hh_ec_desc")));
    }
    if (rainvhhd.getString("hh_ev_desc").trim().equals("")) {
      lblEnvChg.setText("Envir.");
    } else {
      lblEnvChg.setText(rainvhhd.getString("hh_ev_desc"));
    }
    if (rainvhhd.getString("hh_hc_desc").trim().equals("")) {
      lblHandlingChg.setText("Handling");
    } else {
      lblHandlingChg.setText(rainvhhd.getString("hh_hc_desc"));
    }
    if (rainvhhd.getString("hh_cc_desc").trim().equals("")) {
      lblOtherChg.setText("Other");
    } else {
      lblOtherChg.setText(rainvhhd.getString("hh_cc_desc"));
    }
  }

  /**
   * Every amount is rounded half-up to scale 2, then formatted with at least one integer digit and
   * two decimals, e.g. 3.456 shows as 3.46, 0.5 as 0.50 and -0.004 as 0.00.
   */
  private void loadControlValues() {
    BigDecimal bd;
    DecimalFormat df = new DecimalFormat("#0.00");

    if (et_stopmin != null) {
      // new BigDecimal(double) takes the double's exact binary value, so a stored 0.125 rounds to
      // 0.13 while a decimal such as 2.675, stored slightly below, rounds to 2.67.
      bd = new BigDecimal(rainvhhd.getDouble("hh_sm")).setScale(2, BigDecimal.ROUND_HALF_UP);
      et_stopmin.setText(df.format(bd.doubleValue()));
    }
    if (et_other != null) {
      bd = new BigDecimal(rainvhhd.getDouble("hh_oc")).setScale(2, BigDecimal.ROUND_HALF_UP);
      et_other.setText(df.format(bd.doubleValue()));
    }
    if (et_energy != null) {
      bd = new BigDecimal(rainvhhd.getDouble("hh_ec")).setScale(2, BigDecimal.ROUND_HALF_UP);
      et_energy.setText(df.format(bd.doubleValue()));
    }
    if (et_env != null) {
      bd = new BigDecimal(rainvhhd.getDouble("hh_ev")).setScale(2, BigDecimal.ROUND_HALF_UP);
      et_env.setText(df.format(bd.doubleValue()));
    }
    if (et_handling != null) {
      bd = new BigDecimal(rainvhhd.getDouble("hh_hc")).setScale(2, BigDecimal.ROUND_HALF_UP);
      et_handling.setText(df.format(bd.doubleValue()));
    }
    if (et_discount != null) {
      bd = new BigDecimal(rainvhhd.getDouble("hh_dc")).setScale(2, BigDecimal.ROUND_HALF_UP);
      et_discount.setText(df.format(bd.doubleValue()));
    }
    if (et_st != null) {
      bd = new BigDecimal(rainvhhd.getDouble("PrebillTax")).setScale(2, BigDecimal.ROUND_HALF_UP);
      et_st.setText(df.format(bd.doubleValue()));
    }
    if (et_gst != null) {
      bd = new BigDecimal(rainvhhd.getDouble("PrebillGST")).setScale(2, BigDecimal.ROUND_HALF_UP);
      et_gst.setText(df.format(bd.doubleValue()));
    }

    if (et_stopmin_adj != null) {
      bd = new BigDecimal(rainvhhd.getDouble("hh_sm_adj")).setScale(2, BigDecimal.ROUND_HALF_UP);
      et_stopmin_adj.setText(df.format(bd.doubleValue()));
    }
    if (et_other_adj != null) {
      bd = new BigDecimal(rainvhhd.getDouble("hh_oc_adj")).setScale(2, BigDecimal.ROUND_HALF_UP);
      et_other_adj.setText(df.format(bd.doubleValue()));
    }
    if (et_energy_adj != null) {
      bd = new BigDecimal(rainvhhd.getDouble("hh_ec_adj")).setScale(2, BigDecimal.ROUND_HALF_UP);
      et_energy_adj.setText(df.format(bd.doubleValue()));
    }
    if (et_env_adj != null) {
      bd = new BigDecimal(rainvhhd.getDouble("hh_ev_adj")).setScale(2, BigDecimal.ROUND_HALF_UP);
      et_env_adj.setText(df.format(bd.doubleValue()));
    }
    if (et_handling_adj != null) {
      bd = new BigDecimal(rainvhhd.getDouble("hh_hc_adj")).setScale(2, BigDecimal.ROUND_HALF_UP);
      et_handling_adj.setText(df.format(bd.doubleValue()));
    }
    if (et_discount_adj != null) {
      bd = new BigDecimal(rainvhhd.getDouble("hh_dc_adj")).setScale(2, BigDecimal.ROUND_HALF_UP);
      et_discount_adj.setText(df.format(bd.doubleValue()));
    }
    // The tax adjustments come from the fields computed in loadInvoiceHeader rather than straight
    // from the Bundle, so they include the line-level parts.
    if (et_st_adj != null) {
      st_adjustments = st_adjustments.setScale(2, BigDecimal.ROUND_HALF_UP);
      et_st_adj.setText(df.format(st_adjustments.doubleValue()));
    }
    if (et_gst_adj != null) {
      gst_adjustments = gst_adjustments.setScale(2, BigDecimal.ROUND_HALF_UP);
      et_gst_adj.setText(df.format(gst_adjustments.doubleValue()));
    }

  }

  /**
   * Disables every present field, original and adjustment alike, and removes the Cancel button
   * from the layout, leaving OK as the only way out through this form's buttons.
   */
  private void setControlsEnabled() {
    if (et_stopmin != null) {
      et_stopmin.setEnabled(false);
    }
    if (et_other != null) {
      et_other.setEnabled(false);
    }
    if (et_energy != null) {
      et_energy.setEnabled(false);
    }
    if (et_env != null) {
      et_env.setEnabled(false);
    }
    if (et_handling != null) {
      et_handling.setEnabled(false);
    }
    if (et_discount != null) {
      et_discount.setEnabled(false);
    }
    if (et_st != null) {
      et_st.setEnabled(false);
    }
    if (et_gst != null) {
      et_gst.setEnabled(false);
    }
    if (btnCancel != null) {
      btnCancel.setVisibility(View.GONE);
    }

    if (et_stopmin_adj != null) {
      et_stopmin_adj.setEnabled(false);
    }
    if (et_other_adj != null) {
      et_other_adj.setEnabled(false);
    }
    if (et_energy_adj != null) {
      et_energy_adj.setEnabled(false);
    }
    if (et_env_adj != null) {
      et_env_adj.setEnabled(false);
    }
    if (et_handling_adj != null) {
      et_handling_adj.setEnabled(false);
    }
    if (et_discount_adj != null) {
      et_discount_adj.setEnabled(false);
    }
    if (et_st_adj != null) {
      et_st_adj.setEnabled(false);
    }
    if (et_gst_adj != null) {
      et_gst_adj.setEnabled(false);
    }
  }

  /**
   * In Canada an HST-taxable invoice drops the GST panel and labels the sales tax HST; otherwise
   * it is labelled PST and the GST panel is hidden but keeps its space, unless avatax is on, in
   * which case the panel is left as it is. Outside Canada the GST panel is removed.
   */
  private void setCanadianTaxPanels() {
    if (so.cf_canada) {
      if (rainvhhd.getBoolean("hh_hsttxbl")) {
        gstPanel.setVisibility(View.GONE);
        lblSt.setText("HST");
      } else {
        if (!so.avatax) {
          gstPanel.setVisibility(View.INVISIBLE);
        }
        lblSt.setText("PST");
      }
    } else {
      gstPanel.setVisibility(View.GONE);
    }
  }

  /**
   * Reads the single header row for the invoice and date and copies each column into a Bundle
   * under its own name; the get calls index columns by their position in the SELECT, so both lists
   * must change together.
   */
  private Bundle loadInvoiceHeader() {
    Bundle b = new Bundle();
    StringBuilder sql;
    Cursor c;

    sql = new StringBuilder();
    sql.append("SELECT hh_freq, hh_name, hh_paytype, hh_status, hh_redate, hh_initials,  ");
    sql.append("hh_starttime, hh_stoptime, hh_timestamp, hh_hsttxbl,  ");
    sql.append("hh_sm, hh_oc, hh_ec, hh_ev, hh_hc, hh_dc, PrebillTax, PrebillGST,  ");
    sql.append("hh_sm_adj, hh_oc_adj, hh_ec_adj, hh_ev_adj, hh_hc_adj, hh_dc_adj,  ");
    sql.append("hh_st_adj, hh_st_adj_lines, hh_gst_adj, hh_gst_adj_lines, hh_sm_desc,  ");
    sql.append("hh_ec_desc, hh_ev_desc, hh_hc_desc, hh_cc_desc  ");
    // The stored invoice is trimmed in SQL and the parameter in Java, so padding on either side
    // does not stop a match; the date must match exactly.
    sql.append("FROM rainvhhd WHERE TRIM(hh_invoice)=? AND hh_date=?");
    c = adb.rawQuery(sql.toString(), new String[] { invoice.trim(), invoicedate });
    // The result of moveToFirst is not checked, so the row must exist; with no row the following
    // get calls fail.
    c.moveToFirst();

    b.putString("hh_freq", c.getString(0));
    b.putString("hh_name", c.getString(1));
    b.putString("hh_paytype", c.getString(2));
    b.putInt("hh_status", c.getInt(3));
    // Integer flags become booleans only when exactly 1; any other value, including 0, reads as
    // false.
    b.putBoolean("hh_redate", (c.getInt(4) == 1));
    b.putString("hh_initials", c.getString(5));
    b.putString("hh_starttime", c.getString(6));
    b.putString("hh_stoptime", c.getString(7));
    b.putString("hh_timestamp", c.getString(8));
    b.putBoolean("hh_hsttxbl", (c.getInt(9) == 1));
    b.putDouble("hh_sm", c.getDouble(10));
    b.putDouble("hh_oc", c.getDouble(11));
    b.putDouble("hh_ec", c.getDouble(12));
    b.putDouble("hh_ev", c.getDouble(13));
    b.putDouble("hh_hc", c.getDouble(14));
    b.putDouble("hh_dc", c.getDouble(15));
    b.putDouble("PrebillTax", c.getDouble(16));
    b.putDouble("PrebillGST", c.getDouble(17));
    b.putDouble("hh_sm_adj", c.getDouble(18));
    b.putDouble("hh_oc_adj", c.getDouble(19));
    b.putDouble("hh_ec_adj", c.getDouble(20));
    b.putDouble("hh_ev_adj", c.getDouble(21));
    b.putDouble("hh_hc_adj", c.getDouble(22));
    b.putDouble("hh_dc_adj", c.getDouble(23));
    b.putDouble("hh_st_adj", c.getDouble(24));
    b.putDouble("hh_st_adj_lines", c.getDouble(25));
    b.putDouble("hh_gst_adj", c.getDouble(26));
    b.putDouble("hh_gst_adj_lines", c.getDouble(27));
    b.putString("hh_sm_desc", c.getString(28));
    b.putString("hh_ec_desc", c.getString(29));
    b.putString("hh_ev_desc", c.getString(30));
    b.putString("hh_hc_desc", c.getString(31));
    b.putString("hh_cc_desc", c.getString(32));

    // Example: hh_st_adj 1.20 plus hh_st_adj_lines 0.125 gives 1.325, which rounds half-up to 1.33
    // (subject to the double's exact binary value).
    st_adjustments = new BigDecimal(b.getDouble("hh_st_adj") + b.getDouble("hh_st_adj_lines"));
    st_adjustments = st_adjustments.setScale(2, BigDecimal.ROUND_HALF_UP);
    gst_adjustments = new BigDecimal(b.getDouble("hh_gst_adj") + b.getDouble("hh_gst_adj_lines"));
    gst_adjustments = gst_adjustments.setScale(2, BigDecimal.ROUND_HALF_UP);

    c.close();

    return b;
  }

  private void doOkClick() {
    InvoiceOperations op;

    // Taking focus moves it off the field being edited, so that field's focus-loss rounding and,
    // for charge fields, tax recalculation run before the values are read.
    btnOk.requestFocus();

    op = new InvoiceOperations(adb);

    // All eight adjustment fields must exist here, as none is null-checked; the tax fields hold
    // header plus line totals, and the line-level amounts from the header are passed alongside
    // them.
    op.updateCharges(invoice, et_stopmin_adj.getDoubleValue(), et_energy_adj.getDoubleValue(),
        et_env_adj.getDoubleValue(), et_other_adj.getDoubleValue(), et_discount_adj.getDoubleValue(),
        et_handling_adj.getDoubleValue(), et_st_adj.getDoubleValue(), rainvhhd.getDouble("hh_st_adj_lines"),
        et_gst_adj.getDoubleValue(), rainvhhd.getDouble("hh_gst_adj_lines"));

    this.finish();
  }

  private void doCancelClick() {
    this.finish();
  }

  /**
   * Starts from false on each call and can only switch to true.
   */
  private void setAdjustmentsAllowed() {
    String startTime, stopTime, currentTime;

    noAdjust = false;

    // With the redate option on, a paid-type C invoice at status 1 that has been redated and
    // initialled is marked as not adjustable.
    if (so.rt_redateSig) {
      if (rainvhhd.getInt("hh_status") == 1 && rainvhhd.getString("hh_paytype").toUpperCase().trim().equals("C")) {
        if (rainvhhd.getBoolean("hh_redate") && !rainvhhd.getString("hh_initials").trim().equals("")) {
          noAdjust = true;
        }
      }
    }

    startTime = Helper.sqlDateToReadableDate(rainvhhd.getString("hh_starttime"));
    stopTime = Helper.sqlDateToReadableDate(rainvhhd.getString("hh_stoptime"));
    currentTime = Helper.sqlDateToReadableDate(rainvhhd.getString("hh_timestamp"));

    // With the start/end option on, a missing or 01/01/1900 start time blocks adjustment; when the
    // start is set but the timestamp is missing or 01/01/1900, adjustment is blocked only if a
    // real stop time exists.
    if (so.rt_StartEnd) {
      if (startTime == null || startTime.equals("01/01/1900")) {
        noAdjust = true;
      } else if (currentTime == null || currentTime.equals("01/01/1900")) {
        if (stopTime != null && !stopTime.equals("01/01/1900")) {
          noAdjust = true;
        }
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();

    // Puts the cursor on the first adjustment field each time the screen resumes; this field must
    // exist in the layout.
    et_stopmin_adj.requestFocus();
  }

  private void genericFocusChangeRoundingEvent(View v, boolean hasFocus) {
    DecimalFormat df = new DecimalFormat("#0.00");
    BigDecimal bd;

    // Acts only when focus is lost, rewriting the field as a two-decimal value, e.g. 4.005 becomes
    // 4.01 if the double holds it at or above the halfway point.
    if (!hasFocus) {
      ZalrafenEditText tb = (ZalrafenEditText) v;
      bd = new BigDecimal(tb.getDoubleValue()).setScale(2, BigDecimal.ROUND_HALF_UP);
      tb.setText(df.format(bd.doubleValue()));
    }
  }

  /**
   * Runs on both focus gain and loss, so moving between charge fields recalculates twice; each run
   * replaces both tax adjustment fields.
   */
  private void genericFocusChangeTaxRecalcEvent(View v, boolean hasFocus) {
    ZalrafenDecimal st;
    ZalrafenDecimal gst;

    DecimalFormat df = new DecimalFormat("#0.00");

    // GST is recalculated first from the six charge adjustments, because recalcST takes the GST
    // result as its last argument.
    gst = InvoiceOperations.recalcGST(so, adb, invoice, invoicedate,
        new ZalrafenDecimal(et_energy_adj.getDoubleValue()), new ZalrafenDecimal(et_env_adj.getDoubleValue()),
        new ZalrafenDecimal(et_other_adj.getDoubleValue()), new ZalrafenDecimal(et_discount_adj.getDoubleValue()),
        new ZalrafenDecimal(et_stopmin_adj.getDoubleValue()), new ZalrafenDecimal(et_handling_adj.getDoubleValue()));

    st = InvoiceOperations.recalcST(so, adb, invoice, invoicedate,
        new ZalrafenDecimal(et_energy_adj.getDoubleValue()), new ZalrafenDecimal(et_env_adj.getDoubleValue()),
        new ZalrafenDecimal(et_other_adj.getDoubleValue()), new ZalrafenDecimal(et_discount_adj.getDoubleValue()),
        new ZalrafenDecimal(et_stopmin_adj.getDoubleValue()), new ZalrafenDecimal(et_handling_adj.getDoubleValue()),
        gst);

    // The recalculated header amount is added to the stored line-level amount, so the field again
    // shows the combined total, e.g. 2.10 plus 0.40 gives 2.50.
    st_adjustments = new BigDecimal(st.doubleValue() + rainvhhd.getDouble("hh_st_adj_lines"));
    st_adjustments = st_adjustments.setScale(2, BigDecimal.ROUND_HALF_UP);
    et_st_adj.setText(df.format(st_adjustments.doubleValue()));

    gst_adjustments = new BigDecimal(gst.doubleValue() + rainvhhd.getDouble("hh_gst_adj_lines"));
    gst_adjustments = gst_adjustments.setScale(2, BigDecimal.ROUND_HALF_UP);
    // Assumes the GST adjustment field exists, unlike the null-checked listener setup above.
    et_gst_adj.setText(df.format(gst_adjustments.doubleValue()));
  }

}
