package com.zalrafen.global;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.widget.FrameLayout;

/**
 * FrameLayout that plays the in animation when it is made visible and the out animation when it
 * is hidden (used for the "connecting" overlay).
 */
public class AnimatedFrameLayout extends FrameLayout
{
	private Animation inAnimation;
	private Animation outAnimation;

	public AnimatedFrameLayout(Context context)
	{
		super(context);
	}

	public AnimatedFrameLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public AnimatedFrameLayout(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	public void setInAnimation(Animation inAnimation)
	{
		this.inAnimation = inAnimation;
	}

	public void setOutAnimation(Animation outAnimation)
	{
		this.outAnimation = outAnimation;
	}

	/** Starts the matching animation when the visibility actually changes; the parent keeps drawing a hidden view while its out animation runs. */
	@Override
	public void setVisibility(int visibility)
	{
		if (getVisibility() != visibility)
		{
			Animation animation = (visibility == VISIBLE) ? inAnimation : outAnimation;
			if (animation != null)
				startAnimation(animation);
		}
		super.setVisibility(visibility);
	}
}
