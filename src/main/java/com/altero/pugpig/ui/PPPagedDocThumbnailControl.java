/*
 * Shows a document's pages or panes as a horizontal strip of thumbnails inside a scrolling view,
 * one thumb per page or, when all panes are shown, one per pane. Scroll callbacks turn the scroll
 * offset into a fractional thumb position and publish it to observers. Once scrolling settles, the
 * control parks the view: it preloads nearby images and can snap to the nearest thumb. Images come
 * from the data source, are scaled to the page size off the main thread, and are saved into an
 * in-memory store on the main queue, with a list of pending request ids that blocks duplicate
 * fetches. A pane manager maps thumbs to panes, pages, offsets and image variants, so loading
 * images, or any path that does not show all panes, needs one.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.View;
import android.widget.RelativeLayout;

import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.imagestore.InMemoryImageStore;
import com.altero.pugpig.panemanagement.DocumentPaneManagement;
import com.altero.pugpig.util.BitmapUtils;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.Observable;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.RunnableWith;

import java.util.ArrayList;

public class PPPagedDocThumbnailControl extends RelativeLayout implements ScrollViewDelegate, PagedDocControlNavigator, Control, Observable {
    /**
     * Insets taken off the page width to give each thumb's slot width, as used by fullWidth and
     * every position sum.
     */
    private EdgeInsets _pageSeparation;
    /**
     * Target size for scaled thumbnails and the base of the slot width; a zero width or height
     * stops any scaling in buildThumbnailFromImage.
     */
    private Size _pageSize;
    /**
     * Source of full page images; the scaled thumbnails live in _imageStore instead.
     */
    private DocumentImageStore _dataSource;
    /**
     * Cache of scaled thumbnails keyed by page number and variant; replaced by a fresh store
     * whenever the data source changes, which lets pending results detect that they are stale.
     */
    private DocumentImageStore _imageStore;
    private ScrollView _scrollView;
    private PPPagedDocThumbnailContentView _contentView;
    /**
     * Page of the selected thumb, written by setThumbNumber and read back through pageNumber().
     */
    private int _pageNumber;
    private int _numberOfPages;
    /**
     * Selected thumb; it starts at -1, so the first setThumbNumber call with any valid value
     * counts as a change.
     */
    private int _thumbNumber;
    private boolean _snapEnabled;
    /**
     * Cached so setNumberOfPanes can detect a change; numberOfPanes() asks the pane manager
     * instead of reading this.
     */
    private int _numberOfPanes;
    private DocumentPaneManagement _paneManager;
    private boolean _showAllPanes;
    private boolean _showReflection;
    private int _pageOrientation;
    /**
     * Ids of images whose fetch or scale is still pending, in the form built by
     * queueIdForPageNumber; null while there is no data source.
     */
    private ArrayList _imagePreloadQueue;
    /**
     * Scroll position measured in thumbs, e.g. 4.5 is halfway between thumbs 4 and 5; observers
     * see changes under the key fractionalThumbNumber.
     */
    private float _fractionalThumbNumber;

    public PPPagedDocThumbnailControl(Context context) {
        super(context);
        initControl();
    }

    public PPPagedDocThumbnailControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        initControl();
    }

    public PPPagedDocThumbnailControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initControl();
    }

    /**
     * Runs on whichever thread delivered the image, either a data source callback or a global
     * queue, and only the store update moves to the main queue.
     */
    private void buildThumbnailFromImage(Bitmap imageFromDataSource, final int pageNumber, final int offset, final int orientationOfPreload, final DocumentImageStore requestStore) {
        //
        // Resizes the image off the main thread and hands the result to the image store on the main queue
        //
        final String variant = variantFromOrientation(orientationOfPreload, offset);
        final Bitmap finalThumbimage;
        // Checking the store first skips the scale when another request already filled the slot;
        // the main-queue block checks again because both checks can race. A zero page size from
        // initControl yields null here.
        if (imageFromDataSource != null && _imageStore != null && !_imageStore.hasImageForPageNumber(pageNumber, variant) && _pageSize != null && _pageSize.width > 0 && _pageSize.height > 0) {
            finalThumbimage = BitmapUtils.createScaledBitmap(imageFromDataSource, _pageSize);
        } else {
            finalThumbimage = null;
        }
        Dispatch.mainQueue().post(new Runnable() {
            @Override
            public void run() {
                // The data source may have been cleared or replaced while the resize ran; the
                // store is then null or a different one, so the result is dropped.
                if (_imageStore == null || _imagePreloadQueue == null || _imageStore != requestStore) {
                    return;
                }
                if (finalThumbimage != null && !_imageStore.hasImageForPageNumber(pageNumber, variant)) {
                    _imageStore.saveImage(finalThumbimage, pageNumber, variant);
                    redrawContent();
                }
                // The id is removed even when nothing was saved, so a later preload can ask for
                // the page again.
                _imagePreloadQueue.remove(queueIdForPageNumber(pageNumber, variant));
            }
        });
    }

    /**
     * Rounds the fractional position to the nearest thumb and clamps it to 0..numberOfThumbs
     * inclusive; e.g. 3.6 gives 4 and -0.4 gives 0.
     */
    private int centerThumb() {
        int centerThumb = Math.round(fractionalThumbNumber());
        if (centerThumb < 0) {
            centerThumb = 0;
        }
        if (centerThumb > numberOfThumbs()) {
            centerThumb = numberOfThumbs();
        }
        return centerThumb;
    }

    /**
     * Called by every constructor. It places the content view inside the scroll view and makes
     * this control the scroll delegate, so scroll events drive syncing, preloading and redraws.
     */
    private void initControl() {
        setSnapEnabled(true);
        // A zero page size keeps thumbnails from being scaled until a real size is set.
        setPageSize(new Size(0, 0));
        _pageSeparation = new EdgeInsets(0, 0, 0, 0);
        _thumbNumber = -1;

        setScrollView(new ScrollView(getContext()));
        _scrollView.setDelegate(this);
        _scrollView.setVerticalScrollBarEnabled(false);
        _scrollView.setHorizontalScrollBarEnabled(false);
        // The frame uses the current size, which is zero before Android's first layout;
        // layoutSubviews reacts when the real size arrives.
        ViewUtils.addSubview(this, _scrollView, new Rect(0, 0, getWidth(), getHeight()), 18);

        setContentView(new PPPagedDocThumbnailContentView(getContext()));
        _contentView.setControl(this);
        _contentView.setBackgroundColor(Color.TRANSPARENT);
        _scrollView.addView(_contentView);

        setPageSeparation(new EdgeInsets(0, 0, 0, 0));

        // Recording the starting size means layoutSubviews only works when a later pass reports a
        // different size.
        lastLayoutSize.width = getWidth();
        lastLayoutSize.height = getHeight();
    }

    /**
     * Reused on every layout pass to compare sizes without allocating.
     */
    private final Size lastLayoutSize = new Size(0, 0);
    private final Size tempLayoutSize = new Size(0, 0);

    /**
     * Acts only when the control's size changed since the last pass: it preloads around the centre
     * thumb, recomputes content size and offset, then redraws the window.
     */
    private void layoutSubviews() {
        tempLayoutSize.width = this.getWidth();
        tempLayoutSize.height = this.getHeight();

        if (!lastLayoutSize.equals(tempLayoutSize)) {
            lastLayoutSize.width = tempLayoutSize.width;
            lastLayoutSize.height = tempLayoutSize.height;
            preloadImagesForThumbNumber(centerThumb());
            repositionContent();
            redrawContent();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        layoutSubviews();
    }

    /**
     * leftInsertWidth always returns 0, so this always returns 0 and the padding branch is never
     * taken.
     */
    private float leftAdjustment() {
        float width = leftInsertWidth();
        if (width != 0.0) {
            width = width - ((this.getWidth() - fullWidth()) * 0.5f);
        }
        return width;
    }

    private float leftInsertWidth() {
        return 0.0f;
    }

    /**
     * Total width of all thumb slots, e.g. 20 thumbs of 100 give 2000; the side padding is added
     * separately in repositionContent.
     */
    private float mainWidth() {
        return fullWidth() * numberOfThumbs();
    }

    /**
     * Without a pane manager each page counts as one pane.
     */
    private int numberOfPanes() {
        int numberOfPanes;

        if (_paneManager != null) {
            numberOfPanes = _paneManager.numberOfPanesInOrientation(_pageOrientation);
        } else {
            numberOfPanes = _numberOfPages;
        }
        return numberOfPanes;
    }

    /**
     * With all panes shown, thumbs are panes; otherwise thumbs are pages and the manager gives
     * each page's pane. Returns -1 for a thumb out of range, and the page path needs a pane
     * manager.
     */
    private int paneNumberForThumbNumber(int thumbNumber) {
        int paneNumber = -1;

        if (_showAllPanes) {
            if (thumbNumber >= 0 && thumbNumber < numberOfPanes()) {
                paneNumber = thumbNumber;
            }
        } else {
            if (thumbNumber >= 0 && thumbNumber < numberOfPages()) {
                paneNumber = _paneManager.paneForPageNumber(thumbNumber, _pageOrientation);
            }
        }
        return paneNumber;
    }

    // Invoked by name through Dispatch.performSelectorAfterDelay
    private void parkTheScrollView() {
        // The fractional position is brought up to date first, because centerThumb and the snap
        // both read it.
        syncFractionalThumbNumber();
        preloadImagesForThumbNumber(centerThumb());
        redrawContentIfNeeded();
        if (_snapEnabled) {
            snapToClosestThumb();
        } else {
            preloadImagesForThumbNumber(centerThumb());
            redrawContentIfNeeded();
        }
    }

    /**
     * Requests one thumbnail unless the thumb is out of range or its image is already stored or
     * queued. Orientation and the target store are captured up front, so late results are filed
     * under the orientation they were asked for and are dropped if the store has since been
     * replaced.
     */
    private void preloadImageForThumbNumber(Integer thumbNumberId) { // thumbNumber: integer object
        final int finalOrientation = _pageOrientation;
        int thumbNumberInt = thumbNumberId.intValue();
        final int paneNumber = paneNumberForThumbNumber(thumbNumberInt);
        // Needs a pane manager and a data source; the last test rejects a pane index past the
        // manager's count for this orientation.
        if (thumbNumberInt >= 0 && thumbNumberInt < numberOfThumbs() && paneNumber < _paneManager.numberOfPanesInOrientation(_pageOrientation)) {

            final int finalPage = _paneManager.pageForPaneNumber(paneNumber, finalOrientation);
            final int offset = _paneManager.offsetForPaneNumber(paneNumber, finalOrientation);
            final String variant = variantFromOrientation(_pageOrientation, offset);
            String queueId = queueIdForPageNumber(finalPage, variant);

            if (_imagePreloadQueue != null && !_imagePreloadQueue.contains(queueId) && (_imageStore != null && !_imageStore.hasImageForPageNumber(finalPage, variant))) {
                // The id is queued before the request starts, so repeat calls made while the fetch
                // runs are skipped.
                _imagePreloadQueue.add(queueId);
                final DocumentImageStore requestStore = _imageStore;
                // The boolean result says whether the image will arrive through the callback;
                // false sends the code down the synchronous path below.
                boolean canUseThreadedLoading = _dataSource.threadedImageForPageNumber(finalPage, variant, 0, new RunnableWith<Bitmap>() {
                    @Override
                    public void run(Bitmap imageFromDataSource) {
                        buildThumbnailFromImage(imageFromDataSource, finalPage, offset, finalOrientation, requestStore);
                    }
                });
                if (!canUseThreadedLoading) {
                    // Fetch synchronously, then scale on a background queue
                    final Bitmap finalImage = _dataSource.imageForPageNumber(finalPage, variant, 2);
                    if (finalImage != null) {
                        Dispatch.globalQueue(0).post(new Runnable() {
                            @Override
                            public void run() {
                                buildThumbnailFromImage(finalImage, finalPage, offset, finalOrientation, requestStore);
                            }
                        });
                    } else {
                        // No image means nothing will arrive, so the id is dequeued to allow a
                        // retry later.
                        _imagePreloadQueue.remove(queueId);
                    }
                }
            }

        }
    }

    /**
     * Walks outward from the centre. Distances 0 to 9 are preloaded on both sides, at most 19
     * thumbs, and greater distances are evicted; e.g. centre 12 of 30 loads 3..21 and removes the
     * rest. Indices below 0 or past the end are passed on and ignored by both callees.
     */
    private void preloadImagesForThumbNumber(int centerThumb) {
        for (int i = 0; i < numberOfThumbs(); i++) {
            if (i <= 9) {
                preloadImageForThumbNumber(centerThumb + i);
                if (i != 0) {
                    preloadImageForThumbNumber(centerThumb - i);
                }
            } else {
                removeImageForThumbNumber(centerThumb + i);
                removeImageForThumbNumber(centerThumb - i);
            }
        }

    }

    /**
     * E.g. page 7 with variant "1-2" gives "7-1-2".
     */
    private String queueIdForPageNumber(int pageNumber, String variant) {
        return PPStringUtils.machineFormat("%d-%s", pageNumber, variant);
    }

    /**
     * Skipped while not visible. The content view covers the visible width plus nine slot widths
     * on each side of the scroll offset; e.g. offset 500, slot 100 and width 400 give x -400 and
     * width 2200.
     */
    private void redrawContent() {
        if (this.getVisibility() != View.VISIBLE) {
            return;
        }

        Size size = new Size(this.getWidth(), this.getHeight());
        float fullWidth = fullWidth();
        Rect frame = new Rect(_scrollView.contentOffset().x - 9 * fullWidth, 0, size.width + 18 * fullWidth, size.height);

        ViewUtils.setViewFrame(_contentView, frame);
        _contentView.invalidate();
    }

    /**
     * Repaints only when the visible span has moved past either edge of the content view's current
     * window.
     */
    private void redrawContentIfNeeded() {
        float contentViewLeft = _contentView.getLeft();
        float contentViewRight = contentViewLeft + _contentView.getWidth();
        float scrollViewLeft = _scrollView.contentOffset().x;
        float scrollViewRight = scrollViewLeft + this.getWidth();

        if (contentViewLeft > scrollViewLeft || contentViewRight < scrollViewRight) {
            redrawContent();
        }
    }

    /**
     * Evicts one cached thumbnail; an out-of-range thumb, no pane manager or no store make this a
     * no-op.
     */
    private void removeImageForThumbNumber(int thumbNumber) {
        int paneNumber = paneNumberForThumbNumber(thumbNumber);
        if (paneNumber != -1) {
            if (_paneManager == null || paneNumber >= _paneManager.numberOfPanesInOrientation(_pageOrientation)) {
                return;
            }
            int page = _paneManager.pageForPaneNumber(paneNumber, _pageOrientation);
            int offset = _paneManager.offsetForPaneNumber(paneNumber, _pageOrientation);
            String variant = variantFromOrientation(_pageOrientation, offset);
            if (_imageStore != null) {
                _imageStore.removeImageForPageNumber(page, variant);
            }
        }
    }

    /**
     * Half the space left when one slot is centred in the control, e.g. (400 - 100) / 2 = 150.
     */
    private float rightHorizontalPadding() {
        return (this.getWidth() - fullWidth()) * 0.5f;
    }

    private void setContentView(PPPagedDocThumbnailContentView contentView) {
        _contentView = contentView;
    }

    /**
     * Observers are told only of real changes, with the write wrapped in will/did calls.
     */
    private void setFractionalThumbNumber(float fractionalThumbNumber) {
        if (fractionalThumbNumber != _fractionalThumbNumber) {
            willChangeValueForKey("fractionalThumbNumber");
            _fractionalThumbNumber = fractionalThumbNumber;
            didChangeValueForKey("fractionalThumbNumber");
        }
    }

    private void setImagePreloadQueue(ArrayList imagePreloadQueue) {
        _imagePreloadQueue = imagePreloadQueue;
    }

    private void setImageStore(DocumentImageStore imageStore) {
        _imageStore = imageStore;
    }

    private void setScrollView(ScrollView scrollView) {
        _scrollView = scrollView;
    }

    /**
     * Positions below 0.5 go to the start. Otherwise the position is rounded and scaled to the
     * main width, animated; the float cast avoids integer division, e.g. 4.5 of 20 thumbs over
     * 2000 gives 5 / 20 * 2000 = 500.
     */
    private void snapToClosestThumb() {
        Point contentOffset = new Point(0, 0);
        int numberOfThumbs = numberOfThumbs();
        float mainWidth = mainWidth();

        if (fractionalThumbNumber() < 0.5f) { // leftmost thumb
            contentOffset.x = 0;
        } else {
            contentOffset.x = (float) Math.round(fractionalThumbNumber()) / numberOfThumbs * mainWidth;
            contentOffset.x += leftAdjustment();
        }
        _scrollView.setContentOffset(contentOffset, true);
    }

    /**
     * Turns the scroll offset into thumbs, e.g. offset 450, main width 2000 and 20 thumbs give
     * 4.5. A zero content width or zero thumbs give 0, which also avoids dividing by zero.
     */
    private void syncFractionalThumbNumber() {
        int number;
        if (_showAllPanes) {
            number = numberOfPanes();
        } else {
            number = numberOfPages();
        }
        if (_scrollView.contentSize().width == 0 || number == 0) {
            setFractionalThumbNumber(0);
        } else {

            // fractionalThumb = (x - left space)/(thumbwidth*number) * number
            setFractionalThumbNumber((_scrollView.contentOffset().x - leftAdjustment()) / mainWidth() * number);
        }
    }

    /**
     * Inverse of paneNumberForThumbNumber: panes map to themselves when all are shown, otherwise
     * to their page; -1 when out of range.
     */
    private int thumbNumberForPaneNumber(int paneNumber) {
        int thumbNumber = -1;
        if (paneNumber >= 0 && paneNumber < numberOfPanes()) {
            if (_showAllPanes) {
                thumbNumber = paneNumber;
            } else {
                thumbNumber = _paneManager.pageForPaneNumber(paneNumber, _pageOrientation);
            }
        }
        return thumbNumber;
    }

    /**
     * E.g. orientation 1 gives "1" with offset 0 and "1-2" with offset 2, so panes at offset 0 use
     * the plain orientation key.
     */
    private String variantFromOrientation(int orientation, int offset) {
        return (offset != 0) ? PPStringUtils.machineFormat("%d-%d", orientation, offset) : PPStringUtils.machineFormat("%d", orientation);
    }

    /**
     * Holds the target-action registrations for control events.
     */
    private final EventManager em = new EventManager(this);

    @Override
    public void addActionForControlEvents(Object target, String actionName, int controlEvents) {
        em.addActionForControlEvents(target, actionName, controlEvents);
    }

    public void addGestureListener(GestureDetector.OnGestureListener onGestureListener) {
        _scrollView.addGestureListener(onGestureListener);
    }

    /**
     * Delivers the will/did change notifications to registered observers.
     */
    private final ObservationManager om = new ObservationManager(this);

    @Override
    public void addObserver(Object target, String keyPath, int options, Object context) {
        om.addObserver(target, keyPath, options, context);
    }

    @Override
    public void willChangeValueForKey(String key) {
        om.willChangeValueForKey(key);
    }

    @Override
    public void didChangeValueForKey(String key) {
        om.didChangeValueForKey(key);
    }

    @Override
    public DocumentImageStore dataSource() {
        return _dataSource;
    }


    /**
     * Width of one thumb slot: page width minus both separation insets, e.g. 120 - 10 - 10 = 100.
     */
    public float fullWidth() {
        return _pageSize.width - _pageSeparation.left - _pageSeparation.right;
    }

    @Override
    public void newImageForPageNumber(int pageNumber, int offset, int orientation) {
        setNumberOfPanes(this._paneManager.numberOfPanesInOrientation(_pageOrientation));
        String variant = variantFromOrientation(orientation, offset);
        this._imageStore.removeImageForPageNumber(pageNumber, variant);
        if (orientation == _pageOrientation) {
            int paneNumber = _paneManager.paneForPageNumber(pageNumber, orientation);
            // The offset is added to the pane returned for the page to reach the pane whose image
            // changed.
            int thumbNumber = thumbNumberForPaneNumber(paneNumber + offset);
            // Only refresh when the changed thumb is near the centre
            if (Math.abs(centerThumb() - thumbNumber) <= 2) {
                preloadImagesForThumbNumber(centerThumb());
                redrawContent();
            }
        }
    }

    @Override
    public int numberOfPages() {
        return _numberOfPages;
    }

    /**
     * Uses the same choice as paneNumberForThumbNumber: panes when all are shown, otherwise pages.
     */
    public int numberOfThumbs() {
        int thumbs;
        if (_showAllPanes) {
            thumbs = numberOfPanes();
        } else {
            thumbs = numberOfPages();
        }
        return thumbs;
    }

    @Override
    public void scrollViewDidEndDecelerating(ScrollView scrollView) {
        // Parking waits a delay of 1.0 and is cancelled if a new drag begins first, so it runs
        // only after scrolling stays idle.
        Dispatch.performSelectorAfterDelay(this, "parkTheScrollView", null, 1.0);
    }

    @Override
    public void scrollViewDidEndDragging(ScrollView scrollView, boolean decelerating) {
    }

    @Override
    public void scrollViewDidScroll(ScrollView scrollView) {
        // Observers get the position on every scroll step; the window is moved only when the
        // visible span leaves it.
        syncFractionalThumbNumber();
        redrawContentIfNeeded();
    }

    @Override
    public void scrollViewWillBeginDecelerating(ScrollView scrollView) {
    }

    @Override
    public void scrollViewWillBeginDragging(ScrollView scrollView) {
        Dispatch.cancelPreviousPerformRequestsWithSelector(this, "parkTheScrollView", null);
        redrawContentIfNeeded();
    }

    public void sendActionsForControlEvent(int controlEvent, Object sender) {
        em.sendActionsForControlEvents(controlEvent, sender);
    }

    @Override
    public void sendActionsForControlEvents(int controlEvents) {
        em.sendActionsForControlEvents(controlEvents, this);
    }

    @Override
    public void setDataSource(DocumentImageStore dataSource) {
        // Each new non-null data source gets an empty store and preload queue, so thumbnails from
        // different sources never mix. Results pending for the old store fail the identity check
        // in buildThumbnailFromImage and are dropped.
        if (dataSource != this._dataSource) {
            _dataSource = dataSource;
            if (_dataSource != null) {
                setImageStore((DocumentImageStore) new InMemoryImageStore().init());
                setImagePreloadQueue(new ArrayList());
            } else {
                setImageStore(null);
                setImagePreloadQueue(null);
            }
            redrawContent();
        }

    }

    @Override
    public void setNumberOfPages(int numberOfPages) {
        // Zero pages resets the pane count to 0 without the pane manager; any other count needs
        // one.
        if (numberOfPages != _numberOfPages) {
            _numberOfPages = numberOfPages;
            if (_numberOfPages != 0) {
                setNumberOfPanes(_paneManager.numberOfPanesInOrientation(_pageOrientation));
            } else {
                setNumberOfPanes(0);
            }
        }
    }

    @Override
    public void setPageNumber(int pageNumber) {
        _pageNumber = pageNumber;
    }

    /**
     * Preloading runs before the view becomes visible and the redraw after, since redrawContent
     * does nothing while hidden. Hiding uses GONE, so the control takes no layout space.
     */
    public void setHidden(boolean hidden) {
        if (!hidden) {
            preloadImagesForThumbNumber(centerThumb());
        }
        super.setVisibility(hidden ? View.GONE : View.VISIBLE);
        if (!hidden) {
            redrawContent();
        }
    }

    public void setNumberOfPanes(int numberOfPanes) {
        if (numberOfPanes != _numberOfPanes) {
            // Remembers the page of the current pane before the count changes, then selects the
            // pane holding that page in the new layout. With no panes, or a page past the end, the
            // selection falls back to thumb 0.
            int pageNumber = 0;
            if (paneNumber() >= 0) {
                pageNumber = _paneManager.pageForPaneNumber(paneNumber(), _pageOrientation);
            }
            _numberOfPanes = numberOfPanes;
            if (_numberOfPanes != 0 && pageNumber < numberOfPages()) {
                setPaneNumber(_paneManager.paneForPageNumber(pageNumber, _pageOrientation));
            } else {
                setThumbNumber(0);
            }
            repositionContent();
            redrawContent();
        }
    }

    @Override
    public int pageNumber() {
        return _pageNumber;
    }

    @Override
    public float fractionalPageNumber() {
        // Returns the whole page number of the pane at the rounded thumb position, or 0 without a
        // pane manager or a valid pane.
        int paneNumber = paneNumberForThumbNumber(Math.round(fractionalThumbNumber()));
        if (this._paneManager != null && paneNumber > -1) {
            return this._paneManager.pageForPaneNumber(paneNumber, this.pageOrientation());
        } else {
            return 0;
        }
    }

    @Override
    public void setFractionalPageNumber(float fractionalPageNumber) {
    }

    @Override
    public int pageOrientation() {
        return _pageOrientation;
    }

    @Override
    public void setPageOrientation(int pageOrientation) {
        // Orientation is part of every variant key, so all cached thumbnails and pending ids are
        // dropped.
        if (pageOrientation != _pageOrientation) {
            _pageOrientation = pageOrientation;
            if (_imagePreloadQueue != null) {
                _imagePreloadQueue.clear();
            }
            if (_imageStore != null) {
                _imageStore.removeAllImages();
            }
        }
    }

    public EdgeInsets pageSeparation() {
        return _pageSeparation;
    }

    public void setPageSeparation(EdgeInsets pageSeparation) {
        // Compared with equals, so an equal new insets object causes no relayout.
        if (!pageSeparation.equals(_pageSeparation)) {
            _pageSeparation = pageSeparation;
            repositionContent();
        }
    }

    public Size pageSize() {
        return _pageSize;
    }

    public void setPageSize(Size pageSize) {
        // Thumbnails are scaled to the page size, so a new size drops every cached image and
        // pending id.
        if (!pageSize.equals(_pageSize)) {
            _pageSize = pageSize;
            if (_imagePreloadQueue != null) {
                _imagePreloadQueue.clear();
            }
            if (_imageStore != null) {
                _imageStore.removeAllImages();
            }
        }
    }

    /**
     * -1 when the selected thumb is out of range, as at start when _thumbNumber is -1.
     */
    public int paneNumber() {
        return paneNumberForThumbNumber(_thumbNumber);
    }

    public void setPaneNumber(int paneNumber) {
        setThumbNumber(thumbNumberForPaneNumber(paneNumber));
    }

    public boolean showReflection() {
        return _showReflection;
    }

    public void setShowReflection(boolean showReflection) {
        _showReflection = showReflection;
    }

    public int thumbNumber() {
        return _thumbNumber;
    }

    /**
     * Updates the page, the fractional position, preloading and the window, but does not move the
     * scroll view; repositionContent does that from the fractional position.
     */
    public void setThumbNumber(int thumbNumber) {
        if (thumbNumber != _thumbNumber) {
            _thumbNumber = thumbNumber;
            // A thumb with no pane maps to page 0.
            setPageNumber(this.paneNumber() >= 0 ? this._paneManager.pageForPaneNumber(this.paneNumber(), _pageOrientation) : 0);
            setFractionalThumbNumber(thumbNumber);
            preloadImagesForThumbNumber(thumbNumber);
            redrawContent();
        }
    }

    public void setSnapEnabled(boolean snapEnabled) {
        _snapEnabled = snapEnabled;
    }

    public void setPaneManager(DocumentPaneManagement paneManager) {
        _paneManager = paneManager;
    }

    public void setShowAllPanes(boolean showAllPanes) {
        _showAllPanes = showAllPanes;
    }

    /**
     * Fetches the full image for the selected thumb straight from the data source, bypassing the
     * thumbnail store; needs a pane manager and a data source.
     */
    public Bitmap imageForCurrentThumb() {
        int paneNumber = paneNumberForThumbNumber(thumbNumber());
        int pageNumber = this._paneManager.pageForPaneNumber(paneNumber, _pageOrientation);
        int offset = this._paneManager.offsetForPaneNumber(paneNumber, _pageOrientation);
        String variant = variantFromOrientation(_pageOrientation, offset);
        return _dataSource.imageForPageNumber(pageNumber, variant);
    }

    /**
     * Reads only the thumbnail store and starts no load, so a thumb outside the preload window
     * usually has nothing cached.
     */
    public Bitmap thumbImageForThumbNumber(int thumbNumber) {
        int paneNumber = paneNumberForThumbNumber(thumbNumber);
        int pageNumber = this._paneManager.pageForPaneNumber(paneNumber, _pageOrientation);
        int offset = this._paneManager.offsetForPaneNumber(paneNumber, _pageOrientation);
        String variant = variantFromOrientation(_pageOrientation, offset);
        return _imageStore.imageForPageNumber(pageNumber, variant);
    }

    public float fractionalThumbNumber() {
        return _fractionalThumbNumber;
    }

    /**
     * Centres one slot in the control, e.g. (400 - 100) / 2 = 150, but never returns less than
     * leftInsertWidth, which is 0.
     */
    public float leftHorizontalPadding() {
        float padding = (this.getWidth() - fullWidth()) * 0.5f;
        padding = Math.max(padding, leftInsertWidth());
        return padding;
    }

    /**
     * Slot start plus padding, minus the left inset, plus half the page width, e.g. thumb 2 with
     * slot 100, padding 150, inset 10 and page 120 gives 200 + 150 - 10 + 60 = 400; the point is
     * then mapped with PPViewUtils.convertPoint.
     */
    public Point centerForThumbNumber(int thumbNumber, View view) {
        float x = thumbNumber * fullWidth() + leftHorizontalPadding() - _pageSeparation.left + _pageSize.width * 0.5f;
        float y = view.getHeight() * 0.5f;
        return PPViewUtils.convertPoint(view, new Point(x, y), _scrollView);
    }

    public Point centerForPaneNumber(int paneNumber, View view) {
        int thumbNumber = thumbNumberForPaneNumber(paneNumber);
        return centerForThumbNumber(thumbNumber, view);
    }

    @Override
    public void removeActionForControlEvents(Object target, String actionName, int controlEvents) {
        em.removeActionForControlEvents(target, actionName, controlEvents);
    }

    @Override
    public void removeObserver(Object target, String keyPath) {
        om.removeObserver(target, keyPath);
    }

    /**
     * Subtracts the left padding, divides by the slot width and floors, e.g. x 370 with padding
     * 150 and slot 100 gives 2. Points outside the content frame or past the last thumb give -1.
     */
    public int thumbNumberForPoint(Point point, View thumbPane) {
        Point pointInScrollView = PPViewUtils.convertPoint(_scrollView, point, thumbPane);
        Rect frame = new Rect(this.getLeft(), this.getTop(), _scrollView.contentSize().width, _scrollView.contentSize().height);
        if (PPViewUtils.rectContainsPoint(frame, pointInScrollView)) {
            int thumbNumber = (int) Math.floor((pointInScrollView.x - leftHorizontalPadding()) / fullWidth());

            if (thumbNumber >= 0 && thumbNumber < numberOfThumbs()) {
                return thumbNumber;
            }
        }
        return -1; /* ie, none */
    }

    /**
     * Content size is the main width plus both paddings. The offset restores the fractional
     * position without animation, pinning positions below 0.5 to the start; e.g. 4.5 of 20 thumbs
     * over 2000 gives 450.
     */
    public void repositionContent() {
        final float offsetX;
        final float contentWidth;

        if (numberOfThumbs() == 0) {
            offsetX = 0.0f;
            contentWidth = 0.0f;
        } else {
            contentWidth = mainWidth();
            if (fractionalThumbNumber() < 0.5f) {
                offsetX = 0.0f; // Leftmost thumb
            } else {
                offsetX = (fractionalThumbNumber() / numberOfThumbs()) * contentWidth + leftAdjustment();
            }
        }
        float padding = leftHorizontalPadding() + rightHorizontalPadding();
        Size newContentSize = new Size(contentWidth + padding, getHeight());
        _scrollView.setContentSize(newContentSize);
        _scrollView.setContentOffset(new Point(offsetX, 0.0f), false);
    }

    /**
     * Keeps the thumbnails within three thumbs of the centre through the store's own release: they
     * are read out, the store releases memory, and the non-null ones are saved back. E.g. centre 5
     * of 20 keeps thumbs 2 to 8, seven slots.
     */
    public void releaseMemory() {
        if (_imageStore == null) {
            return;
        }
        int leftThumb;
        int rightThumb;
        int center = centerThumb();

        leftThumb = Math.max(center - 3, 0);
        rightThumb = Math.min(center + 3, numberOfThumbs() - 1);

        Bitmap images[] = new Bitmap[(rightThumb - leftThumb) + 1];

        int paneNumber;
        int pageNumber;
        int offset;
        String variant;

        // Preserve relevant images
        for (int thumbNumber = leftThumb; thumbNumber <= rightThumb; ++thumbNumber) {
            paneNumber = paneNumberForThumbNumber(thumbNumber);
            pageNumber = _paneManager.pageForPaneNumber(paneNumber, _pageOrientation);
            offset = _paneManager.offsetForPaneNumber(paneNumber, _pageOrientation);
            variant = variantFromOrientation(_pageOrientation, offset);

            images[thumbNumber - leftThumb] = _imageStore.imageForPageNumber(pageNumber, variant);
        }

        _imageStore.releaseMemory();
        // Return relevant images
        for (int thumbNumber = leftThumb; thumbNumber <= rightThumb; ++thumbNumber) {
            if (images[thumbNumber - leftThumb] != null) {
                paneNumber = paneNumberForThumbNumber(thumbNumber);
                pageNumber = _paneManager.pageForPaneNumber(paneNumber, _pageOrientation);
                offset = _paneManager.offsetForPaneNumber(paneNumber, _pageOrientation);
                variant = variantFromOrientation(_pageOrientation, offset);
                _imageStore.saveImage(images[thumbNumber - leftThumb], pageNumber, variant);
            }
        }

    }

}
