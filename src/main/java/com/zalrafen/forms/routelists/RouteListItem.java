/*
 * Shows one route-list item as a question screen and stores its answer. setScreen reads the item
 * definition from MobileRouteListItems and any saved answer from RouteListItems, then inflates a
 * layout chosen by the item's numeric prompt type. initializeControls builds the matching widgets,
 * startEventHandlers wires the buttons and swipes, and bindData fills the widgets and locks them
 * when the list's Status is 2. Moving forward needs validateEntry to pass with alerts, while
 * moving back or pressing Back saves only an answer that validates silently. saveResponse inserts
 * or updates the row keyed by list ID and item number, and the move is then handed to
 * RouteListOperations.
 */
package com.zalrafen.forms.routelists;

import android.content.ContentValues;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.zalrafen.R;
import com.zalrafen.classes.ZalrafenMenuItem;
import com.zalrafen.classes.SignatureDataFragment;
import com.zalrafen.operations.Helper;
import com.zalrafen.operations.RouteListOperations;
import com.zalrafen.parents.ZalrafenForm;
import com.zalrafen.parents.ZalrafenMenu;
import com.zalrafen.parents.PaintView;
import com.zalrafen.widgets.CalendarView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;

/**
 * Fields are filled across setScreen, initializeControls and bindData. Widget fields stay null for
 * prompt types that don't use them, which is why bindData null-checks each one.
 */
public class RouteListItem extends ZalrafenForm implements View.OnClickListener {
	
	// For Extras
	private Bundle extras, ListInfo;
	
	// Controls
	private Button cmdPrevious, cmdNext, cmdClear;
	
	// Objects
	private Bundle itemData, itemInfo;
	private RouteListOperations rlOps;
	/**
	 * Choice labels for radio or checkbox prompts: types 0 and 1 use fixed lists, and type 4
	 * splits ri_ResponseValues on NUL characters.
	 */
	private String[] choices = null;
	/**
	 * Saved answer text, or null when none is stored. Multi-select answers hold their labels
	 * joined by NUL characters.
	 */
	private String response;
	private int itemID, promptType;
	private PaintView pView;
	/**
	 * Decoded stored signature. It seeds the PaintView so an earlier signature is shown on the
	 * pad.
	 */
	private Bitmap sigBitmap = null;
	/**
	 * True when the list's Status is 2. The screen then only shows answers: saveResponse returns
	 * early, validation always passes and no PaintView is created.
	 */
	private boolean viewing;
	private SignatureDataFragment dataFragment;
	
	// Controls
	private ScrollView sv;
	private TextView tvPrompt, tvRouteListDescription, tvRouteListProgress;
	private RadioGroup radiogroup;
	private EditText etText, etNumber;
	private EditText txtInitials;
	private CalendarView cvDateTime;
	private TimePicker tpTime;
	private LinearLayout llBlank;
	private FrameLayout placeHolder;
	
	@Override
	protected void setScreen() {
		
		extras = getIntent().getExtras();
		ListInfo = extras.getBundle("ListInfo");
		// Status 2 marks a completed list, and every later read-only check keys off this value or
		// the same Status test.
		viewing = (ListInfo.getInt("Status") == 2);
		
		setContentView(R.layout.route_list_item_frame);
		
		// This local shadows the placeHolder field, which is assigned only for signature prompts
		// in initializeControls.
		FrameLayout placeHolder = (FrameLayout) findViewById(R.id.flPlaceHolder);
		
		// Initialize Objects
		itemID = extras.getInt("Item");
		rlOps = new RouteListOperations(adb);
		
		// Get Info
		itemInfo = adb.getRecord("SELECT * FROM MobileRouteListItems WHERE ri_code='" + Helper.aq(extras.getString("ListCode")) + "' AND ri_Item=" + itemID);
		itemData = adb.getRecord("SELECT ri_Response FROM RouteListItems WHERE ri_ID=" + extras.getInt("ListID") + " AND ri_Item=" + itemID);
		// A record without ri_Response leaves response null, so no widget is preselected.
		response = itemData.containsKey("ri_Response") ? itemData.getString("ri_Response") : null;
		
		// Get Prompt Type
		promptType = Integer.parseInt(itemInfo.getString("ri_Type"));
		
		// Type 8 is a signature prompt. Its stored blob is loaded and decoded here so sigBitmap is
		// ready before initializeControls builds the PaintView.
		if (promptType==8) {
			ImageView sigImg = new ImageView(this);
			
			byte[] signature_array = null;
			
			Cursor cursor = null;
			try {
				cursor = adb.rawQuery("SELECT ri_Signature FROM RouteListItems WHERE ri_ID=" + extras.getInt("ListID") + " AND ri_item=" + itemID);
				
				if (cursor.moveToFirst())
					signature_array = cursor.getBlob(0);
				
			} catch (Exception ex) {
				
			} finally {
				// Make sure to close the cursor
		        if (cursor != null) {
		            cursor.close();
		        }
			}
			
			// A missing or zero-length blob leaves sigBitmap null and the image empty.
			if (signature_array != null && signature_array.length != 0) {
				sigBitmap = BitmapFactory.decodeByteArray(signature_array, 0, signature_array.length);
		        sigImg.setImageBitmap(sigBitmap);
			} else {
				sigImg.setImageBitmap(null);
			}
			
			// The image is added to the placeholder before the signature layout is inflated into
			// the same placeholder below.
			placeHolder.addView(sigImg);
			
		}
			// Switch Based on Prompt Type to Create View
			int layoutId = 0;
			// Types 0, 1 and single-choice 4 share the radio layout, and types 5 to 7 share one
			// date/time layout that initializeControls trims.
			switch (promptType) {
				case 0:
				case 1:
					layoutId = R.layout.route_list_item_radio;
					break;
				case 2:
					layoutId = R.layout.route_list_item_text;
					break;
				case 3:
					layoutId = R.layout.route_list_item_number;
					break;
				case 4:
					// Type 4 with multiple responses gets the blank layout, whose llBlank
					// container is filled with checkboxes in initializeControls.
					if (itemInfo.getString("ri_AllowMultipleResponses").equals("0"))
						layoutId = R.layout.route_list_item_radio;
					else
						layoutId = R.layout.route_list_item_blank;
					break;
				case 5:
				case 6:
				case 7:
					layoutId = R.layout.route_list_item_datetime;
					break;
				case 8:
					layoutId = R.layout.route_list_item_signature;
					break;
				
			}
			// With attach set to true, the chosen layout becomes a child of the placeholder, so
			// findViewById can reach its widgets afterwards.
			LayoutInflater.from(this).inflate(layoutId, placeHolder, true);
		
	}
	
	@Override
	protected void initializeControls() {
		
		sv = (ScrollView) findViewById(R.id.svRouteListItemFrame);
		tvPrompt = (TextView) findViewById(R.id.tvPrompt);
		tvRouteListDescription = (TextView) findViewById(R.id.tvRouteListDescription);
		tvRouteListProgress = (TextView) findViewById(R.id.tvRouteListProgress);
		cmdPrevious = (Button) findViewById(R.id.cmdPrevious);
		cmdNext = (Button) findViewById(R.id.cmdNext);
		cmdClear = (Button) findViewById(R.id.cmdClear);
		
		// Switch Based on Prompt Type to Create View
		switch (promptType) {
			// The cases fall through on purpose. Type 0 sets Yes/No, and the null checks in cases
			// 1 and 4 then keep it. Type 1 gets Yes/No/N/A, and only type 4 reaches the split of
			// ri_ResponseValues.
			case 0:
				if (choices==null)
					choices = new String[] {"Yes","No"};
			case 1:
				if (choices==null)
					choices = new String[] {"Yes","No","N/A"};
			case 4:
				if (choices==null)
					choices = itemInfo.getString("ri_ResponseValues").split("\\x00");
				// Based on number of radio buttons and options, we will have instances
				if (itemInfo.getString("ri_AllowMultipleResponses").equals("0")) {
					// Radio Buttons
					radiogroup = (RadioGroup) findViewById(R.id.radiogroup);
					
					for (int i=0; i<choices.length; i++) {
						RadioButton radioButt = new RadioButton(this);
						// IDs start at 1 because getCheckedRadioButtonId returns -1 when nothing
						// is checked. The tag keeps the zero-based index.
						radioButt.setId(i+1);
						radioButt.setText(choices[i]);
						radioButt.setTag(i);
						
						// The saved answer is matched by label text, so the button whose text
						// equals response starts checked.
						if (response != null && response.equals(choices[i])) {
							radioButt.setChecked(true);
						}
						
						radiogroup.addView(radioButt);
					}
				} else {
					// Checkboxes
					llBlank = (LinearLayout) findViewById(R.id.llBlank);
					
					for (int i=0; i<choices.length; i++) {
						CheckBox checkBoxButt = new CheckBox(this);
						checkBoxButt.setId(i+1);
						checkBoxButt.setText(choices[i]);
						checkBoxButt.setTag(i);
						
						if (response != null) {
							// A stored answer such as "A\0C" splits into "A" and "C", and each
							// checkbox whose label is in that list starts checked.
							String[] selectedChoices = response.split("\\x00");
							for (int j = 0; j<selectedChoices.length;j++) {
								if (selectedChoices[j].equals(choices[i])) {
									checkBoxButt.setChecked(true);
									break;
								}
							}
						}
						
						llBlank.addView(checkBoxButt);
					}
				}
				break;
			case 2:
				etText = (EditText) findViewById(R.id.etText);
				break;
			case 3:
				etNumber = (EditText) findViewById(R.id.etNumber);
				
				// ri_DecimalPlaces must hold an integer string, because Integer.parseInt throws
				// NumberFormatException otherwise.
				int decimals = Integer.parseInt(itemInfo.getString("ri_DecimalPlaces"));
				
				// This allows an optional minus and up to seven integer digits. With decimals 2,
				// "-123.45" matches and "123.456" does not, and with decimals 0 no dot is allowed.
				String regex = decimals==0 ? "^\\-?\\d{0,7}$" : "^\\-?(\\d{0,7}|\\d{0,7}\\.\\d{0," + decimals + "})$";
				
				InputFilter numberFilter = new InputFilter()
				{
					@Override
					public CharSequence filter(CharSequence source, int start, int end,
							Spanned dest, int dstart, int dend) {

						// Deletions have an empty source (end equals start) and are always
						// accepted.
						if (end > start)
						{
							String destTxt = dest.toString();
							// This builds the text as it would look after the edit. For example,
							// dest "12.3" with "4" typed at the end gives "12.34", which passes
							// when decimals is 2.
							String resultingTxt = destTxt.substring(0, dstart) + source.subSequence(start, end) + destTxt.substring(dend);
							if (!resultingTxt.matches (regex)) {
								// Returning an empty string drops the typed characters, so the
								// field keeps its old text.
								return "";
							}
						}
						// Null tells Android to accept the edit unchanged.
						return null;
					}
						
				
				};
				
				etNumber.setFilters(new InputFilter[] {numberFilter});
				
				break;
			case 5:
			case 6:
			case 7:
				cvDateTime = (CalendarView) findViewById(R.id.cvDateTime);
				tpTime = (TimePicker) findViewById(R.id.tpTime);
				
				// 6 shows the date only, 7 the time only
				if (promptType==6)
					tpTime.setVisibility(View.GONE);
				else if (promptType==7)
					cvDateTime.setVisibility(View.GONE);
				break;
			case 8:
				placeHolder = (FrameLayout) findViewById(R.id.flPlaceHolder);
				
				// In viewing mode no drawing pad is added, so pView stays null and bindData shows
				// the stored image instead.
				if (!viewing) {
					pView = new PaintView(this, sigBitmap);
					placeHolder.addView(pView);
					// When edits are not allowed and a signature already exists, the pad and the
					// Clear button are both locked.
					if (itemInfo.getString("ri_AllowEdits").equals("0") && sigBitmap != null) {
						cmdClear.setEnabled(false);
						pView.setEditable(false);
					}
				}
				
				break;
		}
		
	}
	
	@Override
	protected void startEventHandlers() {
		
		// Swipe navigation is attached only for non-signature prompts. The Clear button is used
		// only by the signature pad, so it is hidden for every other type.
		if (promptType!=8) {
			super.initGestures(sv);
			cmdClear.setVisibility(View.GONE);
		}
		
		if (cmdPrevious!=null) cmdPrevious.setOnClickListener(this);
		if (cmdNext!=null) cmdNext.setOnClickListener(this);
		if (cmdClear!=null) cmdClear.setOnClickListener(this);
	    
	}
	
	@Override
	protected void bindData() {
		
		if (tvRouteListDescription!=null)
			tvRouteListDescription.setText(ListInfo.getString("rl_desc"));
		
		if (tvRouteListProgress!=null)
			tvRouteListProgress.setText("Item " + itemInfo.getString("ri_Order") + " of " + ListInfo.getInt("Items"));
		
		if (tvPrompt!=null)
			tvPrompt.setText(itemInfo.getString("ri_Prompt"));
		
		if (etText!=null) {
			if (response!=null)
				etText.setText(response);
			
			if (ListInfo.getInt("Status") == 2) {
				etText.setEnabled(false);
				etText.setFocusable(false);
			}
		}
		
		if (etNumber!=null) {
			if (response!=null)
				etNumber.setText(response);
			
			if (ListInfo.getInt("Status") == 2) {
				etNumber.setEnabled(false);
				etNumber.setFocusable(false);
			}
		}
		
		// Completed lists lock each radio button as well as the group.
		if (radiogroup!=null && ListInfo.getInt("Status") == 2) {
			radiogroup.setEnabled(false);
			
			int count = radiogroup.getChildCount();
		    for (int i=0;i<count;i++) {
				View o = radiogroup.getChildAt(i);
			    if (o instanceof RadioButton) {
			    	RadioButton butt = (RadioButton)o;
			    	butt.setEnabled(false);
			    	butt.setFocusable(false);
			    }
		    }
		}
		
		if (llBlank!=null && ListInfo.getInt("Status") == 2) {
			
			llBlank.setEnabled(false);
			
			for (int i=0;i<llBlank.getChildCount();i++) {
				CheckBox butt = (CheckBox) llBlank.getChildAt(i);
		    	butt.setEnabled(false);
		    	butt.setFocusable(false);
			}
		}
		
		// Previous is disabled on the first item, matching the ri_Order "1" check in
		// moveNextOrPrevious.
		if (cmdPrevious!=null)
			cmdPrevious.setEnabled(!itemInfo.getString("ri_Order").equals("1"));
		
		// The Next button reads "Finish" only on the last item, when ri_Order equals Items, and
		// only when the list does not prompt for a signature.
		if (cmdNext!=null)
			if (ListInfo.getString("rl_PromptForSignature").equals("0") && itemInfo.getString("ri_Order").equals(Integer.toString(ListInfo.getInt("Items"))))
				cmdNext.setText("Finish");
		
		// In viewing mode the stored signature is loaded again and shown in the placeHolder field,
		// in place of a drawing pad.
		if (promptType==8 && viewing) {
			
			if (cmdClear!=null)
				cmdClear.setVisibility(View.GONE);
			
			ImageView sigImg = new ImageView(this);
			
			byte[] signature_array = null;
			
			Cursor cursor = null;
			try {
				cursor = adb.rawQuery("SELECT ri_Signature FROM RouteListItems WHERE ri_ID=" + extras.getInt("ListID") + " AND ri_item=" + itemID);
				
				if (cursor.moveToFirst())
					signature_array = cursor.getBlob(0);
				
			} catch (Exception ex) {
				
			} finally {
				// Make sure to close the cursor
		        if (cursor != null) {
		            cursor.close();
		        }
			}
			
			if (signature_array != null && signature_array.length != 0) {
				sigBitmap = BitmapFactory.decodeByteArray(signature_array, 0, signature_array.length);
		        sigImg.setImageBitmap(sigBitmap);
			} else {
				sigImg.setImageBitmap(null);
			}
			
			placeHolder.addView(sigImg);
			
		}
	}
	
	@Override
	public Object getLastNonConfigurationInstance() {
		// Hands the pad's current bitmap to the Activity's configuration-change mechanism, or null
		// when no pad exists.
		return pView==null ? null : pView.getBitmap();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// promptType and viewing are assigned only in setScreen, so these checks see them only if
		// setScreen has already run during super.onCreate.
		if (promptType==8) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		if (!viewing) {
			// This restores a signature kept by SignatureDataFragment into the pad, and only when
			// editing.
			if (pView!=null)
				dataFragment = SignatureDataFragment.restoreSignature(this, pView);
		}
	    
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (!viewing) {
			// The current pad drawing is handed to the fragment so restoreSignature can put it
			// back when the screen is rebuilt.
			if (dataFragment!=null)
				dataFragment.setSignature(pView.getSig(false, false));
		}
	}

	@Override
	protected void onPrepareZalrafenMenu(ZalrafenMenu zalrafenMenu) {
		super.onPrepareZalrafenMenu(zalrafenMenu);
		zalrafenMenu.clearItems();

		// For RouteListItems
		if (ListInfo.getInt("Status") != 2)
			zalrafenMenu.addItem("Clear Response");
	}
	
	@Override
	protected void onMenuItemSelected(ZalrafenMenuItem zalrafenMenuItem) {
		super.onMenuItemSelected(zalrafenMenuItem);
		
		// The menu text is compared case-insensitively.
		if (zalrafenMenuItem.Text.toLowerCase().equalsIgnoreCase("clear response")) {
			
			switch (promptType) {
				case 0:
				case 1:
				case 4:
					if (itemInfo.getString("ri_AllowMultipleResponses").equals("0"))
						radiogroup.clearCheck();
					else
						for (int i=0;i<llBlank.getChildCount();i++)
							((CheckBox) llBlank.getChildAt(i)).setChecked(false);
					break;
				case 2:
					etText.setText("");
					break;
				case 3:
					etNumber.setText("");
					break;
				case 5:
				case 6:
				case 7:
					// Clearing a date/time prompt resets both pickers to the current moment
					// instead of leaving them blank.
					cvDateTime.setSelectedDate(Calendar.getInstance());
					tpTime.setCurrentHour(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
					tpTime.setCurrentMinute(Calendar.getInstance().get(Calendar.MINUTE));
					break;
				case 8:
					if (!viewing)
						pView.clear();
					break;
			}
			
		}
		
	}
	
	@Override
	public void onClick(View v) {
		
		int id = v.getId();
		
		if (id == R.id.cmdPrevious) {
			moveNextOrPrevious(false);
		} else if (id == R.id.cmdNext) {
			moveNextOrPrevious(true);
		} else if (id == R.id.cmdClear) {
			if (!viewing)
				pView.clear();
		}
		
	}
	
	@Override
	protected void swipePrevious() {
		moveNextOrPrevious(false);
	}
	
	@Override
	protected void swipeNext() {
		moveNextOrPrevious(true);
	}
	
	@Override
	protected boolean handleOnBackPressed() {
		
		// Back saves the answer only when it validates without alerts, and then returns false.
		if (validateEntry(false))
			saveResponse();

		return false;
	
	}
	
	/**
	 * Going back from the item whose ri_Order is "1" does nothing. Going forward shows alerts on
	 * an invalid answer and stays put. Going back saves only an answer that validates silently.
	 */
	private void moveNextOrPrevious(boolean forward) {
		
		// If we're not on the first entry then allow movement to previous entry
		if (forward || !itemInfo.getString("ri_Order").equals("1")) {
			// Don't allow movement to next entry without having valid entry
			if (forward && !validateEntry())
				return;
			// Don't validate if we're moving back
			if (forward || validateEntry(false))
				saveResponse();
			
			// The screen finishes only when the RouteListOperations call returns true.
			if (forward ? rlOps.goToNextListItem(this, extras.getString("ListCode"), extras.getInt("ListID"), itemID, ListInfo) : rlOps.goToPreviousListItem(this, extras.getString("ListCode"), extras.getInt("ListID"), itemID, ListInfo))
				finish();
		}
		
	}
	
	private boolean validateEntry() {return validateEntry(true);}
	
	/**
	 * Returns true in viewing mode or when ri_ResponseRequired is not "1". Otherwise it checks the
	 * widget for the prompt type, alerting only when showAlerts is set.
	 */
	private boolean validateEntry(boolean showAlerts) {

		if (!viewing) { // validate response if we aren't previously completed
		
			if (itemInfo.getString("ri_ResponseRequired").equals("1")) {
				switch (promptType) {
					case 0:
					case 1:
					case 4:
						if (itemInfo.getString("ri_AllowMultipleResponses").equals("0")) {
							// -1 means no radio button is checked.
							if (radiogroup.getCheckedRadioButtonId() < 0) {
								if (showAlerts)
									Helper.showAlert(this, "Zalrafen Mobile", "Response is required!");
								return false;
							}
						} else {
							boolean valid = false;
							for (int i=0;i<llBlank.getChildCount();i++)
								if (((CheckBox) llBlank.getChildAt(i)).isChecked())
									valid = true;
							if (!valid) {
								if (showAlerts)
									Helper.showAlert(this, "Zalrafen Mobile", "Response is required!");
								return false;
							}
						}
						break;
					case 2:
						if (etText.getText().toString().trim().equals("")) {
							if (showAlerts)
								Helper.showAlert(this, "Zalrafen Mobile", "Response is required!");
							return false;
						}
						break;
					case 3:
						String answer = etNumber.getText().toString().trim();
						// The number filter lets a lone ".", "-" or "-." through, so these are
						// treated the same as an empty answer.
						if (answer.equals("") || answer.equals(".") || answer.equals("-") || answer.equals("-.")) {
							if (showAlerts)
								Helper.showAlert(this, "Zalrafen Mobile", "Response is required!");
							return false;
						}
						break;
					case 5:
					case 6:
					case 7:
						Calendar compareDate = cvDateTime.getCalendar().getSelectedDay();
						
						// The picker's hour and minute are added to the selected day before the
						// result is compared with the 01/01/1900 value from Helper.
						compareDate.add(Calendar.HOUR, tpTime.getCurrentHour());
						compareDate.add(Calendar.MINUTE, tpTime.getCurrentMinute());
						
						String selDateTime = Helper.formatDate(compareDate,"yyyy-MM-dd HH:mm:ss");
						
						if (selDateTime.equals(Helper.readableDateToSQLDate("01/01/1900"))) {
							if (showAlerts)
								Helper.showAlert(this, "Zalrafen Mobile", "Response is required!");
							return false;
						}
						break;
					case 8:
						// A signature prompt passes only when the pad reports IsSigned.
						if (pView.IsSigned) break;
						if (showAlerts)
							Helper.showAlert(this, "Zalrafen Mobile", "Signature is required!");
						return false;
				}
			}
			
		}
		
		return true;
		
	}
	
	/**
	 * Takes the pad's bitmap, cropped when autoCrop is set, and returns it as JPEG bytes, or null
	 * when the pad gives no bitmap.
	 */
	public byte[] getSignatureData(boolean autoCrop) {

		Bitmap signatureBitmap = pView.getSig(autoCrop, true);
		
		byte[] signature_array = null;
		
		if (signatureBitmap != null) {
			try {
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				// Quality 50 trades image detail for a smaller blob in ri_Signature.
				signatureBitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);
		
				signature_array = stream.toByteArray();
				stream.close();
			} catch (IOException e) {
			}
		}
		
		return signature_array;
		
	}
	
	/**
	 * Builds the answer from the widget for the prompt type, with null meaning no answer, and
	 * writes it to RouteListItems. It inserts a full row copied from the item definition the first
	 * time and only updates response and signature after that.
	 */
	private void saveResponse() {
		
		// Don't bother checking as we aren't saving changes
		if (ListInfo.getInt("Status") == 2)
			return;
		
		String answer = null;
		byte[] signature_array = null;
		
		// Switch Based on Prompt Type to Create View
		switch (promptType) {
			case 0:
			case 1:
			case 4:
				if (itemInfo.getString("ri_AllowMultipleResponses").equals("0")) {
					int radioButtID = radiogroup.getCheckedRadioButtonId();
					if (radioButtID >=0) {
						RadioButton checkedRadioButton = (RadioButton) findViewById(radioButtID);
						// If returned item is null, radio button was not found
						if (checkedRadioButton!=null) {
							answer = (String) checkedRadioButton.getText();
						}
					}
				} else {
					for (int i=0;i<llBlank.getChildCount();i++) {
						CheckBox checkBoxButt = (CheckBox) llBlank.getChildAt(i);
						if (checkBoxButt.isChecked()) {
							if (answer==null) answer = "";
							// Each checked label gets a trailing NUL character, so checking "A"
							// and "C" builds "A\0C\0".
							answer += (String) checkBoxButt.getText() + (char) 00;
						}
					}
					// This strips the last NUL, so "A\0C\0" becomes "A\0C". When nothing is
					// checked the answer stays null.
					if (answer!=null) answer = answer.substring(0, answer.lastIndexOf((char) 00));
				}
				break;
			case 2:
				answer = etText.getText().toString();
				if (answer.trim().equals("")) answer = null;
				break;
			case 3:
				answer = etNumber.getText().toString();
				if (answer.trim().equals("") || answer.trim().equals(".") || answer.trim().equals("-") || answer.trim().equals("-.")) answer = null;
				break;
			case 5:
			case 6:
			case 7:
				Calendar compareDate = cvDateTime.getCalendar().getSelectedDay();
				int hours = tpTime.getCurrentHour();
				int mins = tpTime.getCurrentMinute();
				
				// Date only: clear the time
				if (promptType == 6) {
					// Date-only answers are stored at midnight.
					hours = 0;
					mins = 0;
				}
					
				// Set invalid date setup for time
				if (promptType == 7) {
					// Time-only answers go on 1 January 1900, so 14:30 is stored as "1900-01-01
					// 14:30:00".
					compareDate.set(Calendar.DAY_OF_MONTH, 1);
					compareDate.set(Calendar.MONTH, 0);
					compareDate.set(Calendar.YEAR, 1900);
				}
				
				compareDate.set(Calendar.HOUR_OF_DAY, hours);
				compareDate.set(Calendar.MINUTE, mins);
				
				answer = Helper.formatDate(compareDate,"yyyy-MM-dd HH:mm:ss");
				if (answer.trim().equals("") || answer == Helper.readableDateToSQLDate("01/01/1900")) answer = null;
				break;
			case 8:
				// Signature bytes are taken only when the pad reports IsSigned, so an unsigned pad
				// inserts a null blob.
				if (pView.IsSigned)
					signature_array = getSignatureData(false);
				break;
		}
		
		// A missing row for this list ID and item number gets an insert, and any later save
		// updates the same row.
		if (adb.getInt("SELECT COUNT(*) FROM RouteListItems WHERE ri_ID=" + extras.getInt("ListID") + " AND ri_Item=" + itemID)==0) {
			
			ContentValues values = new ContentValues();
			// rdCount comes from adb.getRDCount on each insert.
			values.put("rdCount", adb.getRDCount());
			values.put("ri_ID", extras.getInt("ListID"));
			values.put("ri_Item", itemID);
			values.put("ri_Order", itemInfo.getString("ri_Order"));
			values.put("ri_Type", promptType);
			values.put("ri_Prompt", itemInfo.getString("ri_Prompt"));
			values.put("ri_ResponseValues", itemInfo.getString("ri_ResponseValues"));
			values.put("ri_DecimalPlaces", itemInfo.getString("ri_DecimalPlaces"));
			values.put("ri_ResponseRequired", itemInfo.getString("ri_ResponseRequired"));
			values.put("ri_GenerateSystemEvent", itemInfo.getString("ri_GenerateSystemEvent"));
			values.put("ri_SystemEventValues", itemInfo.getString("ri_SystemEventValues"));
			values.put("ri_Response", answer);
			values.put("ri_Signature", signature_array);
			
			adb.insert("RouteListItems", values);
			
		} else {
			
			// On update the pad is read even when it is not signed. If it still gives no bitmap,
			// the blob already stored is read back so the update below does not erase it.
			if (signature_array==null && promptType == 8) {
				signature_array = getSignatureData(false);
			
				if (signature_array == null) {
					
					Cursor cursor = null;
					try {
						cursor = adb.rawQuery("SELECT ri_Signature FROM RouteListItems WHERE ri_ID=" + extras.getInt("ListID") + " AND ri_item=" + itemID);
						
						if (cursor.moveToFirst())
							signature_array = cursor.getBlob(0);
						
					} catch (Exception ex) {
						
					} finally {
						// Make sure to close the cursor
				        if (cursor != null) {
				            cursor.close();
				        }
					}
						
				}
			}
			
			ContentValues values = new ContentValues();
			values.put("ri_Response", answer);
			// Non-signature prompts always write a null ri_Signature here.
			values.put("ri_Signature", signature_array);
		
			adb.update("RouteListItems", values, "ri_ID=" + extras.getInt("ListID") + " AND ri_Item=" + itemID, null);
		
		}
		
	}
	
}
