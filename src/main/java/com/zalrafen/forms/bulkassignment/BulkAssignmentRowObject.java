package com.zalrafen.forms.bulkassignment;

import com.zalrafen.operations.Helper;

import java.util.ArrayList;

/**
 * One SKU and size line, holding the quantity needed and the RFIDs scanned against it.
 */
public class BulkAssignmentRowObject {
    private String sku;
    private String sizeA;
    private String sizeB;
    private String description;
    private int qtyNeeded;

    /**
     * Created empty in the constructor and never reassigned, so GetQtyScanned and the lookups
     * never see a null list.
     */
    private ArrayList<BulkAssignmentScanObject> scannedRFIDs;

    /**
     * SKU
     */
    public String GetSKU() { return sku; }
    public Boolean SetSKU(String value) { try { sku = value; return true; } catch (Exception ex) { return false; } }

    /**
     * Size A
     */
    public String GetSizeA() { return sizeA; }
    public Boolean SetSizeA(String value) { try { sizeA = value; return true; } catch (Exception ex) { return false; } }

    /**
     * Size B
     */
    public String GetSizeB() { return sizeB; }
    public Boolean SetSizeB(String value) { try { sizeB = value; return true; } catch (Exception ex) { return false; } }

    /**
     * Description
     */
    public String GetDescription() { return description; }
    public Boolean SetDescription(String value) { try { description = value; return true; } catch (Exception ex) { return false; } }

    /**
     * Quantity Needed
     */
    public int GetQtyNeeded() { return qtyNeeded; }
    public Boolean SetQtyNeeded(int value) { try { qtyNeeded = value; return true; } catch (Exception ex) { return false; } }

    /**
     * Quantity Scanned
     *
     * Note: This is a read only property - its only value is derived from ScannedRFIDs' size
     */
    public int GetQtyScanned() { return scannedRFIDs.size(); }

    /**
     * Collection of scanned RFIDs used to determine how many have actually been scanned
     */
    public ArrayList<BulkAssignmentScanObject> GetScannedRFIDs() { return scannedRFIDs; }

    /**
     * Given a string containing an RFID, return a matching RFID record from the collection
     * of saved RFIDs
     * @param searchText - RFID value to search on
     * @return - Matching RFID record or null if not found
     */
    public BulkAssignmentScanObject GetScannedRFID(String searchText) {
        for (BulkAssignmentScanObject i : scannedRFIDs) {
            // This is an exact match. Stored values have already gone through
            // Helper.padLeft(item,24), so searchText must be in that same form to match.
            if (i.GetRFID().equals(searchText)) return i;
        }

        // AddScannedRFID does not check for duplicates, so only the first equal RFID is returned.
        return null;
    }

    /**
     * Add scanned RFID to the collection of scanned RFIDs
     * @param item - RFID to add
     * @param message - scan message to keep with the RFID
     * @return - Returns Boolean indicating success or failure
     */
    public Boolean AddScannedRFID(String item, String message) {
        try {
            // The RFID is stored padded with Helper.padLeft to 24. Searches and removals compare
            // against this padded form.
            scannedRFIDs.add(new BulkAssignmentScanObject(Helper.padLeft(item,24), message));
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }

    /**
     * Remove scanned RFID from the list
     * @param item - RFID to remove
     * @return - Returns Boolean indicating success or failure
     */
    public Boolean RemoveScannedRFID(String item) {
        try {
            BulkAssignmentScanObject rfid = GetScannedRFID(item);

            if (rfid != null) {
                // Removes only the first matching entry. Returns false when nothing matches or an
                // exception is caught.
                return scannedRFIDs.remove(rfid);
            }
        }
        catch (Exception ex) {
            return false;
        }

        return false;
    }


    public BulkAssignmentRowObject() {
        scannedRFIDs = new ArrayList<BulkAssignmentScanObject>();
    }
}
