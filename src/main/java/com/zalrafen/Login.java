/*
 * Lets one of the route's users sign in before the app's start-up checks run. bindData fills the
 * user spinner from the RouteUsers extra, and onClick checks the typed password against that
 * user's row in amRouteUsers. On a match it opens EnforceAppRequirements with the Branch, Route
 * and URL it received plus an AllowConnect flag read from the same row, and closes itself.
 */
package com.zalrafen;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.zalrafen.operations.Helper;
import com.zalrafen.parents.ZalrafenForm;

public class Login extends ZalrafenForm implements View.OnClickListener
{
	private int Branch;
	private int Route;
	private String URL;
	private String[] routeUsers;
	private Spinner cboUser;
	private EditText txtPass;
	private Button cmdLogin;

	@Override
	protected void setScreen()
	{
		setContentView(R.layout.login);
	}

	@Override
	protected void initializeControls()
	{
		this.cboUser = (Spinner) findViewById(R.id.cboUser);
		this.txtPass = (EditText) findViewById(R.id.txtPass);
		this.cmdLogin = (Button) findViewById(R.id.cmdLogin);
	}

	@Override
	protected void startEventHandlers()
	{
		this.cmdLogin.setOnClickListener(this);
	}

	@Override
	protected void bindData()
	{
		Bundle extras = getIntent().getExtras();
		this.Branch = extras.getInt("Branch");
		this.Route = extras.getInt("Route");
		this.URL = extras.getString("URL");
		this.routeUsers = extras.getStringArray("RouteUsers");
		// The spinner shows the names passed in RouteUsers, in the same order.
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, R.layout.spinner_entry, this.routeUsers);
		spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_entry);
		this.cboUser.setAdapter(spinnerArrayAdapter);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.cmdLogin:
				String User = (String)this.cboUser.getSelectedItem();
				if (User == null)
				{
					Helper.showAlert(this, "Route Suite", "Please select a user");
					this.cboUser.requestFocus();
					return;
				}
				String Password = this.txtPass.getText().toString();
				Cursor c = null;
				// Both flags stay false when no row matches the user, which is then reported as an
				// invalid password.
				boolean Valid = false;
				boolean AllowConnect = false;
				try
				{
					c = this.adb.rawQuery("SELECT ru_password, ru_SQL FROM amRouteUsers WHERE ru_user='" + Helper.aq(User) + "';");
					if (c.moveToFirst())
					{
						// Case and surrounding spaces are ignored on both sides, so " Secret "
						// matches a stored "secret".
						Valid = (Password.toLowerCase().trim().equals(c.getString(0).toLowerCase().trim()));
						// Connecting is allowed only when ru_SQL holds 1; any other value passes
						// false.
						AllowConnect = (c.getInt(1) == 1);
					}
				}
				catch (Exception ex)
				{
					// The cursor is closed here as well because the return below skips the close
					// after the try.
					if (c != null)
						c.close();
					Helper.showAlert(this, "Route Suite", "Unable to verify password: " + ex.getMessage());
					return;
				}
				if (c != null)
					c.close();
				if (!Valid)
				{
					Helper.showAlert(this, "Route Suite", "Invalid password");
					this.txtPass.requestFocus();
					return;
				}
				Intent intent = new Intent(Login.this, EnforceAppRequirements.class);
				intent.putExtra("Branch", Branch);
				intent.putExtra("Route", Route);
				intent.putExtra("URL", URL);
				intent.putExtra("AllowConnect", AllowConnect);
				startActivity(intent);
				finish();
				break;
		}
	}
}
