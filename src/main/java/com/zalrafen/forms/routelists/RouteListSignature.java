/*
 * Runs the signature step of a route list in one of two modes, chosen by the list's Status. For
 * Status 2 the screen is read-only: it loads the stored signature image and initials from the
 * RouteLists row and hides Clear. Otherwise a PaintView is placed in the frame to capture a
 * signature. Next checks the required signature and initials, compresses the drawing to JPEG and
 * calls finishList. Previous asks RouteListOperations to step back. The drawing is carried across
 * re-creation through SignatureDataFragment: onDestroy stores the current signature and onCreate
 * passes pView to restoreSignature.
 */
package com.zalrafen.forms.routelists;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrafen.R;
import com.zalrafen.classes.SignatureDataFragment;
import com.zalrafen.operations.Helper;
import com.zalrafen.operations.RouteListOperations;
import com.zalrafen.parents.ZalrafenForm;
import com.zalrafen.parents.PaintView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class RouteListSignature extends ZalrafenForm implements View.OnClickListener {
	
	private SignatureDataFragment dataFragment;
	private Button cmdNext;
	private Button cmdClear;
	private Button cmdPrevious;
	private TextView tvRouteListDescription;
	private TextView tvRouteListProgress;
	private PaintView pView;
	private FrameLayout placeHolder;
	/**
	 * The extras keys here are capitalised (ListInfo, ListCode, ListID), so callers must use
	 * exactly these spellings.
	 */
	private Bundle extras;
	private RouteListOperations rlOps;
	private Bundle ListInfo;
	private EditText txtInitials;
	/**
	 * True only when the list's Status is 2, which makes the whole screen read-only.
	 */
	private boolean viewing;
	
	@Override
	protected void setScreen() {
		extras = getIntent().getExtras();
		ListInfo = extras.getBundle("ListInfo");	
		setContentView(R.layout.route_list_signature);
		viewing = ListInfo.getInt("Status") == 2;
		rlOps = new RouteListOperations(adb);
	}

	@Override
	protected void initializeControls() {
		cmdNext = (Button)findViewById(R.id.cmdNext);
		cmdClear = (Button)findViewById(R.id.cmdClear);		
		cmdPrevious = (Button)findViewById(R.id.cmdPrevious);	
		txtInitials = (EditText)findViewById(R.id.txtInitials);		
		tvRouteListDescription = (TextView)findViewById(R.id.tvRouteListDescription);
		tvRouteListProgress = (TextView)findViewById(R.id.tvRouteListProgress);
		placeHolder = (FrameLayout) findViewById(R.id.flPlaceHolder);
		
		// The drawing surface exists only in edit mode; in viewing mode pView stays null and
		// bindData puts an ImageView in the placeholder instead.
		if(!viewing){
			pView = new PaintView(this, null);
			placeHolder.addView(pView);
		}
	}

	@Override
	protected void startEventHandlers() {
		if (cmdPrevious != null) {
			cmdPrevious.setOnClickListener(this);
		}
		
		if (cmdNext != null) {
			cmdNext.setOnClickListener(this);
		}
		
		// Clear gets no listener in viewing mode, and bindData also hides it.
		if (cmdClear != null && !viewing) {
			cmdClear.setOnClickListener(this);
		}
	}
	
	@Override
	protected void bindData() {
		if (tvRouteListDescription != null) {
			tvRouteListDescription.setText(ListInfo.getString("rl_desc"));
		}
		
		if(tvRouteListProgress != null){
			tvRouteListProgress.setText("Signature"); 
		}	
		
		if(viewing && cmdClear != null){
			cmdClear.setVisibility(View.GONE);
		}
		
	  		
		if(viewing){
			ImageView ivSignature = new ImageView(this);
			byte[] imageData = null;
			String initials ="";
			Cursor c = null;
			try {
				
				// The list is identified by rl_ID from ListInfo, concatenated into the SQL as an
				// int.
				c = adb.rawQuery("SELECT rl_Signature, rl_Initials FROM RouteLists WHERE rl_ID=" + ListInfo.getInt("rl_ID"));
				
				// When no row matches, or the query throws, imageData stays null and initials
				// stays empty.
				if(c.moveToFirst()) {
					imageData = c.getBlob(0);
					initials = c.getString(1);
				}				
			} catch (Exception ex) {} 
			finally {
				if (c != null) {
					c.close();
				}
			}
			
			// A missing or empty blob leaves the image blank. BitmapFactory returns null for bytes
			// it cannot decode, which also gives a blank image.
			if(imageData == null || imageData.length == 0){
				ivSignature.setImageBitmap(null);
			}else{
				Bitmap bmp = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
				ivSignature.setImageBitmap(bmp);				
			}
			placeHolder.addView(ivSignature);
			
			// The initials field only shows the stored value in viewing mode and cannot be edited.
			txtInitials.setEnabled(false);
			txtInitials.setFocusable(false);
			txtInitials.setText(initials);
		}
	}
	
	@Override
	public Object getLastNonConfigurationInstance() {
		// Hands back the current drawing as a bitmap across a configuration change; in viewing
		// mode there is no PaintView, so it returns null.
		if(pView == null){
			return null;
		}else{
			return pView.getBitmap();
		}
	}	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	}	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // Called after the base class setup; pView is null here in viewing mode, because
	    // initializeControls creates it only when editing.
	    dataFragment = SignatureDataFragment.restoreSignature(this, pView);
	}	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Saves the unfinished drawing into the retained fragment only when editing and a fragment
		// exists, so restoreSignature can put it back.
		if(!viewing && dataFragment != null){
			dataFragment.setSignature(pView.getSig(false, false));
		}
		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.cmdNext:
				if (viewing) {
					this.finish();
				} else {
					// A signature is enforced only when both rl_PromptForSignature and
					// rl_SignatureRequired are "1". ListInfo must therefore carry both keys as
					// strings; reading them is skipped only when the pad is already signed.
					if (!pView.IsSigned && ListInfo.getString("rl_PromptForSignature").equals("1") && ListInfo.getString("rl_SignatureRequired").equals("1")) { 
						Helper.showAlert(this, "Accept", "Signature is required");
						return;
					}
					
					String initials = txtInitials.getText().toString();
					// Initials fall under the same two flags; whitespace-only input counts as
					// empty.
					if (initials.trim().equals("") && ListInfo.getString("rl_PromptForSignature").equals("1") && ListInfo.getString("rl_SignatureRequired").equals("1")) {
						Helper.showAlert(this, "Accept", "Initials are required");
						txtInitials.requestFocus();
						return;
						
					}
					
					// An unsigned pad sends null signature data, so optional lists can finish
					// without one.
					byte[] signatureData = null;
					if(pView.IsSigned){
						signatureData = getSignatureData(false);
					}
					
					rlOps.finishList(extras.getString("ListCode"), extras.getInt("ListID"), ListInfo, initials, signatureData);
                    finish();
				}
				break;
			case R.id.cmdClear:
				if (!viewing) {
					pView.clear();
				}
				break;
			case R.id.cmdPrevious:
				// The screen closes only when goToPreviousListItem reports that it is navigating
				// back; otherwise it stays open.
				boolean goingBack = rlOps.goToPreviousListItem(this, extras.getString("ListCode"), extras.getInt("ListID"), Integer.MAX_VALUE, ListInfo);
				if (goingBack) {
					finish();
				}
				break;
		}
	}
	
	/**
	 * Gets the signature bitmap from pView with the caller's flag and true, then compresses it as
	 * JPEG at quality 50. It returns null when there is no bitmap or compression throws
	 * IOException.
	 */
	public byte[] getSignatureData(boolean firstNameLastName){
	    // Get the signature bitmap
		Bitmap signatureBitmap = pView.getSig(firstNameLastName, true);
		byte[] b = null;
				
		// If this really exists
		if (signatureBitmap != null) {
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				signatureBitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
				b = baos.toByteArray();
				baos.close();
			} catch (IOException e) {}	
		}  
		return b;
	}

}
