/*
 * Holds one row of text values for a GIS list view, with one getter and setter pair for each of
 * six String fields. Every setter reports success as a boolean. The status date setter is the only
 * one that transforms its input before storing it.
 */
package com.zalrafen.forms.inquiry;

import com.zalrafen.operations.Helper;

public class GISListViewRow {
    public String getISLOCK() {
        return lsISLOCK;
    }
    /**
     * Stores the value exactly as given and returns true.
     */
    public boolean setISLOCK(String lsISLOCK) {
        try {
            this.lsISLOCK = lsISLOCK; return true;
        }
        catch (Exception e){return false;}
    }

    public String getISEMPL() {
        return lsISEMPL;
    }
    public boolean setISEMPL(String lsISEMPL) {
        try {
            this.lsISEMPL = lsISEMPL; return true;
        }
        catch (Exception e){return false;}
    }

    public String getISSKU() {
        return lsISSKU;
    }
    public boolean setISSKU(String lsISSKU) {
        try {
            this.lsISSKU = lsISSKU; return true;
        }
        catch (Exception e){return false;}
    }

    public String getISGARM() {
        return lsISGARM;
    }
    public boolean setISGARM(String lsISGARM) {
        try {
            this.lsISGARM = lsISGARM; return true;
        }
        catch (Exception e){return false;}
    }

    public String getISPROC() {
        return lsISPROC;
    }
    public boolean setISPROC(String lsISPROC) {
        try {
            this.lsISPROC = lsISPROC; return true;
        }
        catch (Exception e){return false;}
    }

    public String getISSTAT() {
        return lsISSTAT;
    }
    /**
     * Stores the converted date, not the raw string. If Helper.sqlDateToReadableDate throws, this
     * returns false and the field keeps its previous value.
     */
    public boolean setISSTAT(String lsISSTAT) {
        try {
            this.lsISSTAT = Helper.sqlDateToReadableDate(lsISSTAT); return true;
        }
        catch (Exception e){return false;}
    }

    /**
     * Starts null and stays null until its setter is called, so a getter can return null.
     */
    private String lsISLOCK;
    private String lsISEMPL;
    private String lsISSKU;
    private String lsISGARM;
    private String lsISPROC;
    private String lsISSTAT;
}
