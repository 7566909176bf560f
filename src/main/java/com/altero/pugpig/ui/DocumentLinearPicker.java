/*
 * Shows a list of documents as a horizontal strip of cover cells inside a scroll view, with the
 * document nearest the centre treated as focused. The DocumentPickerSource owns the list and the
 * cell views, and it calls back here to add, render, refresh and remove cells. This class places
 * each cell at index × (itemWidth + interItemGap) plus a centring offset, and sizes the scroll
 * content to match. Scroll callbacks re-render the cells and, when snapping is on, settle on the
 * nearest cell and save that document's uniqueName in UserDefaults. focusedIdx decides which
 * document's "state" and "downloadProgress" are observed, and it drives the optional external
 * label, download button and progress bar. Taps either scroll to a cover or run the primary
 * action, which opens the document (control event 2) or starts authoriseAndDownload.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.UserDefaults;

import java.util.ArrayList;

/**
 * Four roles: ScrollViewDelegate receives the scroll callbacks, DocumentPickerSourceDelegate
 * receives the cell lifecycle callbacks, and Control lets targets register method names for events
 * through the EventManager.
 */
public class DocumentLinearPicker extends FrameLayout implements AbstractDocumentPicker, ScrollViewDelegate, DocumentPickerSourceDelegate, Control {
	/**
	 * Size seen at the last layout that re-ran layoutSubviews; onLayout compares against it so
	 * cells are rebuilt only when the size changes.
	 */
	protected Size lastLayoutSize;
	/**
	 * Set when a document is opened by primaryDocumentActionFor or by the setter; it is separate
	 * from the focused document.
	 */
	protected Document selectedDocument;
	protected boolean shouldSnap;
	/**
	 * Both are written by layoutControlsInView on each cell refresh, and every offset/index
	 * conversion uses their sum as the stride, e.g. cover width 300 with spacing 0.05 gives a gap
	 * of 15 and a stride of 315.
	 */
	protected float itemWidth, interItemGap;
	protected boolean shouldShowDocumentName;
	protected boolean mostRecentDocumentFirst;
	protected float coverSpacing;
	/**
	 * Placeholder currently shown while there are no cells: a spinner or the error box; it is
	 * removed before any cell is added.
	 */
	protected View noDocsView;
	protected boolean shouldShowDownloadButton;
	protected String blankErrorMessage;

	/**
	 * Index in list order (not display order) of the focused document, or -1 for none; its
	 * document carries this picker's observers.
	 */
	protected int focusedIdx;
	protected DocumentPickerDelegate delegate;
	protected ScrollView scrollView;
	protected DocumentPickerSource documentPickerSource;
	protected ProgressView delegateProgressBar;
	protected Label delegateLabel;
	protected Button delegateDownloadButton;

	/**
	 * Number of list positions around focusedIdx whose cells stay visible; see
	 * shouldLoadCoverImageForDocument.
	 */
	protected int coverImageCacheSize;
	
	/**
	 * Maps a horizontal scroll offset to a list index by clamping to the scrollable range,
	 * dividing by the stride and rounding to the nearest cell.
	 */
	private int contentOffsetToDocumentIndex(float contentOffset) {
		// Check for when the offset returned by the scrollview is higher than
		// the maximum scroll position (the bouncing at the end)
		float offsetPastEnd = scrollView().contentSize().width - scrollView.getWidth();
		// Content width is N × stride − gap plus twice the centring offset, so this limit works
		// out to (N − 1) × stride, e.g. 4 × 315 = 1260 for five documents, which clamps to the
		// last cell.
		if (contentOffset > offsetPastEnd)
			contentOffset = offsetPastEnd;
		
		// Lower than 0 (bouncing at the beginning)
		if (contentOffset < 0f)
			contentOffset = 0f;
		
		// Math.round picks the nearest cell, e.g. 650 / 315 = 2.06 gives 2, and exact halves round
		// up.
		int documentIndex = Math.round(contentOffset / (this.itemWidth + this.interItemGap));
		
		// The offset index counts from the left; in oldest-first order it is mirrored, e.g. with 5
		// documents offset index 1 becomes list index 3.
		if (!this.mostRecentDocumentFirst)
			// We're displaying the oldest document first. The document index
			// we've calculated from the scroll position is from the most recent
			// first
			documentIndex = this.documents().size() - 1 - documentIndex;
		return documentIndex;
	}
	
	
	/**
	 * Width of the strip without its centring margins, e.g. 5 × 315 − 15 = 1560; the height
	 * follows the scroll view.
	 */
	private Size contentSizeThatFits() {
		// We have (N * (itemWidth + interItemGap)) - interItemGap
		return new Size(this.documents().size() * (this.itemWidth + this.interItemGap) - this.interItemGap,
						this.scrollView.getHeight());
	}
	
	/**
	 * Inverse of contentOffsetToDocumentIndex without rounding, e.g. list index 1 of 5 in
	 * oldest-first order maps to display position 3 and offset 945 for a stride of 315.
	 */
	private float documentIndexToContentOffset(int documentIndex) {
		int actualIndex;
		
		if (this.mostRecentDocumentFirst)
			// We're displaying the most recent document first, index is correct
			actualIndex = documentIndex;
		else
			// We're displaying the oldest document first, so document indexes
			// need to change
			actualIndex = this.documents().size() - 1 - documentIndex;
		
		return actualIndex * (this.itemWidth + this.interItemGap);
	}
	
	/**
	 * Sizes one cell's subviews, found by the integer tags 1 to 6 that the cell views carry; it
	 * also recomputes itemWidth and interItemGap as a side effect, so the offset maths depends on
	 * at least one cell having been refreshed.
	 */
	private void layoutControlsInView(View view) {
		FixedAbsoluteLayout coverContainer = (FixedAbsoluteLayout)view.findViewWithTag(1);
		ImageView imageView = (ImageView)coverContainer.findViewWithTag(2);
		Label label = (Label)view.findViewWithTag(3);
		Button button = (Button)view.findViewWithTag(4);
		ProgressView progressBar = (ProgressView)view.findViewWithTag(5);
		ActivityIndicatorView activityIndicator = (ActivityIndicatorView)view.findViewWithTag(6);
		
		// Worked case for a height of 400 with name and button shown: topPadding 5, nameHeight
		// max(24, 21) = 24, buttonHeight 30, fontSize 12.6.
		float topPadding = .0125f * this.getHeight();
		float nameHeight = Math.max(0.06f * this.getHeight(), 21);
		float startY = 0f;
		float coverHeight;
		float coverWidth;
		float outerWidth;
		float buttonHeight = Math.max(0.075f * this.getHeight(), 30);
		float fontSize = .525f * nameHeight;
		float progressBarWidth;
		float progressBarHeight = 10f;
		
		// Calculate how large to make the cover
		if (this.shouldShowDocumentName)
			coverHeight = this.getHeight() - (nameHeight + topPadding);
		else
			coverHeight = this.getHeight();
		// Continuing the case: 400 − (24 + 5) = 371, then 371 − (30 + 5) = 336, so the cover,
		// label and button stack to exactly the full height; without the name the button gets
		// double spacing instead.
		if (this.shouldShowDownloadButton)
			coverHeight -= buttonHeight + ((this.shouldShowDocumentName) ? topPadding : 2 * topPadding);
		
		// Covers keep a 3:4 width-to-height ratio, e.g. 336 high gives 252 wide.
		coverWidth = .75f * coverHeight;
		outerWidth = coverWidth;
		progressBarWidth = .8f * coverWidth;
		
		// Every cell refresh overwrites the shared stride, so all cells and the scroll maths use
		// the latest size.
		this.itemWidth = outerWidth;
		this.interItemGap = outerWidth * coverSpacing;
		
		// Dimensions of the pdf holder
		ViewUtils.setViewFrame(view, new Rect(0f, 0f, outerWidth, this.getHeight()));
		
		// Cover container
		ViewUtils.setViewFrame(coverContainer, new Rect(0f, 0f, coverWidth, coverHeight));
		// Cover itself
		ViewUtils.setViewFrame(imageView, new Rect(0f, 0f, coverWidth, coverHeight));
		// Activity indicator
		ViewUtils.setViewFrame(activityIndicator, new Rect(0f, 0f, coverWidth, coverHeight));
		
		// Progress bar
		if (progressBar != null)
			ViewUtils.setViewFrame(progressBar, new Rect((coverWidth - progressBarWidth) / 2, coverHeight - progressBarHeight - .1f * coverHeight, progressBarWidth, progressBarHeight));
		
		// startY tracks the next free vertical position below the cover, e.g. 336 in the worked
		// case.
		startY += coverHeight;
		
		// Name label
		label.setVisibility((this.shouldShowDocumentName) ? View.VISIBLE : View.GONE);
		// In the worked case the label sits at 341 and is 24 high, leaving startY at 365.
		if (this.shouldShowDocumentName) {
			startY += topPadding;
			ViewUtils.setViewFrame(label, new Rect(0f, startY, coverWidth, nameHeight));
			startY += nameHeight;
			
			Font font = new Font("Helvetica", Typeface.BOLD, fontSize);
			label.setFont(font);
		}
		
		// Download button
		button.setVisibility((this.shouldShowDownloadButton) ? View.VISIBLE : View.GONE);
		if (this.shouldShowDownloadButton) {
			// Uses the same spacing rule as the cover-height deduction, so the button ends at the
			// bottom edge, e.g. 365 + 5 + 30 = 400.
			float curTopSpacing = (this.shouldShowDocumentName) ? topPadding : (2f * topPadding);
			// The button is 60% of the cover wide and starts at 20%, which centres it under the
			// cover.
			ViewUtils.setViewFrame(button, new Rect(.2f * coverWidth, startY + curTopSpacing, .6f * coverWidth, buttonHeight));
			button.setTextSize(0);
			button.setTypeface(Typeface.DEFAULT_BOLD);
			// The final text size is fontSize in raw pixels, i.e. 52.5% of the name height.
			button.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
			button.setPadding(0, 0, 0, 0);
		}
		
		// Force the layout of the cover cell
		view.measure((int)coverWidth, this.getHeight());
	}
	
	/**
	 * Switches between the placeholder and the cell strip depending on whether the list is null or
	 * empty; it is used after a setting or the documents change.
	 */
	private void refresh() {
		if (((documents() != null) ? documents().size() : 0) == 0) {
			if (this.delegateDownloadButton != null)
				this.delegateDownloadButton.setVisibility(View.GONE);
			if (this.delegateLabel != null)
				this.delegateLabel.setVisibility(View.GONE);
			this.refreshNoDocuments();
		} else {
			if (this.delegateDownloadButton != null)
				this.delegateDownloadButton.setVisibility(View.VISIBLE);
			if (this.delegateLabel != null)
				this.delegateLabel.setVisibility(View.VISIBLE);
			
			// The saved position is restored before rendering so that cells are laid out at the
			// restored offset.
			this.restorePosition();
			
			// Set the documents in the empty scroll view. They will create
			// their own views and stick themselves there.
			this.documentPickerSource.renderDocuments();
		}
		
		if (this.delegateProgressBar != null)
			this.delegateProgressBar.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Called by method name through NotificationCenter and NetworkReachability when sign-in or
	 * reachability changes; the range check skips the update while focusedIdx is -1.
	 */
	private void refreshDelegateButton() {
		Document document;
		
		if (this.delegateDownloadButton != null && this.focusedIdx >= 0 && this.focusedIdx < this.documents().size()) {
			document = (Document)this.documents().get(this.focusedIdx);
			this.documentPickerSource.refreshButton(this.delegateDownloadButton, document);
		}
	}
	
	/**
	 * Runs when the focused document's state or downloadProgress changes; only states 3 and 4 show
	 * the external progress bar, and every other state hides it.
	 */
	private void refreshDelegateProgress() {
		if (this.delegateDownloadButton != null || this.delegateProgressBar != null) {
			Document document;
			int state;
			boolean progressInCell;
			
			if (this.focusedIdx < 0 || this.focusedIdx >= this.documents().size())
				return;
			
			document = (Document)this.documents().get(this.focusedIdx);
			state = document.state();
			progressInCell = (state == 3 || state == 4);
			
			if (this.delegateProgressBar != null) {
				this.delegateProgressBar.setVisibility(progressInCell ? View.VISIBLE : View.INVISIBLE);
				this.delegateProgressBar.setProgress(document.downloadProgress());
			}
			
			if (this.delegateDownloadButton != null)
				this.documentPickerSource.refreshButton(this.delegateDownloadButton, document);
		}
	}
	
	private void refreshNoDocuments() {
		int textColour = Color.WHITE;
		int backgroundColour = Color.argb(63, 0, 0, 0);
		
		// Any earlier placeholder is removed first, so repeated calls from layout or background
		// changes do not stack views.
		if (this.noDocsView != null) {
			((ViewGroup)this.noDocsView.getParent()).removeView(this.noDocsView);
			this.setNoDocsView(null);
		}
		
		// No documents list yet: show a spinner
		if (this.documents() == null) {
			ActivityIndicatorView spinner = new ActivityIndicatorView(this.getContext());
			Rect spinnerFrame = new Rect();
			// The spinner is as large as the picker, so the origin works out to zero; placement
			// comes from Gravity.CENTER in the layout params.
			spinnerFrame.size = new Size(this.getWidth(), this.getHeight());
			spinnerFrame.origin.x = (this.getWidth() - spinnerFrame.size.width) / 2f;
			spinnerFrame.origin.y = (this.getHeight() - spinnerFrame.size.height) / 2f;
			// The spinner style follows the background colour, which is why setBackgroundColor
			// rebuilds it.
			spinner.setStyleForColor(ViewUtils.getBackgroundColor(this));
			
			this.addView(spinner, new FrameLayout.LayoutParams((int)spinnerFrame.size.width, (int)spinnerFrame.size.height, Gravity.CENTER));
			this.setNoDocsView(spinner);
		}
		
		if (this.documents() != null && this.blankErrorMessage != null && this.blankErrorMessage.length() > 0) {
			Size errorTextSize;
			// The text area is 80% of the smaller dimension, e.g. 1000 × 400 gives 320 wide.
			float textTotalWidth = 0.8f * this.getWidth();
			float textTotalHeight = this.getHeight();
			if (textTotalHeight < textTotalWidth)
				textTotalWidth = 0.8f * textTotalHeight;
			// 14 density-independent pixels converted to pixels; the same value serves as the font
			// size and, halved, as the corner radius, e.g. density 2 gives 28, 28 and 14.
			float padding = 14 * ViewUtils.screenDensity();
			Label textLabel;
			Font font = new Font("Helvetica", Typeface.BOLD, padding);

			// Calculate the size of the text. It must be at most as wide as
			// the maximum given, if the text is larger, it will be truncated
			// with an ellipsis
			errorTextSize = StringUtils.stringSizeWithFont(this.blankErrorMessage, font, new Size(textTotalWidth, textTotalHeight));
			
			FrameLayout wrapper;
			
			// The background and outer container
			Rect wrapperFrame = new Rect();
			// The box is the measured text plus padding on each side, e.g. 200 × 40 text with 28
			// padding gives 256 × 96.
			wrapperFrame.size = new Size(errorTextSize.width + 2 * padding, errorTextSize.height + 2 * padding);
			wrapperFrame.origin.x = (this.getWidth() - wrapperFrame.size.width) / 2f;
			wrapperFrame.origin.y = (this.getHeight() - wrapperFrame.size.height) / 2f;
			
			wrapper = new FrameLayout(this.getContext());
			wrapper.setLayoutParams(new FrameLayout.LayoutParams((int)wrapperFrame.size.width, (int)wrapperFrame.size.height, Gravity.CENTER));
			this.addView(wrapper);
			
			wrapper.setBackgroundColor(backgroundColour);
			ViewUtils.setCornerRadius(wrapper, padding / 2);
			
			// The error label itself, centred vertically and horizontally
			textLabel = new Label(this.getContext());
			wrapper.addView(textLabel, new FrameLayout.LayoutParams((int)errorTextSize.width, (int)errorTextSize.height, Gravity.CENTER));
			textLabel.setText(this.blankErrorMessage);
			textLabel.setBackgroundColor(0);
			textLabel.setTextColor(textColour);
			textLabel.setShadowLayer(1f, 1f, 1f, Color.DKGRAY);
			textLabel.setGravity(Gravity.CENTER);
			textLabel.setEllipsize(TextUtils.TruncateAt.END);
			textLabel.setMaxLines(10);
			textLabel.setFont(font);
			
			this.setNoDocsView(wrapper);
		}
	}
	
	/**
	 * Keeps a window of coverImageCacheSize list positions around focusedIdx and shifts it at the
	 * ends so it stays full width. With size 11 and 20 documents: focus 3 gives 0..10, focus 8
	 * gives 3..13, and focus 16 (≥ 14) gives 9..19. A focus of -1 falls in the first case.
	 */
	private boolean shouldLoadCoverImageForDocument(Document document) {
		int lowerIdx, upperIdx;
		int documentIdx;
		
		// When the scroller is near the edges, we might post-populate the
		// requested range so that it stays centered
		if (this.focusedIdx <= (this.coverImageCacheSize / 2)) {
			lowerIdx = 0;
			upperIdx = this.coverImageCacheSize - 1;
		} else if (this.focusedIdx >= (this.documents().size() - (this.coverImageCacheSize / 2) - 1)) {
			lowerIdx = this.documents().size() - this.coverImageCacheSize;
			upperIdx = this.documents().size() - 1;
		} else {
			lowerIdx = this.focusedIdx - (this.coverImageCacheSize / 2);
			upperIdx = this.focusedIdx + (this.coverImageCacheSize / 2);
		}
			
		// A document missing from the list gets -1, which lies outside every window because
		// lowerIdx is 0 or higher whenever the list has at least coverImageCacheSize documents.
		documentIdx = this.documents().indexOf(document);
		return (lowerIdx <= documentIdx && documentIdx <= upperIdx);
	}
	
	
	/* Control */
	private EventManager em = new EventManager(this);

	/**
	 * Registers a target and method name for an event mask; primaryDocumentActionFor fires event 2
	 * when a document is opened.
	 */
	public void addActionForControlEvents(Object target, String method, int controlEvents) {
		em.addActionForControlEvents(target, method, controlEvents);
	}
	
	public void removeActionForControlEvents(Object target, String method, int controlEvents) {
		em.removeActionForControlEvents(target, method, controlEvents);
	}

	public void sendActionsForControlEvent(int controlEvent, Object sender) {
		em.sendActionsForControlEvents(controlEvent, sender);
	}

	public void sendActionsForControlEvents(int controlEvents) {
		em.sendActionsForControlEvents(controlEvents, this);
	}

	
	/*
	 * Initialisation
	 */
	public DocumentLinearPicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initControl();
	}
	
	public DocumentLinearPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		initControl();
	}
	
	public DocumentLinearPicker(Context context) {
		super(context);
		initControl();
	}

	/**
	 * Shared by all three constructors; the source is created and wired before the scroll view
	 * because scroll callbacks render through it.
	 */
	void initControl() {		
		if (this.isInEditMode())
			Application.initialiseInEditModeForView(this);
		
		// 11 keeps the focused cover plus five on each side.
		this.setCoverImageCacheSize(11);
		// 0.05 makes the gap 5% of the cover width.
		this.setCoverSpacing(0.05f);
		
		this.setDocumentPickerSource((DocumentPickerSource)new DocumentPickerSource().init());
		this.documentPickerSource.setDelegate(this);
		this.documentPickerSource.setContext(this.getContext());
		
		// Records the size at construction time, so the first layout at a different size runs
		// layoutSubviews.
		this.setLastLayoutSize(new Size(this.getWidth(), this.getHeight()));
		
		// The scroll view itself. Always pinned to the full bounds of our
		// control
		this.setScrollView(new ScrollView(this.getContext()));
		ViewUtils.addSubview(this, this.scrollView, new Rect(0, 0, this.getWidth(), this.getHeight()), 18);
		this.scrollView.setBackgroundColor(Color.TRANSPARENT);
		this.scrollView.setHorizontalScrollBarEnabled(false);
		this.scrollView.setVerticalScrollBarEnabled(false);
		this.scrollView.setDelegate(this);
		
		// The field starts at 0; moving it to -1 means a later setFocusedIdx(0) does not hit the
		// equality early return and does attach observers.
		this.setFocusedIdx(-1);
	}

	// Sign-in and network changes are observed only while the picker is on screen, so a closed
	// screen's picker is not kept and called by them.
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The string must match the method name refreshDelegateButton, which is what gets invoked;
		// renaming the method breaks these updates.
		NotificationCenter.addObserver(this, "refreshDelegateButton", "KGAuthChangeNotification", null);
		NetworkReachability.addObserver(this, "refreshDelegateButton");
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Uses the same notification name as the registration.
		NotificationCenter.removeObserver(this, "KGAuthChangeNotification", null);
		NetworkReachability.removeObserver(this);
	}

	/*
	 * Layout
	 */
	public void layoutSubviews() {
		// Save the focused document
		this.savePosition(this.focusedIdx);

		// The focused document was saved just before this, so the same document, not the same
		// offset, is shown again after a resize changes the stride.
		if (((this.documents() != null) ? this.documents().size() : 0) == 0) {
			this.refreshNoDocuments();
		} else {
			// Re-set and re-render the documents
			this.documentPickerSource.refreshDocuments();
			this.documentPickerSource.renderDocuments();
		}

		// Restore to the previously focused document
		this.restorePosition();
	}
	
	/**
	 * Display order: true puts the most recent document at offset 0 and false mirrors every index
	 * conversion.
	 */
	public boolean mostRecentDocumentFirst() {
		return mostRecentDocumentFirst;
	}
	
	public String blankErrorMessage() {
		return blankErrorMessage;
	}
	
	public Document selectedDocument() {
		return selectedDocument;
	}
	
	public boolean shouldShowDocumentName() {
		return shouldShowDocumentName;
	}
	
	public float coverSpacing() {
		return coverSpacing;
	}
	
	public DocumentPickerDelegate delegate() {
		return delegate;
	}
	
	public Label delegateLabel() {
		return delegateLabel;
	}
	
	public Button delegateDownloadButton() {
		return delegateDownloadButton;
	}
	
	public ProgressView delegateProgressBar() {
		return delegateProgressBar;
	}
	
	public boolean shouldShowDownloadButton() {
		return shouldShowDownloadButton;
	}
	
	public boolean shouldSnap() {
		return shouldSnap;
	}
	
	/**
	 * Looks up the cell-to-document mapping held by the source.
	 */
	public Document documentForView(View view) {
		return this.documentPickerSource.documentForView(view);
	}
	
	/**
	 * Acts on the focused document, using the current network reachability.
	 */
	void delegateButtonPressed(Object sender) {
		Document document;
		
		boolean networkReachable = NetworkReachability.isNetworkReachable();

		document = (Document)this.documents().get(this.focusedIdx);
		this.primaryDocumentActionFor(document, networkReachable);
	}
	
	/**
	 * A sender the source cannot map to a document is ignored.
	 */
	void downloadClicked(Object sender) {
		// Sender is a download button
		Document document = documentPickerSource.documentForView((View)sender);
		
		if (document != null) {
			boolean networkReachable = NetworkReachability.isNetworkReachable();
			this.primaryDocumentActionFor(document, networkReachable);
		}
	}
	
	/**
	 * With snapping on, tapping a cover other than the focused one scrolls to it. Otherwise the
	 * primary action runs with reachability passed as false, so a document in state 1 is opened,
	 * as is one in state 5.
	 */
	void itemSelected(Object sender) {
		View view = (View)sender;
		Document document;
		int targetIdx;

		document = this.documentPickerSource.documentForView(view);
		if (document == null)
			return;
		
		targetIdx = this.documents().indexOf(document);
		
		if (this.shouldSnap && targetIdx != this.focusedIdx) {
			this.snapToIssue(targetIdx, true);
		} else
			this.primaryDocumentActionFor(document, false);
	}
	
	/**
	 * Receives the "state" and "downloadProgress" observations registered in setFocusedIdx; the
	 * arguments are not inspected.
	 */
	public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {
		this.refreshDelegateProgress();
	}
	
	/**
	 * Finds the document whose uniqueName matches the saved key by a linear scan; with no match,
	 * including no saved key, it falls back to index 0. It then jumps there without animation.
	 */
	void restorePosition() {
		UserDefaults userDefaults;
		String documentKey;
		int documentIdx = 0;

		if (this.documents() == null || this.documents().size() == 0)
			return;

		userDefaults = new UserDefaults();
		documentKey = userDefaults.stringForKey("KGDocumentPickerSelectedDocument");

		for (Object aDoc : this.documents()) {
			Document doc = (Document)aDoc;
			
			if (doc.uniqueName().equals(documentKey))
				break;
			documentIdx++;
		}
		// Fall back to the first document if the saved one isn't found
		if (documentIdx >= this.documents().size())
			documentIdx = 0;

		this.setFocusedIdx(documentIdx);
		this.snapToIssue(this.focusedIdx, false);
	}

	/**
	 * Invalid indexes and documents without a uniqueName are skipped, so the previously saved key
	 * is kept.
	 */
	void savePosition(int documentIdx) {
		UserDefaults userDefaults;
		String documentKey;
		Document document;

		if (this.documents() == null || this.documents().size() == 0 || documentIdx < 0 || documentIdx >= this.documents().size())
			return;

		document = (Document)this.documents().get(documentIdx);
		documentKey = document.uniqueName();
		if (documentKey == null)
			return;

		userDefaults = new UserDefaults();
		userDefaults.setObject(documentKey, "KGDocumentPickerSelectedDocument");
		userDefaults.synchronize();
	}

	/**
	 * The target is saved before the animated snap, so the stored position already matches where
	 * the scroll will settle.
	 */
	void snapToClosestIssue() {
		if (this.shouldSnap && this.documents() != null && this.documents().size() != 0) {
			int targetIdx;

			targetIdx = this.contentOffsetToDocumentIndex(this.scrollView().contentOffset().x);
			this.savePosition(targetIdx);
			this.snapToIssue(targetIdx, true);
		}
	}
	
	/**
	 * An index past the end is clamped to the last document, e.g. 7 of 5 becomes 4; a negative
	 * index is positioned as 0.
	 */
	void snapToIssue(int targetIdx, boolean animate) {
		float targetLocation;
		
		if (targetIdx >= this.documents().size())
			targetIdx = this.documents().size() - 1;
		targetLocation = this.documentIndexToContentOffset((targetIdx < 0) ? 0 : targetIdx);
		// Already at the target, animation is dropped so the branch below re-renders the cells
		// directly.
		if (targetLocation == this.scrollView().contentOffset().x) {
			animate = false;
		}
		
		this.scrollView().setContentOffset(new Point(targetLocation, 0), Boolean.valueOf(animate));

		// If we requested no-animation, make sure the document views now take
		// the correct internal position.
		if (!animate)
			this.documentPickerSource.renderDocuments();
	}
	
	
	/**
	 * Each scroll step re-renders so cell visibility and the delegate's relative positions follow
	 * the offset.
	 */
	public void scrollViewDidScroll(ScrollView scrollView) {
		this.documentPickerSource.renderDocuments();
	}
	
    public void scrollViewDidEndDecelerating(ScrollView scrollView) {
    	this.snapToClosestIssue();
    }
    
    public void scrollViewWillBeginDragging(ScrollView scrollView) {
    }
	
    /**
     * Releasing without momentum snaps at once; with momentum, scrollViewDidEndDecelerating does
     * it instead.
     */
    public void scrollViewDidEndDragging(ScrollView scrollView, boolean willDecelerate) {
    	if (!willDecelerate)
    		this.snapToClosestIssue();
    }
    
    public void scrollViewWillBeginDecelerating(ScrollView scrollView) {
    }

    
	/*
	 * Accessors and mutators
	 */
	
	public void setMostRecentDocumentFirst(boolean mostRecentDocumentFirst) {
		// Layout-affecting setters redraw only when there are documents; otherwise the new value
		// applies on the next refresh.
		if (this.mostRecentDocumentFirst != mostRecentDocumentFirst) {
			this.mostRecentDocumentFirst = mostRecentDocumentFirst;
			
			if (this.documents() != null && this.documents().size() != 0) {
				this.refresh();
			}
		}
	}
	
	public void setBlankErrorMessage(String blankErrorMessage) {
		this.blankErrorMessage = blankErrorMessage;
	}
	
	/**
	 * Matches by identity and jumps without animation; a document not in the list changes the
	 * field but does not scroll.
	 */
	public void setSelectedDocument(Document selectedDocument) {
		if (selectedDocument != this.selectedDocument) {
			this.selectedDocument = selectedDocument;
			
			for (int i = 0; i < this.documents().size(); i++)
				if (this.documents().get(i) == this.selectedDocument) {
					this.snapToIssue(i, false);
					break;
				}
		}
	}
	
	public void setShouldShowDocumentName(boolean shouldShowDocumentName) {
		if (this.shouldShowDocumentName != shouldShowDocumentName) {
			this.shouldShowDocumentName = shouldShowDocumentName;
			
			if (this.documents() != null && this.documents().size() != 0) {
				this.refresh();
			}
		}
	}
	
	public void setCoverSpacing(float coverSpacing) {
		this.coverSpacing = coverSpacing;
	}
	
	public void setDelegate(DocumentPickerDelegate delegate) {
		this.delegate = delegate;
	}
	
	public void setDelegateLabel(Label delegateLabel) {
		this.delegateLabel = delegateLabel;
	}
	
	/**
	 * The old button's listener is cleared so it stops driving this picker; refresh then updates
	 * the new button's visibility.
	 */
	public void setDelegateDownloadButton(Button delegateDownloadButton) {
		if (this.delegateDownloadButton != delegateDownloadButton) {
			if (this.delegateDownloadButton != null)
				this.delegateDownloadButton.setOnClickListener(null);
			
			this.delegateDownloadButton = delegateDownloadButton;
			
			if (this.delegateDownloadButton != null) {
				this.delegateDownloadButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						DocumentLinearPicker.this.delegateButtonPressed(view);
					}
				});
			}
			
			this.refresh();
		}
	}
	
	/**
	 * Compared by reference; focus is cleared before the list is swapped so the observers come off
	 * a document in the old list, which documents() still returns at that point.
	 */
	@Override
	public void setDocuments(ArrayList docs) {
		if (this.documents() != docs) {
			this.setFocusedIdx(-1);
			this.documentPickerSource.setDocuments(docs);
			this.refresh();
		}
	}
	
	int coverImageCacheSize() {
		return coverImageCacheSize;
	}
	
	public void setDelegateProgressBar(ProgressView delegateProgressBar) {
		this.delegateProgressBar = delegateProgressBar;
	}
	
	public void setShouldSnap(boolean shouldSnap) {
		if (this.shouldSnap != shouldSnap) {
			this.shouldSnap = shouldSnap;
			
			if (this.documents() != null && this.documents().size() != 0) {
				this.refresh();
			}
		}
	}
	
	public void setShouldShowDownloadButton(boolean shouldShowDownloadButton) {
		if (this.shouldShowDownloadButton != shouldShowDownloadButton) {
			this.shouldShowDownloadButton = shouldShowDownloadButton;
			
			if (this.documents() != null && this.documents().size() != 0) {
				this.refresh();
			}
		}
	}
	
	void setCoverImageCacheSize(int coverImageCacheSize) {
		this.coverImageCacheSize = coverImageCacheSize;
	}

	/**
	 * Moves the observers from the old focused document to the new one and pushes the new document
	 * into the external button, progress bar and label. An out-of-range index or -1 only detaches.
	 */
	void setFocusedIdx(int focusedIdx) {
		if (focusedIdx == this.focusedIdx)
			return;
		if (this.documents() != null && this.focusedIdx >= 0 && this.focusedIdx < this.documents().size()) {
			// Remove from the currently selected
			Document document = (Document)this.documents().get(this.focusedIdx);
			document.removeObserver(this, "state");
			document.removeObserver(this, "downloadProgress");
		}

		this.focusedIdx = focusedIdx;

		if (this.documents() != null && this.focusedIdx >= 0 && this.focusedIdx < this.documents().size()) {
			// Add to the new one
			Document document = (Document)this.documents().get(this.focusedIdx);
			document.addObserver(this, "state", 0, null);
			document.addObserver(this, "downloadProgress", 0, null);

			if (this.delegateDownloadButton != null)
				this.documentPickerSource.refreshButton(this.delegateDownloadButton, document);
			if (this.delegateProgressBar != null) {
				int state = document.state();
				this.delegateProgressBar.setVisibility((state == 3) || (state == 4) ? View.VISIBLE : View.INVISIBLE);
				this.delegateProgressBar.setProgress(document.downloadProgress());
			}
			if (this.delegateLabel != null)
				this.delegateLabel.setText(document.name());

			// The newly focused document is passed to the source as its priority document.
			this.documentPickerSource.setPriorityDocument(document);
		}
	}
	
	ScrollView scrollView() {
		return scrollView;
	}
	
	int focusedIdx() {
		return focusedIdx;
	}
	
	float itemWidth() {
		return itemWidth;
	}
		
	float interItemGap() {
		return interItemGap;
	}
	
	Size lastLayoutSize() {
		return lastLayoutSize;
	}
	
	View noDocsView() {
		return noDocsView;
	}
	
	DocumentPickerSource documentPickerSource() {
		return documentPickerSource;
	}
	
	
	/**
	 * Runs layoutSubviews only when the size changes, e.g. on rotation, and then records the new
	 * size.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	    super.onLayout(changed, l, t, r, b);
	    
	    Size newLayoutSize;
	    
	    // Call layoutSubviews if the size of the frame has changed
	    newLayoutSize = new Size(this.getWidth(), this.getHeight());
	    if (!this.lastLayoutSize.equals(newLayoutSize)) {
	    	this.layoutSubviews();
	    	this.setLastLayoutSize(newLayoutSize);
	    }
	}
	
	/**
	 * The spinner is rebuilt only while it is showing, i.e. while the list is null.
	 */
	@Override
	public void setBackgroundColor(int backgroundColour) {
		super.setBackgroundColor(backgroundColour);
		
		if (this.documents() == null)
			this.refreshNoDocuments();
	}
	
	void setDocumentPickerSource(DocumentPickerSource documentPickerSource) {
		this.documentPickerSource = documentPickerSource;
	}
	
	/**
	 * The source owns the list; null (spinner) is distinct from empty (error message).
	 */
	@Override
	public ArrayList documents() {
		return this.documentPickerSource.documents();
	}
	
	void setInterItemGap(float interItemGap) {
		this.interItemGap = interItemGap;
	}
	
	void setItemWidth(float itemWidth) {
		this.itemWidth = itemWidth;
	}
	
	void setLastLayoutSize(Size lastLayoutSize) {
		this.lastLayoutSize = lastLayoutSize;
	}
	
	void setNoDocsView(View noDocsView) {
		this.noDocsView = noDocsView;
	}
	
	void setScrollView(ScrollView scrollView) {
		this.scrollView = scrollView;
	}

	/* DocumentPickerSourceDelegate */
	public void documentPickerSourceDidAddControlsForDocument(
			DocumentPickerSource documentPickerSource, Document document,
			View controlsView) {
		// The first added cell takes down the placeholder; the cover container (tag 1) and the
		// download button (tag 4) get their listeners. The delegate sees the cell before it is
		// added to the scroll view.
		FixedAbsoluteLayout intermediateControlsView;
		Button downloadButton;
		
		if (this.noDocsView != null) {
			((ViewGroup)this.noDocsView.getParent()).removeView(this.noDocsView);
			this.setNoDocsView(null);
		}
	
		intermediateControlsView = (FixedAbsoluteLayout)controlsView.findViewWithTag(1);
		downloadButton = (Button)controlsView.findViewWithTag(4);
		
		intermediateControlsView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				DocumentLinearPicker.this.itemSelected(view);
			}
		});
		downloadButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				DocumentLinearPicker.this.downloadClicked(view);
			}
		});
		
		if (this.delegate != null)
			this.delegate.documentPickerDidAddControlsForDocument(this, document, controlsView);
		
		this.scrollView().addView(controlsView);
	}
	
	/**
	 * The delegate may return false to keep the cell in the hierarchy itself; listeners are
	 * detached in either case.
	 */
	public void documentPickerSourceDidRemoveDocument(
			DocumentPickerSource documentPickerSource, Document document,
			View cell) {
		FixedAbsoluteLayout coverContainer;
		Button downloadButton;
		
		boolean shouldRemoveCell = ((this.delegate != null) ? this.delegate.documentPickerDidRemoveDocument(this, document, cell) : true);
		if (shouldRemoveCell)
			((ViewGroup)cell.getParent()).removeView(cell);
	
		// Detach all existing listeners
		coverContainer = (FixedAbsoluteLayout)cell.findViewWithTag(1);
		downloadButton = (Button)cell.findViewWithTag(4);
		coverContainer.setOnClickListener(null);
		downloadButton.setOnClickListener(null);
	}
		
	// Sent by the source just before it tells the controls to re-show the
	// cover image
	public void documentPickerSourceWillRenderDocument(
			DocumentPickerSource documentPickerSource, Document document,
			View customView) {
		// Rendering the document at list index 0 recomputes the focus from the current offset.
		int docIdx = this.documents().indexOf(document);
		
		// When the first Document is layed out, make sure we know the focused
		// document idx. Used when later calling the delegate when it changes
		if (docIdx == 0)
			this.setFocusedIdx(this.contentOffsetToDocumentIndex(this.scrollView().contentOffset().x));

		customView.setVisibility((this.shouldLoadCoverImageForDocument(document)) ? View.VISIBLE : View.GONE);

		if (this.delegate != null) {
			// Fractional display position at the centre, e.g. offset 472.5 with stride 315 gives
			// 1.5, so document 2 is reported at 0.5; in oldest-first order with 5 documents the
			// position becomes 2.5 and document 2 gets -0.5.
			float subviewLocation = (this.scrollView().contentOffset().x) / (this.itemWidth + this.interItemGap);
			if (!this.mostRecentDocumentFirst)
				subviewLocation = this.documents().size() - 1 - subviewLocation;
			this.delegate.documentPickerWillRenderDocument(this, document, customView, docIdx - subviewLocation);
		}
	}
	
	// Sent by the source after the document's info has been updated and the
	// view's layout needs to be re-updated
	public void documentPickerSourceDidRefreshDocument(
			DocumentPickerSource documentPickerSource, Document document,
			View cell) {
		// Re-lays the cell, updating the stride, then places it at its offset plus half the
		// leftover width so the cell centres when scrolled to. Example: width 800 and item 252
		// give a margin of 274, and display position 2 with stride 264.6 lands at 803.2.
		Rect newFrame;
		int docIdx;
		
		this.layoutControlsInView(cell);
		
		docIdx = this.documents().indexOf(document);
		float offsetToCenterSubview = (this.scrollView.getWidth() - this.itemWidth) / 2f;

		newFrame = new Rect(cell.getLeft(), cell.getTop(), cell.getWidth(), cell.getHeight());
		newFrame.origin.x = this.documentIndexToContentOffset(docIdx) + offsetToCenterSubview;
		ViewUtils.setViewFrame(cell, newFrame);
		
		// Refreshing the last list entry sets the content size with margins on both sides, e.g. 5
		// × 264.6 − 12.6 + 548 = 1858.4, so the first and last covers can both be centred.
		if (docIdx == this.documents().size() - 1) {
			Size contentSize = this.contentSizeThatFits();
			contentSize.width += 2 * offsetToCenterSubview;
			this.scrollView().setContentSize(contentSize);
		}
		
		if (this.delegate != null)
			this.delegate.documentPickerDidRefreshDocument(this, document, cell);
	}

	/**
	 * checkCacheStatus runs first so the state read next is current. State 5, or state 1 with no
	 * network, opens the document by selecting it and firing event 2; any other state starts
	 * authoriseAndDownload.
	 */
	void primaryDocumentActionFor(Document document, boolean networkReachable) {
		boolean shouldPreviewDocument;
		int state;

		document.checkCacheStatus();
		state = document.state();
		
		shouldPreviewDocument = (state == 5);
		shouldPreviewDocument |= (!networkReachable && state == 1);
		
		// Preview (open) this magazine
		if (shouldPreviewDocument) {
			this.setSelectedDocument(document);
			this.sendActionsForControlEvents(2);
		} else {
			// Commence the download
			document.authoriseAndDownload();
		}
	}
}
