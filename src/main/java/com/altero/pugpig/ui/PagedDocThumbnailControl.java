/*
 * Runs a horizontally scrolling strip of page thumbnails that is its own scroll view and scroll
 * delegate, keeps fractionalPageNumber in step with the scroll offset, and frames its content view
 * over only the pages near the visible area. Thumbnails come from the data source, are scaled to
 * the portrait or landscape size off the main thread, and are cached in the image store under the
 * page number and the orientation as a decimal string. A queue of page ids, ordered nearest page
 * first, feeds loading one image at a time. A tap selects a page, notifies key observers and sends
 * control event 2. setDataSource must run before any preload, since it creates the store and the
 * queue.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.imagestore.InMemoryImageStore;
import com.altero.pugpig.util.BitmapUtils;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.Observable;
import com.altero.pugpig.util.RunnableWith;

import java.util.ArrayList;

public class PagedDocThumbnailControl extends ScrollView implements PagedDocControlNavigator, ScrollViewDelegate, Control, Observable
{
	/**
	 * Supplies full-size page images; preloadNextImage asks it for a threaded fetch first and
	 * falls back to a direct call.
	 */
	protected DocumentImageStore dataSource;
    /**
     * Holds the scaled thumbnails keyed by page number and orientation string; setDataSource
     * replaces it with a new, empty in-memory store.
     */
    protected DocumentImageStore imageStore;
    /**
     * True from initControl; when set, thumbnails outside the preload range are evicted and the
     * store is cleared on an orientation change.
     */
    protected boolean limitMemoryUse;
    
    protected Size landscapeSize;
    protected Size portraitSize;
    protected Bitmap landscapePlaceholderImage;
    protected Bitmap portraitPlaceholderImage;
    protected PagedDocThumbnailContentView contentView;
    protected float pageSeparation;

    /**
     * Scroll position in page units, 0 at the first page; centrePage rounds it to pick the page
     * that preloading and releaseMemory centre on.
     */
    protected float fractionalPageNumber;
    protected int numberOfPages;
    protected int pageNumber;
    protected int pageOrientation;
    /**
     * Size at the last repositioning, so layoutSubviews does its work only when the size changes.
     */
    private Size lastLayoutSize;
    /**
     * Thumbnail size for the current orientation: setPageOrientation takes portraitSize for
     * orientation 2 and landscapeSize otherwise.
     */
    protected Size pageSize;
    protected Bitmap placeholderImage;
    /**
     * Pending loads as "page-variant" ids, head first; created by setDataSource, so it is null
     * until a data source is set.
     */
    protected ArrayList<String> imagePreloadQueue;
    /**
     * Set while a load is in flight, so preloadNextImage starts at most one at a time.
     */
    protected boolean preloadingImages = false;
    
    /**
     * Always this control, set in initControl.
     */
    protected PagedDocThumbnailControl scrollView;

    private EventManager em = new EventManager(this);
    private ObservationManager om = new ObservationManager(this);
    
    /**
     * Copy of the last ACTION_DOWN, kept because the click listener gets no coordinates; obtain
     * copies it since the framework may recycle the original event.
     */
    private MotionEvent lastEvent;

	public PagedDocThumbnailControl(Context context)
	{
		super(context);
        initControl();
	}
	
	public PagedDocThumbnailControl(Context context, AttributeSet attrs)
	{
		super(context, attrs);
        initControl();
	}

	public PagedDocThumbnailControl(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
        initControl();
	}

    /**
     * Scales the image on the calling thread, then posts to the main queue to save it and move to
     * the next queued page. The store is checked before scaling to skip needless work, and again
     * on the main thread, since another load may have saved the page meanwhile. The queue entry is
     * removed and the busy flag cleared even when nothing is saved, or the queue would stall.
     */
    private void buildThumbnailFromImage(Bitmap image, int finalPage, int orientation)
    {
		final String finalVariant = String.format("%d", orientation);

		 final Bitmap finalThumbimage = (image != null) && !imageStore.hasImageForPageNumber(finalPage, finalVariant) ? BitmapUtils.createScaledBitmap(image, (orientation == 2) ? portraitSize : landscapeSize) : null;
        
	    Dispatch.mainQueue().post(new Runnable()
		{
			@Override
			public void run()
			{
				if ((finalThumbimage != null) && !imageStore.hasImageForPageNumber(finalPage, finalVariant))
				{
					 imageStore.saveImage(finalThumbimage, finalPage, finalVariant);
					 redrawContent();
				}
				
				imagePreloadQueue.remove(queueIdForPageNumber(finalPage, finalVariant));
				preloadingImages = false;
				if (!imagePreloadQueue.isEmpty())
					Dispatch.performSelectorAfterDelay(PagedDocThumbnailControl.this, "preloadNextImage", null, 0);
			}
		});
    }
    
    /**
     * Math.round rounds halves up: 2.5 gives page 3 and 2.49 gives page 2.
     */
    private int centrePage()
    {
        return Math.round(fractionalPageNumber);
    }

    /**
     * Sets scrollView before any use of it and hands the content view this control before it is
     * added, since onDraw reads the control without a check.
     */
    private void initControl()
    {
    	this.limitMemoryUse = true;
    	this.lastLayoutSize = new Size(0, 0);
    	this.pageSize = new Size(0, 0);
    	setScrollView(this);
    	super.setDelegate(this);
    	scrollView.setVerticalScrollBarEnabled(false);
    	scrollView.setHorizontalScrollBarEnabled(false);
    	scrollView.setDecelerationRate(ScrollView.DecelerationRateFast);
    	setContentView(new PagedDocThumbnailContentView(getContext()));
    	contentView.setControl(this);
    	contentView.setBackgroundColor(0);
    	scrollView.addView(contentView);
    	   	
    	scrollView.contentView().setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (lastEvent != null)
					selectPage(lastEvent);
			}
		});

    	// Returns false so the touch is not consumed and the click listener above still fires,
    	// then reads the point stored here.
    	scrollView.contentView().setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent e)
			{
				if (e.getAction() == MotionEvent.ACTION_DOWN)
					lastEvent = MotionEvent.obtain(e);
				return false;
			}
		});
    }
    
    /**
     * Parses the digits before the first '-': "12-2" gives 12. Only pages from 0 up enter the
     * queue, so the first '-' is the separator.
     */
    private int pageNumberFromQueueId(String queueId)
    {
        return Integer.parseInt(queueId.substring(0, queueId.indexOf('-')));
    }
    
    /**
     * Ignores pages out of range or already cached. Removing and then inserting at index 0 moves
     * an existing id to the head without a duplicate. If a load is running, preloadNextImage
     * returns at once, and the new head is taken when that load ends.
     */
    private void preloadImageForPageNumber(int pageNumber)
    {
        if ((pageNumber >= 0) && (pageNumber < numberOfPages()))
        {
            String variant = String.format("%d", pageOrientation);
             if (!imageStore.hasImageForPageNumber(pageNumber, variant))
            {
                String queueId = queueIdForPageNumber(pageNumber, variant);
                imagePreloadQueue.remove(queueId);
                imagePreloadQueue.add(0, queueId);
                preloadNextImage();
            }
        }
    }
    
    /**
     * Rebuilds the queue for pages within 10 of pageNumber. Offsets go from largest to 0 and each
     * id goes to the head, so the queue ends as p, p−1, p+1, p−2, p+2 and so on. With
     * limitMemoryUse, farther pages are evicted: for 30 pages and p = 5, pages 0 to 15 are queued
     * and eviction is asked for offsets 11 to 29 on both sides, some out of range.
     */
    private void preloadImagesAroundPageNumber(int pageNumber)
    {
        imagePreloadQueue.clear();
        
        final int preloadImageRange = 10;
        
        String variant = String.format("%d", pageOrientation);
        for (int n = numberOfPages() - 1; n >= 0; --n)
            if (n <= preloadImageRange)
            {
                preloadImageForPageNumber(pageNumber + n);
                if (n != 0)
                    preloadImageForPageNumber(pageNumber - n);
            }
            else
            {
                if (limitMemoryUse)
                {
                     imageStore.removeImageForPageNumber(pageNumber + n, variant);
                     imageStore.removeImageForPageNumber(pageNumber - n, variant);
                }
            }
    }
    
    /**
     * Builds ids like "7-2" for page 7 in orientation 2; pageNumberFromQueueId and
     * variantFromQueueId split them back.
     */
    private String queueIdForPageNumber(int pageNumber, String variant)
    {
        return String.format("%d-%s", pageNumber, variant);
    }
    
    /**
     * Only while visible, frames the content view over the view width plus three page pitches each
     * side, clipped to the content, then invalidates it so onDraw paints the pages inside. With
     * pitch 120, offset 1000 and width 400, the frame runs from 640 to 1760.
     */
    private void redrawContent()
    {
        if (getVisibility() == View.VISIBLE)
        {
            Size selfSize = new Size(getWidth(), getHeight());
        	float extension = 3 * (pageSize.width + pageSeparation);
            Rect rect = new Rect(scrollView.contentOffset().x - extension, 0, selfSize.width + extension * 2, selfSize.height);
            float contentWidth = scrollView.contentSize().width;
            if (rect.origin.x < 0)
                rect.origin.x = 0;
            if (rect.origin.x + rect.size.width > contentWidth)
                rect.size.width = contentWidth - rect.origin.x;
            ViewUtils.setViewFrame(contentView, rect);
            contentView.invalidate();
        }
    }
    
    /**
     * Uses a narrower margin of 1.5 pitches, so a frame built with three pitches survives about
     * 1.5 pitches of scrolling before it must be rebuilt.
     */
    private void redrawContentIfNeeded()
    {
        float contentLeft = contentView.getLeft();
        float contentRight = contentLeft + contentView.getWidth();
        float extension = 1.5f * (pageSize.width + pageSeparation);
        float extensionLeft = Math.max(0, scrollView.contentOffset().x - extension);
        float extensionRight = Math.min(extensionLeft + getWidth() + extension * 2, scrollView.contentSize().width);
        if ((contentLeft > extensionLeft) || (contentRight < extensionRight))
            redrawContent();
    }
    
    private void repositionContent()
    {
        // The strip width is n pages plus n − 1 gaps, and the offset takes the same fraction of it
        // as fractionalPageNumber takes of n. For example, 10 pages of width 100 with gap 20 give
        // 1180, and fractional page 2 gives offset 236.
        float viewWidth = (numberOfPages == 0) ? 0 : pageSize.width * numberOfPages + pageSeparation * (numberOfPages - 1);
        float viewOffset = (numberOfPages == 0) ? 0 : (fractionalPageNumber / numberOfPages) * viewWidth;
        // The padding on each side lets the first and last pages sit mid-view; the height leaves
        // one separation above and below.
        Size contentSize = new Size(viewWidth + horizontalPadding() * 2, pageSize.height + pageSeparation * 2);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)getLayoutParams();
        // Skipped at zero height, as before any page size or separation is set.
        if ((contentSize.height > 0) && (layoutParams.height != contentSize.height))
        {
        	layoutParams.height = (int) contentSize.height;
        	setLayoutParams(layoutParams);
        	requestLayout();
        }
        scrollView.setContentSize(contentSize);
        scrollView.setContentOffset(new Point(viewOffset, 0), false);
    }
    
    private PagedDocThumbnailControl scrollView()
    {
    	return scrollView;
    }

    private void selectPage(MotionEvent e)
    {
    	Point tapPoint = new Point(e.getX(), e.getY());
    	float horizontalBorderWidth = horizontalPadding();
        // Adding half a gap puts each boundary mid-gap. With padding 150, width 100 and gap 20, a
        // tap at x 265 gives floor(125 / 120) = 1, since 115 along the strip is nearer page 1
        // (from 120) than page 0 (to 100).
        int n = (int)Math.floor((tapPoint.x - horizontalBorderWidth + pageSeparation / 2.0f) / (pageSize.width + pageSeparation));
        if ((n >= 0) && (n < numberOfPages))
        {
            // Sets the page without scrolling or preloading, then sends control event 2 to
            // registered targets.
            setPageNumberObservably(n);
            sendActionsForControlEvents(2);
        }
    }
    
    private void setContentView(PagedDocThumbnailContentView contentView)
    {
        this.contentView = contentView;
    }

    /**
     * Unlike setFractionalPageNumber, only stores and notifies; it neither repositions nor
     * preloads.
     */
    private void setFractionalPageNumberObservably(float fractionalPageNumber)
    {
        willChangeValueForKey("fractionalPageNumber");
        this.fractionalPageNumber = fractionalPageNumber;
        didChangeValueForKey("fractionalPageNumber");
    }
    
    private void setPageNumberObservably(int pageNumber)
    {
        willChangeValueForKey("pageNumber");
        this.pageNumber = pageNumber;
        didChangeValueForKey("pageNumber");
    }

    private void setScrollView(PagedDocThumbnailControl scrollView)
    {
        this.scrollView = scrollView;
    }
    
    /**
     * Inverts the mapping in repositionContent: offset 236 on a 1180-wide strip of 10 pages gives
     * 2.0. Skipped at zero width to avoid dividing by it.
     */
    private void syncFractionalPageNumber()
    {
        float viewWidth = pageSize.width * numberOfPages + pageSeparation * (numberOfPages - 1);
        float offset = scrollView.contentOffset().x;
        if (viewWidth != 0)
        	setFractionalPageNumberObservably((offset / viewWidth) * numberOfPages);
    }

    /**
     * Text after the first '-': "7-2" gives "2".
     */
    private String variantFromQueueId(String queueId)
    {
        return queueId.substring(queueId.indexOf('-') + 1);
    }


	
	@Override
	public void addActionForControlEvents(Object target, String action, int controlEvents)
	{
		em.addActionForControlEvents(target, action, controlEvents);
	}

	@Override
	public void addObserver(Object observer, String key, int options, Object context)
	{
		om.addObserver(observer, key, options, context);
	}
	
	/**
	 * Half the view width, rounded down by integer division, less half a page. A 401-wide view
	 * with 100-wide pages gives 150, which centres page 0 at offset 0; the result is negative when
	 * a page is wider than the view.
	 */
	float horizontalPadding()
	{
		return getWidth() / 2 - pageSize.width / 2.0f;
	}

	@Override
	public DocumentImageStore dataSource()
	{
		return dataSource;
	}

	@Override
	public void didChangeValueForKey(String key)
	{
		om.didChangeValueForKey(key);
	}

	@Override
	public float fractionalPageNumber()
	{
		return fractionalPageNumber;
	}

	/**
	 * Falls back to the current orientation's placeholder, whatever orientation was asked for.
	 */
	Bitmap imageForPageNumber(int pageNumber, int orientation)
	{
		String variant = String.format("%d", orientation);
		 Bitmap image =  imageStore.imageForPageNumber(pageNumber, variant);
		return (image != null) ? image : placeholderImage;
	}

	public DocumentImageStore imageStore()
	{
		return imageStore;
	}
	
	public Bitmap landscapePlaceholderImage()
	{
		return landscapePlaceholderImage;
	}

	public Size landscapeSize()
	{
		return landscapeSize;
	}
	
	/**
	 * repositionContent may request layout and resets the scroll offset, so running it only on a
	 * size change keeps each layout pass from undoing scrolling.
	 */
	@Override
	public void layoutSubviews()
	{
		super.layoutSubviews();
		if (!lastLayoutSize.equals(new Size(getWidth(), getHeight())))
	    {
	        lastLayoutSize = new Size(getWidth(), getHeight());
	        repositionContent();
	        redrawContent();
	    }
	}
	
	public boolean limitMemoryUse()
	{
		return limitMemoryUse;
	}

	@Override
	public void newImageForPageNumber(int pageNumber, int variantNumber, int orientation)
	{
		// Only variant 0 is handled. The stale thumbnail is dropped and rebuilt at once only for
		// the current orientation within 4 pages of the centre; others are rebuilt when preloading
		// next reaches them.
		if (variantNumber == 0)
		{
			String variant = String.format("%d", orientation);
			 imageStore.removeImageForPageNumber(pageNumber, variant);
			if ((orientation == pageOrientation) && (java.lang.Math.abs(centrePage() - pageNumber) <= 4))
			{
				preloadImageForPageNumber(pageNumber);
				redrawContent();
			}
		}
	}

	@Override
	public int numberOfPages()
	{
		return numberOfPages;
	}
	
	@Override
	public int pageNumber()
	{
		return pageNumber;
	}

	@Override
	public int pageOrientation()
	{
		return pageOrientation;
	}
	
	public float pageSeparation()
	{
		return pageSeparation;
	}

	Size pageSize()
	{
		return pageSize;
	}
	
	Bitmap placeholderImage()
	{
		return placeholderImage;
	}
	
	public Bitmap portraitPlaceholderImage()
	{
		return portraitPlaceholderImage;
	}
	
	public Size portraitSize()
	{
		return portraitSize;
	}

	/**
	 * Takes the head id without removing it; the entry goes only when its load ends, in
	 * buildThumbnailFromImage or below. When the threaded fetch returns false, the image is
	 * fetched directly and scaled on a background queue; with no image, the entry is dropped and
	 * the next is scheduled. It is also scheduled by its name string, so renaming it breaks those
	 * calls.
	 */
	protected void preloadNextImage()
    {
        if (!preloadingImages && !imagePreloadQueue.isEmpty())
        {
            preloadingImages = true;

            String queueId = imagePreloadQueue.get(0);
            final int finalPage = pageNumberFromQueueId(queueId);
            String variant = variantFromQueueId(queueId);
            final String finalVariant = variant;
            final int finalOrientation = Integer.parseInt(variant);
            
            if (!dataSource.threadedImageForPageNumber(finalPage, finalVariant, 0, new RunnableWith<Bitmap>()
			{
				@Override
				public void run(Bitmap image)
				{
					buildThumbnailFromImage(image, finalPage, finalOrientation);
				}
			}))
            {
                final Bitmap finalImage = dataSource.imageForPageNumber(finalPage, finalVariant, 2);
                if (finalImage !=  null)
                    Dispatch.globalQueue(0).post(new Runnable()
					{
						@Override
						public void run()
						{
							buildThumbnailFromImage(finalImage, finalPage, finalOrientation);
						}
					});
                else
                {
                    imagePreloadQueue.remove(queueId);
                    preloadingImages = false;
                    if (!imagePreloadQueue.isEmpty())
                    	Dispatch.performSelectorAfterDelay(this, "preloadNextImage", null, 0);
                }
            }
        }
    }

	public void releaseMemory()
    {
        // Keeps up to nine thumbnails, the centre ±4 clipped to the document, then clears the
        // store and saves them back: centre 2 of 20 pages keeps pages 0 to 6 in slots 0 to 6. With
        // no pages, lastPage is −1 and both loops are empty.
        int centrePage = centrePage();
        int firstPage = Math.max(centrePage - 4, 0);
        int lastPage = Math.min(centrePage + 4, numberOfPages - 1);
        
        Bitmap[] images = new Bitmap[9];
        String variant = String.format("%d", pageOrientation);
        for (int n = firstPage; n <= lastPage; ++n)
            images[n - firstPage] = imageStore.imageForPageNumber(n, variant);
        
        imageStore.releaseMemory();
        for (int n = firstPage; n <= lastPage; ++n)
            if (images[n - firstPage] !=  null)
                imageStore.saveImage(images[n - firstPage], n, variant);
    }

	@Override
	public void removeActionForControlEvents(Object target, String action, int controlEvents)
	{
		em.removeActionForControlEvents(target, action, controlEvents);
	}

	@Override
	public void removeObserver(Object observer, String key)
	{
		om.removeObserver(observer, key);
	}

	@Override
	public void scrollViewDidEndDecelerating(ScrollView scrollView)
	{
        syncFractionalPageNumber();
        preloadImagesAroundPageNumber(centrePage());
        redrawContentIfNeeded();
	}

	@Override
	public void scrollViewDidEndDragging(ScrollView scrollView, boolean decelerate)
	{
        syncFractionalPageNumber();
        preloadImagesAroundPageNumber(centrePage());
        redrawContentIfNeeded();
	}

	@Override
	public void scrollViewDidScroll(ScrollView scrollView)
	{
        syncFractionalPageNumber();
        // Each scroll step preloads only the centre page; the full ring is requeued once dragging
        // or deceleration ends.
        preloadImageForPageNumber(centrePage()); 
        redrawContentIfNeeded();
	}

	@Override
	public void scrollViewWillBeginDecelerating(ScrollView scrollView)
	{
	}

	@Override
	public void scrollViewWillBeginDragging(ScrollView scrollView)
	{
		redrawContentIfNeeded();
	}

	public void sendActionsForControlEvent(int controlEvent, Object sender)
	{
		em.sendActionsForControlEvents(controlEvent, sender);
	}
	
	@Override
	public void sendActionsForControlEvents(int controlEvents)
	{
		em.sendActionsForControlEvents(controlEvents, this);
	}

	@Override
	public void setDataSource(DocumentImageStore dataSource)
	{
		// A new source gets a new empty store and queue, dropping thumbnails and pending ids from
		// the old one.
		if (dataSource != this.dataSource)
	    {
	        this.dataSource = dataSource;
	        setImageStore((DocumentImageStore)new InMemoryImageStore().init());
	        imagePreloadQueue = new ArrayList<String>();
	        redrawContent();
	    }		
	}
	
	@Override
	public void setFractionalPageNumber(float fractionalPageNumber)
	{
		// Sent even when the value is unchanged, so observers always get a matched will/did pair.
		willChangeValueForKey("fractionalPageNumber");
		if (fractionalPageNumber != this.fractionalPageNumber)
		{
			this.fractionalPageNumber = fractionalPageNumber;
			
			if (getVisibility() == VISIBLE)
				preloadImagesAroundPageNumber(centrePage());
			 repositionContent();
		}
		didChangeValueForKey("fractionalPageNumber");
	}
	
    public void setHidden(boolean hidden)
    {
        // Preloading runs before the view is shown, and redrawContent runs after it, since it does
        // nothing unless the view is visible.
        if (!hidden)
        	preloadImagesAroundPageNumber(centrePage());
        
        super.setVisibility(hidden ? GONE : VISIBLE);
        if (!hidden)
        	redrawContent();
    }


	public void setImageStore(DocumentImageStore imageStore)
	{
		this.imageStore = imageStore;
	}

	public void setLandscapePlaceholderImage(Bitmap placeholderImage)
	{
		// Becomes the active placeholder only while orientation 1 is current; setPageOrientation
		// picks it for any orientation other than 2.
		if (placeholderImage != landscapePlaceholderImage)
	    {
	        landscapePlaceholderImage = placeholderImage;
	        if (pageOrientation == 1)
	            setPlaceholderImage(landscapePlaceholderImage);
	    }
	}
	
	public void setLandscapeSize(Size size)
	{
		landscapeSize = size;	
	}

	public void setLimitMemoryUse(boolean limitMemoryUse)
	{
		this.limitMemoryUse = limitMemoryUse;
	}

	@Override
	public void setNumberOfPages(int numberOfPages)
	{
		// A new page count resets both page numbers to 0 and rebuilds the strip.
		if (numberOfPages != this.numberOfPages)
	    {
	        this.numberOfPages = numberOfPages;
	        setPageNumberObservably(0);
	        setFractionalPageNumberObservably(0);
	        repositionContent();
	    }		
	}

	@Override
	public void setPageNumber(int pageNumber)
	{
		// Preloads around the new page before storing it; setFractionalPageNumber then scrolls
		// there, so its notifications nest inside the pageNumber pair.
		willChangeValueForKey("pageNumber");
		
		if (getVisibility() == VISIBLE)
			preloadImagesAroundPageNumber(pageNumber);
		this.pageNumber = pageNumber;
		setFractionalPageNumber(this.pageNumber);
		
		didChangeValueForKey("pageNumber");
	}

	@Override
	public void setPageOrientation(int pageOrientation)
	{
		 this.pageOrientation = pageOrientation;
	    // portraitSize and landscapeSize must be set first, since the chosen size is read here and
	    // by repositionContent.
	    pageSize = (this.pageOrientation == 2) ? portraitSize : landscapeSize;
	    placeholderImage = (this.pageOrientation == 2) ? portraitPlaceholderImage : landscapePlaceholderImage;
	    // Thumbnails cached for the previous orientation are no longer drawn, so with
	    // limitMemoryUse the whole store is cleared.
	    if (limitMemoryUse && (imageStore != null))
	         imageStore.removeAllImages();
	    if (getVisibility() == VISIBLE)
	    	preloadImagesAroundPageNumber(centrePage());
	    
	    repositionContent();
	    contentView.invalidate();
	    
		// Repeats positioning on a later pass of the UI thread's queue, when the layout requested
		// above may have been applied, and only then reframes the content view.
		post(new Runnable() {
			@Override
			public void run() {
				repositionContent();
				redrawContent();
			}
		});		
	}

	public void setPageSeparation(float pageSeparation)
	{
		// Repositions only on a real change; the content view is not reframed here.
		if (pageSeparation != this.pageSeparation)
	    {
	        this.pageSeparation = pageSeparation;
	        repositionContent();
	    }
	}
	
	void setPageSize(Size pageSize)
	{
		// setPageOrientation overwrites this value.
		this.pageSize = pageSize;	
	}

	void setPlaceholderImage(Bitmap placeholderImage)
	{
		this.placeholderImage = placeholderImage;	
	}
	
	public void setPortraitPlaceholderImage(Bitmap placeholderImage)
	{
		// Becomes the active placeholder only while orientation 2 is current.
		if (placeholderImage != portraitPlaceholderImage)
	    {
	        portraitPlaceholderImage = placeholderImage;
	        if (pageOrientation == 2)
	            setPlaceholderImage(portraitPlaceholderImage);
	    }		
	}
	
	public void setPortraitSize(Size size)
	{
		portraitSize = size;	
	}	

	@Override
	public void willChangeValueForKey(String key)
	{
		om.willChangeValueForKey(key);
	}
	

}
