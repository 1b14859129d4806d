/*
 * Settings passed to CustomerSearch and returned by it under the "Options" extra; the defaults
 * show every customer sorted by stop, and Cuid and Duid are filled in only when a customer is
 * picked.
 */
package com.zalrafen.global.CustomerSearch;

import java.io.Serializable;

public class CustomerSearchOptions implements Serializable {
    public boolean ShowPrompt = true;
    public boolean ShowHealthcare = true;
    public boolean ShowNonHealthcare = true;
    public boolean GarmentsOnly = false;
    public boolean ChippedItemsOnly = false;
    public SortOrderOptions SortOrder = SortOrderOptions.STOP;
    public String PromptText = "";
    public int Cuid;                // out value
    public int Duid;                // out value

    public enum SortOrderOptions {
        STOP,
        ACCOUNT_BRANCH_CUSTOMER,
        NAME
    }
}
