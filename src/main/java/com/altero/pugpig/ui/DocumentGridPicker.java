/*
 * Shows a list of documents as a scrolling grid of cover pages, with the first document optionally
 * enlarged as a hero item. A DocumentPickerSource owns the documents and their views, and this
 * picker acts as its delegate. The picker adds each view to the inner ScrollView, frames it when
 * the source refreshes it, and hides it when it lies far from the visible area as the source
 * renders. Sizing depends on shared fields: onLayout fills in heroIssueSize, setItemHeightAndWidth
 * recomputes item sizes when document 0 is refreshed, and the parent's shape picks how many items
 * share a line. A tap on a cover or its button either reports the document as selected through the
 * Control event manager or starts its download.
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
import com.altero.pugpig.util.StringUtils;

import java.util.ArrayList;

/**
 * One instance is the picker, the scroll view's delegate, the source's delegate and the
 * event-sending control. Layout and callbacks therefore all share the fields below.
 */
public class DocumentGridPicker extends FrameLayout implements AbstractDocumentPicker, ScrollViewDelegate, DocumentPickerSourceDelegate, Control {
    /**
     * Created in initControl. It holds the document list and each document's view, and drives the
     * add, refresh, render and remove callbacks implemented below.
     */
    protected DocumentPickerSource documentPickerSource;
    protected DocumentPickerDelegate delegate;
    protected ScrollView scrollView;
    protected boolean shouldShowDocumentName;
    protected boolean shouldShowLatestAsHero;
    protected boolean shouldShowDownloadButton;
    /**
     * Starts at -1 from initControl, and onLayout replaces any negative value on a size change. In
     * vertical mode it is the hero's height, in horizontal mode its width.
     */
    protected float heroIssueSize;
    protected float issuePadding;
    /**
     * In vertical scrolling this is the number of items side by side across the width in each
     * line. In horizontal scrolling it is the number stacked down each column. It must not be
     * zero, because it is used as a divisor.
     */
    protected int numberOfRowsInPortrait;
    protected int numberOfRowsInLandscape;
    protected ScrollDirection scrollDirection;
    protected float gridSpacing;
    /**
     * The size seen at the last layout pass. onLayout only lays out again when the current size
     * differs from it.
     */
    protected Size lastLayoutSize;
    /**
     * Computed by setItemHeightAndWidth from the scroll view size and the row count. placeView and
     * contentSizeThatFits read it.
     */
    protected float itemWidth;
    protected float itemHeight;
    /**
     * The spinner or message box shown in place of the grid. It is detached from its parent before
     * a new one is made and when the first document view is added.
     */
    protected View noDocsView;
    protected String blankErrorMessage;
    /**
     * Set just before the selection event is sent, so that listeners can read which document was
     * chosen.
     */
    protected Document selectedDocument;

    public enum ScrollDirection {
        Vertical,
        Horizontal
    }

    public DocumentGridPicker(Context context) {
        super(context);
        initControl();
    }
    
    public DocumentGridPicker(Context context, AttributeSet attrs) {

        super(context, attrs);
        initControl();
    }
    
    public DocumentGridPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initControl();
    }

    /**
     * Counts grid lines as the ceiling of (documents minus the hero) divided by numberOfRows. With
     * 8 documents, a hero and 3 per line, 7 / 3 is 2 with remainder 1, giving 3 lines. Along the
     * scroll axis each line costs one item extent plus gridSpacing. The cross axis keeps the
     * scroll view's own size.
     */
    private Size contentSizeThatFits() {
        int numberOfRows = isPortrait() ? numberOfRowsInPortrait : numberOfRowsInLandscape;
        int numberOfCols = (documents().size() - (shouldShowLatestAsHero ? 1 : 0)) / numberOfRows;
        if ((documents().size() - (shouldShowLatestAsHero ? 1 : 0)) % numberOfRows != 0)
            numberOfCols++;

        float heroHeight = shouldShowLatestAsHero ? heroIssueSize : 0;
        Size retSize;
        if (scrollDirection() == ScrollDirection.Vertical) {
            // For example, itemHeight 300, gridSpacing 40, a hero of 400 and 3 lines give 3 * 340
            // + 400 + 40 = 1460.
            float height = numberOfCols * (itemHeight + gridSpacing) + heroHeight + gridSpacing; // plus an extra gap at the end
            retSize = new Size(scrollView.getWidth(), height);
        }
        else {
            float width = numberOfCols * (itemWidth + gridSpacing) + heroHeight + gridSpacing; // plus an extra gap at the end
            retSize = new Size(width, scrollView.getHeight());
        }

        return retSize;
    }

    /**
     * Lays out document 0's view as a hero. In vertical mode the page sits at the left edge of the
     * grid, with the name and button to its right. In horizontal mode the view is heroIssueSize
     * wide, with the label and button stacked below a centered page. Children are found by the
     * tags 1 to 6 used throughout this class.
     */
    private void formatHeroView(View view) {
        float height;
        float controlPadding;
        float labelHeight;
        float selectButtonHeight;
        float labelFontSize;
        float pageHeight;
        float pageWidth;
        Rect totalViewSize;
        Rect pageRect;
        Rect imageViewRect;

        // Tag 2 is looked up inside the front page and the other tags in the whole view. frontPage
        // is dereferenced without a check, so every document view must carry tag 1.
        FixedAbsoluteLayout frontPage =(FixedAbsoluteLayout)view.findViewWithTag(1);
        ImageView frontPageImageView = (ImageView)frontPage.findViewWithTag(2);
        Label nameLabel              = (Label)view.findViewWithTag(3);
        Button selectButton          = (Button)view.findViewWithTag(4);
        ProgressView progressView    = (ProgressView)view.findViewWithTag(5);
        ActivityIndicatorView activityIndicatorView = (ActivityIndicatorView)view.findViewWithTag(6);

        // Make the name label and button visible in case they've been hidden
        if (nameLabel != null)
            nameLabel.setVisibility(VISIBLE);
        if (selectButton != null)
            selectButton.setVisibility(VISIBLE);

        if (scrollDirection == ScrollDirection.Vertical) {
            height = heroIssueSize();

            totalViewSize = new Rect(0,
                    0,
                    scrollView.getWidth(),
                    heroIssueSize());

            // Line the page up with the regular items that will appear per row
            int numberOfRows         = isPortrait() ? numberOfRowsInPortrait : numberOfRowsInLandscape;
            // This is the width of one line of regular items without its trailing gap, so the hero
            // page starts at the same left edge as the grid below. For example, 3 items of 200
            // with spacing 40 give 3 * 240 - 40 = 680, and in a 1000-wide scroll view the inset is
            // 160.
            float totalGridWidth     = numberOfRows * (itemWidth + gridSpacing) - gridSpacing;
            float horizontalInset    = 0.5f * (scrollView.getWidth() - totalGridWidth);
            // The page fills the hero height less the top gap. For example, a hero of 400 with
            // spacing 40 gives a page 360 tall and 270 wide.
            pageHeight               = height - gridSpacing;
            pageWidth                = pageHeight * 0.75f; // 3:4 ratio
            pageRect                 = new Rect(horizontalInset,
                    gridSpacing, /* one line gap */
                    pageWidth,
                    pageHeight);

            imageViewRect            = new Rect(0, 0, pageWidth, pageHeight);
            // The label and button heights scale with the page but never drop below 21 and 40 px.
            // The font size is just over half the label height.
            controlPadding           = pageHeight * 0.1f;
            labelHeight              = Math.max(controlPadding, 21);
            selectButtonHeight       = Math.max(controlPadding, 40);
            labelFontSize            = labelHeight * 0.525f;

            // position totalView
            ViewUtils.setViewFrame(view, totalViewSize);

            // position the front page layout relative to the total size of the view
            ViewUtils.setViewFrame(frontPage, pageRect);

            // make the imageview fill the frontview
            ViewUtils.setViewFrame(frontPageImageView, imageViewRect);
            ViewUtils.setViewFrame(activityIndicatorView, imageViewRect);

            // position the progress view inside the imageview
            if (progressView != null) {
                float progressWidth = pageWidth * 0.8f;
                // The progress bar is 80% of the page width, centered, 10 px tall, and sits
                // controlPadding above the page's bottom edge. With a 270-wide, 360-tall page it
                // is 216 wide, starts at x 27 and sits at y 314.
                Rect progressRect = new Rect((pageWidth - progressWidth) / 2.0f,
                        pageHeight - 10 - controlPadding,
                        progressWidth,
                        10);
                ViewUtils.setViewFrame(progressView, progressRect);
            }

            // position the select button to the right of the page
            if (selectButton != null) {
                // reset the text size before applying the font
                selectButton.setTextSize(0);
                selectButton.setTypeface(Typeface.DEFAULT_BOLD);
                selectButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, labelFontSize);
                selectButton.setPadding(0, 0, 0, 0);
                // The button starts one gap to the right of the page, its bottom lines up with the
                // page bottom, and its width is half the page's width.
                Rect buttonRect= new Rect(horizontalInset + gridSpacing + pageRect.size.width,
                        gridSpacing + pageHeight - selectButtonHeight,
                        pageRect.size.width * 0.5f,
                        selectButtonHeight);
                ViewUtils.setViewFrame(selectButton, buttonRect);
            }

            if (nameLabel != null) {
                nameLabel.setFont(new Font("Helvetica", Typeface.BOLD, labelFontSize));
                // The label is sized to its text, bounded by the computed width and by
                // labelHeight. It is then placed at the same top as the page, in the same column
                // as the button.
                Size textSize = StringUtils.stringSizeWithLabel(nameLabel.getText(),
                        nameLabel,
                        new Size(totalViewSize.size.width -
                                pageRect.size.width -
                                gridSpacing +
                                2.0f * horizontalInset,
                                labelHeight));
                Rect nameLabelRect = new Rect(horizontalInset + gridSpacing + pageRect.size.width,
                        gridSpacing,
                        textSize.width,
                        textSize.height);
                ViewUtils.setViewFrame(nameLabel, nameLabelRect);
            }
        }
        else {
            // In horizontal mode the hero fills the scroll view's height and takes heroIssueSize
            // along the scroll axis.
            totalViewSize = new Rect(0,
                    0,
                    heroIssueSize(),
                    scrollView.getHeight());

            ViewUtils.setViewFrame(view, totalViewSize);

            // Fit the Label and Button in below the page
            float totalViewHeight = view.getHeight();
            float yPadding        = 0.0125f * totalViewHeight; // padding above Label
            labelHeight            = Math.max(0.06f * totalViewHeight + 0, 21);
            selectButtonHeight    = Math.max(0.075f * totalViewHeight, 30);
            labelFontSize         = labelHeight * 0.525f;
            // The page gets what remains after the label, the button and two gaps. For example, a
            // height of 800 gives yPadding 10, label 48 and button 60, so the page is 800 - 58 -
            // 70 = 672 tall and 504 wide.
            pageHeight             = totalViewHeight - (labelHeight + yPadding) - (selectButtonHeight + yPadding);
            pageWidth             = pageHeight * 0.75f;

            // Keep the page within the view width, less the grid spacing on each side
            if (pageWidth > view.getWidth() - 2 * gridSpacing) {
                pageWidth = view.getWidth() - 2 * gridSpacing;
                // When the width is limited, the height is derived from it at 1.33, keeping the
                // page close to 3:4.
                pageHeight = pageWidth * 1.33f;
            }

            // The page is centered horizontally and touches the top of the view.
            pageRect            = new Rect(0.5f * (view.getWidth() - pageWidth),
                    0,
                    pageWidth,
                    pageHeight);
            imageViewRect       = new Rect(0, 0, pageWidth, pageHeight);
            controlPadding      = pageHeight * 0.1f;

            ViewUtils.setViewFrame(frontPage, pageRect);
            ViewUtils.setViewFrame(frontPageImageView, imageViewRect);
            ViewUtils.setViewFrame(activityIndicatorView, imageViewRect);

            // position the progress view inside the imageview
            if (progressView != null) {
                float progressWidth = pageWidth * 0.8f;
                Rect progressRect = new Rect((pageWidth - progressWidth) / 2.0f,
                        pageHeight - 10 - controlPadding,
                        progressWidth,
                        10);
                ViewUtils.setViewFrame(progressView, progressRect);
            }

            // The label sits one yPadding below the page's bottom edge, and the button sits one
            // yPadding below the label.
            float labelYPos = yPadding + pageRect.origin.y + pageRect.size.height;
            Rect labelRect  = new Rect(0, labelYPos, view.getWidth(), labelHeight);

            float buttonYPos = labelYPos + labelHeight + yPadding;
            if (nameLabel != null) {
                nameLabel.setFont(new Font("Helvetica", Typeface.BOLD, labelFontSize));
                ViewUtils.setViewFrame(nameLabel, labelRect);
            }

            if (selectButton != null) {
                // The button is 60% of the view's width with 20% on each side, so it is centered.
                Rect buttonRect = new Rect(view.getWidth() * 0.2f,
                        buttonYPos,
                        view.getWidth() * 0.6f,
                        selectButtonHeight);
                selectButton.setTextSize(0);
                selectButton.setTypeface(Typeface.DEFAULT_BOLD);
                selectButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, labelFontSize);
                selectButton.setPadding(0, 0, 0, 0);
                ViewUtils.setViewFrame(selectButton, buttonRect);
            }
        }

        // Measured with the hero frame's width and height after all children have been framed.
        view.measure((int)totalViewSize.size.width, (int)totalViewSize.size.height);
    }

    /**
     * Judged from the parent view's size, not the device orientation, and a square parent counts
     * as portrait. The picker must be attached to a parent View when this runs.
     */
    private boolean isPortrait() {
        return ((View)getParent()).getHeight() >= ((View)getParent()).getWidth();
    }

    /**
     * Lays out a regular item inside a view that placeView has already framed. The page height is
     * what remains of the view height after issuePadding (vertical mode only), the optional name
     * label and the optional button. The page width then follows at 3:4, and the page is centered.
     * The deductions are taken in the same order that setItemHeightAndWidth adds them.
     */
    private void layoutControlsInView(View view) {
        float height;
        float controlPadding;
        float labelHeight;
        float selectButtonHeight;
        float labelFontSize;

        FixedAbsoluteLayout frontPage = (FixedAbsoluteLayout)view.findViewWithTag(1);
        ImageView frontPageImageView  = (ImageView)frontPage.findViewWithTag(2);
        Label nameLabel               = (Label)view.findViewWithTag(3);
        Button selectButton           = (Button)view.findViewWithTag(4);
        ProgressView progressView     = (ProgressView)view.findViewWithTag(5);
        ActivityIndicatorView activityIndicatorView = (ActivityIndicatorView)view.findViewWithTag(6);
        height = view.getHeight();

        // In vertical mode setItemHeightAndWidth added issuePadding to itemHeight, so it is taken
        // back off here before the controls are sized.
        if (scrollDirection == ScrollDirection.Vertical)
            height -= issuePadding;

        controlPadding = 0.0125f * height; // padding above Label
        labelHeight = Math.max(0.06f * height + 0, 21);
        selectButtonHeight = Math.max(0.075f * height, 30);
        labelFontSize = labelHeight * 0.525f;

        if (shouldShowDocumentName)
            height -= (labelHeight + controlPadding);

        if (shouldShowDownloadButton)
            height -= ((shouldShowDocumentName ? controlPadding : controlPadding * 2.0f) + selectButtonHeight);

        // For example, a height of 500 gives gap 6.25, label 30 and button 37.5. With both shown,
        // the page is 500 - 36.25 - 43.75 = 420 tall and 315 wide.
        float width              = height * 0.75f; // leave 3:4 ratio
        Rect pageRect            = new Rect(0.5f * (view.getWidth() - width),
                                   0, width, height);
        Rect imageViewRect       = new Rect(0, 0, width, height);

        ViewUtils.setViewFrame(frontPage, pageRect);
        ViewUtils.setViewFrame(frontPageImageView, imageViewRect);
        ViewUtils.setViewFrame(activityIndicatorView, imageViewRect);

        // position the progress view inside the imageview
        if (progressView != null) {
            float progressWidth = width * 0.8f;
            // The progress bar takes the same 80%-wide, 10 px band as in the hero. Its bottom
            // offset uses 10% of the page height.
            Rect progressRect = new Rect((width - progressWidth) / 2.0f,
                                         height - 10 - 0.1f * height,
                                         progressWidth,
                                         10);
            ViewUtils.setViewFrame(progressView, progressRect);
        }

        // The controls stack downward starting at the page's bottom edge.
        float buttonYPos = height;

        // nameLabel and selectButton are used here without null checks, so every regular item view
        // must carry tags 3 and 4.
        nameLabel.setVisibility(shouldShowDocumentName ? VISIBLE : GONE);
        if (shouldShowDocumentName) {
            float labelYPos = buttonYPos + controlPadding;
            Rect labelRect = new Rect(0, labelYPos, view.getWidth(), labelHeight);
            buttonYPos       = labelYPos + labelHeight;

            nameLabel.setFont(new Font("Helvetica", Typeface.BOLD, labelFontSize));
            ViewUtils.setViewFrame(nameLabel, labelRect);
        }

        selectButton.setVisibility(shouldShowDownloadButton ? VISIBLE : GONE);
        if (shouldShowDownloadButton) {
            // This uses the same gap rule as the height budget above, so the button ends at the
            // view's bottom edge less any padding.
            float padding = (shouldShowDocumentName ? controlPadding : controlPadding * 2.0f);
            float paddedButtonYPos = buttonYPos + padding;
            Rect buttonRect = new Rect(view.getWidth() * 0.2f,
                                       paddedButtonYPos,
                                       view.getWidth() * 0.6f,
                                       selectButtonHeight);
            selectButton.setTypeface(Typeface.DEFAULT_BOLD);
            selectButton.setTextSize(0);
            selectButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, labelFontSize);
            selectButton.setPadding(0, 0, 0, 0);
            ViewUtils.setViewFrame(selectButton, buttonRect);
        }

        // Measured with the view's current width and height after its children have been framed.
        view.measure(view.getWidth(), view.getHeight());
    }

    /**
     * Frames a regular item at its grid slot, where index counts from the first non-hero document.
     * index % numberOfRows picks the position across a line and index / numberOfRows picks the
     * line. In vertical mode lines advance downward after the hero and one gap. In horizontal mode
     * lines advance rightward and slots stack downward.
     */
    private void placeView(View view, int index) {
        Rect totalViewSize;
        int numberOfRows;

        numberOfRows = isPortrait() ? numberOfRowsInPortrait : numberOfRowsInLandscape;

        int rowNum = index / numberOfRows;

        float heroHeight = shouldShowLatestAsHero() ? heroIssueSize() : 0;

        if (scrollDirection() == ScrollDirection.Vertical) {
            float parentWidth = scrollView.getWidth();
            float gridWidth = numberOfRows * (itemWidth + gridSpacing) - gridSpacing;
            float horizontalInset = (parentWidth - gridWidth) / 2.0f;
            float originX = (index % numberOfRows) * (itemWidth + gridSpacing) + horizontalInset;
            float originY = rowNum * (itemHeight + gridSpacing) + heroHeight + gridSpacing;
            totalViewSize = new Rect(originX,originY,itemWidth,itemHeight);
        }
        else {
            // This holds the slot number down the column. It is multiplied by item height plus
            // spacing below, so slot 0 sits at the top with no gap.
            float originX = (index % numberOfRows);
            float originY = (rowNum * (itemWidth + gridSpacing)) + gridSpacing + heroHeight;
            // The line offset goes in the x position and the slot offset in the y position,
            // turning the vertical layout on its side.
            totalViewSize = new Rect(originY,
                    originX * (itemHeight + gridSpacing),
                    itemWidth,
                    itemHeight);
        }

        ViewUtils.setViewFrame(view, totalViewSize);

        // The controls are laid out after the frame is set, because layoutControlsInView reads the
        // view's width and height.
        layoutControlsInView(view);
    }

    /**
     * With documents present, rendering goes through the source, which calls back into
     * documentPickerSourceWillRenderDocument. A null or empty list shows the placeholder instead.
     */
    private void refresh() {
        int documentCount = documents() != null ? documents().size() : 0;

        if (documentCount != 0)
            documentPickerSource.renderDocuments();
        else {
            refreshNoDocuments();
        }
    }

    /**
     * Replaces any current placeholder. A null list gets a spinner the size of the picker. A
     * non-null list with a non-empty blankErrorMessage gets a centered message box. An empty list
     * with no message leaves nothing shown.
     */
    private void refreshNoDocuments() {
        if (null != noDocsView) {
            ((ViewGroup)noDocsView.getParent()).removeView(noDocsView);
            setNoDocsView(null);
        }

        // nil documents = downloading
        if (documents() == null) {
            ActivityIndicatorView activityIndicatorView = new ActivityIndicatorView(getContext());
            Rect activityIndicatorViewBounds = new Rect();
            // The spinner is given the picker's full size, so its origin is 0. The Gravity.CENTER
            // layout params then place it within the picker.
            activityIndicatorViewBounds.size = new Size(getWidth(), getHeight());
            activityIndicatorViewBounds.origin.x = (getWidth() - activityIndicatorViewBounds.size.width) / 2.0f;
            activityIndicatorViewBounds.origin.y = (getHeight() - activityIndicatorViewBounds.size.height) / 2.0f;

            // The indicator style is chosen to suit this picker's background color.
            activityIndicatorView.setStyleForColor(ViewUtils.getBackgroundColor(this));

            addView(activityIndicatorView, new LayoutParams((int)activityIndicatorViewBounds.size.width, (int)activityIndicatorViewBounds.size.height, Gravity.CENTER));

            setNoDocsView(activityIndicatorView);
        }

        // non-nil, but empty = no docs
        if (documents() != null && blankErrorMessage != null && blankErrorMessage.length() > 0) {
            // The message is 80% of the height when the height is below 80% of the width, and 80%
            // of the width otherwise. For example, 1000 wide and 600 tall gives 480.
            float viewWidth = getHeight() < getWidth() * 0.8f ? getHeight() * 0.8f : getWidth() * 0.8f;
            float viewHeight = getHeight();
            // The font is 14 scaled by screen density, so it is 28 px at density 2.
            float sizeToFont = 14.0f * ViewUtils.screenDensity();
            // An alpha of 63 out of 255 puts a roughly quarter-opaque black box behind the white
            // text.
            int highlightColor = Color.argb(63,0,0,0);
            Font currentFont = new Font("Helvetica", Typeface.BOLD, sizeToFont);

            // Padding round text
            final float padding = (float)(sizeToFont * 2.0);

            // Calculate required string size
            Size textSize = StringUtils.stringSizeWithFont(blankErrorMessage, currentFont, new Size(viewWidth, viewHeight));

            // Create bounds for placing the container
            Rect containerFrame = new Rect();
            // The padding is added once per axis, which leaves half of it, one font size, on each
            // side of the text.
            containerFrame.size.width = textSize.width + padding;
            containerFrame.size.height = textSize.height + padding;
            containerFrame.origin.x = (getWidth() - containerFrame.size.width) / 2.0f;
            containerFrame.origin.y = (getHeight() - containerFrame.size.height) / 2.0f;

            FrameLayout container = new FrameLayout(getContext());
            LayoutParams containerFrameRect = new LayoutParams((int)containerFrame.size.width, (int)containerFrame.size.height, Gravity.CENTER);
            container.setLayoutParams(containerFrameRect);
            addView(container);
            container.setBackgroundColor(highlightColor);

            // Round corners
            ViewUtils.setCornerRadius(container, sizeToFont / 2.0f);

            // The label takes the measured text size and is centered in the box. It allows up to
            // 10 lines and ellipsizes at the end.
            Label textLabel = new Label(getContext());
            LayoutParams textLabelFrame = new LayoutParams((int)textSize.width, (int)textSize.height, Gravity.CENTER);
            container.addView(textLabel, textLabelFrame);

            textLabel.setText(blankErrorMessage);
            textLabel.setBackgroundColor(Color.TRANSPARENT);
            textLabel.setTextColor(Color.WHITE);
            textLabel.setShadowLayer(1, 1, 1, Color.DKGRAY);
            textLabel.setGravity(Gravity.CENTER);
            textLabel.setEllipsize(TextUtils.TruncateAt.END);
            textLabel.setMaxLines(10);
            textLabel.setFont(currentFont);

            // Kept so that the next refresh, or the first added document view, can detach this
            // box.
            setNoDocsView(container);
        }
    }

    private void setItemHeightAndWidth() {
        int numberOfRows = 0;
        float controlPadding = 0;
        float labelHeight = 0;
        float selectButtonHeight = 0;

        numberOfRows = isPortrait() ? numberOfRowsInPortrait : numberOfRowsInLandscape;

        if (scrollDirection == ScrollDirection.Vertical) {
            itemWidth = scrollView.getWidth() / numberOfRows - gridSpacing;
            itemHeight = itemWidth * 1.33f;
            controlPadding = 0.0125f * itemHeight;
            labelHeight = Math.max(itemHeight * 0.06f, 21);
            selectButtonHeight = Math.max(itemHeight * 0.075f, 30);

            if (shouldShowDocumentName)
                itemHeight += (labelHeight + controlPadding);

            if (shouldShowDownloadButton)
                itemHeight += (selectButtonHeight + (shouldShowDocumentName ? controlPadding : controlPadding * 2.0f));

            itemHeight += issuePadding;
        }
        else {
            itemHeight = scrollView.getHeight() / numberOfRows - gridSpacing;
            itemWidth = itemHeight * 0.75f + issuePadding;
        }
    }

    /**
     * Decides whether a document view is near enough to the visible area to show. The picker's
     * bounds are inset by minus twice its width and height, enlarging the test area so that views
     * a few screens away still count.
     */
    private boolean shouldShowView(View view) {
        Rect scrollViewRect = new Rect(0, 0, getWidth(), getHeight());
        Rect padRect = Rect.inset(scrollViewRect, scrollViewRect.size.width * -2, scrollViewRect.size.height * -2);
        Rect viewRectToTest = new Rect(view.getLeft(), view.getTop(), view.getWidth(), view.getHeight());
        // View positions are in scroll-content coordinates. Subtracting the content offset puts
        // them in the same space as the picker's bounds.
        viewRectToTest.origin.x -= scrollView.contentOffset().x;
        viewRectToTest.origin.y -= scrollView.contentOffset().y;
        return padRect.intersects(viewRectToTest);
    }

    //-----------------------------------
    // <AbstractDocumentPicker>
    //-----------------------------------

    @Override
    public void addActionForControlEvents(Object target, String action, int controlEvents) {
        // Registration is passed to the EventManager, which was created with this picker as its
        // owner.
        em.addActionForControlEvents(target, action, controlEvents);
    }

    @Override
    public void removeActionForControlEvents(Object target, String action, int controlEvents) {
        em.removeActionForControlEvents(target, action, controlEvents);
    }

    /**
     * Maps a cover or button view back to its document through the source.
     */
    public Document documentForView(View view) {
        return documentPickerSource.documentForView(view);
    }

    @Override
    public ArrayList documents() {
        return documentPickerSource.documents();
    }

    @Override
    public void setDocuments(ArrayList documentsArray) {
        // Replacing the list always triggers refresh, which either renders the documents or builds
        // the placeholder for a null or empty list.
        documentPickerSource.setDocuments(documentsArray);
        refresh();
    }

    //-----------------------------------
    // </AbstractDocumentPicker>
    //-----------------------------------

    //-----------------------------------
    // <DocumentPickerSourceDelegate>
    //-----------------------------------

    @Override
    public void documentPickerSourceDidAddControlsForDocument(DocumentPickerSource docSource, Document document, View documentView) {
        // Called when the source has created a document's view. It clears any placeholder, adds
        // the view to the scroll view, and connects the cover and the button to itemSelected,
        // which tells them apart by tag.
        if (null != noDocsView) {
            // make sure this is removed
            ((ViewGroup)noDocsView.getParent()).removeView(noDocsView);
            setNoDocsView(null);
        }

        scrollView().addView(documentView);

        FixedAbsoluteLayout frontPage = (FixedAbsoluteLayout)documentView.findViewWithTag(1);
        Button selectButton = (Button)documentView.findViewWithTag(4);

        // View click listener
        frontPage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                itemSelected(v);
            }
        });



        // Select click listener
        selectButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                itemSelected(v);
            }
        });


        if (delegate != null)
            delegate.documentPickerDidAddControlsForDocument(this, document, documentView);
    }

    @Override
    public void documentPickerSourceDidRemoveDocument(DocumentPickerSource docSource, Document document, View documentView) {
        // The delegate can keep the view attached by returning false. The click listeners are
        // cleared either way.
        boolean remove = true;

        if (delegate != null)
            remove = delegate.documentPickerDidRemoveDocument(this, document, documentView);

        if (remove)
            ((ViewGroup)documentView.getParent()).removeView(documentView);

        FixedAbsoluteLayout frontPage = (FixedAbsoluteLayout) documentView.findViewWithTag(1);
        Button selectButton = (Button)documentView.findViewWithTag(4);
        frontPage.setOnClickListener(null);
        selectButton.setOnClickListener(null);
    }

    @Override
    public void documentPickerSourceWillRenderDocument(DocumentPickerSource docSource, Document document, View documentView) {
        // The document's position is found by indexOf, so a document that appears twice in the
        // list reports its first position.
        int index = documents().indexOf(document);

        // But don't bother rendering if we're not looking at it
        documentView.setVisibility(shouldShowView(documentView) ? VISIBLE : GONE);

        if (delegate != null) {
            delegate.documentPickerWillRenderDocument(this, document, documentView, 0.0f);
        }

        // Are we at the end of the array?
        if (index == documents().size() - 1) {
            // The content size is set when the last document is rendered, using whichever item
            // sizes are current at that point.
            scrollView.setContentSize(contentSizeThatFits());
        }
    }

    @Override
    public void documentPickerSourceDidRefreshDocument(DocumentPickerSource docSource, Document document, View documentView) {
        int index = documents().indexOf(document);

        // Resize appropriately
        if (index == 0) {
            // Item sizes are recomputed only when document 0 is refreshed. placeView for the other
            // documents reads whatever sizes are current.
            setItemHeightAndWidth();

            // Add or remove latest as hero issue, as appropriate
            if (shouldShowLatestAsHero) {
                formatHeroView(documentView);
            }
            else {
                placeView(documentView, index);
            }
        }
        else {
            // With a hero, document 1 becomes grid slot 0, so the grid starts directly below or
            // beside the hero.
            int subIndex = shouldShowLatestAsHero ? index - 1 : index;

            placeView(documentView, subIndex);
        }

        if (delegate != null)
            delegate.documentPickerDidRefreshDocument(this, document, documentView);
    }

    //-----------------------------------
    // </DocumentPickerSourceDelegate>
    //-----------------------------------

    //-----------------------------------
    // <ScrollViewDelegate>
    //-----------------------------------

    @Override
    public void scrollViewDidScroll(ScrollView view) {
        // Every scroll re-renders, so the visibility test in the will-render callback follows the
        // scroll position.
        documentPickerSource.renderDocuments();
    }

    @Override
    public void scrollViewWillBeginDragging(ScrollView view) {}

    @Override
    public void scrollViewDidEndDragging(ScrollView view, boolean decelerate) { }

    @Override
    public void scrollViewWillBeginDecelerating(ScrollView view) {}

    @Override
    public void scrollViewDidEndDecelerating(ScrollView view) { }

    //-----------------------------------
    // </ScrollViewDelegate>
    //-----------------------------------

    //-----------------------------------
    // <Getters and setters>
    //-----------------------------------

    public boolean shouldShowDocumentName() {
        return shouldShowDocumentName;
    }

    public void setShouldShowDocumentName(boolean shouldShowDocumentName) {
        // Refreshes only on an actual change and only when documents exist, so an empty list does
        // not rebuild its placeholder here.
        if (this.shouldShowDocumentName != shouldShowDocumentName) {
            this.shouldShowDocumentName = shouldShowDocumentName;
            if (documents() != null && documents().size() != 0)
                refresh();
        }
    }

    public boolean shouldShowDownloadButton() {
        return shouldShowDownloadButton;
    }

    public void setShouldShowDownloadButton(boolean shouldShowDownloadButton) {
        if (this.shouldShowDownloadButton != shouldShowDownloadButton) {
            this.shouldShowDownloadButton = shouldShowDownloadButton;
            if (documents() != null && documents().size() != 0)
                refresh();
        }
    }

    public boolean shouldShowLatestAsHero() {
        return shouldShowLatestAsHero;
    }

    public void setShouldShowLatestAsHero(boolean shouldShowLatestAsHero) {
        // Unlike the two setters above, this setter and the sizing setters below do not refresh.
        // The new value applies at the next refresh or size-change layout.
        this.shouldShowLatestAsHero = shouldShowLatestAsHero;
    }

    public float heroIssueSize() {
        return heroIssueSize;
    }

    public void setHeroIssueSize(float heroIssueSize) {
        // A negative value leaves the hero size unset, so that onLayout derives it on the next
        // size change.
        this.heroIssueSize = heroIssueSize;
    }

    public float issuePadding() {
        return issuePadding;
    }

    public void setIssuePadding(float issuePadding) {
        this.issuePadding = issuePadding;
    }

    public int numberOfRowsInPortrait() {
        return numberOfRowsInPortrait;
    }

    public void setNumberOfRowsInPortrait(int numberOfRowsInPortrait) {
        this.numberOfRowsInPortrait = numberOfRowsInPortrait;
    }

    public int numberOfRowsInLandscape() {
        return numberOfRowsInLandscape;
    }

    public void setNumberOfRowsInLandscape(int numberOfRowsInLandscape) {
        this.numberOfRowsInLandscape = numberOfRowsInLandscape;
    }

    public ScrollDirection scrollDirection() {
        return scrollDirection;
    }

    public void setScrollDirection(ScrollDirection scrollDirection) {
        this.scrollDirection = scrollDirection;
    }

    public DocumentPickerDelegate delegate() {
        return delegate;
    }

    public void setDelegate(DocumentPickerDelegate delegate) {
        this.delegate = delegate;
    }

    public Document selectedDocument() {
        return selectedDocument;
    }

    public void setSelectedDocument(Document selectedDocument) {
        this.selectedDocument = selectedDocument;
    }

    public String blankErrorMessage() {
        return blankErrorMessage;
    }

    public void setBlankErrorMessage(String blankErrorMessage) {
        this.blankErrorMessage = blankErrorMessage;
    }

    //-----------------------------------
    // </Getters and setters>
    //-----------------------------------

    /**
     Internal
     */

    ScrollView scrollView() {
        return scrollView;
    }

    void setScrollView(ScrollView scrollView) {
        this.scrollView = scrollView;
    }

    float itemWidth() {
        return itemWidth;
    }

    void setItemWidth(float newWidth) {
        itemWidth = newWidth;
    }

    float itemHeight() {
        return itemHeight;
    }

    void setItemHeight(float newHeight) {
        itemHeight = newHeight;
    }

    DocumentPickerSource documentPickerSource() {
        return documentPickerSource;
    }

    void setDocumentPickerSource(DocumentPickerSource documentPickerSource) {
        this.documentPickerSource = documentPickerSource;
    }

    View noDocsView() {
        return noDocsView;
    }

    void setNoDocsView(View noDocsView) {
        this.noDocsView = noDocsView;
    }

    float gridSpacing() {
        return gridSpacing;
    }

    void setGridSpacing(float gridSpacing) {
        this.gridSpacing = gridSpacing;
    }

    /**
     * Shared by all three constructors. It builds the source and the scroll view, makes this
     * picker the delegate of both, then applies the defaults.
     */
    void initControl() {
        if (isInEditMode())
            Application.initialiseInEditModeForView(this);

        setDocumentPickerSource((DocumentPickerSource)(new DocumentPickerSource()).init());
        this.documentPickerSource.setDelegate(this);
        this.documentPickerSource.setContext(getContext());

        setScrollView(new ScrollView(getContext()));


        // The scroll view is framed with the picker's size at construction time.
        ViewUtils.addSubview(this,
            this.scrollView,
            new Rect(0, 0, getWidth(), getHeight()),
            18);

        scrollView.setBackgroundColor(Color.TRANSPARENT);
        scrollView.setHorizontalScrollBarEnabled(false);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setDelegate(this);

        // Records the size at construction, so the first onLayout that sees a different size runs
        // layoutSubviews.
        lastLayoutSize = new Size(getWidth(), getHeight());

        // default setting
        setShouldShowLatestAsHero(true);
        // -1 marks the hero size as unset, and onLayout replaces it with two thirds of the shorter
        // side.
        setHeroIssueSize(-1.0f);
        setNumberOfRowsInPortrait(3);
        setNumberOfRowsInLandscape(4);
        setScrollDirection(ScrollDirection.Vertical);
        setGridSpacing(40.0f);
    }

    /**
     * Unlike refresh, this asks the source to refresh its documents before rendering, so the item
     * views are framed again for the new size.
     */
    public void layoutSubviews() {
        int documentCount = documents() != null ? documents().size() : 0;

        if (documentCount != 0) {
            documentPickerSource.refreshDocuments();
            documentPickerSource.renderDocuments();
        }
        else {
            refreshNoDocuments();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        Size currentViewSize = new Size(getWidth(), getHeight());

        // Only lay out again when the size has changed since the last layout
        if (!lastLayoutSize.equals(currentViewSize)) {
            // Derived on a size change while still negative. For example, 1200 by 900 gives about
            // 600.
            if (heroIssueSize < 0)
                heroIssueSize = 0.6667f * Math.min(currentViewSize.width, currentViewSize.height);

            layoutSubviews();

            // Updated only after the layout, so the next onLayout at the same size does nothing.
            lastLayoutSize = currentViewSize;
        }
    }

    /**
     * The sender is either the cover or the button, and both map to the same document through the
     * source. Only the button (tag 4) while the network is reachable forces a download. When
     * offline, either tap counts as a plain selection.
     */
    void itemSelected(Object sender) {
        // just a view so can just find the position
        Document document = documentPickerSource.documentForView((View)sender);
        if (document != null) {
            boolean downloadButton = false;

            if (NetworkReachability.isNetworkReachable()) {
                downloadButton = ((Number)((View)sender).getTag()).intValue() == 4; // 4 = select button
            }

            primaryDocumentActionFor(document, downloadButton);
        }
    }

    /**
     * First updates the cache status. If the state is the one treated as an error (5), or is the
     * cached state (1) and no download is forced, the document is reported as selected through
     * event 2. Any other case starts authorisation and download.
     */
    void primaryDocumentActionFor(Document document, boolean forceDownload) {
        document.checkCacheStatus();
        boolean error = document.state() == 5;
        boolean cached = (!forceDownload && document.state() == 1);

        if (error || cached) {
            // Set before the event is sent, so listeners can read selectedDocument.
            setSelectedDocument(document);
            sendActionsForControlEvents(2);
        }
        else {
            document.authoriseAndDownload();
        }
    }

//-----------------------------------
// <Control>
//-----------------------------------

    /**
     Implementation of Control interface
     */
    private EventManager em = new EventManager(this);

    /**
     * Sends the event with this picker as the sender.
     */
    @Override
    public void sendActionsForControlEvents(int event) {
        em.sendActionsForControlEvents(event, this);
    }

    /**
     * Same as above, except the caller supplies the sender passed to registered targets.
     */
    public void sendActionsForControlEvent(int event, Object sender) {
        em.sendActionsForControlEvents(event, sender);
    }

}
