package com.zalrafen.forms.wizards;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zalrafen.R;
import com.zalrafen.classes.SystemOptions;
import com.zalrafen.database.ZalrafenDB;
import com.zalrafen.parents.ZalrafenForm;

import java.util.ArrayList;

/**
 * This is a custom class that allows for all screens on the same class to act as a wizard. This is done by
 * essentially loading each screen as a "Wizard Step". 
 *
 */
public abstract class WizardForm extends ZalrafenForm
{
	//Database and view objects
	public SystemOptions so;
	private Button cmdPrevious;
	private Button cmdNext;
	
	//View pager object for swiping between steps
	private ViewPager mPager;
    private PagerAdapter pagerAdapter;
    
    //Lists for keeping track of steps
	private ArrayList<WizardStep> allSteps;
	private ArrayList<WizardStep> activeSteps;
	
	//Variable for keeping track of step user is currently on
	private int lastViewedStep;
	
	//Message shown to the user when they click the finish button. If blank, no message is shown
	private String finishMessage  = "";
	private WizardStep finalStep;
	
	@Override
	protected void setScreen()
	{
		so = adb.getSystemOptions();
		setContentView(R.layout.wizard_form);
		
		//Retrieves the steps defined in the child class.
		allSteps = getSteps();
		activeSteps = new ArrayList<>();
		// Add the first step to the active step list
		activeSteps.add(allSteps.get(0));
		// Set the final step. Finish button will be shown on this step
		setFinalStep(allSteps.get(allSteps.size()-1));
		
		mPager = (ViewPager) findViewById(R.id.pager);
		// The pager adapter, which provides the pages to the view pager widget.
		pagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
		mPager.setAdapter(pagerAdapter);
	}

	@Override
	protected void initializeControls()
	{
		// The previous button reads "Back" on the first step
		cmdPrevious = findViewById(R.id.cmdPrevious);
		if(cmdPrevious != null)
		{
			cmdPrevious.setText("Back");
		}
		
		// Disables the next button. The child steps determine if
		// the next button is enabled or disabled for the step.
		cmdNext = findViewById(R.id.cmdNext);
		if(cmdNext != null)
		{
			cmdNext.setEnabled(false);
		}
	}

	// Event Handlers
	
	@Override
	protected void startEventHandlers()
	{
		if(mPager != null)
		{
			// Step selected event. Runs when the next step is shown
			this.mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){

				@Override
				public void onPageScrollStateChanged(int state)
				{
				}

				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
				{
				}

				@Override
				public void onPageSelected(int position)
				{
					// Saves the data from what step user clicked "Next" on if validate screen is true
					if(position > lastViewedStep)
					{
						if(activeSteps.get(lastViewedStep).validateScreen())
						{
							activeSteps.get(lastViewedStep).saveResponses();
						}
					}
					
					// Hides the keyboard
					hideKeyboard();
					
					// If this is the first step, the previous button reads "Back"
					if(position == 0)
					{
						cmdPrevious.setText("Back");
					}
					
					// When moving from the first step to the second, the previous
					// button reads "Previous"
					if(position == 1 && allSteps.size() > 1)
					{
						if(activeSteps.get(lastViewedStep).equals(activeSteps.get(0)))
						{
							cmdPrevious.setText("Previous");
						}
					}
					
					// If leaving the final step, set the button back to "Next"
					if(activeSteps.get(lastViewedStep).equals(finalStep))
					{
						cmdNext.setText("Next");
					}
					// Else, if the current step being shown is the final step,
					// set the Next button to show "Finish"
					else if(activeSteps.get(position).equals(finalStep))
					{
						cmdNext.setText("Finish");
					}
					
					// Determine if next button disabled or enabled
					setNextEnabled(activeSteps.get(position).validateScreen());
					//Updates the last viewed step
					lastViewedStep = position;
				}
				
			});
		}
		
		if(cmdPrevious != null)
		{
			cmdPrevious.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onBackPressed();
				}
			});
		}
		
		if(cmdNext != null)
		{
			// On click listener. Moves to the next step if the Next button is clicked
			// If the finish button is clicked, finishWizard() is called
			cmdNext.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					int item = mPager.getCurrentItem();
					
					if(cmdNext.getText().toString().equals("Finish"))
					{
						activeSteps.get(item).saveResponses();
						// Shows alertbox notifying the user they selected the finish button
						if(!finishMessage.equals(""))
						{
							AlertDialog.Builder builder = new AlertDialog.Builder(WizardForm.this);
							builder.setTitle("Zalrafen Mobile");
							builder.setMessage(finishMessage);
							builder.setPositiveButton("Yes", new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									// Let the child form complete the wizard
									finishWizard();
									// Finish the activity and return to the previous screen
									WizardForm.super.setResult(RESULT_OK);
									WizardForm.super.finish();
								}							
							});
					        builder.setNeutralButton("No", new DialogInterface.OnClickListener() {
					            public void onClick(DialogInterface dialog, int which) {
					            }
					        });
					        builder.show();
						}
						else
						{
							// Let the child form complete the wizard
							finishWizard();
							// Finish the activity and return to the previous screen
							WizardForm.super.setResult(RESULT_OK);
							WizardForm.super.finish();
						}
					}
					else
					{
						mPager.setCurrentItem(item + 1);
					}
				}			
			});
		}
	}

	// If the back button is pressed, go back to the previous step if available.
	// Overriding handleOnBackPressed lets wizard screens avoid overriding onBackPressed
	@Override
	protected boolean handleOnBackPressed()
	{
		if(mPager.getCurrentItem() == 0)
		{
			return false;
		}
		else
		{
			mPager.setCurrentItem(mPager.getCurrentItem() - 1);
			return true;
		}
	}
	
	// Child form defines what happens after all of the wizard steps are completed
	protected abstract void finishWizard();
	
	// Child form defines what wizard steps make up the Wizard Form
	protected abstract ArrayList<WizardStep> getSteps();
	
	// Method used for enabling or for disabling the Next button.
	// Enabling is always allowed; disabling only happens on the last active step.
	public void setNextEnabled(boolean enabled)
	{
		if( (!enabled && this.mPager.getCurrentItem() == activeSteps.size() - 1) || enabled )
		{
			cmdNext.setEnabled(enabled);
		}
	}
	
	// Used for hiding the keyboard. Called when a step is changed
	private void hideKeyboard()
	{
	    // Check if no view has focus:
	    View view = this.getCurrentFocus();
	    if (view != null)
	    {
	        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	    }
	}
	
//Getters and Setters
	
	// Accessible by child forms
	public ZalrafenDB getAdb()
	{
		return this.adb;
	}
	
	public void setFinishMessage(String finishMessage)
	{
		this.finishMessage = finishMessage;
	}
	
	// Manually load the next page and add it to the active steps
	public void loadNextStep(WizardStep currentStep)
	{
		setNextEnabled(true);
		
		if(!currentStep.equals(finalStep))
		{
			int activeStepsNextIndex = activeSteps.indexOf(currentStep) + 1;
			int allStepsNextIndex = allSteps.indexOf(getNextStep(currentStep));
			
			if(!activeSteps.contains(allSteps.get(allStepsNextIndex)))
			{
				activeSteps.add(activeStepsNextIndex, allSteps.get(allStepsNextIndex));
				pagerAdapter.notifyDataSetChanged();
			}
		}
	}
	
	public void removeStepsAfter(WizardStep currentStep)
	{
		boolean removeHappened = false;
		int currentStepIndex = activeSteps.indexOf(currentStep);
		while(activeSteps.size()-1 > currentStepIndex)
		{
			activeSteps.get(activeSteps.size()-1).clearResponses();
			activeSteps.get(activeSteps.size()-1).wasRemoved = true;
			activeSteps.get(activeSteps.size()-1).stepCreated = false;
			activeSteps.remove(activeSteps.size()-1);
			removeHappened = true;
		}
		
		if(removeHappened)
		{
			pagerAdapter.notifyDataSetChanged();
		}
		
		setNextEnabled(false);
	}
	
	// Returns the next step of the supplied WizardStep parameter
	public WizardStep getNextStep(WizardStep currentStep)
	{
		return allSteps.get(allSteps.indexOf(currentStep) + 1);
	}
	
	// Sets the final step
	public void setFinalStep(WizardStep finalStep)
	{
		this.finalStep = finalStep;
	}
    
    // Supplies the active steps as pages to the view pager
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter 
    {

        public ScreenSlidePagerAdapter(FragmentManager fm) 
        {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) 
        {
            return activeSteps.get(position);
        }

        @Override
        public int getItemPosition(Object object) 
        {
            int index = activeSteps.indexOf(object);
            
            if (index >= 0) 
            {
                return index;
            } 
            else 
            {
                return POSITION_NONE;
            }
        }
        
        @Override
        public int getCount() 
        {
        	return activeSteps.size();
        }
    }
}
