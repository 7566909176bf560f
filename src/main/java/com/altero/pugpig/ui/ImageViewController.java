package com.altero.pugpig.ui;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;

import com.altero.pugpig.app.StandardViewController;
import com.altero.pugpig.util.BitmapUtils;
import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.Observable;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

public class ImageViewController extends StandardViewController implements ScrollViewDelegate,Observable {

	protected int backgroundColor;
	protected ScrollView scrollView;
	/**
	 * positionViewsForPage swaps these three references so that centerView holds pageNumber and
	 * leftView and rightView hold its neighbours.
	 */
	protected ImageViewInstance leftView;
	protected ImageViewInstance centerView;
	protected ImageViewInstance rightView;
	protected Label captionLabel;
	protected Label copyrightLabel;
	protected int pageNumber;
	protected int numberOfPages;
	protected boolean showsPositionIndicator;
	protected ArrayList<URL> imageURLs;
	protected ArrayList<String> captions;
	protected ArrayList<String> copyrights;
	protected ActivityIndicatorView loadingView;
	protected boolean captionOverlaysImage;
	/**
	 * Makes repeated dismiss actions a no-op once the first has started dismissing.
	 */
	protected boolean dismissing;
	protected boolean viewHasLoaded = false;
	/**
	 * Once set, showImages returns at once, so results arriving after unload do not rebuild the
	 * views.
	 */
	protected boolean viewHasUnloaded = false;
	/**
	 * While true, scroll callbacks are ignored and the three views are not reshuffled;
	 * didRotateFromInterfaceOrientation and viewDidAppear clear it.
	 */
	protected boolean rotating;

	private void initControllerDefaults() {
		imageURLs = new ArrayList<URL>(32);
		captions = new ArrayList<String>(32);
		copyrights = new ArrayList<String>(32);
		
		// The labels must exist before the edge-inset setters below, because the insets are stored
		// on the labels themselves.
		setCaptionLabel(new Label(getContext()));
		// Size scales with screen density, so a density of 2 gives a 32-unit font.
		captionLabel.setFont(new Font("Georgia",2,16f * ViewUtils.screenDensity()));
		captionLabel.setBackgroundColor(Color.argb(0xBF,0,0,0));
		captionLabel.setTextColor(Color.WHITE);
		captionLabel.setMaxLines(0);
		captionLabel.setEllipsize(TextUtils.TruncateAt.END);
		
		setCopyrightLabel(new Label(getContext()));
		copyrightLabel.setFont(new Font("Helvetica",0,12f * ViewUtils.screenDensity()));
		copyrightLabel.setBackgroundColor(Color.TRANSPARENT);
		copyrightLabel.setTextColor(Color.WHITE);
		copyrightLabel.setShadowLayer(1f,1f,1f,Color.BLACK);
		copyrightLabel.setMaxLines(1);
		copyrightLabel.setEllipsize(TextUtils.TruncateAt.END);
		copyrightLabel.setRotation(90);
		
		setCaptionEdgeInsets(new EdgeInsets(10,10,10,10));
		setCopyrightEdgeInsets(new EdgeInsets(5,10,5,10));
		
		// Sets the caption background again through the setter, so the field and the label colour
		// stay in step.
		setCaptionOverlaysImage(true);
		setBackgroundColor(Color.BLACK);
		setShowsPositionIndicator(true);
	}
	
	private void layoutToFrame(Rect frame) {
		if ( scrollView!=null ) {
			// Content is one view-width per page, so a 1080-wide view with 5 pages gets 5400 of
			// scrollable width.
			scrollView.setContentSize(new Size(frame.size.width * numberOfPages,frame.size.height));	
			
			// Resetting every view to page -1 sends each in-range view through positionView's
			// reload branch, so it is placed again at the new width.
			leftView.setPageNumber(-1);
			centerView.setPageNumber(-1);
			rightView.setPageNumber(-1);
			
			positionViewsForPage(pageNumber);				
		}		
	}

	private void positionView(ImageViewInstance view, int pageNumber) {
		// Neighbours beyond either end, such as the page before page 0, are hidden.
		if (pageNumber<0 || pageNumber>=numberOfPages) {
			view.setVisibility(View.GONE);
		}
		else if ( view.pageNumber()!=pageNumber ) {
			view.setVisibility(View.VISIBLE);
			view.setPageNumber(pageNumber);
			view.setCaption(captions.get(pageNumber));
			view.setCopyright(copyrights.get(pageNumber));
			// The URL's data is fetched and decoded on the calling thread before the view is
			// placed.
			view.setImage(BitmapUtils.decodeByteArray(DataUtils.dataWithContentsOfURL(imageURLs.get(pageNumber))));
			Rect frame = new Rect(scrollView.getLeft(),scrollView.getTop(),scrollView.getWidth(),scrollView.getHeight());
			// Each page sits one width further right; page 3 at width 1080 starts 3240 past the
			// scroll view's left edge.
			frame.origin.x += pageNumber * frame.size.width;
			ViewUtils.setViewFrame(view,frame);
			view.refresh();
		}
		else if(view.image()!=null ) {
			view.setVisibility(View.VISIBLE);
			view.refresh();
		}
	}
	
	private void positionViewsForPage(int pageNumber) {		
		if (!rotating) {
			ImageViewInstance[] views = new ImageViewInstance[]{leftView,centerView,rightView};
			for (int i=0;i<3;i++) {
				// Slot i wants page pageNumber-1, pageNumber or pageNumber+1. If another slot
				// already holds that page, the two are swapped so the loaded view is reused. From
				// page 4 to 5, [3,4,5] becomes [4,5,3], and only the last view reloads, as page 6.
				int requiredPageNumber = pageNumber + i - 1;
				ImageViewInstance view = views[i];
				for (int j=0;j<3;j++) {
					ImageViewInstance otherView = views[j];
					if ( i!=j && otherView.pageNumber()==requiredPageNumber ) {
						views[i] = otherView;
						views[j] = view;
						break;
					}
				}
			}
			leftView = views[0];
			centerView = views[1];
			rightView = views[2];
		}
		// The current page is placed before its neighbours, so its image is fetched first.
		positionView(centerView,pageNumber);
		positionView(leftView,pageNumber - 1);
		positionView(rightView,pageNumber + 1);
	}

	private void setCaptionLabel(Label captionLabel) {
		this.captionLabel = captionLabel;
	}

	private void setCopyrightLabel(Label copyrightLabel) {
		this.copyrightLabel = copyrightLabel;
	}

	private void showImages() {
		if (viewHasUnloaded) return;
		// Replaces everything in the root view, including the loading indicator.
		view().removeAllViews();
		loadingView = null;
		scrollView = new ScrollView(getContext());
		scrollView.setLayoutParams(new FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,android.view.ViewGroup.LayoutParams.MATCH_PARENT));
		scrollView.setHorizontalScrollBarEnabled(false);
		scrollView.setVerticalScrollBarEnabled(false);
		scrollView.setPagingEnabled(true);
		scrollView.setDelegate(this);
		
		leftView = (ImageViewInstance) new ImageViewInstance(getContext()).initWithController(this,numberOfPages);
		centerView = (ImageViewInstance) new ImageViewInstance(getContext()).initWithController(this,numberOfPages);
		rightView = (ImageViewInstance) new ImageViewInstance(getContext()).initWithController(this,numberOfPages);
	
		view().addView(scrollView);
		
		scrollView.addView(leftView);
		scrollView.addView(centerView);
		scrollView.addView(rightView);

		// Images that arrive after viewWillAppear's layout are laid out once the new scroll view
		// has its size.
		view().post(new Runnable() {
			@Override
			public void run() {
				if (scrollView!=null) {
					layoutToFrame(new Rect(0,0,view().getWidth(),view().getHeight()));
					// Scrolls to the left edge of the current page; page 2 at width 1080 gives
					// offset 2160.
					scrollView.setContentOffset(new Point(pageNumber * scrollView.getWidth(),0),false);
				}
			}
		});
	}

	/**
	 * Observer registration and change notifications are all passed through to this manager.
	 */
	private ObservationManager om = new ObservationManager(this);
	
	@Override
	public void addObserver(Object observer, String keyPath, int options,Object context) {
		om.addObserver(observer, keyPath, options, context);
	}

	public int backgroundColor() {
		return backgroundColor;
	}

	public EdgeInsets captionEdgeInsets() {
		return captionLabel.getEdgeInsets();
	}

	/**
	 * Like urlForPageNumber, this throws for an index outside the loaded lists.
	 */
	public String captionForPageNumber(int pageNumber) {
		return captions.get(pageNumber);
	}

	public Label captionLabel() {
		return captionLabel;
	}
	
	public boolean captionOverlaysImage() {
		return captionOverlaysImage;
	}

	public EdgeInsets copyrightEdgeInsets() {
		return copyrightLabel.getEdgeInsets();
	}

	public Label copyrightLabel() {
		return copyrightLabel;
	}

	@Override
	public void didChangeValueForKey(String key) {
		om.didChangeValueForKey(key);
	}

	@Override
	public void didReceiveMemoryWarning() {
		super.didReceiveMemoryWarning();
	}

	@Override
	public void didRotateFromInterfaceOrientation(int fromInterfaceOrientation) {
		if (scrollView!=null) {
			// The width changed, so the content size and page frames are rebuilt and the offset
			// jumps back to the current page.
			layoutToFrame(new Rect(0,0,view().getWidth(),view().getHeight()));
			scrollView.setContentOffset(new Point(pageNumber * scrollView.getWidth(),0),false);
		}
		rotating = false;

	}

	void dismissAction(Object sender) {
		if (dismissing) return;
		dismissing = true;
		dismissViewController();
	}

	/**
	 * Returns at once; the lists fill later in the JavaScript callback. With no document or web
	 * view they stay empty, and the loading indicator stays up.
	 */
	public Object initWithPagedDocControl(PagedDocControl doc,final String initialImageID) {
		initControllerDefaults();
		if (doc!=null && doc.mainWebView!=null) {
			// the ID is placed inside a single-quoted JavaScript string literal
			String escapedImageID = initialImageID==null ? null : initialImageID.replace("\\","\\\\").replace("'","\\'").replace("\n","\\n").replace("\r","\\r");
			String js = String.format(Locale.US,"(function () {" + 
						"  var clickedFigure = document.getElementById('%s');\n" + 
						"  if (clickedFigure) {\n" +
						"    var figInfo = [];\n" + 
						"    var figures = [ clickedFigure ];\n" + 
						"    var groupId = clickedFigure.getAttribute('data-image-group');\n" + 
						"    if (groupId != null && groupId.length != 0) {\n" + 
						"      figures = document.querySelectorAll('figure[data-image-group=\\'' + groupId + '\\']');\n" + 
						"    }\n" + 
						"    for (var i = 0; i < figures.length; i++) {\n" + 
						"      var f = figures[i];\n" + 
						"      figInfo.push((f.id == null ? '' : f.id).replace(/\\u200B/gi, ' '));\n" + 
						"      var ie = f.getElementsByTagName('img');\n" + 
						"      figInfo.push((ie.length ? ie[0].src : '').replace(/\\u200B/gi, ' '));\n" + 
						"      var ce = f.getElementsByTagName('figcaption');\n" + 
						"      figInfo.push((ce.length ? ce[0].textContent : '').replace(/\\u200B/gi, ' '));\n" + 
						"      var re = f.getElementsByClassName('copyright');\n" + 
						"      figInfo.push((re.length ? re[0].textContent : '').replace(/\\u200B/gi, ' '));\n" + 
						"    }" + 
						"    return '\\u200B' + figInfo.join('\\u200B') + '\\u200B';" + 
						"  }" + 
						"  return null;" + 
						"}())",escapedImageID);
			
			doc.mainWebView.evaluateJavaScriptFromString(js,new ValueCallback<String>() {
				@Override
				public void onReceiveValue(String value) {
					if (value!=null) {
						// The result comes back JSON-encoded, so the surrounding quotes are
						// removed first.
						if ( value.startsWith("\"") && value.endsWith("\"")) value = value.substring(1,value.length()-1);
						// Strips the separators the script put around the whole list.
						if ( value.startsWith("\u200B") && value.endsWith("\u200B")) value = value.substring(1,value.length()-1);
						// a trailing separator would otherwise lose the last empty field when splitting
						if ( value.endsWith("\u200B") ) value += " ";
						
						String[] tuples = value.split("\u200B");
						// A field count that is not a multiple of four drops the whole result.
						if (tuples.length%4==0) {
							for (int i=0;i<tuples.length;i+=4) {
								String tupleId = tuples[i];
								// Figures with no image source, or whose URL is not parsed, are
								// skipped, so page indices count only figures that have images.
								URL tupleURL = tuples[i+1].length()!=0 ? URLUtils.URLWithString(tuples[i+1]) : null;
								if ( tupleURL!=null ) {
									// The matched figure gets the index it is about to take; if no
									// id matches, pageNumber keeps its earlier value.
									if ( tupleId.equals(initialImageID) ) pageNumber = imageURLs.size();
									imageURLs.add(tupleURL);
									// Trimming also removes the space appended above.
									captions.add(StringUtils.stringWithNativeUnescapedString(tuples[i+2]).trim());
									copyrights.add(StringUtils.stringWithNativeUnescapedString(tuples[i+3]).trim());
								}
							}
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									// The page count changes only on the main thread. If the view
									// has not loaded yet, viewDidLoad will call showImages because
									// the count is now above zero.
									numberOfPages = imageURLs.size();
									if (viewHasLoaded) showImages();	
								}
							});
						}
					}
				}
			});
		}
		return this;
	}

	public int numberOfPages() {
		return numberOfPages;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if ( item.getItemId()==android.R.id.home ) {
			dismissViewController();
		}
		// Every menu item is reported as handled, not only home.
		return true;
	}
	
	public int pageNumber() {
		return pageNumber;
	}

	@Override
	public void removeObserver(Object observer, String keyPath) {
		om.removeObserver(observer, keyPath);
	}

	@Override
	public void scrollViewDidEndDecelerating(ScrollView scrollView) {
	}

	@Override
	public void scrollViewDidEndDragging(ScrollView scrollView, boolean decelerate) {
	}

	@Override
	public void scrollViewDidScroll(ScrollView scrollView) {
		if (!rotating) {
			// Rounds to the nearest page: offset 1700 at width 1080 is 1.57, giving page 2.
			int pageNumber = Math.round(this.scrollView.contentOffset().x/this.scrollView.getWidth());
			setPageNumber(pageNumber);
			positionViewsForPage(pageNumber);
		}
	}

	@Override
	public void scrollViewWillBeginDecelerating(ScrollView scrollView) {
	}

	@Override
	public void scrollViewWillBeginDragging(ScrollView scrollView) {
	}

	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public void setCaptionEdgeInsets(EdgeInsets captionEdgeInsets) {
		captionLabel.setEdgeInsets(captionEdgeInsets);
	}

	public void setCaptionOverlaysImage(boolean captionOverlaysImage) {
		this.captionOverlaysImage = captionOverlaysImage;
		// The overlay uses a translucent black background; otherwise the caption gets solid black.
		captionLabel.setBackgroundColor(this.captionOverlaysImage ? Color.argb(0xBF,0,0,0) : Color.BLACK);
	}

	public void setCopyrightEdgeInsets(EdgeInsets copyrightEdgeInsets) {
		copyrightLabel.setEdgeInsets(copyrightEdgeInsets);
	}
	
	public void setPageNumber(int pageNumber) {
		// Observers are notified only when the page actually changes.
		if ( this.pageNumber != pageNumber ) {
			willChangeValueForKey("pageNumber");
			this.pageNumber = pageNumber;
			didChangeValueForKey("pageNumber");
		}
	}
	
	public void setShowsPositionIndicator(boolean showsPositionIndicator) {
		this.showsPositionIndicator = showsPositionIndicator;
	}
		
	void setTouchesEnabled(boolean touchesEnabled) {
		// Needs the scroll view, so it works only after showImages has run.
		scrollView.interceptTouches = touchesEnabled;
	}
	
	public boolean showsPositionIndicator() {
		return showsPositionIndicator;
	}

	boolean touchesEnabled() {
		return scrollView.interceptTouches;
	}

	public URL urlForPageNumber(int pageNumber) {
		return imageURLs.get(pageNumber);
	}
	
	@Override
	public void viewDidAppear() {
		super.viewDidAppear();
		rotating = false;
	}	
	
	@Override
	public void viewDidLoad() {
		super.viewDidLoad();		
		// If the figure data came in before loading, the gallery is built now; otherwise an
		// indicator fills the view until the callback calls showImages.
		if (numberOfPages>0) {
			showImages();
		}
		else {
			loadingView = new ActivityIndicatorView(getContext());
			loadingView.setBackgroundColor(backgroundColor);
			loadingView.setStyleForColor(backgroundColor);
			loadingView.setLayoutParams(new FrameLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,android.view.ViewGroup.LayoutParams.MATCH_PARENT));
			view().addView(loadingView);
		}
		viewHasLoaded = true;
	}
	
	@Override
	public void viewDidUnload() {
		loadingView = null;
		scrollView = null;
		leftView = null;
		centerView = null;
		rightView = null;
		super.viewDidUnload();
		// Set after clearing, so pending posted runnables see a null scrollView and skip their
		// layout.
		viewHasUnloaded = true;
	}
	
	@Override
	public void viewWillAppear() {
		super.viewWillAppear();
		// After 50 ms the view is laid out to its size and scrolled to the current page, if the
		// scroll view exists by then.
		view().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (scrollView!=null) {
					layoutToFrame(new Rect(0,0,view().getWidth(),view().getHeight()));
					scrollView.setContentOffset(new Point(pageNumber * scrollView.getWidth(),0),false);
				}				
			}	
		}, 50);
	}
	
	@Override
	public void willChangeValueForKey(String key) {
		om.willChangeValueForKey(key);
	}

}
