/*
 * Form base whose subclasses must implement previous and next swipe actions.
 */
package com.zalrafen.parents;

public abstract class ZalrafenSwipeLeftRightForm extends ZalrafenForm {
	protected abstract void swipePrevious();
	protected abstract void swipeNext();
}
