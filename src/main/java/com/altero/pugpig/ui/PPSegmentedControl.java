/*
 * Shows one button per image resource id in a horizontal row and tracks which one is selected.
 * setItems builds the buttons from the resource ids, sizes each from its decoded bitmap, then
 * colours and positions them. A click maps the button back to its index through setSelectedItem,
 * which recolours the buttons and then sends control event 2 to registered targets. Each button
 * background gets the selected colour or the normal colour as an SRC_ATOP filter, so the colour
 * setters only need to refresh those filters.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import java.util.ArrayList;

/*==============================================================================
-   Pugpig PPSegmentedControl
-----------------------------------------------------------------------------*/
/**
 * PPSegmentedControl class
 *  <p>
 *  Implements the Android equivalent of UISegmentedControl
 */
public class PPSegmentedControl extends RelativeLayout implements Control {
	/*======================================
	-	Instance Methods
	*/
	public PPSegmentedControl(Context context) {
		super(context);
	}
	public PPSegmentedControl(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public PPSegmentedControl(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/*--------------------------------------
	-	Properties
	*/
	public Integer selectedItem() {
		// Until a selection is stored the field is null and index 0 is reported, so the first
		// button takes the selected colour after setItems.
		return (_selectedItem == null ? 0 : _selectedItem);
	}

	public void setSelectedItem(int selectedItem) {
		// Selecting the current index again returns early, so no recolouring happens and no event
		// is sent.
		if (selectedItem == selectedItem())
			return;

		// The previously selected button is made clickable again before the index changes, and the
		// newly selected one is then made unclickable, so tapping it again does not re-enter this
		// method.
		if (selectedItem() > 0 && selectedItem() < _buttons.size())
			((Button)_buttons.get(selectedItem())).setClickable(true);

		_selectedItem = selectedItem;

		if (selectedItem() > 0 && selectedItem() < _buttons.size())
			((Button)_buttons.get(selectedItem())).setClickable(false);

		// The event is sent only after the index and colours have changed, so a target that reads
		// selectedItem() gets the new index.
		updateButtonImages();
		sendActionsForControlEvents(2);
	}

	public void setHighlightedColor(int highlightedColor) {
		// Each colour setter recolours the buttons only when the value actually changes.
		if (highlightedColor != highlightedColor()) {
			_highlightedColor = highlightedColor;
			updateButtonImages();
		}
	}

	public void setNormalColor(int normalColor) {
		if (normalColor != normalColor()) {
			_normalColor = normalColor;
			updateButtonImages();
		}
	}

	public void setSelectedColor(int selectedColor) {
		if (selectedColor != selectedColor()) {
			_selectedColor = selectedColor;
			updateButtonImages();
		}
	}

	public void setItems(ArrayList values) {
		// Only the same list instance short-circuits; a different list with equal contents still
		// rebuilds every button.
		if (values == _items)
			return;

		//	Remove any previous buttons
		if (_buttons != null) {
			// Old buttons are detached from their parent before the list is dropped, so repeated
			// calls do not leave stale buttons in the layout.
			for (int i = 0; i < _buttons.size(); i++) {
				Button button = (Button)_buttons.get(i);
				((ViewGroup)button.getParent()).removeView(button);
			}

			setButtons(null);
		}

		//	Create the buttons
		_items = values;
		if (_items != null) {
			setButtons(new ArrayList());

			for (int i = 0; i < _items.size(); i++) {
				//	Create the button and set the image
				final Button button = new Button(this.getContext());
				// Each item must be an Integer drawable resource id; any other type fails this
				// cast.
				int resourceId = (Integer)_items.get(i);

				button.setBackgroundResource(resourceId);
				// Its own copy: the buttons' colour filters would otherwise share the resource's state.
				button.getBackground().mutate();

				//	Create a scaled Bitmap so we can derive the size of the button
				Bitmap bmp = BitmapFactory.decodeResource(getResources(), resourceId);

				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						buttonSelected(v);
					}
				});
				// A button's position in _buttons equals its item index, which buttonSelected and
				// updateButtonImages rely on.
				_buttons.add(button);

				//	Position the button
				ViewUtils.addSubview(this, button, new Rect(0, 0, bmp.getWidth(), bmp.getHeight()));
			}
		}

		// Passing null leaves _buttons null, so recolouring and layout are skipped.
		if (_buttons != null) {
			updateButtonImages();
			layoutItems();
		}
	}

	/*--------------------------------------
	-	Interactions
	*/
	public void addActionForControlEvents(Object target, String aSelector, int controlEvents) {
		em.addActionForControlEvents(target, aSelector, controlEvents);
	}

	public void removeActionForControlEvents(Object target, String aSelector, int controlEvents) {
		em.removeActionForControlEvents(target, aSelector, controlEvents);
	}

	public void sendActionsForControlEvents(int controlEvent) {
		em.sendActionsForControlEvents(controlEvent, this);
	}

	public void sendActionsForControlEvent(int controlEvent, Object object) {
		em.sendActionsForControlEvents(controlEvent, object);
	}

	/*--------------------------------------
	-	Private
	*/
	private void buttonSelected(Object button) {
		// indexOf gives the clicked button's position, which is also its item index.
		setSelectedItem(_buttons.indexOf(button));
	}

	private int highlightedColor() {
		return _highlightedColor;
	}

	private ArrayList items() {
		return _items;
	}

	/**
	 * Buttons are placed left to right, each keeping its size, with x being the sum of the earlier
	 * widths plus spacerWidth after each; for example, widths 40 and 60 with spacerWidth 4 give x
	 * values of 0 and 44.
	 */
	private void layoutItems() {
		float buttonHeight = 0;
		float originX = 0;
		for (int i = 0; i < _buttons.size(); i++) {
			Button button = (Button)_buttons.get(i);
			Rect frame = new Rect(button.getLeft(), button.getTop(), button.getWidth(), button.getHeight());
			frame.origin.x = originX;

			ViewUtils.setViewFrame(button, frame);
			originX += frame.size.width + spacerWidth;
			
			if (frame.size.height > buttonHeight)
				buttonHeight = frame.size.height;
		}
	}

	/*--------------------------------------
	-	Private Properties
	*/
	private int normalColor() {
		return _normalColor;
	}

	private int selectedColor() {
		return _selectedColor;
	}

	private void setButtons(ArrayList value) {
		_buttons = value;
	}

	private void updateButtonImages() {
		// Loops over the items but indexes _buttons, relying on setItems having built one button
		// per item.
		for (int i = 0; i < items().size(); i++) {
			Button button = (Button)_buttons.get(i);

			// The old filter is cleared first so each background carries exactly one tint:
			// selectedColor for the selected index, normalColor for every other index.
			button.getBackground().clearColorFilter();
			if (i == selectedItem().intValue())
				button.getBackground().setColorFilter(selectedColor(), PorterDuff.Mode.SRC_ATOP);
			else
				button.getBackground().setColorFilter(normalColor(), PorterDuff.Mode.SRC_ATOP);

			button.setHighlightColor(highlightedColor());

			button.invalidate();
		}
	}


		/*======================================
	-	Instance Variables
	*/
	private ArrayList _buttons;
	private ArrayList _items;

	private Integer _selectedItem;

	private int _highlightedColor;
	private int _normalColor;
	private int _selectedColor;

	/**
	 * Horizontal gap added after each button by layoutItems; it is read only when setItems
	 * triggers a layout, so changing it later does not move existing buttons.
	 */
	public int spacerWidth;

	//	Events
	private final EventManager em = new EventManager(this);
}
