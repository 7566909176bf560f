/*
 * Extends the paged document control with font sizing, search-term highlighting, tap-to-open
 * images and option-driven page refreshes, working by running JavaScript in the page web views or
 * by rewriting page markup before it loads. Features hook in through addActionForControlEvents
 * with a method name and a numeric event code: setFontSizeOnLoad and addHighlightingOnLoad edit
 * the StringBuilder holding a page's HTML, while enableHighlightingAfterSnapshot and
 * enableImageViewingForWebView act on loaded pages. Refreshes take a bit mask (1 main view, 2
 * cached images, 4 size) and pause the snapshotter while caches or sizes change. Highlights queued
 * by addHighlightString are consumed and cleared by the next addHighlightingOnLoad, and a font
 * size of 0 means no size is set.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.ValueCallback;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.panemanagement.DocumentPaneManagement;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.MarkupSearcher;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.UserDefaults;

import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PagedDocControlEx extends PagedDocControl {

	/**
	 * Scale factor fed to the font-size script, where 1.0 means 100%; 0 means unset and no script
	 * is run.
	 */
	protected float fontSize;
	/**
	 * Format string with one %f slot for the size; null selects the default script.
	 */
	protected String fontSizeScriptString;
	/**
	 * Pending Highlight objects; each id is the list size plus one when added.
	 */
	protected ArrayList highlights;	
	protected boolean internalMonitorPageUpdates;
	protected boolean imageViewing;
	
    /**
     * Matches the opening body tag with any attributes; inserted markup goes right after the match
     * end.
     */
    private static final Pattern bodyInsertRegEx = Pattern.compile("<body[^>]*>", Pattern.CASE_INSENSITIVE);
    
	public PagedDocControlEx(Context context) {
		super(context);
	}

	public PagedDocControlEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PagedDocControlEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	
	
	private void enableImageViewingForWebView(WebView webView) {
		if (webView == currentPageView && isImageViewingEnabled()) {
			String script = "var figs = document.querySelectorAll('figure');" +
					"for (var i = 0; i < figs.length; i++) {" +
					" var fig = figs[i]; " +
					" var figImages = fig.getElementsByTagName('img'); " +
					" if (figImages.length) { " +
					"  var figId = fig.id; " +
					" if (figId == '') { " +
					"   figId = 'pugpigFigure'+i; " +
					"   fig.setAttribute('id',figId); " +
					" } " +
					" if (fig.getAttribute('data-image-nozoom') == null) { " +
					"   function openImage(id) { " +
					"     var iframe = document.createElement('IFRAME'); " +
					"     iframe.setAttribute('style', 'width:0px;height:0px;');" +
					"     iframe.setAttribute('src', 'pugpig://onImageClick/'+id); " +
					"     document.documentElement.appendChild(iframe); " +
					"     iframe.parentNode.removeChild(iframe); " +
					"     iframe = null; " +
					"   } " +
					"   fig.addEventListener('gesturechange', function(e) {" +
				    "     e.preventDefault();" +
				    "     if (e.scale > 1.2) openImage(this.id);" +
				    "   }, true); " +
				    "   fig.addEventListener('click', function(e){" +
				    "     e.preventDefault();" +
				    "     openImage(this.id)" +
				    "   }, true); " +
				    " }" +
					"}}";
			webView.evaluateJavaScriptFromString(script, null);
		}
	}

	/**
	 * Handler for Document.PageUpdateNotification: maps the notification's url to a page number
	 * and refreshes that page with options 0, which become all bits; a url giving -1 is ignored.
	 */
	private void pageUpdateNotification(Notification notification) {
		if (dataSource != null) {
			URL url = (URL)notification.userInfo().objectForKey("url");
			int pageNumber = dataSource().pageNumberForURL(url);
			if (pageNumber != -1) {
				refreshPageNumber(pageNumber, 0);
			}
		}
	}

    /**
     * Bit 1 reloads the current page and takes precedence; otherwise bit 4 re-lays-out the main
     * web view at the control's size and sends event 67108864. Bit 2 alone does nothing here, and
     * the web view's tag must hold its page number.
     */
    private void refreshMainWebViewWithOptions(int options) {
    	if ((options & 1) != 0) {
     		refreshCurrentPage();
    	} else if ((options & 4) != 0) {
    		WebView mainWebView = (WebView)currentPageView();
			int pageNumber = ((Number)mainWebView.getTag()).intValue();
			if (pageNumber != -1) {
				Size viewSize = new Size(getWidth(), getHeight());
				int viewOrientation = orientationForSize(viewSize);
				paneManager().layoutWebView(mainWebView, viewSize, viewOrientation);
				sendActionsForControlEvents(67108864);
			}
    	}
    }

	/**
	 * Registers setFontSizeOnLoad for event 12582912 so each loading page gets the size written
	 * into its markup.
	 */
	private void registerFontSizeLoadEvent() {
		addActionForControlEvents(this, "setFontSizeOnLoad", 12582912);
	}
	
	private void setFontSize(float fontSize, WebView webView) {
		if (fontSize == 0) return;
		String script = String.format(Locale.US, fontSizeScriptString(), fontSize);
		webView.evaluateJavaScriptFromString(script, null);
	}

	/**
	 * A script tag goes right after the first body tag, and a page without one is left unchanged;
	 * with the default script and size 1.2 it sets fontSize to (1.200000*100) + '%', Locale.US
	 * keeping the decimal point.
	 */
	private void setFontSizeOnLoad(StringBuilder pageContent) {
		float fontSize = fontSize();
		if (fontSize != 0) {
	        Matcher bodyInsertMatcher = bodyInsertRegEx.matcher(pageContent);
			if (bodyInsertMatcher.find()) {
				pageContent.insert(bodyInsertMatcher.end(), String.format("<script>%s</script>", String.format(Locale.US, fontSizeScriptString(), fontSize)));
			}
		}
	}
	
	
	public int addHighlightString(String string, int color) {
		return addHighlightString(string, color, -1);
	}
	
	/**
	 * occurrence -1 marks every match, otherwise only the zero-based match of that index. The
	 * returned id is the one used in the mark ids, and highlighting events are registered again on
	 * each call.
	 */
	public int addHighlightString(String string, int color, int occurrence) {
		ArrayList highlightList = highlights();
		if (highlightList == null) {
			highlightList = new ArrayList();
			setHighlights(highlightList);
		}
		int idNumber = highlightList.size() + 1;
		Highlight highlight = (Highlight)new Highlight().initWithString(string, color, occurrence, idNumber);
		highlightList.add(highlight);
		registerHighlightingEvents();
		return idNumber;
	}

    /**
     * Each highlight's matches are wrapped in mark tags with an id class kgHLID<id>-<n> and a
     * color class kgHLC plus eight hex digits; n is the match index when all matches are marked
     * and 0 for a single chosen occurrence. Each search runs on the content as it stands after
     * earlier highlights were inserted.
     */
    public void addHighlightingOnLoad(StringBuilder pageContent) {
    	Dictionary cssColors = new Dictionary();
    	ArrayList highlightList = highlights();
		if (highlightList != null && highlightList.size() != 0) {
			for (int i = 0; i < highlightList.size(); i++) {
				Highlight highlight = (Highlight)highlightList.get(i);
				int idNumber = highlight.idNumber();
				String cssColor = highlight.cssColor();
				Object storedColorNumber = cssColors.objectForKey(cssColor);
				// A color already recorded reuses its number, so all highlights of one color share
				// one class; a new color takes the identityHashCode of its string.
				int cssColorNumber = (storedColorNumber == null) ? System.identityHashCode(cssColor) : ((Integer)storedColorNumber).intValue();
				String classString = String.format("kgHLC%08X", cssColorNumber);
				MarkupSearcher markupSearcher = (MarkupSearcher)new MarkupSearcher().initWithNeedle(highlight.string(), pageContent.toString());
				ArrayList match;
				int occurrence = highlight.occurrence();
				int matchCount = 0;
				// One-element array so insertHighlightMarkers can carry the count of inserted
				// characters across all ranges of this highlight.
				int[] offset = new int[]{0};
				while ((match = markupSearcher.nextMatch()) != null) {
					if (matchCount == occurrence || occurrence == -1) {
						int occurrenceNumber = (occurrence == -1) ? matchCount : 0; 
						String IDString = String.format("kgHLID%d-%d", idNumber, occurrenceNumber);
						insertHighlightMarkers(pageContent, match, String.format("%s %s", IDString, classString), offset);
						if (occurrence != -1) break;
					}
					matchCount++;
				}
				// A color is recorded only when markers were inserted, so the style block lists
				// only colors present in the page.
				if (offset[0] != 0) cssColors.setObject(cssColorNumber, cssColor);
			}
    	
			// Rules go just before the last </html> and apply only while body has class
			// kgHighlightsEnabled; without </html> the marks are inserted but no styles are added.
			int htmlRange = pageContent.lastIndexOf("</html>");
			if (htmlRange != -1) {
				StringBuilder style = new StringBuilder();
				style.append("<style>");
				for (String cssColor : (ArrayList<String>)cssColors.allKeys()) {
					String classString = String.format("kgHLC%08X", ((Integer)cssColors.objectForKey(cssColor)).intValue());
					style.append(String.format("body.kgHighlightsEnabled mark.%s { background-color:%s; }", classString, cssColor));
				}
				style.append("</style>");
				pageContent.insert(htmlRange, style);
			}
		}
		// The list is cleared in every case, so queued highlights are used by this call only and
		// must be added again for another page.
		setHighlights(null);
    }

    public void cycleFontSizeFrom(float fromSize, float toSize, float delta) {
    	cycleFontSizeFrom(fromSize, toSize, delta, false);
    }

    /**
     * An unset size starts at fromSize, then delta is added. Past either end, a false cycle wraps
     * to the other end and a true cycle clamps at the end passed; e.g. range 0.8 to 1.6, delta
     * 0.2, current 1.6 gives 1.8, which becomes 0.8 with cycle false and 1.6 with cycle true.
     */
    public void cycleFontSizeFrom(float fromSize, float toSize, float delta, boolean cycle) {
		float fontSize = fontSize();
		if (fontSize == 0) fontSize = fromSize;
		fontSize += delta;
		if (fontSize < fromSize) fontSize = (cycle) ? fromSize : toSize;
		if (fontSize > toSize) fontSize = (cycle) ? toSize : fromSize;
		setFontSize(fontSize);
	}

    /**
     * Appending kgHighlightsEnabled to the body class switches on the mark colors written by
     * addHighlightingOnLoad.
     */
    public void enableHighlightingAfterSnapshot(WebView webView) {
        evaluateScript("var bodyClass = document.body.getAttribute('class');" +
                       "document.body.setAttribute('class',bodyClass+' kgHighlightsEnabled');", null);
    }

    /**
     * Three scripts run in turn, each from the previous callback and only while a current page
     * view exists: clear inline styles on all marks and color the chosen id's marks with a
     * transparent form of color, read the middle such mark's position, then move to its pane and
     * scroll to it.
     */
    public void focusHighlight(int color, int idNumber, int occurrence, boolean animated) {    
    	String IDString = String.format(Locale.US, "kgHLID%d-%d", idNumber, occurrence);
    	String cssColor = Highlight.transparentCssColorFromColor(color);
    	String script = String.format(Locale.US, 
    			"var oldmarks = document.getElementsByTagName('mark');" +
    			"for (i = 0; i < oldmarks.length; i++) {" +
    			" oldmarks[i].setAttribute('style','');" + 
    			"}" +
        		"var newmarks = document.getElementsByClassName('%s');" +
       			"for (i = 0; i < newmarks.length; i++) {" +
    			" newmarks[i].setAttribute('style','background-color:%s;');" +
       			"}", IDString, cssColor);
    	evaluateScript(script, new ValueCallback<String>() {
			@Override
			public void onReceiveValue(String value) {
				if (currentPageView != null) {
			    	DocumentPaneManagement pm = paneManager();
			    	String positionScript = String.format(Locale.US, 
			    		"var els = document.getElementsByClassName('%s');" +
			    		"var el = els[Math.floor((els.length-1)/2)];" +
			    		"var rect = el.getBoundingClientRect();" +
			    		"var left = rect.left + document.body.scrollLeft;" + 
			    		"var KGtop = rect.top + document.body.scrollTop;" +
			    		"left + ',' + KGtop", IDString);
			    	evaluateScript(positionScript, new ValueCallback<String>() {
						@Override
						public void onReceiveValue(String value) {
							if (currentPageView != null) {
								ArrayList strings = StringUtils.componentsSeparatedByString(value, ",");
								Point point = new Point(-1,-1);
								if (strings != null && strings.size() == 2) {
									point.x = StringUtils.stringFloatValue((String)strings.get(0));
									point.y = StringUtils.stringFloatValue((String)strings.get(1));
									
									if (point.x != -1) {
										// The pane offset is the mark's x over the control width,
										// e.g. x 2500 at width 1000 gives 2; it must fall below
										// the page's width from widthForPageNumber before the
										// control moves to the page's first pane plus that offset.
										int paneOffset = (int)Math.floor(point.x/getWidth());
										int pageNumber = pageNumber();
										int orientation = orientationForSize(new Size(getWidth(), getHeight()));
										int width = pm.widthForPageNumber(pageNumber, orientation);
										if (paneOffset >= 0 && paneOffset < width) {
											int leftPaneNumber = pm.paneForPageNumber(pageNumber, orientation);
											setPaneNumber(leftPaneNumber+paneOffset, animated);
										}
									}
									
									if (isScrollEnabled()) {
										// The scroll target sits half the control height, divided
										// by the web view scale, above the mark, and scrolling
										// happens only when that target is positive.
										int focusRectPageInset = (int)((getHeight()/mainWebView.getScale())*0.5f);
										String scrollScript = String.format(Locale.US, 
								    		"var els = document.getElementsByClassName('%s');" +
								    		"var el = els[Math.floor((els.length-1)/2)];" +
								    		"var rect = el.getBoundingClientRect();" +
								    		"var KGtop = rect.top + document.body.scrollTop;" +
								    		"KGtop -= %d;" +
								    		"if (KGtop > 0) window.scrollTo(document.body.scrollLeft, KGtop);", 
								    		IDString, focusRectPageInset);
										evaluateScript(scrollScript, null);
									}
								}
							}
						}
			    	});
				}
			}
		}); 	
    }

	public float fontSize() {
		return fontSize;
	}

	public String fontSizeScriptString() {
		// The default sets the root font-size to size times 100 percent; %% yields a literal %
		// after formatting.
		return (fontSizeScriptString != null) ? fontSizeScriptString : "document.documentElement.style.fontSize = (%f*100) + '%%';";
	}
	
	public ArrayList highlights() {
		return highlights;
	}

    /**
     * A stored value of 0 is treated as 1.0, so the control always starts with a set size.
     */
    public void initFontSizeFromUserDefaults() {
    	UserDefaults userDefaults = new UserDefaults();
    	float fontSize = userDefaults.floatForKey("fontSize");
    	if (fontSize == 0) fontSize = 1.0f;
    	setFontSize(fontSize);
    }
    
    /**
     * Each range is int[]{start,end} before any insertion here; offset[0] grows by the open tag
     * length and by 7 for </mark>. E.g. a 30-character open tag and range {10,15} at offset 0
     * insert at 10 and 45, leaving offset 37.
     */
    public void insertHighlightMarkers(StringBuilder pageContent, ArrayList ranges, String class_, int[] offset) {
		String openTag = String.format("<mark class='%s'>", class_);
		int length = openTag.length();
		for (int i = 0; i < ranges.size(); i++) {
			int[] range = (int[])ranges.get(i);
			pageContent.insert(range[0]+offset[0], openTag);
			offset[0] += length;
			pageContent.insert(range[1]+offset[0], "</mark>");
			offset[0] += 7;
		}
	}

	public boolean isImageViewingEnabled() {
		return imageViewing;
	}

	public boolean monitorPageUpdates() {
		return internalMonitorPageUpdates;
	}

    // Option bits: 1 refreshes the main web view, 2 drops cached images, 4 adjusts the size
    public void refreshAllPagesWithOptions(int options) {
        // Options 0 mean all bits (7); bit 4 is dropped when the pane manager cannot change width.
        // The position is saved before pages are reset and restored after the content size is
        // recomputed.
        if (options == 0) options = 7;
    	if (!paneManager.canChangeWidth()) options &= ~4;
        Object position = savePosition();
        boolean adjustSize = (options & 4) != 0;
        if (adjustSize) paneManager().resetAllPages(); 
        if (imageStore() != null && (options & 2) != 0) imageStore().removeAllImages();
        // Snapshots are paused while bit 2 or 4 changes cached images or sizes.
        boolean hasSnapshotUpdate = ((options & 6) != 0);
        if (hasSnapshotUpdate) pauseSnapshotter();
        if (dataSource() != null) {
	        refreshMainWebViewWithOptions(options);
	        if (hasSnapshotUpdate) runSnapshotter();
	        if (adjustSize) {
	        	refreshContentSize();
	        	restorePosition(position);
	        }
        }
    }

    /**
     * Same option handling as refreshAllPagesWithOptions for one page: the main view is refreshed
     * only when it shows this page, otherwise the snapshotter runs again. Position is restored
     * only when the changed page precedes the current page, whose offset its size can move.
     */
    public void refreshPageNumber(int pageNumber, int options) {
        if (options == 0) options = 7;
    	if (!paneManager.canChangeWidth()) options &= ~4;
        Object position = savePosition();
        boolean adjustSize = (options & 4) != 0;
        if (adjustSize) paneManager().resetPageNumber(pageNumber);
        if (imageStore() != null && (options & 2) != 0) imageStore().removeImagesForPageNumber(pageNumber);
        boolean hasSnapshotUpdate = ((options & 6) != 0);
        if (hasSnapshotUpdate) pauseSnapshotter();
        if (dataSource() != null) {
            if (pageNumber == pageNumber()) {
                refreshMainWebViewWithOptions(options);
            } else if (hasSnapshotUpdate) {
                runSnapshotter();
	        }
            if (adjustSize) {
	        	refreshContentSize();
	            if (pageNumber < this.pageNumber) restorePosition(position);
	        }
        }
    }

    /**
     * Markup rewriting runs on event 4194304 and the class switch after a snapshot on event
     * 33554432.
     */
    public void registerHighlightingEvents() {
    	addActionForControlEvents(this, "addHighlightingOnLoad", 4194304);
    	addActionForControlEvents(this, "enableHighlightingAfterSnapshot", 33554432);
    }

	/**
	 * Stores the current size under "fontSize", the key initFontSizeFromUserDefaults reads.
	 */
	public void saveFontSizeToUserDefaults() {
    	UserDefaults userDefaults = new UserDefaults();
    	userDefaults.setFloat(fontSize(), "fontSize");
    	userDefaults.synchronize();
    }

	/**
	 * Only a changed size updates the field, runs the script on a visible current page and
	 * refreshes all pages with options 6 (images and size); any nonzero size registers the load
	 * event, even when unchanged.
	 */
	public void setFontSize(float fontSize) {
		if (fontSize != fontSize()) {
			this.fontSize = fontSize;
			WebView webView = (WebView)currentPageView();
			if (webView != null && !isWebViewHidden(webView)) setFontSize(fontSize, webView);
			refreshAllPagesWithOptions(6);
		}
		if (fontSize != 0) registerFontSizeLoadEvent();
	}
	
	public void setFontSizeScriptString(String fontSizeScriptString) {
		this.fontSizeScriptString = fontSizeScriptString;
	}
	
	public void setHighlights(ArrayList aHighlights) {
		if (highlights() != aHighlights) highlights = aHighlights;
	}
	
	/**
	 * Enabling registers the handler for event 16777216 and applies it at once to a current web
	 * view; disabling only clears the flag.
	 */
	public void setImageViewingEnabled(boolean imageViewing) {
		if (imageViewing != isImageViewingEnabled()) {
			this.imageViewing = imageViewing;
			if (imageViewing) {
				addActionForControlEvents(this, "enableImageViewingForWebView", 16777216);
				View view = currentPageView();
				if (view != null && WebView.class.isAssignableFrom(view.getClass())) enableImageViewingForWebView((WebView)view);
			}
		}
	}

	/**
	 * The observer is added or removed only when the state changes, so it is registered at most
	 * once by this method.
	 */
	public void setMonitorPageUpdates(boolean monitorPageUpdates) {
		if (monitorPageUpdates() != monitorPageUpdates) {
			if (monitorPageUpdates) {
				internalMonitorPageUpdates = true;
				NotificationCenter.addObserver(this, "pageUpdateNotification", Document.PageUpdateNotification, null);
			} else {
				internalMonitorPageUpdates = false;
				NotificationCenter.removeObserver(this, Document.PageUpdateNotification, null);
			}
		}
	}
}
