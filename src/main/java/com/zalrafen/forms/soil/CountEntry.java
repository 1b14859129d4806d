/*
 * A compound counter widget: it inflates the countentry layout into itself and wires two buttons
 * that add or subtract the increment field's value from the count field. Count and increment exist
 * only as text in the two edit fields, and the getters and setters read and write that text.
 * Defaults of 0 and 1 and the click handlers are set only outside the layout editor preview.
 */
package com.zalrafen.forms.soil;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.zalrafen.R;
import com.zalrafen.widgets.ZalrafenEditText;

public class CountEntry extends RelativeLayout {

	private Button btnIncrease, btnDecrease;
	private ZalrafenEditText etCount, etIncrement;

	public CountEntry(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View content = inflater.inflate(R.layout.countentry, this);
		
		btnIncrease = (Button)content.findViewById(R.id.ce_btn_increase);
		btnDecrease = (Button)content.findViewById(R.id.ce_btn_decrease);
		etCount = (ZalrafenEditText)content.findViewById(R.id.ce_et_count);
		etIncrement = (ZalrafenEditText)content.findViewById(R.id.ce_et_increment);
		
		if (!isInEditMode()) {
			
			etCount.setText("0");
			etIncrement.setText("1");
	
			btnIncrease.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					try {
						// Non-numeric text in either field throws and is caught, leaving the count
						// as it was.
						int increment = Integer.parseInt(etIncrement.getText().toString()); 
						int count = Integer.parseInt(etCount.getText().toString());
						count += increment;
						etCount.setText(Integer.toString(count));
					} catch (Exception e) {}
				}
			});
			
			btnDecrease.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					try {
						int increment = Integer.parseInt(etIncrement.getText().toString());
						int count = Integer.parseInt(etCount.getText().toString());
						count -= increment;
						// The count is not taken below zero: count 3 with increment 5 gives -2, so
						// the field keeps 3.
						if (count >= 0)
							etCount.setText(Integer.toString(count));
					} catch (Exception e) {}
				}
			});

		}
		
		etCount.setSelected(false);
		etIncrement.setSelected(false);

	}
	
	/**
	 * Negative values are clamped, e.g. setCount(-4) shows 0.
	 */
	public void setCount(int count) { if (count < 0) count = 0; etCount.setText(Integer.toString(count)); }
	
	/**
	 * Both fields and both buttons are switched together.
	 */
	public void setEnabled(boolean enabled) { 
		etCount.setEnabled(enabled);
		btnIncrease.setEnabled(enabled);
		btnDecrease.setEnabled(enabled);
		etIncrement.setEnabled(enabled);
	}
	
	/**
	 * Blank text reads as 0; anything else is parsed after trimming.
	 */
	public int getCount() { if ( etCount.getText().toString().trim().equals("")) return 0; else return Integer.parseInt(etCount.getText().toString().trim()); }
	
	public void setIncrement(int increment) { if (increment < 0) increment = 0; etIncrement.setText(Integer.toString(increment)); }
	
	public int getIncrement() { if ( etIncrement.getText().toString().trim().equals("")) return 0; else return Integer.parseInt(etIncrement.getText().toString().trim()); }
}
