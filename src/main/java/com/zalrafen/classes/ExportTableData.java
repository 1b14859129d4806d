/*
 * Pairs a JSON array of columns with a JSON array of data, both created empty.
 */
package com.zalrafen.classes;

import org.json.JSONArray;

public class ExportTableData
{
    public JSONArray columns, data;

    public ExportTableData()
    {
        columns = new JSONArray();
        data = new JSONArray();
    }
}
