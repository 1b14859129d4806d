/*
 * Holds the fields of one work-order line, set once in the constructor and exposed only through
 * getters, with no setters. The values are stored exactly as passed, with no trimming or date
 * formatting, unlike the dates in OpenWorkOrderContainer.
 */
package com.zalrafen.forms.invoiceheader;

public class OpenWorkOrderLineContainer {
    private int workOrder;
    private String sku;
    private int duid;
    private String empl;
    private String sizes;
    private int ItemID;
    private String desc;
    private int qty;
    private String name;
    private String transCode;
    private String transCodeDesc;
    private int qtyAssgn;
    private String comment;

    /**
     * The argument order is the one OpenWorkOrderContainer.addLine passes, and several names
     * change on the way: emp becomes empl, transactionCode becomes transCode, and wo becomes
     * workOrder.
     */
    public OpenWorkOrderLineContainer(int wo, int duid, String emp, String sku, String desc, String sizes, int ItemID, int qty, String name, String transactionCode, String transactionCodeDescription, int qtyAssgn, String comment) {
        this.workOrder = wo;
        this.sku = sku;
        this.duid = duid;
        this.empl = emp;
        this.sizes = sizes;
        this.ItemID = ItemID;
        this.desc = desc;
        this.qty = qty;
        this.name = name;
        this.transCode = transactionCode;
        this.transCodeDesc = transactionCodeDescription;
        this.qtyAssgn = qtyAssgn;
        this.comment = comment;
    }

    public int getWoNumber() {
        return workOrder;
    }

    public String getSku() {
        return sku;
    }

    public int getDuid() {
        return duid;
    }

    /**
     * Returns the empl argument; the separate name argument comes back from getEmployeeName.
     */
    public String getEmp() {
        return empl;
    }

    public String getSizes() {
        return sizes;
    }

    public int getItemID() {
        return ItemID;
    }

    public String getDesc() {
        return desc;
    }

    public int getQuantity() {
        return qty;
    }

    public String getEmployeeName() {
        return name;
    }

    public String getTransactionCode() {
        return transCode;
    }

    public String getTransactionCodeDescription() {
        return transCodeDesc;
    }

    public int getQtyAssgn() {
        return qtyAssgn;
    }

    public String getComment() {
        return comment;
    }
}
