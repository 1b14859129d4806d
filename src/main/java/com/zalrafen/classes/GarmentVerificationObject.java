/*
 * Holds one garment verification line: invoice data, employee and locker, first and last name, SKU
 * with two size parts and a description, a reason code with its description, and a count. Three
 * constructors fill different subsets of these and leave the rest null or 0. Getters return the
 * fields as stored, except getFullName and getSizeAB, which join two trimmed parts.
 */
package com.zalrafen.classes;

public class GarmentVerificationObject
{
    private String Invoice,
            InvoiceDate,
            Empl,
            Locker,
            FirstName,
            LastName,
            SKU,
            SizeA,
            SizeB,
            SKUDescription,
            ReasonCode,
            ReasonDescription;
    private int Line,
            Count;

    /**
     * Builds a line without invoice data, so getInvoice and getInvoiceDate return null for it.
     */
    public GarmentVerificationObject(int Line, String Empl, String Locker, String FirstName, String LastName, String SKU, String SizeA, String SizeB, String SKUDescription, String ReasonCode, String ReasonDescription, int Count)
    {
        this.Line = Line;
        this.Empl = Empl;
        this.Locker = Locker;
        this.FirstName = FirstName;
        this.LastName = LastName;
        this.SKU = SKU;
        this.SizeA = SizeA;
        this.SizeB = SizeB;
        this.SKUDescription = SKUDescription;
        this.ReasonCode = ReasonCode;
        this.ReasonDescription = ReasonDescription;
        this.Count = Count;
    }

    public GarmentVerificationObject(String Invoice, String InvoiceDate, int Line, String Empl, String Locker, String FirstName, String LastName, String SKU, String SizeA, String SizeB, String SKUDescription, String ReasonCode, String ReasonDescription, int Count)
    {
        this.Invoice = Invoice;
        this.InvoiceDate = InvoiceDate;
        this.Line = Line;
        this.Empl = Empl;
        this.Locker = Locker;
        this.FirstName = FirstName;
        this.LastName = LastName;
        this.SKU = SKU;
        this.SizeA = SizeA;
        this.SizeB = SizeB;
        this.SKUDescription = SKUDescription;
        this.ReasonCode = ReasonCode;
        this.ReasonDescription = ReasonDescription;
        this.Count = Count;
    }

    /**
     * Builds a reason-only entry that leaves every other String null and Line and Count at 0.
     * getFullName and getSizeAB need non-null parts, which this constructor does not set.
     */
    public GarmentVerificationObject(String ReasonCode, String ReasonDescription)
    {
        this.ReasonCode = ReasonCode;
        this.ReasonDescription = ReasonDescription;
    }

    public String getInvoice()
    {
        return this.Invoice;
    }

    public String getInvoiceDate()
    {
        return this.InvoiceDate;
    }

    public int getLine()
    {
        return this.Line;
    }

    public String getEmpl()
    {
        return this.Empl;
    }

    public String getLocker()
    {
        return this.Locker;
    }

    public String getFirstName()
    {
        return this.FirstName;
    }

    public String getLastName()
    {
        return this.LastName;
    }

    public String getFullName()
    {
        // Trims each part and joins them with one space, so " A " and "B  " give "A B"; an empty
        // last name leaves a trailing space.
        return this.FirstName.trim() + " " + this.LastName.trim();
    }

    public String getSKU()
    {
        return this.SKU;
    }

    public String getSizeA()
    {
        return this.SizeA;
    }

    public String getSizeB()
    {
        return this.SizeB;
    }

    public String getSizeAB()
    {
        // Joins the sizes the same way, so " 32" and "30 " give "32 30"; both size parts must be
        // non-null.
        return this.SizeA.trim() + " " + this.SizeB.trim();
    }

    public String getSKUDescription()
    {
        return this.SKUDescription;
    }

    public String getReasonCode()
    {
        return this.ReasonCode;
    }

    public String getReasonDescription()
    {
        return this.ReasonDescription;
    }

    public int getCount()
    {
        return this.Count;
    }
}
