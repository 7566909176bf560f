/*
 * Shows four themed labels, stacked in a vertical LinearLayout below a reserved band at the top of
 * the view. The text comes from currentPageControl's data source and from currentScrapbook.
 * updateDescriptionsAsync posts one refresh to the main looper, which reads the centred page's
 * title and summary and looks up its edition by URL. Empty values hide their labels. destroy
 * cancels any pending refresh and drops the references.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.scrapbooking.Scrapbook;

import java.net.URL;
import java.text.DateFormat;

/**
 * Describes the saved page being shown on the scrapbook screen, below the thumbnail strip: the
 * edition it was saved from (title and date) and the page (title and summary).
 */
public class PPScrapbookDetailsView extends FrameLayout {

    /**
     * The page control whose current page is described.
     */
    public PPPagedDocControl currentPageControl;

    private Scrapbook currentScrapbook;
    private float reservedTop;
    private final LinearLayout details;
    private final Label titleLabel;
    private final Label dateLabel;
    private final Label pageTitleLabel;
    private final Label descriptionLabel;

    /**
     * Bound to the main looper, so the posted refresh always runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One shared Runnable instance, so removeCallbacks can cancel an earlier post of it.
     */
    private final Runnable updateDescriptions = new Runnable() {
        @Override
        public void run() {
            updateDescriptions();
        }
    };

    public PPScrapbookDetailsView(Context context) {
        super(context);
        PPTheme theme = PPTheme.currentTheme();
        int background = theme.colorForKey("Scrapbook.BackgroundColor");
        titleLabel = theme.labelWithName("Scrapbook.TitleLabel", 20f, background);
        dateLabel = theme.labelWithName("Scrapbook.DateLabel", 14f, background);
        pageTitleLabel = theme.labelWithName("Scrapbook.PageTitleLabel", 18f, background);
        descriptionLabel = theme.labelWithName("Scrapbook.DescriptionLabel", 14f, background);

        details = new LinearLayout(context);
        details.setOrientation(LinearLayout.VERTICAL);
        details.addView(titleLabel);
        details.addView(dateLabel);
        details.addView(pageTitleLabel);
        details.addView(descriptionLabel);
        addView(details, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public PPScrapbookDetailsView initWithFrame(Rect frame) {
        ViewUtils.setViewFrame(this, frame);
        return this;
    }

    public void setCurrentScrapbook(Scrapbook scrapbook) {
        currentScrapbook = scrapbook;
    }

    /**
     * The details go below this fraction of the height, where the thumbnail strip ends.
     */
    public void setReservedThumbnailAreaWithTop(float top) {
        reservedTop = top;
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // reservedTop is a fraction of the view's height: 0.3 in a view 1000 pixels high places
        // the details at 300 pixels. The details are placed after super.onLayout, which overrides
        // the frame layout's own placement of them.
        int detailsTop = Math.round(reservedTop * (bottom - top));
        details.layout(0, detailsTop, right - left, detailsTop + details.getMeasuredHeight());
    }

    /** The descriptions are read once the page control has settled, after the current event. */
    public void updateDescriptionsAsync() {
        // Removing before posting collapses several calls made during one event into a single
        // refresh.
        handler.removeCallbacks(updateDescriptions);
        handler.post(updateDescriptions);
    }

    /**
     * The page is the one centred in the thumbnail strip; its edition is found through the
     * scrapbook entry with the same URL. An edition no longer in the catalogue gives no edition
     * line.
     */
    private void updateDescriptions() {
        String title = null;
        String date = null;
        String pageTitle = null;
        String description = null;
        DocumentDataSource shown = currentPageControl == null ? null : currentPageControl.dataSource();
        if (currentScrapbook != null && shown instanceof DocumentExtendedDataSource) {
            // thumbPageNumber can be fractional while scrolling; rounding picks the nearest page,
            // so 2.6 gives 3.
            int pageNumber = Math.round(currentPageControl.thumbPageNumber());
            // An out-of-range page leaves every field null, which hides all four labels.
            if (pageNumber >= 0 && pageNumber < shown.numberOfPages()) {
                DocumentExtendedDataSource pages = (DocumentExtendedDataSource) shown;
                pageTitle = pages.titleForPageNumber(pageNumber);
                description = pages.summaryForPageNumber(pageNumber);

                URL pageURL = pages.urlForPageNumber(pageNumber);
                // The page URL is looked up in the scrapbook's own data source to get the index of
                // the saved entry, whose Document gives the edition name and date.
                Document document = currentScrapbook.documentForIndex(currentScrapbook.dataSource().pageNumberForURL(pageURL));
                if (document != null) {
                    title = document.name();
                    if (document.issueDate() != null) {
                        // Long date format in the default locale.
                        date = DateFormat.getDateInstance(DateFormat.LONG).format(document.issueDate());
                    }
                }
            }
        }
        setText(titleLabel, title);
        setText(dateLabel, date);
        setText(pageTitleLabel, pageTitle);
        setText(descriptionLabel, description);
    }

    private static void setText(Label label, String text) {
        label.setText(text);
        // Null and empty text both set the label to GONE, so it takes no space in the stack.
        label.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    public void destroy() {
        // Cancelling first stops a pending refresh from running after the references are cleared.
        handler.removeCallbacks(updateDescriptions);
        currentPageControl = null;
        currentScrapbook = null;
        removeAllViews();
    }
}
