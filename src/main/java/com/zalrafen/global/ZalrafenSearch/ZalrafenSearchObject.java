/*
 * Plain data holder with a getter and setter for each field; fields left unset stay 0, null or
 * false. ZalrafenSearchView shows the item type and value in each row. On selection it returns the
 * value together with the group and child positions and the direct link flag, so those are the
 * fields a caller reads back.
 */
package com.zalrafen.global.ZalrafenSearch;

import java.io.Serializable;

/**
 * One searchable entry passed to ZalrafenSearchView inside an ArrayList extra, which is why it is
 * Serializable. The item value is both the matched text and the text returned on selection.
 */
public class ZalrafenSearchObject implements Serializable
{
    private int originalListPosition;
    /**
     * Group and child positions are returned exactly as they were set; filtering does not change
     * them.
     */
    private int originalListGroupPosition;
    private int originalListChildPosition;
    private String itemType;
    /**
     * Must be non-null wherever the list is filtered, since filtering lowercases it.
     */
    private String itemValue;
    private boolean directLink;

    public int getOriginalListPosition()
    {
        return originalListPosition;
    }

    public int getOriginalListGroupPosition()
    {
        return originalListGroupPosition;
    }

    public int getOriginalListChildPosition()
    {
        return originalListChildPosition;
    }

    public String getItemType()
    {
        return itemType;
    }

    public String getItemValue()
    {
        return itemValue;
    }

    public boolean isDirectLink()
    {
        return directLink;
    }

    public void setOriginalListPosition(int originalListPosition)
    {
        this.originalListPosition = originalListPosition;
    }

    public void setOriginalListGroupPosition(int originalListGroupPosition)
    {
        this.originalListGroupPosition = originalListGroupPosition;
    }

    public void setOriginalListChildPosition(int originalListChildPosition)
    {
        this.originalListChildPosition = originalListChildPosition;
    }

    public void setItemType(String itemType)
    {
        this.itemType = itemType;
    }

    public void setItemValue(String itemValue)
    {
        this.itemValue = itemValue;
    }

    public void setDirectLink(boolean directLink)
    {
        this.directLink = directLink;
    }
}
