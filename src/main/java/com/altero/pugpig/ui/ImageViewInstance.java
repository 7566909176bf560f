package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.transition.Fade;
import android.transition.TransitionManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.StringUtils;

class ImageViewInstance extends AbsoluteLayout {
    String caption() {
        return caption;
    }

    String copyright() {
        return copyright;
    }

    Bitmap image() {
        return image;
    }

    //////// PRIVATE INTERFACE ////////

    private Label captionLabel() {
        return captionLabel;
    }

    private View captionView() {
        return captionView;
    }

    private ImageViewController controller() {
        return controller;
    }

    private Label copyrightLabel() {
        return copyrightLabel;
    }

    private Label countLabel() {
        return countLabel;
    }

    private Size countSize() {
        return countSize;
    }

    private ZoomableImageView imageView() {
        return imageView;
    }

    private int pageCount() {
        return pageCount;
    }

    private void setCaptionLabel(Label value) {
        captionLabel = value;
    }

    private void setCaptionView(View value) {
        captionView = value;
    }

    private void setController(ImageViewController value) {
        controller = value;
    }

    private void setCopyrightLabel(Label value) {
        copyrightLabel = value;
    }

    private void setCountLabel(Label value) {
        countLabel = value;
    }

    private void setCountSize(Size value) {
        countSize = value;
    }

    private void setImageView(ZoomableImageView value) {
        imageView = value;
    }

    private void setPageCount(int value) {
        pageCount = value;
    }

    private void setShowingCount(boolean value) {
        showingCount = value;
    }

    private boolean showingCount() {
        return showingCount;
    }

    /**
     * Returns this so the call can follow construction directly. The page number stays -1 until
     * setPageNumber is called, and the counter shows only when the controller enables it and there
     * is more than one page.
     */
    Object initWithController(ImageViewController controller_, int pageCount_) {
        setController(controller_);
        setPageNumber(-1);
        setPageCount(pageCount_);
        setShowingCount(controller.showsPositionIndicator() && pageCount > 1);
        setImageView(new ZoomableImageView(getContext()));
        imageView.setBackgroundColor(controller_.backgroundColor());
        // Labels laid over the image would drift while it moves, so they are hidden when a gesture
        // starts and placed against the new image rect when it ends.
        imageView.setOnChangeStart(new Runnable() {
            public void run() {
                if (controller.captionOverlaysImage()) {
                    showLabels(false);
                }
            }
        });
        imageView.setOnChangeEnd(new Runnable() {
            public void run() {
                if (controller.captionOverlaysImage()) {
                    positionLabels(imageView.imageRect());
                }
            }
        });
        // Controller touch handling is off while zoomed in and turned back on once zoom reports
        // false.
        imageView.setOnZoomChanged(new RunnableWith<Boolean>() {
            @Override
            public void run(Boolean zoomed) {
                controller().setTouchesEnabled(!zoomed);
            }
        });
        imageView.setOnDismiss(new Runnable() {
            @Override
            public void run() {
                controller.dismissAction(null);
            }
        });
        // refresh later replaces this frame with one sized to this view.
        ViewUtils.setViewFrame(imageView, new Rect(0, 0, -1, -1));
        // Backing view behind the caption and counter, painted with the caption template's
        // background; tapping it toggles caption expansion.
        setCaptionView(new View(getContext()));
        captionView.setBackgroundColor(ViewUtils.getBackgroundColor(controller.captionLabel()));
        captionView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                captionTapHandler();
            }
        });
        setCaptionLabel(createLabelFromTemplate(controller.captionLabel()));
        // The template's line limit is kept so captionTapHandler can restore it after expanding to
        // unlimited lines.
        captionNumberOfLines = captionLabel.getMaxLines();
        setCopyrightLabel(createLabelFromTemplate(controller.copyrightLabel()));
        // The counter reuses the caption template so both share font and colour; caption and
        // counter are made transparent so only captionView paints the strip.
        setCountLabel(createLabelFromTemplate(controller.captionLabel()));
        captionLabel().setBackgroundColor(Color.TRANSPARENT);
        countLabel().setBackgroundColor(Color.TRANSPARENT);
        countLabel().setGravity(Gravity.RIGHT);
        addView(imageView());
        addView(captionView());
        addView(captionLabel());
        addView(copyrightLabel());
        addView(countLabel());
        // Measures the counter at "999 of 999" inside a 1000 by 1000 bound, then adds the caption
        // insets, giving a fixed slot reserved for the counter on every page. The Size returned by
        // countSize() is changed in place.
        setCountSize(new Size(1000, 1000));
        setCountSize(StringUtils.stringSizeWithLabel(String.format(StringUtils.getLocalizedString("pugpig_label_image_position", "%d of %d"), 999, 999), captionLabel, countSize()));
        EdgeInsets edgeInsets_ = controller_.captionEdgeInsets();
        countSize().width += edgeInsets_.left + edgeInsets_.right;
        countSize().height += edgeInsets_.top + edgeInsets_.bottom;
        return this;
    }

    int pageNumber() {
        return pageNumber;
    }

    public void positionLabels(Rect imageRect) {
        showLabels(true);
        Rect availableRect = new Rect(0, 0, getWidth(), getHeight());
        if (controller.captionOverlaysImage() && imageRect != null) {
            availableRect.origin.x = Math.max(imageRect.origin.x, 0);
            availableRect.origin.y = Math.max(imageRect.origin.y, 0);

            availableRect.size.width = Math.min(imageRect.size.width, availableRect.size.width);
            availableRect.size.height = Math.min(imageRect.size.height, availableRect.size.height);
        }
        // With a strip 150 high in that area, the caption frame is (0, 1050, 1080, 150).
        float captionHeight = heightOfLabel(captionLabel, availableRect, controller.captionEdgeInsets(), captionLabel.getMaxLines());
        Rect captionFrame = new Rect(availableRect.origin.x, availableRect.origin.y + availableRect.size.height - captionHeight,
                availableRect.size.width, captionHeight
        );
        ViewUtils.setViewFrame(captionView(), captionFrame);
        // The caption label gives up the counter's reserved width on the right; the counter frame
        // starts where the shortened caption ends and takes the measured counter size.
        if (showingCount()) {
            captionFrame.size.width -= countSize().width;
        }
        ViewUtils.setViewFrame(captionLabel(), captionFrame);
        Rect countFrame = new Rect(captionFrame);
        countFrame.size = countSize();
        countFrame.origin.x += captionFrame.size.width;
        ViewUtils.setViewFrame(countLabel(), countFrame);
        float x = availableRect.origin.x + availableRect.size.width;
        float y = availableRect.origin.y;
        float copyrightLabelSize = copyrightLabel().getLineHeight() + controller.copyrightEdgeInsets().top
                + controller.copyrightEdgeInsets().bottom;
        float availableHeight = availableRect.size.height;

        if (x > availableRect.size.width - copyrightLabelSize) {
            x -= copyrightLabelSize;
            if (captionLabel().getVisibility() == View.VISIBLE) {
                availableHeight -= captionHeight;
            }
        }
        float copyrightTextWidth = widthOfLabel(copyrightLabel(), new Rect(0, 0, availableHeight, 1000), controller.copyrightEdgeInsets());
        ViewUtils.setViewFrame(copyrightLabel(), new Rect(x, y, copyrightLabelSize, copyrightTextWidth));
    }

    /**
     * Fills and lays out the page from the current fields; with no image yet a 1x1 alpha-only
     * bitmap is set so the image view has a bitmap to show and measure.
     */
    void refresh() {
        if (image() == null) {
            setImage(Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8));
        }

        // caption must be set, non-null, before refresh; an empty caption leaves the strip hidden
        // unless the counter shows.
        showingCaption = caption.length() != 0;
        captionLabel().setText(caption());
        copyrightLabel().setText(copyright());
        // Page numbers are zero-based, so page 0 of 5 reads as 1 of 5 with the default format.
        countLabel().setText(String.format(StringUtils.getLocalizedString("pugpig_label_image_position", "%d of %d"),
                pageNumber() + 1, pageCount()));
        Rect frame = new Rect(0, 0, getWidth(), getHeight());
        float imgWidth = frame.size.width;
        float imgHeight = frame.size.height;
        // A caption that does not overlay the image shortens the image by the strip height so the
        // strip sits below it; an overlaid caption leaves the image full size.
        if (!controller.captionOverlaysImage()) {
            imgHeight -= heightOfLabel(captionLabel, frame, controller.captionEdgeInsets(), captionLabel.getMaxLines());
        }
        ViewUtils.setViewFrame(imageView(), new Rect(0, 0, imgWidth, imgHeight));
        imageView().setImageBitmap(image());

        positionLabels(imageView().imageRect());

        setVisibility(VISIBLE);
    }

    void setCaption(String caption_) {
        caption = caption_;
    }

    void setCopyright(String copyright_) {
        copyright = copyright_;
    }

    void setImage(Bitmap image) {
        this.image = image;
    }

    void setPageNumber(int value) {
        pageNumber = value;
    }

    public void showLabels(boolean show) {
        if (show) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                TransitionManager.beginDelayedTransition(this, new Fade());
            }
            captionView.setVisibility(showingCaption || showingCount ? VISIBLE : GONE);
            captionLabel.setVisibility(VISIBLE);
            copyrightLabel.setVisibility(VISIBLE);
            countLabel.setVisibility(showingCount ? VISIBLE : GONE);
        }
        else {
            captionView.setVisibility(View.GONE);
            captionLabel.setVisibility(GONE);
            copyrightLabel.setVisibility(GONE);
            countLabel.setVisibility(GONE);
        }
    }

    // Instance variables

    protected int pageCount;
    protected ImageViewController controller;
    protected Label captionLabel;
    protected Label copyrightLabel;
    protected View captionView;
    protected Label countLabel;
    protected Size countSize;
    protected ZoomableImageView imageView;
    /**
     * Set by refresh from whether the caption text is non-empty.
     */
    protected boolean showingCaption;
    protected boolean showingCount;
    protected String caption;
    protected String copyright;
    protected Bitmap image;
    protected int pageNumber;
    /**
     * Template line limit; 0 means the caption can never be collapsed.
     */
    protected int captionNumberOfLines;


    public ImageViewInstance(Context context) {
        super(context);
    }

    public ImageViewInstance(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageViewInstance(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    /**
     * Toggles the caption between its template limit and 0, which Label treats as unlimited, then
     * lays out again so the strip grows or shrinks. Does nothing without a caption or when the
     * template already allows unlimited lines.
     */
    private void captionTapHandler() {
        if (showingCaption && captionNumberOfLines > 0) {
            captionLabel.setMaxLines(captionLabel.getMaxLines() == 0 ? captionNumberOfLines : 0);
            refresh();
        }
    }

    /**
     * Copies the styling Label records (font, colours, shadow, line limit, ellipsis, rotation,
     * gravity, padding) into a new label, hidden until showLabels shows it.
     */
    private Label createLabelFromTemplate(Label label_) {
        Label it = new Label(getContext());

        it.setFont(label_.getFont());
        it.setBackgroundColor(ViewUtils.getBackgroundColor(label_));
        it.setTextColor(label_.getTextColors());
        it.setShadowLayer(label_.getShadowRadius(), label_.getShadowDx(), label_.getShadowDy(), label_.getShadowColor());
        it.setMaxLines(label_.getMaxLines());
        it.setEllipsize(label_.getEllipsize());
        it.setRotation(label_.getRotation());
        it.setGravity(label_.getGravity());
        it.setEdgeInsets(label_.getEdgeInsets());
        it.setVisibility(GONE);
        return it;
    }

    /**
     * Strip height: text measured in the width left after insets and the counter slot, capped at
     * numberOfLines lines, unbounded for 0, plus vertical insets, and at least the counter height
     * when it shows. A width of 1080, insets of 16 each side and a 200-wide counter leave 848 for
     * text.
     */
    private float heightOfLabel(Label label_, Rect rect_, EdgeInsets edgeInsets_, int numberOfLines_) {
        Size maxSize = new Size(rect_.size.width - edgeInsets_.left - edgeInsets_.right, label_.getExpectedHeight(numberOfLines_));

        if (showingCount) {
            maxSize.width -= countSize.width;
        }

        // An area narrower than insets plus counter would give a negative width, so it is clamped
        // to 0.
        if (maxSize.width < 0) {
            maxSize.width = 0;
        }
        Size size = StringUtils.stringSizeWithLabel(label_.getText(), label_, maxSize);
        size.height += edgeInsets_.top + edgeInsets_.bottom;
        if (showingCount) {
            size.height = Math.max(size.height, countSize.height);
        }
        return size.height;
    }

    /**
     * Width the text needs inside the given width less insets, with a fixed height bound of 1000,
     * plus horizontal insets.
     */
    private float widthOfLabel(Label label_, Rect rect_, EdgeInsets edgeInsets_) {
        Size maxSize = new Size(Math.max(rect_.size.width - edgeInsets_.left - edgeInsets_.right, 0), 1000);
        Size size = StringUtils.stringSizeWithLabel(label_.getText(), label_, maxSize);
        size.width += edgeInsets_.left + edgeInsets_.right;
        return size.width;
    }
}
