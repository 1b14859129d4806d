package com.zalrafen.forms.wizards;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * WizardStep is a general purpose custom class. This class allows for several different
 * forms/classes to be on the same layout at one time.
 */
public abstract  class WizardStep extends Fragment
{
	// General purpose class variables
	public Activity mainFormActivity;
	private boolean creatingStep = false;
	
	//Flags
	public boolean stepCreated = false;
	public boolean wasRemoved = false;


	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Retrieves the layout ID from the child class associated with said layout
		// This layout is to be unique to the class
		int layoutId = getLayoutResourceId();

		// inflate XML
		ViewGroup view = (ViewGroup) inflater.inflate(layoutId, container, false);
		//equals the Activity of the current object
		this.mainFormActivity = this.getActivity();
		// This flag is used to indicate that the fragment is still being created
		// This prevents any user input that may occur in the initializeControls() method
		// from triggering event handlers
		this.creatingStep = true; 
		   
		// Initialize the screen
		initializeControls(view);
		setScreen();
		startEventHandlers();
	    
	    this.creatingStep = false;
	    this.stepCreated = true;
		
		
		return  view;
	}
	
	/****************************************/
	/* EVENTS
	/* Pause Event for when the view is not rendered
	/****************************************/
	public void onStepHidden()
	{
		
	}
	
	/****************************************/
	/* EVENTS
	/* Resume Event for when the view is rendered
	/****************************************/
	public void onStepShown()
	{

	}
	
	/****************************************/
	/* EVENTS
	/* Custom method created to have a triggered event listener when the fragment
	/* becomes visible and is not visible to the user anymore
	/* The default event listeners onResume and onPause do not allow for this
	/****************************************/
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
	    super.setUserVisibleHint(isVisibleToUser);
	    if (isVisibleToUser)
	    {
	        onStepShown();
	    }
	    else
	    {
	        onStepHidden();
	    }
	}
	
	/****************************************/
	/* EVENTS
	/* Reloads the screen when a step that was removed is shown again
	/****************************************/
	@Override
	public void onViewStateRestored(Bundle savedInstanceState)
	{
		if(wasRemoved)
		{
			setScreen();
			wasRemoved=false;
		}

		super.onViewStateRestored(savedInstanceState);
	}
	
	/****************************************/
	/* METHOD
	/* GETTERS
	/* Returns if the wizard step is still in the process of being created
	/* Useful for event handlers run during user input in the initializeControls method
	/****************************************/
	public boolean isCreatingStep()
	{
		return this.creatingStep;
	}

	//Get the current step associated with the wizard form
	public WizardStep getCurrentStep()
	{
		return this;
	}
	
	
	/**
	 * This method retrieves the layout id of the Wizard step. 
	 * @return the layout resource id of this step
	 */
	public abstract int getLayoutResourceId();
	
	public abstract void initializeControls(ViewGroup view);
	
	public abstract void setScreen();
	
	public abstract void startEventHandlers();
	
	public abstract void clearResponses();
	
	public abstract void saveResponses();
	
	public abstract boolean validateScreen();
}
