/*
 * Shows one note passed in the launching intent's "Note" extra: setScreen reads it before the
 * layout is set, and bindData puts it into in_tv_note when that view exists.
 */
package com.zalrafen.forms.invoicedetail;

import android.os.Bundle;
import android.widget.TextView;

import com.zalrafen.R;
import com.zalrafen.parents.ZalrafenForm;

public class InstallNotes extends ZalrafenForm {
	private String note;
	private TextView tvNote;
		
	@Override
	protected void startEventHandlers() { 
		
	}

	@Override
	protected void setScreen() {		
		Bundle bndl = getIntent().getExtras();
		note = bndl.getString("Note");
		setContentView(R.layout.installnotes);		
	}

	@Override
	protected void initializeControls() {
		tvNote = (TextView) findViewById(R.id.in_tv_note);
	}

	@Override
	protected void bindData() {
		if (tvNote != null)
			tvNote.setText(note);
	}
}
