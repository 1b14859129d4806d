/*
 * Password prompt that loads the expected password from the first amPlant row and finishes with
 * RESULT_OK when the typed text matches it, ignoring case and surrounding spaces. Cancel and Back
 * both hide the keyboard and finish with RESULT_CANCELED. A wrong entry keeps the screen open with
 * the text selected for retyping.
 */
package com.zalrafen.forms.connect;

import android.app.Activity;
import android.database.Cursor;
import android.view.View;
import android.widget.Button;

import com.zalrafen.R;
import com.zalrafen.operations.Helper;
import com.zalrafen.parents.ZalrafenForm;
import com.zalrafen.widgets.ZalrafenEditText;

public class RetrievePassword extends ZalrafenForm implements View.OnClickListener {

	private ZalrafenEditText txtRetrievePassword;
	private Button cmdOK;
	private Button cmdCancel;
	private String RetrievePassword;
	
	@Override
	protected void setScreen() {
		setContentView(R.layout.retrievepassword);
	}

	@Override
	protected void initializeControls() {
		txtRetrievePassword = (ZalrafenEditText) findViewById(R.id.txtRetrievePassword);
		cmdOK = (Button) findViewById(R.id.cmdOk);
		cmdCancel = (Button) findViewById(R.id.cmdCancel);
	}

	@Override
	protected void startEventHandlers() 
	{
		cmdOK.setOnClickListener(this);
		cmdCancel.setOnClickListener(this);		
	}

	@Override
	protected void bindData() 
	{
		Cursor c = null;
		try
		{
			// Starts empty, so a failed query, an empty table or a null column all leave an empty
			// expected password, which then matches blank input.
			RetrievePassword = "";
			c = adb.rawQuery("SELECT mp_RetrievePassword FROM amPlant");
			if (c.getCount() > 0)
			{
				c.moveToFirst();
				RetrievePassword = c.getString(0);
				if (RetrievePassword == null)
					RetrievePassword = "";
			}					
		}
		catch (Exception e)
		{
			
		}
		finally
		{
			if (c != null)
				c.close();
		}
	}

	@Override
	public void onClick(View view) 
	{
		int id = view.getId();
		if (id == R.id.cmdOk)
		{
			Helper.hideSoftKeyboard2(this, txtRetrievePassword);
			String s = txtRetrievePassword.getText().toString().trim().toLowerCase();
			if (s == null)
				s = "";
			
			// Both sides are trimmed and lowercased, so " Abc" matches "abc".
			if (RetrievePassword.trim().toLowerCase().equals(s))
			{
				setResult(Activity.RESULT_OK);
				finish();
			}
			else
			{
				Helper.showAlert(this, "Zalrafen Mobile","Invalid password");
				txtRetrievePassword.requestFocus();
				txtRetrievePassword.selectAll();
			}
		}
		else if (id == R.id.cmdCancel)
		{
			Helper.hideSoftKeyboard2(this, txtRetrievePassword);
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
		
	}

	@Override
	protected boolean handleOnBackPressed() 
	{
		Helper.hideSoftKeyboard2(this, txtRetrievePassword);
		setResult(Activity.RESULT_CANCELED);
		finish();
		return true;
	}
}
