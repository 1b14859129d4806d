/*
 * Holds settings grouped by program and item, each stored as a type tag and a string value, and
 * converts them to and from one delimited string. Records are separated by '\r', and each record's
 * four fields by '\n': program, item, type and value. The setters choose the type tag from the
 * Java value's class. The getters return a caller-supplied default when the program or item is
 * absent, and otherwise parse the stored text.
 */
package com.zalrafen.classes;

import android.os.Bundle;

import com.zalrafen.operations.Helper;

import java.util.Calendar;

public class DesignerProgramSettings {

    /**
     * Maps a program name to a Bundle that maps an item name to a two-element array of type tag
     * and value.
     */
    private Bundle Programs = new Bundle();

    public DesignerProgramSettings() {
    }

    public DesignerProgramSettings(String _string_data) {
        ApplySettings(_string_data);
    }

    /**
     * Any existing settings are replaced. Example: "Sales\nMaxQty\nSystem.Int32\n5" stores item
     * MaxQty under Sales with type System.Int32 and value "5". Blank records are skipped. A
     * repeated program and item keeps the last value. A record with fewer than four fields throws
     * ArrayIndexOutOfBoundsException.
     */
    public void ApplySettings(String string_data) {
        Programs.clear();

        String[] all_programs = string_data.split(Character.toString('\r'));
        for (String data_program:all_programs)
            if (!data_program.trim().equals("")) {
                // The -1 limit keeps trailing empty fields, so an empty value still yields four
                // fields.
                String[] _data = data_program.split(Character.toString('\n'), -1);
                Bundle _program = Programs.getBundle(_data[0]);
                if (_program == null)
                    _program = new Bundle();
                _program.putStringArray(_data[1], new String[] { _data[2], _data[3] });
                Programs.putBundle(_data[0], _program);
            }
    }

    /**
     * Produces the format ApplySettings reads, but in the Bundle key-set order, which need not
     * match the input order. Values must not contain '\r' or '\n', or the records will split
     * wrongly when read back.
     */
    public String BuildSettingsString() {
        StringBuilder _data_string = new StringBuilder("");
        for(String _program_key: Programs.keySet()) {
            Bundle _program = Programs.getBundle(_program_key);
            for(String _program_item_key: _program.keySet()) {
                String[] _item = _program.getStringArray(_program_item_key);
                _data_string.append(_program_key);
                _data_string.append('\n');
                _data_string.append(_program_item_key);
                _data_string.append('\n');
                _data_string.append(_item[0]);
                _data_string.append('\n');
                _data_string.append(_item[1]);
                _data_string.append('\r');
            }
        }

        // Drops the separator after the last record; an empty map gives an empty string.
        if (_data_string.length()>0) {
            if (_data_string.charAt(_data_string.length() - 1) == '\r')
                _data_string.deleteCharAt(_data_string.length() - 1);
        }

        return _data_string.toString();
    }

    /**
     * The type tag comes from the value's class. A value of any other class leaves an existing
     * item's tag and value as they were.
     */
    public void SetProgramValue(String _program_name, String _item_name, Object _value) {
        Bundle _program = Programs.getBundle(_program_name);
        if (_program==null)
            _program = new Bundle();
        String[] _item = _program.getStringArray(_item_name);
        if (_item == null)
            _item = new String[2];

        if (_value instanceof Boolean) {
            _item[0] = "System.Boolean";
            _item[1] = (Boolean)_value ? "True" : "False";
        } else if (_value instanceof Integer) {
            _item[0] = "System.Int32";
            _item[1] = Integer.toString((Integer)_value);
        } else if (_value instanceof Byte) {
            _item[0] = "System.Byte";
            _item[1] = Byte.toString((Byte)_value);
        } else if (_value instanceof ZalrafenDecimal) {
            _item[0] = "System.Decimal";
            _item[1] = _value.toString();
        } else if (_value instanceof Double) {
            // Doubles are stored as decimals, so they read back as ZalrafenDecimal.
            _item[0] = "System.Decimal";
            _item[1] = new ZalrafenDecimal(_value).toString();
        } else if (_value instanceof Calendar) {
            _item[0] = "System.DateTime";
            // Dates are stored as text in Helper.formatDate style 3 and read back with
            // Helper.ParseDateTime.
            _item[1] = Helper.formatDate((Calendar) _value, 3);
        } else if (_value instanceof String) {
            _item[0] = "System.String";
            _item[1] = (String)_value;
        }

        _program.putStringArray(_item_name, _item);
        Programs.putBundle(_program_name, _program);
    }

    /**
     * Stores the text unchecked as a DateTime, so it must be in a form Helper.ParseDateTime
     * accepts when read.
     */
    public void SetProgramValueDateString(String _program_name, String _item_name, String _value) {
        Bundle _program = Programs.getBundle(_program_name);
        if (_program==null)
            _program = new Bundle();
        String[] _item = _program.getStringArray(_item_name);
        if (_item == null)
            _item = new String[2];

        _item[0] = "System.DateTime";
        _item[1] = _value;

        _program.putStringArray(_item_name, _item);
        Programs.putBundle(_program_name, _program);
    }

    /**
     * The default is returned only when the program or item is missing; a stored value that fails
     * to parse throws. Booleans are true only for "1" or "true" in any case. Int16 reads as int
     * and Double as ZalrafenDecimal.
     */
    public Object GetProgramValue(String _program_name, String _item_name, Object _default_object) {
        Bundle _program = Programs.getBundle(_program_name);
        if (_program == null)
            return _default_object;
        String[] _item = _program.getStringArray(_item_name);
        if (_item == null || _item.length < 2)
            return _default_object;

        if (_item[0].equals("System.Boolean")) {
            return Helper.InList(_item[1].toLowerCase(), "1", "true");
        } else if (_item[0].equals("System.Byte")) {
            return Byte.parseByte(_item[1]);
        } else if (Helper.InList(_item[0], "System.Int32", "System.Int16")) {
            return Integer.parseInt(_item[1]);
        } else if (Helper.InList(_item[0], "System.Decimal", "System.Double")) {
            return new ZalrafenDecimal(_item[1]);
        } else if (_item[0].equals("System.DateTime")) {
            return Helper.ParseDateTime(_item[1]);
        } else {
            return _item[1]; //return string by default
        }
    }

    /**
     * Ignores the type tag; only "1" or "true", in any case, read as true.
     */
    public boolean GetProgramValueBoolean(String _program_name, String _item_name, boolean _default_value) {
        Bundle _program = Programs.getBundle(_program_name);
        if (_program == null)
            return _default_value;

        String[] _item = _program.getStringArray(_item_name);
        if (_item == null || _item.length < 2)
            return _default_value;
        else
            return Helper.InList(_item[1].toLowerCase(), "1", "true");
    }

    /**
     * The default is used only when the program or item is missing. Stored text that is not an
     * integer, such as "True", throws NumberFormatException.
     */
    public int GetProgramValueInt(String _program_name, String _item_name, int _default_value) {
        Bundle _program = Programs.getBundle(_program_name);
        if (_program == null)
            return _default_value;

        String[] _item = _program.getStringArray(_item_name);
        if (_item == null || _item.length < 2)
            return _default_value;

        return Integer.parseInt(_item[1]);
    }

    public byte GetProgramValueByte(String _program_name, String _item_name, byte _default_value) {
        Bundle _program = Programs.getBundle(_program_name);
        if (_program == null)
            return _default_value;

        String[] _item = _program.getStringArray(_item_name);
        if (_item == null || _item.length < 2)
            return _default_value;

        return Byte.parseByte(_item[1]);
    }

    /**
     * The stored text is parsed whatever its type tag, so a non-numeric value may fail here.
     */
    public ZalrafenDecimal GetProgramValueDecimal(String _program_name, String _item_name, ZalrafenDecimal _default_value) {
        Bundle _program = Programs.getBundle(_program_name);
        if (_program == null)
            return _default_value;

        String[] _item = _program.getStringArray(_item_name);
        if (_item == null || _item.length < 2)
            return _default_value;

        return new ZalrafenDecimal(_item[1]);
    }

    public Calendar GetProgramValueDate(String _program_name, String _item_name, Calendar _default_value) {
        Bundle _program = Programs.getBundle(_program_name);
        if (_program == null)
            return _default_value;

        String[] _item = _program.getStringArray(_item_name);
        if (_item == null || _item.length < 2)
            return _default_value;

        return Helper.ParseDateTime(_item[1]);
    }

    public String GetProgramValueString(String _program_name, String _item_name, String _default_value) {
        Bundle _program = Programs.getBundle(_program_name);
        if (_program == null)
            return _default_value;

        String[] _item = _program.getStringArray(_item_name);
        if (_item == null || _item.length < 2)
            return _default_value;

        return _item[1];
    }
}
