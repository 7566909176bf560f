package com.altero.pugpig.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.altero.pugpig.datasource.DocumentExtendedDataSource;

/**
 * The list of a document's sections and articles. Tapping a row selects its page and sends control
 * event 2. Rows keep their title label under tag 5; the section and article title labels given
 * here are the styles copied to them. A TableOfContentsDelegate may size and fill the rows.
 */
public class TableOfContentsControl extends FrameLayout implements Control {

    protected DocumentExtendedDataSource dataSource;
    protected TableOfContentsDelegate delegate;
    protected int selectedPageNumber;
    protected Label sectionTitleLabel;
    protected Label articleTitleLabel;

    private final Control.EventManager em = new Control.EventManager(this);

    public TableOfContentsControl(Context context) {
        super(context);
        initControl();
    }

    public TableOfContentsControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        initControl();
    }

    private void initControl() {
        throw new UnsupportedOperationException("unwritten");
    }

    public void setDataSource(DocumentExtendedDataSource dataSource) {
        throw new UnsupportedOperationException("unwritten");
    }

    public void setDelegate(TableOfContentsDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * -1 when no page is selected.
     */
    public int selectedPageNumber() {
        return selectedPageNumber;
    }

    public void setSelectedPageNumber(int selectedPageNumber) {
        throw new UnsupportedOperationException("unwritten");
    }

    public void setShowsSectionItems(boolean showsSectionItems) {
        throw new UnsupportedOperationException("unwritten");
    }

    public void setShowsArticleItems(boolean showsArticleItems) {
        throw new UnsupportedOperationException("unwritten");
    }

    public void setHidesUnsectionedItems(boolean hidesUnsectionedItems) {
        throw new UnsupportedOperationException("unwritten");
    }

    public void setHidesFirstArticleBorderInSection(boolean hidesFirstArticleBorderInSection) {
        throw new UnsupportedOperationException("unwritten");
    }

    public Label sectionTitleLabel() {
        return sectionTitleLabel;
    }

    public Label articleTitleLabel() {
        return articleTitleLabel;
    }

    public void setSectionBorderDimensions(EdgeInsets sectionBorderDimensions) {
        throw new UnsupportedOperationException("unwritten");
    }

    public void setSectionEdgeInsets(EdgeInsets sectionEdgeInsets) {
        throw new UnsupportedOperationException("unwritten");
    }

    public void setArticleBorderDimensions(EdgeInsets articleBorderDimensions) {
        throw new UnsupportedOperationException("unwritten");
    }

    public void setArticleEdgeInsets(EdgeInsets articleEdgeInsets) {
        throw new UnsupportedOperationException("unwritten");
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
        em.sendActionsForControlEvents(controlEvents, this);
    }
}
