/*
 * Hosts a table-of-contents view chosen for each document, with a header container above it that
 * holds an optional banner and an optional promo slot. setTableOfContentsForDocument first
 * configures the banner. It then resolves a provider class from the document's toc_style category,
 * the app config or the built-in providers, creates the provider by reflection and swaps its view
 * into the layout placeholder. The container's width follows the provider's requested width. The
 * header elements are re-placed whenever the provider, banner, promo slot or orientation changes,
 * and viewDidLoad must run before that so the header container has been looked up.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.promoslots.PromoSlot;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.PPCustomClassHelper;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPStringUtils;

public class PPTableOfContentsContainer extends RelativeLayout {
    private PPTableOfContentsBanner _tableOfContentsBanner;
    private LinearLayout _tableOfContentsHeaderContainer;
    private Label _tableOfContentsRefresh;
    private PPAbstractTableOfContentsProvider _tocProvider;
    private PromoSlot _promoSlot;

    public PPTableOfContentsContainer(Context context) {
        super(context);
    }

    public PPTableOfContentsContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PPTableOfContentsContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PPTableOfContentsContainer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Resolution order: a custom class mapped from the category's "type" in the config's
     * tocProviders, then the built-in type names, then the config's "TableOfContentsProvider
     * Class", then the standard provider. The result is therefore never null; for example, type
     * "tiled" with no custom mapping gives PPTiledTableOfContentsProvider.
     */
    private Class tableOfContentsProviderClassForDocument(Document doc) {
        Class res = null;


        // Attempt to load based on doc category

        if(doc != null) {
            String tocCat = doc.categoryWithScheme("http://schema.pugpig.com/toc_style");
            if(tocCat != null) {
                Dictionary dict = PPStringUtils.dictionaryFromPugpigPropertyString(tocCat);
                if(dict != null) {
                    Object val = dict.objectForKey("type");
                    if(val != null) {
                        String key = (String)val;

                        // First try to load custom
                        Dictionary customProviders = PPConfig.sharedConfig().tocProviders();
                        if(customProviders != null && customProviders.objectForKey(key) != null) {
                            // Load the custom provider
                            Class cls = null;
                            // The class name is resolved against the ui package and the abstract
                            // provider base class; a null result falls through to the built-in
                            // names below.
                            cls = PPCustomClassHelper.classFromName((String)customProviders.objectForKey(key),
                                    "com.altero.pugpig.ui", PPAbstractTableOfContentsProvider.class);
                            if(cls != null) {
                                res = cls;
                            }
                        }

                        // Try default providers otherwise
                        if(res == null) {
                            // "standard" and "sections" share one provider, and any other key
                            // leaves res null so the config fallback applies.
                            if (key.equals("standard") || key.equals("sections")) {
                                res = PPStandardTableOfContentsProvider.class;
                            } else if (key.equals("tiled")) {
                                res = PPTiledTableOfContentsProvider.class;
                            } else if (key.equals("stacked")) {
                                res = StackedTableOfContentsProvider.class;
                            }
                        }
                    }
                }
            }
        }

        // Attempt to load default if no custom one is found
        if(res == null) {
            String tocProviderClass = PPConfig.sharedConfig().stringForKey("TableOfContentsProvider Class");
            res = PPCustomClassHelper.classFromName(tocProviderClass, "com.altero.pugpig.ui", PPAbstractTableOfContentsProvider.class);
        }

        // Last resort, so a missing or unresolvable config entry still yields a usable provider.
        if(res == null) {
            res = PPStandardTableOfContentsProvider.class;
        }

        return res;
    }

    /**
     * The provider must be stored before positioning, because positionTocProvider reads it back
     * through tableOfContentsProvider().
     */
    private void setTableOfContentsProvider(PPAbstractTableOfContentsProvider toc) {
        setTocProvider(toc);
        positionTocProvider();
    }

    /**
     * Returns the new provider, or null when doc is null or when the current provider already has
     * exactly the resolved class. The banner is reconfigured even in that second case, because
     * configureBanner runs before the class check.
     */
    public PPAbstractTableOfContentsProvider setTableOfContentsForDocument(Document doc, PPContentViewTableOfContentsInterface contentViewTableOfContents) {
        if(doc == null) {
            return null;
        }
        configureBanner(doc);
        Class cls = tableOfContentsProviderClassForDocument(doc);
        // This is an exact class match, so a subclass of the current provider still causes a fresh
        // instance.
        if(tableOfContentsProvider() != null && tableOfContentsProvider().getClass().equals(cls)) {
            return null;
        }
        return setTableOfContentsProvider(cls, contentViewTableOfContents);
    }

    /**
     * Must run before any banner or promo slot is positioned, since both are added to this
     * container.
     */
    public void viewDidLoad() {
        setTableOfContentsHeaderContainer((LinearLayout) findViewById(R.id.headerContainer));
    }


    /**
     * Looks up the refresh label, applies the current theme's styling and makes it visible, in
     * that order.
     */
    public void loadTableOfContentsRefresh() {
        setTableOfContentsRefresh((Label)findViewById(R.id.tableOfContentsRefresh));
        PPTheme.currentTheme().styleTableOfContentsRefresh(tableOfContentsRefresh());
        tableOfContentsRefresh().setVisibility(VISIBLE);
    }

    /**
     * Only providers that are PPStandardTableOfContentsProvider or a subclass receive document
     * styling; others are left unchanged.
     */
    public void styleTableOfContents(Document doc) {
        if(tableOfContentsProvider() instanceof PPStandardTableOfContentsProvider) {
            ((PPStandardTableOfContentsProvider)tableOfContentsProvider()).styleToc(doc);
        }
    }

    void showPromoSlot() {
        if(_promoSlot != null) {
            _promoSlot.setVisibility(VISIBLE);
        }
    }

    /**
     * Does nothing until a provider exists and its view has a parent, so calls made before
     * positionTocProvider has placed the view are harmless.
     */
    public void positionPromoSlot() {
        if(_tocProvider == null){
            return;
        }

        View tocView = _tocProvider.tableOfContentsView();
        if(tocView == null){
            return;
        }

        // Only place the promo slot once the TOC view is attached
        if(tocView.getParent() == null){
            return;
        }

        if(_promoSlot != null) {
            // Detaching first lets the slot be re-added here even if it already sits in this
            // container.
            PPViewUtils.removeFromSuperView(_promoSlot);

            // The slot height is derived from this container's layout width, which
            // positionTocProvider sets from the provider.
            float slotHeight = _promoSlot.promoHeightForWidth(getLayoutParams().width);
            tableOfContentsHeaderContainer().addView(_promoSlot);

            PPViewUtils.setViewFrame(_promoSlot, -1, slotHeight, 0);
            showPromoSlot();
        }
    }

    private void setTableOfContentsRefresh(Label tableOfContentsRefresh) {
        _tableOfContentsRefresh = tableOfContentsRefresh;
    }


    /**
     * Assumes a provider has already been set.
     */
    public void positionTocProvider() {
        View tocView = tableOfContentsProvider().tableOfContentsView();
        if(tocView != null) {

            // The view is detached from any earlier parent so the placeholder replacement can
            // attach it again.
            if(tocView.getParent() != null) {
                ((ViewGroup )tocView.getParent()).removeView(tocView);
            }
            // The provider's view takes the placeholder's position and layout parameters.
            PPViewUtils.replaceViewWithParams(findViewById(R.id.tableOfContentsPlaceHolder), tocView);

            // Adjust the container for this width; -1 means the full screen width
            ViewGroup.LayoutParams params = getLayoutParams();
            float width = tableOfContentsProvider().tableOfContentsWidth();
            // A requested width of -1 means full screen width; for example, on a display 1080
            // pixels wide, params.width becomes 1080.
            if(width == -1) {
                width = getContext().getResources().getDisplayMetrics().widthPixels;
            }
            params.width = (int)width;
            setLayoutParams(params);
            // Header elements are placed only after the view is attached, which positionPromoSlot
            // requires.
            positionHeaderElements();
        } else {
            // The view isn't available yet, so try again later
            Dispatch.performSelectorAfterDelay(this, "positionTocProvider", null, 0.0);
        }
    }


    private void positionHeaderElements() {
        positionPromoSlot();
        positionBanner();
    }

    /**
     * After rotation, only full-width providers are resized, using the main frame's current width;
     * fixed-width providers keep their width, but the header is re-placed either way.
     */
    public void didRotateFromInterfaceOrientation(FrameLayout mainFrame) {
        if(tableOfContentsProvider() != null && tableOfContentsProvider().tableOfContentsWidth() == -1) {
            ViewGroup.LayoutParams params = getLayoutParams();
            params.width = mainFrame.getWidth();
            setLayoutParams(params);
            invalidate();
        }
        positionHeaderElements();
    }

    private LinearLayout tableOfContentsHeaderContainer() {
        return _tableOfContentsHeaderContainer;
    }

    private void setTableOfContentsHeaderContainer(LinearLayout tableOfContentsHeaderContainer) {
        _tableOfContentsHeaderContainer = tableOfContentsHeaderContainer;
    }

    private PPTableOfContentsBanner tableOfContentsBanner() {
        return _tableOfContentsBanner;
    }

    private void setTableOfContentsBanner(PPTableOfContentsBanner tableOfContentsBanner) {
        // The old banner's view is removed only when a different instance replaces it; re-setting
        // the same instance simply re-runs positioning.
        if(_tableOfContentsBanner != null && _tableOfContentsBanner != tableOfContentsBanner) {
            PPViewUtils.removeFromSuperView(_tableOfContentsBanner.contentView());
        }
        _tableOfContentsBanner = tableOfContentsBanner;
        positionHeaderElements();
    }

    private void positionBanner() {
        if(tableOfContentsBanner() == null) {
            return;
        }
        View bannerView = tableOfContentsBanner().contentView();
        // Removal happens before the null check, so a banner whose view is detached again is
        // re-added cleanly with the banner's own layout parameters.
        PPViewUtils.removeFromSuperView(bannerView);

        if(bannerView == null) {
            return;
        }

        tableOfContentsHeaderContainer().addView(bannerView, tableOfContentsBanner().layoutParams());
    }

    /**
     * The banner type comes from the banner_style category's "type" entry, falling back to the
     * theme's "TableOfContents.Banner.Type" when that is missing or empty. With no category, the
     * feed configuration stays an empty dictionary.
     */
    private void configureBanner(Document doc) {
        String type = null;
        Dictionary feedConfiguration = new Dictionary();
        if(doc != null) {
            String bannerStyle = doc.categoryWithScheme("http://schema.pugpig.com/banner_style");
            if(bannerStyle != null) {
                feedConfiguration = PPStringUtils.dictionaryFromPugpigPropertyString(bannerStyle);
                type = (String)feedConfiguration.objectForKey("type");
            }
        }
        if(type == null || type.isEmpty()) {
            type = PPTheme.currentTheme().stringForKey("TableOfContents.Banner.Type", null);
        }
        // If initFromType gives null, the previous banner's view is removed and the document ends
        // up with no banner.
        setTableOfContentsBanner(PPTableOfContentsBanner.initFromType(type));
        if(tableOfContentsBanner() == null) {
            return;
        }

        tableOfContentsBanner().setFeedConfiguration(feedConfiguration);
        tableOfContentsBanner().configureWithDocument(doc);
        // The same instance is set again so the header is re-positioned after the banner has been
        // configured with the document.
        setTableOfContentsBanner(tableOfContentsBanner());
    }

    /**
     * This is an identity check, so passing the current slot again does nothing; a replaced slot
     * is detached before the new one is positioned.
     */
    public void setPromoSlot(PromoSlot promoSlot) {
        if(_promoSlot != promoSlot) {

            if (_promoSlot != null) {
                PPViewUtils.removeFromSuperView(_promoSlot);
            }

            _promoSlot = promoSlot;

            positionHeaderElements();
        }
    }

    public PPAbstractTableOfContentsProvider tableOfContentsProvider() {
        return _tocProvider;
    }

    /**
     * Only stores the provider; callers that need its view placed must call positionTocProvider as
     * well.
     */
    public void setTocProvider(PPAbstractTableOfContentsProvider tocProvider) {
        _tocProvider = tocProvider;

    }

    /**
     * newInstance needs an accessible no-argument constructor. On failure the error is logged,
     * nothing is installed and null is returned.
     */
    private PPAbstractTableOfContentsProvider setTableOfContentsProvider(Class cls, PPContentViewTableOfContentsInterface contentViewTableOfContents) {
            PPAbstractTableOfContentsProvider toc = null;
            try {
                toc = (PPAbstractTableOfContentsProvider)cls.newInstance();
            } catch (IllegalAccessException e) {
                PPLog.Log("IllegalAccessException: %s", e.getMessage());
            } catch (InstantiationException e) {
                PPLog.Log("InstantiationException: %s", e.getMessage());
            }

            if(toc != null){
                // The provider installed is the value initWithContentView returns, while the
                // method returns the instance created above.
                setTableOfContentsProvider(toc.initWithContentView(contentViewTableOfContents));
            }

            return toc;
    }

	public Label tableOfContentsRefresh() {
		return _tableOfContentsRefresh;
	}

}
