/*
 * Holds invoice-level totals in two parallel sets, the actual figures and the prebill figures,
 * each with a subtotal, tax, GST and total. All eight start at zero, so none is null on a new
 * object.
 */
package com.zalrafen.classes;

public class InvoiceTotal {
    public ZalrafenDecimal ActualTotal;
    public ZalrafenDecimal ActualGST;
    public ZalrafenDecimal ActualTax;
    public ZalrafenDecimal ActualSubtotal;

    public ZalrafenDecimal PrebillTotal;
    public ZalrafenDecimal PrebillGST;
    public ZalrafenDecimal PrebillTax;
    public ZalrafenDecimal PrebillSubtotal;

    public InvoiceTotal() {
        this.PrebillSubtotal = new ZalrafenDecimal(0);
        this.ActualSubtotal = new ZalrafenDecimal(0);
        this.PrebillTax = new ZalrafenDecimal(0);
        this.ActualTax = new ZalrafenDecimal(0);
        this.PrebillGST = new ZalrafenDecimal(0);
        this.ActualGST = new ZalrafenDecimal(0);
        this.PrebillTotal = new ZalrafenDecimal(0);
        this.ActualTotal = new ZalrafenDecimal(0);
    }
}
