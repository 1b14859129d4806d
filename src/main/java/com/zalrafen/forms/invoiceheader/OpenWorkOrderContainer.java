/*
 * Holds one work order's number and two dates, and collects its lines in the order they are added.
 * Both dates are converted to readable form once, in the constructor, so the getters return
 * formatted text and never the raw SQL value.
 */
package com.zalrafen.forms.invoiceheader;

import com.zalrafen.operations.Helper;

import java.util.ArrayList;

public class OpenWorkOrderContainer {
    private int wo;
    private String woDate;
    private String woDeliveryDate;

    private ArrayList<OpenWorkOrderLineContainer> lineData;

    public OpenWorkOrderContainer(int wo, String woDate, String woDeliveryDate) {
        this.wo = wo;
        this.woDate = Helper.sqlDateToReadableDate(woDate);
        this.woDeliveryDate = Helper.sqlDateToReadableDate(woDeliveryDate);

        lineData = new ArrayList<>();
    }

    public int getWoNumber() {
        return wo;
    }

    public String getWoDate() {
        return woDate;
    }

    public String getWoDeliveryDate() {
        return woDeliveryDate;
    }

    /**
     * Builds the line container from the arguments as given; the wo passed here is stored on the
     * line separately from this container's own number.
     */
    public void addLine(int wo, int duid, String emp, String sku, String desc, String sizes, int ItemID, int qty, String name, String transactionCode, String transactionCodeDescription, int qtyAssgn, String comment) {
        lineData.add(new OpenWorkOrderLineContainer(wo, duid, emp, sku, desc, sizes, ItemID, qty, name, transactionCode, transactionCodeDescription, qtyAssgn, comment));
    }

    public OpenWorkOrderLineContainer[] getLineData() {
        // Each call returns a new array in insertion order, so changing the array leaves lineData
        // unchanged.
        return lineData.toArray(new OpenWorkOrderLineContainer[lineData.size()]);
    }
}
