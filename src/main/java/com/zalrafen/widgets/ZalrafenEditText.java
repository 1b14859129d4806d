/*
 * An EditText that can select all of its text on click or focus, set from XML attributes or the
 * setters. It keeps its own click and focus listeners on the superclass and forwards to the
 * listeners callers register, so the select-all runs first. A disabled field gets a shared input
 * filter that blocks typing, yet programmatic setText still goes through. A listener can take the
 * Back key before the input method sees it, and the text can be read as an int, a double or a
 * ZalrafenDecimal, falling back to zero or an empty value when it doesn't parse.
 */
package com.zalrafen.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zalrafen.R;
import com.zalrafen.classes.ZalrafenDecimal;

import java.util.ArrayList;

public class ZalrafenEditText extends EditText {

    private boolean selectAllOnClick = false;
    private boolean selectAllOnFocus = false;

    private View.OnClickListener lOnClick;
    private View.OnFocusChangeListener lOnFocus;

    /**
     * Static, so every instance shares one filter object and its isEnabled flag.
     */
    private static final ZalrafenEditText.InputFilterNoEdit ifNoEdit = new ZalrafenEditText.InputFilterNoEdit();
    private ZalrafenEditText.OnBackPressedListener backPressedL;

    public ZalrafenEditText(Context context) {
        super(context);
        init(null);
    }

    public ZalrafenEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public ZalrafenEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        if (attrs != null) {
            // Indexes 0 and 1 must follow the attribute order of the ZalrafenEditText styleable.
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ZalrafenEditText);
            selectAllOnClick = a.getBoolean(0, false);
            selectAllOnFocus = a.getBoolean(1, false);
            a.recycle();
        }

        // The internal listener is installed on the superclass directly, since this class's
        // setOnClickListener only stores the caller's listener.
        super.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectAllOnClick) {
                    selectAll();
                }

                if (lOnClick != null) {
                    // The caller's listener receives this view, the same view the click was on.
                    lOnClick.onClick(ZalrafenEditText.this);
                }
            }
        });

        super.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Select-all runs only when focus is gained, not when it is lost.
                if (hasFocus && selectAllOnFocus) {
                    selectAll();
                }

                if (lOnFocus != null) {
                    lOnFocus.onFocusChange(ZalrafenEditText.this, hasFocus);
                }
            }
        });
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        // Stored rather than passed to the superclass, so the internal listener stays in place and
        // forwards to this one; null stops the forwarding.
        lOnClick = l;
    }

    @Override
    public void setOnFocusChangeListener(View.OnFocusChangeListener l) {
        lOnFocus = l;
    }

    public void setSelectAllOnClick(boolean selectAllOnClick) {
        this.selectAllOnClick = selectAllOnClick;
    }

    @Override
    public void setSelectAllOnFocus(boolean selectAllOnFocus) {
        this.selectAllOnFocus = selectAllOnFocus;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The superclass is updated first, so isEnabled already holds the new state when filters
        // are changed.
        if (enabled) {
            removeNoEditFilter();
        } else {
            addNoEditFilter();
        }
    }

    private void removeNoEditFilter() {
        ArrayList<InputFilter> arrayList = new ArrayList<>();
        InputFilter[] tempFilters = getFilters();
        for(int index = 0; index < tempFilters.length; index ++) {
            // Matches by exact class, so every InputFilterNoEdit is removed and all other filters
            // keep their order; for example [LengthFilter, ifNoEdit] becomes [LengthFilter].
            if( ! tempFilters[index].getClass().equals(InputFilterNoEdit.class)) {
                arrayList.add(tempFilters[index]);
            }
        }
        int size = arrayList.size();
        InputFilter[] newFilters = new InputFilter[size];
        if(size > 0) {
            newFilters = arrayList.toArray(newFilters);
        }

        // Calls the superclass directly, skipping this class's setFilters, which would add the
        // filter back while disabled.
        super.setFilters(newFilters);
    }

    private void addNoEditFilter() {
        InputFilter[] tempFilters = getFilters();
        ArrayList<InputFilter> arrayList = new ArrayList<>();
        boolean filterAdd = true;
        for(int index = 0; index < tempFilters.length; index ++) {
            // The filter is appended only if none is present, so disabling twice leaves
            // [LengthFilter, ifNoEdit] unchanged.
            if( tempFilters[index].getClass().equals(InputFilterNoEdit.class)) {
                filterAdd = false;
            }
            arrayList.add(tempFilters[index]);
        }
        if(filterAdd) {
            arrayList.add(ifNoEdit);
        }

        InputFilter[] newArray = new InputFilter[arrayList.size()];

        super.setFilters(arrayList.toArray(newArray));
    }

    @Override
    public void setFilters(InputFilter[] filters) {
        super.setFilters(filters);
        // A disabled field gets the no-edit filter back after callers replace the filter array.
        if(! isEnabled()) {
            addNoEditFilter();
        }
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        if (! isEnabled()) {
            // Blocking is paused for the length of the superclass call so code can still set text
            // on a disabled field, then switched back on.
            ifNoEdit.isEnabled = false;
        }
        super.setText(text, type);
        if (! isEnabled()) {
            ifNoEdit.isEnabled = true;
        }
    }

    public void setOnBackPressedListener(ZalrafenEditText.OnBackPressedListener l) {
        backPressedL = l;
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        // Only the up event reaches the listener, so it runs once per press.
        // Returning true consumes the key.
        if (KeyEvent.KEYCODE_BACK == event.getKeyCode() && event.getAction() == KeyEvent.ACTION_UP) {
            if (backPressedL != null && backPressedL.backPressed()) {
                return true;
            }
        }

        // With no listener, or when it returns false, the key goes on to the normal handling.
        return super.dispatchKeyEventPreIme(event);
    }

    public int getIntValue() {
        try {
            // Empty text, decimals such as "12.5", or values beyond int range all return 0.
            return Integer.parseInt(this.getText().toString());
        } catch (Exception e) {
            return 0;
        }
    }

    public double getDoubleValue() {
        try {
            // For example "12.5" gives 12.5 and "abc" gives 0.0.
            return Double.parseDouble(this.getText().toString());
        } catch (Exception e) {
            return 0D;
        }
    }

    /**
     * If setValue throws, the new ZalrafenDecimal is returned as constructed.
     */
    public ZalrafenDecimal getZalrafenDecimalValue() {
        ZalrafenDecimal dec = new ZalrafenDecimal();
        try {
            dec.setValue(this.getText().toString());
        } catch (Exception e) {
        }

        return dec;
    }

    public static abstract class OnBackPressedListener {
        /**
         * Returning true consumes the Back key.
         */
        public abstract boolean backPressed();
    }

    private static class InputFilterNoEdit implements InputFilter {
        public boolean isEnabled = true;

        /**
         * Returning null accepts the change, while returning the replaced part of dest puts the
         * old text back. For example typing at the cursor gives dstart equal to dend, so an empty
         * string is returned and nothing is inserted.
         */
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            if (! isEnabled) {
                return null; // keep original
            } else {
                // prevent change
                return dest.subSequence(dstart, dend);
            }
        }
    }
}
