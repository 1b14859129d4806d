/*
 * Holds one scanned RFID tag value and the message recorded with that scan; a row object keeps a
 * list of these, and each one is shown as a child row under its group.
 */
package com.zalrafen.forms.bulkassignment;

public class BulkAssignmentScanObject {
    private String rfID;
    private String scanMessage;

    /**
     * RFID
     */
    public String GetRFID() { return rfID; }
    public Boolean SetRFID(String value) { try { rfID = value; return true; } catch (Exception ex) { return false; } }

    /**
     * Message
     */
    public String GetScanMessage() { return scanMessage; }
    public Boolean SetScanMessage(String value) { try { scanMessage = value; return true; } catch (Exception ex) { return false; } }
    
    public BulkAssignmentScanObject(String rfid, String message) {
        this.rfID = rfid;
        this.scanMessage = message;
    }


}
