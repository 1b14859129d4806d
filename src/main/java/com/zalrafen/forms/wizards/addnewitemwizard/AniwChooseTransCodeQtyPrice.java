/*
 * Sets up the wizard step where the user picks a transaction code, a quantity and a unit price.
 * The spinner is filled from ipctrncd. The unit price comes from inskusiz by sku group and sizes,
 * or else from riskugrp's selling price, with bundle children added. The max and min limits come
 * from riskugrp. setScreen uses the views bound in initializeControls, so it must run after them.
 * A valid quantity or price edit discards the later wizard steps, saves into the activity's shared
 * responseData and loads the next step.
 */
package com.zalrafen.forms.wizards.addnewitemwizard;

import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import com.zalrafen.R;
import com.zalrafen.classes.ZalrafenDecimal;
import com.zalrafen.forms.wizards.WizardStep;
import com.zalrafen.operations.Helper;

import java.util.ArrayList;

public class AniwChooseTransCodeQtyPrice extends WizardStep {
    private Spinner cboTransCodes;
    private TableRow trTransCodes;
    private TextView tvQuantity;
    private TextView tvPrice;
    private TextView tvHint;

    /**
     * Default unit price for the price field, rebuilt on each setScreen by getUnitPrice.
     */
    private ZalrafenDecimal up;
    /**
     * Group selling price before the bundle children's total is added, set only on the riskugrp
     * fallback path for bundle sets.
     */
    private ZalrafenDecimal bundleSetSuggestedPrice;
    private ArrayList<String> transCodes;
    private String SKU;
    private Bundle[] riskugrp;
    private String SizeA;
    private String SizeB;
    private Bundle[] Sizes;
    /**
     * Zero means no upper limit, because validateScreen checks maxup only when it is above zero;
     * minup works the same way.
     */
    private ZalrafenDecimal maxup;
    private ZalrafenDecimal minup;
    private ArrayAdapter aaTransCodes;

    public AniwChooseTransCodeQtyPrice() {

    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.aniw_choose_trans_code_qty_price;
    }

    @Override
    public void initializeControls(ViewGroup container) {
        cboTransCodes = (Spinner) container.findViewById(R.id.cbo_trans_code);
        trTransCodes = (TableRow) container.findViewById(R.id.tr_trans_code);
        tvQuantity = (TextView) container.findViewById(R.id.aet_quantity);
        tvPrice = (TextView) container.findViewById(R.id.aet_price);
        tvHint = (TextView) container.findViewById(R.id.tv_hint);
    }

    @Override
    public void setScreen() {
        // Builds transCodes, which the emptiness check just below reads.
        getTransCodes();

        if (!transCodes.isEmpty()) {
            aaTransCodes = new ArrayAdapter<String>(getActivity(), R.layout.spinner_entry_left_small, transCodes);
            aaTransCodes.setDropDownViewResource(R.layout.spinner_entry_left_medium);
            cboTransCodes.setAdapter(aaTransCodes);
        } else {
            // With no codes the row is hidden, and getTransCode then returns an empty string
            // instead of reading the spinner.
            trTransCodes.setVisibility(View.GONE);
        }

        getUnitPrice();
        getMaxMinPrice();

        // if the price does not have any decimals add them on - 4 decimal places
        String decimals = ".0000";
        // Pads the fraction to four digits, so "12.5" gives ".5", then ".5000", and a price with
        // no dot gets ".0000".
        if (up.toString().contains(".")) {
            decimals = up.toString().substring(up.toString().indexOf("."));
            while (decimals.length() < 5) {
                decimals += "0";
            }
        }

        String price = up.toString();
        if (price.contains(".")) {
            price = price.substring(0, price.indexOf("."));
        }

        // The text has no "$" yet, so formatPriceText rebuilds it from the digits: "12.5000"
        // becomes digits "125000" and then "$12.5000".
        tvPrice.setText(price + decimals);
        formatPriceText(tvPrice.getText());

        // set default quantity
        tvQuantity.setText("1");

        // The price stays editable only when so.rt_routeadd_pc is true.
        if (!((AniwMain) getActivity()).so.rt_routeadd_pc)
            tvPrice.setEnabled(false);

        // With the default quantity of 1 and the looked-up price, a valid screen is saved and the
        // wizard moves on at once, without waiting for an edit.
        if (validateScreen()) {
            saveResponses();
            ((AniwMain) getActivity()).loadNextStep(getCurrentStep());
        }
    }

    @Override
    public void startEventHandlers() {
        tvQuantity.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An unchanged valid quantity returns early so the later steps are kept. Any other
                // change removes the later steps first, so answers built on the old quantity are
                // dropped before the new ones are saved.
                if (validateScreen()) {
                    if (s.toString().equals(((AniwMain) getActivity()).responseData.recurringQuantity))
                        return;

                    ((AniwMain) getActivity()).removeStepsAfter(getCurrentStep());

                    saveResponses();
                    ((AniwMain) getActivity()).loadNextStep(getCurrentStep());
                } else {
                    ((AniwMain) getActivity()).removeStepsAfter(getCurrentStep());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        tvPrice.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // formatPriceText calls setText, which fires this watcher again, but the rebuilt
                // text matches the accepted form, so the nested call does nothing.
                formatPriceText(s);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public boolean validateScreen() {

        // getRecurringPrice drops the leading "$", so "$12.5000" is compared as "12.5000".
        ZalrafenDecimal priceToCompare = new ZalrafenDecimal(getRecurringPrice());

        // The max check runs first, then the min check, then the empty check. Example: with maxup
        // at 20, a price of "$25.0000" shows the red above-max hint and returns false.
        if (maxup.isGreaterThan(0) && priceToCompare.isGreaterThan(maxup)) {
            tvHint.setVisibility(View.VISIBLE);
            tvHint.setTextColor(Color.RED);
            tvHint.setText("Unit price is above max price of $" + maxup.toString() + ".");
            return false;
        } else if (minup.isGreaterThan(0) && priceToCompare.isLessThan(minup)) {
            tvHint.setVisibility(View.VISIBLE);
            tvHint.setTextColor(Color.RED);
            tvHint.setText("Unit price is below minimum price of $" + minup.toString() + ".");
            return false;
        } else if (tvQuantity.getText().length() == 0 || tvPrice.getText().length() == 0) {
            tvHint.setVisibility(View.VISIBLE);
            tvHint.setTextColor(Color.RED);
            tvHint.setText("Please enter a quantity and price.");
            return false;
        } else {
            tvHint.setVisibility(View.GONE);
            return true;
        }
    }

    @Override
    public void saveResponses() {
        ((AniwMain) getActivity()).responseData.transactionCode = getTransCode();
        ((AniwMain) getActivity()).responseData.recurringQuantity = getRecurringQuantity();
        ((AniwMain) getActivity()).responseData.recurringPrice = getRecurringPrice();
        ((AniwMain) getActivity()).responseData.bundleSetSuggestedPrice = bundleSetSuggestedPrice;
    }

    @Override
    public void clearResponses() {
        // Runs only when an activity is attached; the bundle price is reset to zero rather than
        // left unset.
        if (mainFormActivity != null) {
            ((AniwMain) mainFormActivity).responseData.transactionCode = "";
            ((AniwMain) mainFormActivity).responseData.recurringQuantity = "";
            ((AniwMain) mainFormActivity).responseData.recurringPrice = "";
            ((AniwMain) mainFormActivity).responseData.bundleSetSuggestedPrice = new ZalrafenDecimal(0);
        }
    }

    /**
     * Tries the size-specific price first and falls back to the sku group's selling price. Each
     * value is trimmed and has its single quotes doubled before going into the SQL text.
     */
    private void getUnitPrice() {
        up = new ZalrafenDecimal();
        SKU = ((AniwMain) getActivity()).responseData.sku;
        SizeA = ((AniwMain) getActivity()).responseData.sizeA;
        SizeB = ((AniwMain) getActivity()).responseData.sizeB;
        Cursor curUP = null;
        try {
            // retrieve price by sku group and size
            String query = "SELECT ss_sspr FROM inskusiz WHERE TRIM(ss_skugrup) = '" + SKU.trim().replace("'", "''") + "' " +
                    "AND TRIM(ss_size_a) = '" + SizeA.trim().replace("'", "''") + "' " +
                    " AND TRIM(ss_size_b) = '" + SizeB.trim().replace("'", "''") + "'; ";
            curUP = ((AniwMain) getActivity()).getAdb().rawQuery(query);
            curUP.moveToFirst();
            // A missing or non-positive size price falls through to the group price.
            if (curUP != null && curUP.getCount() > 0 && new ZalrafenDecimal(curUP.getString(0)).isGreaterThan(0)) {
                up = new ZalrafenDecimal(curUP.getString(0));
            } else {
                if (curUP != null)
                    curUP.close();
                // Clearing the reference keeps the finally block from closing this cursor a second
                // time if the next query throws.
                curUP = null;

                // retrieve selling price for the selected sku
                query = "SELECT sg_sspr FROM riskugrp WHERE TRIM(sg_skugrup) = '" + SKU.trim().replace("'", "''") + "';";
                curUP = ((AniwMain) getActivity()).getAdb().rawQuery(query);
                curUP.moveToFirst();
                if (curUP != null && curUP.getCount() > 0) {
                    String sspr = curUP.getString(0);

                    up = new ZalrafenDecimal(sspr);

                    // bundle sets add the children's total to the price
                    if (((AniwMain) getActivity()).responseData.bundleSetChildren.length > 0) {
                        bundleSetSuggestedPrice = new ZalrafenDecimal(up);
                        up.add(((AniwMain) getActivity()).responseData.bundleSetChildrenTotal);
                    }
                } else {
                    // No riskugrp row for the sku gives a price of zero.
                    up = new ZalrafenDecimal(0);
                }
            }
        } catch (Exception ex) {
            // Rethrows so the failure reaches setScreen, while finally still closes the cursor.
            throw ex;
        } finally {
            if (curUP != null)
                curUP.close();
        }
    }

    /**
     * Both limits stay zero, meaning no limit, when riskugrp has no row for the sku.
     */
    private void getMaxMinPrice() {
        maxup = new ZalrafenDecimal(0);
        minup = new ZalrafenDecimal(0);
        SKU = ((AniwMain) getActivity()).responseData.sku;
        Cursor curMaxMin = null;
        try {
            String query = "SELECT sg_max, sg_min FROM riskugrp WHERE TRIM(sg_skugrup) = '" + SKU.trim().replace("'", "''") + "';";
            curMaxMin = ((AniwMain) getActivity()).getAdb().rawQuery(query);
            curMaxMin.moveToFirst();
            if (curMaxMin != null && curMaxMin.getCount() > 0) {
                String max = curMaxMin.getString(0);
                String min = curMaxMin.getString(1);

                maxup = new ZalrafenDecimal(max);
                minup = new ZalrafenDecimal(min);
            }
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (curMaxMin != null)
                curMaxMin.close();
        }
    }

    private void formatPriceText(CharSequence s) {
        // The accepted form is "$", one or more digits, a dot and exactly four digits. Any other
        // text is rebuilt from its digits alone. Leading zeros are cut down to five digits, the
        // text is padded to five, and the dot goes before the last four. "$12.34567" becomes
        // "$123.4567", and "$0.123" becomes "$0.0123".
        if (!s.toString().matches("^\\$(\\d+)(\\.\\d{4})$")) {
            // add leading zeros if length < 5
            String text = s.toString().replaceAll("[^\\d]", ""); // strip out non-numbers
            StringBuilder sb = new StringBuilder(text);
            while (sb.length() > 5 && sb.charAt(0) == '0') {
                sb.deleteCharAt(0);
            }
            while (sb.length() < 5) {
                sb.insert(0, '0');
            }
            sb.insert(sb.length() - 4, '.');
            sb.insert(0, '$');

            // The rebuilt text re-enters the price watcher, where it now matches the accepted form
            // and is left alone.
            tvPrice.setText(sb.toString());
            tvPrice.refreshDrawableState();
            // Keeps the caret at the end, so each typed digit shifts the decimal point: typing "5"
            // after "$12.5000" gives "$12.50005", which is rebuilt as "$125.0005".
            Selection.setSelection((Spannable) tvPrice.getText(), sb.toString().length());
            // Validation and the step reload are skipped while the step is being created.
            // Otherwise this follows the quantity watcher, comparing the price without its "$"
            // against the saved recurringPrice.
            if (!isCreatingStep()) {
                if (validateScreen()) {
                    if (sb.toString().substring(1).equals(((AniwMain) getActivity()).responseData.recurringPrice))
                        return;

                    ((AniwMain) getActivity()).removeStepsAfter(getCurrentStep());

                    saveResponses();
                    ((AniwMain) getActivity()).loadNextStep(getCurrentStep());
                } else {
                    ((AniwMain) getActivity()).removeStepsAfter(getCurrentStep());
                }
            }
        }
    }

    /**
     * Loads rows with tc_sr_ma=1 and tc_future=0. Each entry is the trimmed code passed through
     * Helper.padRight with width 3, then " - ", then the trimmed description.
     */
    private void getTransCodes() {
        transCodes = new ArrayList<String>();
        Cursor curTransCodes = null;

        try {
            // get transaction codes for adding extra items
            curTransCodes = ((AniwMain) getActivity()).getAdb().rawQuery("SELECT tc_code, tc_desc FROM ipctrncd WHERE tc_sr_ma=1 AND tc_future=0;");
            curTransCodes.moveToFirst();
            for (int i = 0; i < curTransCodes.getCount(); i++) {
                String number = curTransCodes.getString(0);
                String description = curTransCodes.getString(1);
                transCodes.add(Helper.padRight(number.trim(), 3) + " - " + description.trim());
                curTransCodes.moveToNext();
            }
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (curTransCodes != null)
                curTransCodes.close();
        }
    }

    private String getTransCode() {
        if (transCodes.isEmpty()) {
            return "";
        }

        String code = cboTransCodes.getSelectedItem().toString();
        // Cuts the text one character before the first "-" and trims it, which leaves the code
        // from an entry built by getTransCodes.
        return code.substring(0, code.indexOf("-") - 1).trim();
    }

    private String getRecurringQuantity() {
        return tvQuantity.getText().toString().trim();
    }

    private String getRecurringPrice() {
        // Drops the first character, the "$" that formatPriceText puts in front.
        return tvPrice.getText().toString().trim().substring(1);
    }
}
