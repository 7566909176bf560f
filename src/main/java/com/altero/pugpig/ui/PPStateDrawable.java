/*
 * Draws one drawable, or a separate one when selected, tinted with a colour picked from the
 * current view state. Pressed gives the pressed colour, enabled the normal colour, and anything
 * else the disabled colour. The resource-id constructors derive the disabled and pressed colours
 * from the normal colour through PPColorUtils, while the Drawable constructor takes all three
 * directly. setSelected keeps its own flag and adds state_selected to the state set before
 * matching, so the selected look shows even when the host view does not set that state.
 */
package com.altero.pugpig.ui;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.DeprecatedUtils;
import com.altero.pugpig.util.PPColorUtils;

import java.util.ArrayList;

/*==============================================================================
-   Pugpig PPStateDrawable
-----------------------------------------------------------------------------*/
/**

 * PPStateDrawable
 *  <p>
 *  A Drawable subclass that will tint itself if enabled/pressed/disabled or will display
 *  the correct drawable in different states
 */
public class PPStateDrawable extends StateListDrawable {
	/*======================================
	-	Instance Methods
	*/
	public PPStateDrawable(int drawableId, int normalColor) {
		Drawable drawable = DeprecatedUtils.getDrawable(Application.context(), drawableId);
		int disabledColor = PPColorUtils.disabledColorForColor(normalColor);
		int selectedColor = PPColorUtils.highlightColorForColor(normalColor);

		init(drawable, normalColor, disabledColor, selectedColor, null);
	}

	public PPStateDrawable(int idNormal, int normalColor, int idSelected) {
		Drawable drawableNormal = DeprecatedUtils.getDrawable(Application.context(), idNormal);
		int disabledColor = PPColorUtils.disabledColorForColor(normalColor);
		int selectedColor = PPColorUtils.highlightColorForColor(normalColor);
		// A selected id of 0 means there is no separate selected drawable, and the normal one is
		// then used for every state.
		Drawable drawableSelected = (idSelected == 0 ? null : DeprecatedUtils.getDrawable(Application.context(), idSelected));

		init(drawableNormal, normalColor, disabledColor, selectedColor, drawableSelected);
	}

	public PPStateDrawable(Drawable drawable, int normalColor, int disabledColor, int selectedColor) {
		init(drawable, normalColor, disabledColor, selectedColor, null);
	}

	private void init(Drawable drawable, int normalColor, int disabledColor, int selectedColor, Drawable selectedDrawable) {
		//	Set the colours
		setColors(normalColor, disabledColor, selectedColor);

		//	A selected item will have "selected" AND either "pressed" or "enabled" attributes
		//	An unselected item will have either "pressed" or "enabled" attributes
		addState(new int[] { android.R.attr.state_selected }, (selectedDrawable == null ? drawable : selectedDrawable));
		// StateListDrawable uses the first entry that matches, so the selected entry added above
		// takes precedence over enabled and pressed; the empty set below matches any state and is
		// the fallback.
		addState(new int[] { android.R.attr.state_enabled }, drawable);
		addState(new int[] { android.R.attr.state_pressed }, drawable);
		addState(new int[] { }, (selectedDrawable == null ? drawable : selectedDrawable));
	}

	private void setColors(int normalColor, int disabledColor, int selectedColor) {
		this.normalColor = normalColor;
		this.disabledColor = disabledColor;
		this.pressedColor = selectedColor;

		// The tint is applied at once from the current state instead of waiting for the next state
		// change.
		onStateChange(super.getState());
	}

	private static int[] stateSetWithState(int[] stateSet, int state) {
		ArrayList<Integer> states = new ArrayList<Integer>();

		// Returns the original array if the state is already present; otherwise returns a copy
		// with the state appended, for example {enabled} plus selected gives {enabled, selected}.
		for (Integer s : stateSet)
			if (s == state)
				return stateSet;	//	Item already exists
			else
				states.add(s);

		states.add(state);

		int[] newStateSet = new int[states.size()];
		for (int i = 0; i < newStateSet.length; i++)
			newStateSet[i] = states.get(i);

		return newStateSet;
	}

	/**
	 * Reporting itself as stateful makes the hosting view pass its state changes to onStateChange.
	 */
	public boolean isStateful() {
		return true;
	}

	@Override
	protected boolean onStateChange(int[] states) {
		int newColor = disabledColor;

		//	If selected, we want to lookup our states with "selected" added
		if (isSelected)
			states = stateSetWithState(states, android.R.attr.state_selected);

		// Pressed wins over enabled whatever their order, because the loop stops at pressed but
		// continues after enabled; with neither present, the disabled colour set above stays.
		for (int state : states) {
			if (state == android.R.attr.state_pressed) {
				newColor = pressedColor;
				break;
			}

			if (state == android.R.attr.state_enabled)
				newColor = normalColor;
		}

		// The drawable's alpha comes from the chosen colour, for example 0x80FF0000 sets alpha
		// 128, while the filter gets that colour passed through colorWithAlpha with 255; when the
		// colour is unchanged, neither is reset.
		if (newColor != chosenColor) {
			super.setAlpha(Color.alpha(newColor));
			chosenColor = newColor;
			super.setColorFilter(PPColorUtils.colorWithAlpha(chosenColor, 255), PorterDuff.Mode.SRC_ATOP);
		}

		// The possibly extended state set is passed on to StateListDrawable, which picks the
		// selected drawable when state_selected is present.
		return super.onStateChange(states);
	}

	public void setColor(int color) {
		setColors(color, PPColorUtils.disabledColorForColor(color), PPColorUtils.highlightColorForColor(color));
	}

	/*--------------------------------------
	 *	Properties
     */
	public void setSelected(boolean isSelected) {
		// Only a real change recomputes the tint from getState() and invalidates the drawable so
		// it redraws.
		if (isSelected != this.isSelected) {
			this.isSelected = isSelected;
			onStateChange(getState());
			invalidateSelf();
		}
	}

	/*======================================
	-	Instance Variables
	*/
	private int chosenColor = 0x010101;
	private int normalColor = Color.BLACK;		//	Default to enabled colour
	private int disabledColor = Color.GRAY;		//	Default to disabled colour
	private int pressedColor = normalColor;		//	Default to pressed colour
	private boolean isSelected = false;
}
