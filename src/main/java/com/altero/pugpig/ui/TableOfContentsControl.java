/*
 * Builds a scrolling vertical list of rows from a DocumentExtendedDataSource and keeps one page
 * selected. Every setter that changes the data source, delegate, visibility flags or insets calls
 * reloadData, which discards all rows and rebuilds them from page 0 up. setSelectedPageNumber only
 * recolours the existing rows through updateSelection. Each row is a FrameLayout painted in the
 * border colour, whose padding sets the border widths, holding a RelativeLayout cell with the
 * title label. The private rows list follows the order of the views in list, and both are always
 * cleared together.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.util.PPColorUtils;

import java.util.ArrayList;

/**
 * The list of a document's sections and articles. Tapping a row selects its page and sends control
 * event 2. Rows keep their title label under tag 5; the section and article title labels given
 * here are the styles copied to them. A TableOfContentsDelegate may size and fill the rows.
 */
public class TableOfContentsControl extends FrameLayout implements Control {

    protected DocumentExtendedDataSource dataSource;
    protected TableOfContentsDelegate delegate;
    /**
     * Compared with each row's page range in updateSelection; it is not checked against the number
     * of pages.
     */
    protected int selectedPageNumber;
    /**
     * Templates that are never shown: their typeface, size, colours, gravity, ellipsis, plain
     * background colour and line limit are copied to each new title when its row is built, so
     * later changes reach existing rows only on the next reload, except text colour, which
     * updateSelection reads again on each call.
     */
    protected Label sectionTitleLabel;
    protected Label articleTitleLabel;

    /**
     * Holds the registered target and selector pairs that the three Control methods below forward
     * to.
     */
    private final Control.EventManager em = new Control.EventManager(this);

    /**
     * A row of the list: its page, and for a section row shown without its articles the last page
     * of the section, so the row stays selected while any of them is the selected page.
     */
    private static class Row {
        final TableOfContentsItemType itemType;
        final int pageNumber;
        /**
         * Starts equal to pageNumber; reloadData raises it only for a section row while article
         * rows are hidden.
         */
        int lastPageNumber;
        /**
         * The inner cell, whose background is what updateSelection paints; the outer frame keeps
         * the border colour.
         */
        final RelativeLayout cell;
        final Label titleLabel;

        Row(TableOfContentsItemType itemType, int pageNumber, RelativeLayout cell, Label titleLabel) {
            this.itemType = itemType;
            this.pageNumber = pageNumber;
            this.lastPageNumber = pageNumber;
            this.cell = cell;
            this.titleLabel = titleLabel;
        }
    }

    private LinearLayout list;
    private final ArrayList<Row> rows = new ArrayList<>();
    private boolean showsSectionItems;
    private boolean showsArticleItems;
    /**
     * When set, pages whose section is null or blank get no row at all.
     */
    private boolean hidesUnsectionedItems;
    /**
     * When set, the first article row after a section change is built without its top border
     * padding.
     */
    private boolean hidesFirstArticleBorderInSection;
    /**
     * Border sizes become the padding of the row frame, so the frame's border colour shows through
     * as lines of those widths.
     */
    private EdgeInsets sectionBorderDimensions;
    private EdgeInsets sectionEdgeInsets;
    private EdgeInsets articleBorderDimensions;
    private EdgeInsets articleEdgeInsets;

    public TableOfContentsControl(Context context) {
        super(context);
        initControl();
    }

    public TableOfContentsControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        initControl();
    }

    private void initControl() {
        // -1 matches no row, because page numbers start at 0.
        selectedPageNumber = -1;
        showsSectionItems = true;
        showsArticleItems = true;

        sectionTitleLabel = new Label(getContext());
        articleTitleLabel = new Label(getContext());

        // Defaults in pixels: a 1 dp border and 10 dp and 15 dp title insets; which sides they
        // fall on follows the EdgeInsets constructor order.
        int border = (int) PPTheme.dpToPixels(1);
        int vertical = (int) PPTheme.dpToPixels(10);
        int horizontal = (int) PPTheme.dpToPixels(15);
        sectionBorderDimensions = new EdgeInsets(0, 0, border, 0);
        articleBorderDimensions = new EdgeInsets(0, 0, border, 0);
        sectionEdgeInsets = new EdgeInsets(vertical, horizontal, vertical, horizontal);
        articleEdgeInsets = new EdgeInsets(vertical, horizontal, vertical, horizontal);

        android.widget.ScrollView scrollView = new android.widget.ScrollView(getContext());
        list = new LinearLayout(getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        // The list fills the width but wraps its height, so the ScrollView can scroll it.
        scrollView.addView(list, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(scrollView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * This and each setter below rebuild every row at once, so setting several values rebuilds the
     * list once per call.
     */
    public void setDataSource(DocumentExtendedDataSource dataSource) {
        this.dataSource = dataSource;
        reloadData();
    }

    /**
     * The delegate is consulted only while rows are built in addRow, so setting it rebuilds the
     * rows to let it size and fill them.
     */
    public void setDelegate(TableOfContentsDelegate delegate) {
        this.delegate = delegate;
        reloadData();
    }

    /**
     * -1 when no page is selected.
     */
    public int selectedPageNumber() {
        return selectedPageNumber;
    }

    /**
     * Only recolours existing rows; nothing is rebuilt and the list is not scrolled to the
     * selected row.
     */
    public void setSelectedPageNumber(int selectedPageNumber) {
        this.selectedPageNumber = selectedPageNumber;
        updateSelection();
    }

    public void setShowsSectionItems(boolean showsSectionItems) {
        this.showsSectionItems = showsSectionItems;
        reloadData();
    }

    public void setShowsArticleItems(boolean showsArticleItems) {
        this.showsArticleItems = showsArticleItems;
        reloadData();
    }

    public void setHidesUnsectionedItems(boolean hidesUnsectionedItems) {
        this.hidesUnsectionedItems = hidesUnsectionedItems;
        reloadData();
    }

    public void setHidesFirstArticleBorderInSection(boolean hidesFirstArticleBorderInSection) {
        this.hidesFirstArticleBorderInSection = hidesFirstArticleBorderInSection;
        reloadData();
    }

    public Label sectionTitleLabel() {
        return sectionTitleLabel;
    }

    public Label articleTitleLabel() {
        return articleTitleLabel;
    }

    public void setSectionBorderDimensions(EdgeInsets sectionBorderDimensions) {
        this.sectionBorderDimensions = sectionBorderDimensions;
        reloadData();
    }

    public void setSectionEdgeInsets(EdgeInsets sectionEdgeInsets) {
        this.sectionEdgeInsets = sectionEdgeInsets;
        reloadData();
    }

    public void setArticleBorderDimensions(EdgeInsets articleBorderDimensions) {
        this.articleBorderDimensions = articleBorderDimensions;
        reloadData();
    }

    public void setArticleEdgeInsets(EdgeInsets articleEdgeInsets) {
        this.articleEdgeInsets = articleEdgeInsets;
        reloadData();
    }

    @Override
    public void addActionForControlEvents(Object target, String selector, int controlEvents) {
        em.addActionForControlEvents(target, selector, controlEvents);
    }

    @Override
    public void removeActionForControlEvents(Object target, String selector, int controlEvents) {
        em.removeActionForControlEvents(target, selector, controlEvents);
    }

    @Override
    public void sendActionsForControlEvents(int controlEvents) {
        // Always passes this control as the sender.
        em.sendActionsForControlEvents(controlEvents, this);
    }

    /**
     * Rebuilds the rows: a section row where the section changes, then an article row for each page.
     */
    private void reloadData() {
        // Views and rows are cleared together, so the two stay in the same order.
        list.removeAllViews();
        rows.clear();
        if (dataSource == null) {
            return;
        }

        // previousSection starts as null, so the first sectioned page always opens a section.
        String previousSection = null;
        Row sectionRow = null;
        boolean firstInSection = false;
        int numberOfPages = dataSource.numberOfPages();
        for (int pageNumber = 0; pageNumber < numberOfPages; pageNumber++) {
            String section = dataSource.sectionForPageNumber(pageNumber);
            // A section name of only whitespace counts as unsectioned.
            boolean unsectioned = section == null || section.trim().isEmpty();
            if (unsectioned && hidesUnsectionedItems) {
                continue;
            }

            // A section row is added only where the name differs from the previous kept page's
            // name. Pages 0 to 2 in A, page 3 in B and page 4 in A give section rows A, B, A, so a
            // repeated name that is not adjacent opens a new section.
            if (!unsectioned && !section.equals(previousSection)) {
                firstInSection = true;
                sectionRow = null;
                if (showsSectionItems) {
                    sectionRow = addRow(TableOfContentsItemType.Section, pageNumber, section, false);
                }
            } else if (unsectioned) {
                sectionRow = null;
            }
            previousSection = section;

            if (showsArticleItems) {
                addRow(TableOfContentsItemType.Article, pageNumber, dataSource.titleForPageNumber(pageNumber),
                        firstInSection && hidesFirstArticleBorderInSection);
                firstInSection = false;
            } else if (sectionRow != null) {
                sectionRow.lastPageNumber = pageNumber;
            }
        }

        // Applies the stored selection to the rebuilt rows.
        updateSelection();
    }

    /**
     * Builds one row's views, lets the delegate adjust them, and appends the row to both list and
     * rows; hidesTopBorder drops only the top padding.
     */
    private Row addRow(TableOfContentsItemType itemType, final int pageNumber, String title, boolean hidesTopBorder) {
        boolean isSection = itemType == TableOfContentsItemType.Section;
        EdgeInsets border = isSection ? sectionBorderDimensions : articleBorderDimensions;

        FrameLayout frame = new FrameLayout(getContext());
        frame.setBackgroundColor(PPTheme.currentTheme().colorForKey("TableOfContents.BorderColor", 0xFFDDDDDD));
        frame.setPadding(border.left, hidesTopBorder ? 0 : border.top, border.right, border.bottom);

        RelativeLayout cell = new RelativeLayout(getContext());
        Label titleLabel = new Label(getContext());
        titleLabel.setTag(5);
        copyStyle(isSection ? sectionTitleLabel : articleTitleLabel, titleLabel);
        // Section and article titles each get their own insets, set on the label itself.
        titleLabel.setEdgeInsets(isSection ? sectionEdgeInsets : articleEdgeInsets);
        titleLabel.setText(title);
        cell.addView(titleLabel, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        float height = 0;
        // The delegate is always called in this order: controls added, then will render, then
        // height, with the row's bottom border size passed as the separator width.
        if (delegate != null) {
            delegate.contentsDidAddControlsForItemType(this, itemType, cell);
            delegate.contentsWillRenderItemType(this, itemType, pageNumber, cell);
            height = delegate.contentsHeightForItemType(this, itemType, pageNumber, border.bottom);
        }

        // A height of 0 from the delegate leaves the row its natural height.
        frame.addView(cell, new LayoutParams(LayoutParams.MATCH_PARENT, height > 0 ? (int) height : LayoutParams.WRAP_CONTENT));
        // A tap selects the row's own page, for a section row too, and only then notifies the
        // registered targets.
        frame.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelectedPageNumber(pageNumber);
                sendActionsForControlEvents(2);
            }
        });
        list.addView(frame, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        Row row = new Row(itemType, pageNumber, cell, titleLabel);
        rows.add(row);
        return row;
    }

    private void updateSelection() {
        PPTheme theme = PPTheme.currentTheme();
        // Selection colours are read from the current theme on every call, so a theme change shows
        // at the next selection change.
        int selectionBackground = theme.colorForKey("TableOfContents.SelectionBackgroundColor", 0xFFE0E0E0);
        // With PPColorNotSpecified as the default, selected rows keep the template's text colours
        // unless the theme sets a selection text colour.
        int selectionText = theme.colorForKey("TableOfContents.SelectionTextColor", PPColorUtils.PPColorNotSpecified);

        for (Row row : rows) {
            boolean isSection = row.itemType == TableOfContentsItemType.Section;
            // Section rows are selected only when they stand for their pages, i.e. articles are hidden.
            boolean selected = (!isSection || !showsArticleItems)
                    && selectedPageNumber >= row.pageNumber && selectedPageNumber <= row.lastPageNumber;
            Label style = isSection ? sectionTitleLabel : articleTitleLabel;
            int background = theme.colorForKey(isSection ? "TableOfContents.Section.BackgroundColor"
                    : "TableOfContents.ArticleRow.BackgroundColor", Color.TRANSPARENT);
            // Unselected rows get the theme row background, transparent by default, and the
            // template's text colours back, which undoes any earlier selection colour.
            row.cell.setBackgroundColor(selected ? selectionBackground : background);
            if (selected && selectionText != PPColorUtils.PPColorNotSpecified) {
                row.titleLabel.setTextColor(selectionText);
            } else {
                row.titleLabel.setTextColor(style.getTextColors());
            }
        }
    }

    /**
     * Copies only these properties; padding and other attributes are not carried over, and a
     * template background that is not a plain colour is ignored.
     */
    private static void copyStyle(Label from, Label to) {
        to.setTypeface(from.getTypeface());
        // getTextSize returns pixels, so the size is set in pixels to keep it from being scaled
        // twice.
        to.setTextSize(TypedValue.COMPLEX_UNIT_PX, from.getTextSize());
        to.setTextColor(from.getTextColors());
        to.setGravity(from.getGravity());
        to.setEllipsize(from.getEllipsize());
        if (from.getBackground() instanceof ColorDrawable) {
            to.setBackgroundColor(((ColorDrawable) from.getBackground()).getColor());
        }
        // 0 is an unset limit: the row shows every line.
        if (from.getMaxLines() > 0) {
            to.setMaxLines(from.getMaxLines());
        }
    }
}
