/*
 * Carries the search keys and display flags into GarmentSearch through the "Options" extra and the
 * results back out. The screen reads the keys and flags to build its header and query, clears any
 * Show flag whose lookup finds nothing, and fills selectedGarments. The string keys must not be
 * null, since the screen trims them.
 */
package com.zalrafen.global.GarmentSearch;

import com.zalrafen.classes.GarmisRecord;

import java.io.Serializable;

public class GarmentSearchOptions implements Serializable {
    public boolean ShowPrompt;
    public boolean ShowCustomer;
    public boolean ShowWearer;
    public boolean ShowItem;
    public boolean SelectMultiple;
    public boolean MustHaveRFID;
    public boolean MustHaveBarcode;
    public boolean IncludeGarmsWithExistingReplacements;
    public boolean AllowedReplacementsOnly;
    public boolean IncludeDiscontinued;
    public boolean IncludeCancelled;

    public int Cuid;
    public int Duid;
    public String Empl;
    public String SKU;
    public String SizeA;
    public String SizeB;
    public int ItemID;
    public SortOrderOptions SortOrder;
    public String PromptText;

    /**
     * If set on input, matching rows start checked; on an OK result it holds the chosen records.
     */
    public GarmisRecord[] selectedGarments;

    /**
     * Defaults show every header part, allow a single selection, require no RFID or barcode,
     * include every garment and sort by barcode; an empty prompt means default text.
     */
    public GarmentSearchOptions(int cuid, int duid, String empl, String sku, String sizeA, String sizeB, int itemID){
        ShowPrompt = true;
        ShowCustomer = true;
        ShowWearer = true;
        ShowItem = true;
        SelectMultiple = false;
        MustHaveRFID = false;
        MustHaveBarcode = false;
        IncludeGarmsWithExistingReplacements = true;
        AllowedReplacementsOnly = false;
        IncludeDiscontinued = true;
        IncludeCancelled = true;
        SortOrder = SortOrderOptions.GARMENT;
        PromptText = "";

        Cuid = cuid;
        Duid = duid;
        Empl = empl;
        SKU = sku;
        SizeA = sizeA;
        SizeB = sizeB;
        ItemID = itemID;
    }

    public enum SortOrderOptions {
        GARMENT,
        RFID,
        STATUS_DATE,
        STATUS_DATE_DESC
    }
}
