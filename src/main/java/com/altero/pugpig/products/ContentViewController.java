/*
 * Runs the document reading screen: viewDidLoad builds a paged page control, a table-of-contents
 * drawer, a main toolbar, a paywall and search and audio popovers, and openDataSource and
 * clearDataSource attach a document's data source, image store and pane manager to them or detach
 * them. Toolbar icon taps arrive at handleIconClick, which dispatches to toggles for search,
 * contents, scrapbook, sharing, audio, night mode and text size. Observers registered in
 * addObservers feed observeValueForKeyPath, which keeps the contents selection, toolbar styling
 * and toolbar visibility in step with the page shown. Several private methods are reached through
 * string names handed to Dispatch, NotificationCenter and the control observers, so those names
 * must keep matching the strings. cleanUpAllReferences undoes the registrations when the view
 * unloads.
 */
package com.altero.pugpig.products;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.altero.pugpig.app.AppCompatViewController;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.app.ViewLauncher;
import com.altero.pugpig.data_source_filter.KGFilteredDataSource;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.jsbridge.JavascriptBridge;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.panemanagement.DocumentPaneManagement;
import com.altero.pugpig.panemanagement.SinglePanePartitioning;
import com.altero.pugpig.panemanagement.VariablePanePartitioning;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.promoslots.PromoSlot;
import com.altero.pugpig.promoslots.PromoSlotsManager;
import com.altero.pugpig.promoslots.PromoSlotsManagerDelegate;
import com.altero.pugpig.sharing.EmailSharing;
import com.altero.pugpig.sharing.FacebookSharing;
import com.altero.pugpig.sharing.GenericSharing;
import com.altero.pugpig.sharing.ShareManager;
import com.altero.pugpig.sharing.TwitterSharing;
import com.altero.pugpig.sounds.SoundPlayerControl;
import com.altero.pugpig.ui.Animation;
import com.altero.pugpig.ui.EdgeInsets;
import com.altero.pugpig.ui.ImageViewController;
import com.altero.pugpig.ui.Label;
import com.altero.pugpig.ui.PPAbstractTableOfContentsProvider;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PPContentViewTableOfContentsInterface;
import com.altero.pugpig.ui.PPDocumentActionsView;
import com.altero.pugpig.ui.PPPagedDocControl;
import com.altero.pugpig.ui.PPPagedDocControlWithCover;
import com.altero.pugpig.ui.PPPagedDocControlWithSynopsis;
import com.altero.pugpig.ui.PPPopoverLauncher;
import com.altero.pugpig.ui.PPPopoverManager;
import com.altero.pugpig.ui.PPPopoverWishlist;
import com.altero.pugpig.ui.PPStateDrawable;
import com.altero.pugpig.ui.PPTableOfContentsContainer;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.PPViewUtils;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.PagedDocControlDelegate;
import com.altero.pugpig.ui.PagedDocThumbnailControl;
import com.altero.pugpig.ui.PaywallView;
import com.altero.pugpig.ui.Rect;
import com.altero.pugpig.ui.ResizeTextFragment;
import com.altero.pugpig.ui.SearchControl;
import com.altero.pugpig.ui.ShoppingViewController;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.ui.WebView;
import com.altero.pugpig.ui.toolbar.PPSearchToolbar;
import com.altero.pugpig.ui.toolbar.PPToolbar;
import com.altero.pugpig.ui.toolbar.PPToolbarDelegate;
import com.altero.pugpig.ui.toolbar.PPToolbarVisibility;
import com.altero.pugpig.util.DeprecatedUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPColorUtils;
import com.altero.pugpig.util.PPDataSourceUtils;
import com.altero.pugpig.util.PPDispatchUtils;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPPermissionUtils;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.PPWindowUtils;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.UserDefaults;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * One instance is delegate for its page control, its main and contents toolbars and the promo-slot
 * manager, grants track permissions to its sound player, and handles back presses itself once
 * setup has registered it.
 */
@SuppressLint("Registered")
public class ContentViewController extends AppCompatViewController implements
        PagedDocControlDelegate,
        PPContentViewTableOfContentsInterface,
        SoundPlayerControl.TrackPermissionsProvider,
        PPToolbarDelegate,
        PromoSlotsManagerDelegate,
        PPPopoverLauncher,
        AppCompatViewController.OnBackPressedHandler
{
    /**
     * Set in setup from Application.delegate(); gives access to the scrapbook, internal URL
     * routing, the document picker and closing the app.
     */
    private AppDelegate _appDelegate;

    /**
     * Background colour the toolbar has right after it is found in viewDidLoad, before any page
     * style runs; updateToolbarForPageNumber goes back to it whenever a page's header style gives
     * no colour.
     */
    private int _defaultToolbarColor;
    private FrameLayout _containerView;
    private DrawerLayout _drawerContainer;
    private ImageView _backgroundImage;
    private PPToolbar _toolbar;
    private PPToolbar _tableOfContentsToolbar;
    private PPToolbar _soundsToolbar;
    /**
     * Created in viewDidLoad and shown inside _searchPopoverView; its text comes from
     * _searchToolbar rather than a search bar of its own.
     */
    SearchControl _searchControl;
    private PPTableOfContentsContainer _tableOfContentsContainer;
    /**
     * Full-screen backdrop built by createPopover around the search control; tapping outside the
     * panel closes the search.
     */
    private RelativeLayout _searchPopoverView;
    /**
     * Built only when initSoundPlayerControl creates the sound player, so it stays null until then
     * and the close paths check for null.
     */
    private RelativeLayout _audioPopoverView;

    private PPSearchToolbar _searchToolbar;

    private PPDocumentActionsView _documentActionsView;

    /**
     * Either the synopsis or the cover variant, chosen in viewDidLoad by hasPicker; always
     * replaced through setPageControl so the old control's memory is released.
     */
    private PPPagedDocControl pageControl;
    /**
     * Handed to the page control in viewDidLoad; while it is visible a double tap does not zoom
     * and a scroll forces the toolbar to show.
     */
    PaywallView _paywall;

    /**
     * Document whose state and data source decide the contents lock, toolbar icon validity and the
     * mapping of pages to scrapbook entries.
     */
    Document _currentDocument;
    private URL _currentPageURL;
    /**
     * Recorded by setObserversOnWebview when the inner page control sends its control event; read
     * for double-tap zoom and for the scroll position that drives toolbar hiding.
     */
    private WebView _currentWebView;

    SoundPlayerControl _audioControl;
    DocumentPaneManagement _paneManager;

    /**
     * Created in viewDidLoad only when hasPicker is false; otherwise it stays null and the
     * thumbnail toggle relies on full-page mode instead.
     */
    private PagedDocThumbnailControl _thumbnailControl = null;

    // spreadMode == YES implies that both landscape and portrait may be displayed
    protected boolean spreadMode;
    /**
     * Orientation code in which 1 reads as "landscape" and any other value as "portrait" through
     * stringFromOrientation; used by spreadOrientation.
     */
    protected int activeOrientation;
    /**
     * Prefix placed in front of theme keys, for instance in updatePageControlColour's
     * "%s.Page.%sBackgroundColor".
     */
    protected String themePrefix;

    /**
     * Mirrors the "KGNightMode" user default: read in viewDidLoad and updated by nightModeChange,
     * which acts only when the stored value differs from this one.
     */
    private boolean _nightModeEnabled;
    private boolean wasFullMode = true;

    /**
     * Static, so the theme is asked for the logo once per process; -1 means not yet looked up and
     * 0 means the theme has no toolbar logo.
     */
    private static int defaultToolbarLogoResource = -1;

    /**
     * Shared by the document actions view and the archive confirmation prompt, so both run the
     * same archiveCurrentDocument path.
     */
    private final Runnable _archiveAction = new Runnable() {
        @Override public void run() {
            archiveCurrentDocument();
        }
    };

    /**
     * Static, set in setup; true only when the document picker is enabled and the config allows
     * zooming, so without a picker it is always false.
     */
    static boolean canZoomPages;
    /**
     * Optional view hidden whenever search, sharing or the audio player opens.
     */
    View _addToLayout;

    /**
     * Uses the documentview layout; subclasses can pass another layout through the second
     * constructor.
     */
    public ContentViewController() {
        super(R.layout.documentview);
    }

    public ContentViewController(int layoutResource) {
        super(layoutResource);
    }

    /**
     * Only 1 maps to "landscape"; for example 0 or 2 both give "portrait".
     */
    public static String stringFromOrientation(int orientation) {
        return (orientation == 1) ?
                "landscape" : "portrait";
    }

    /**
     * With no contents provider the drawer stays unlocked; otherwise the provider decides its lock
     * mode.
     */
    private int tableOfContentsDrawerLockMode() {
        return tableOfContentsProvider() != null  ?
                tableOfContentsProvider().drawerLayoutLockMode() : DrawerLayout.LOCK_MODE_UNLOCKED;
    }

    Document currentDocument() {
        return _currentDocument;
    }

    /**
     * Gates the contents drawer and the audio, wishlist, update and archive icons, and turns on
     * search, thumbnails, text size and night mode when scrapbooking is not enabled.
     */
    boolean currentDocumentIsDownloaded() {
        return PPDocumentUtils.isDownloaded(currentDocument());
    }

    void setCurrentPageURL(URL /*NSURL*/ url) {
        _currentPageURL = url;
    }

    URL /*NSURL*/ currentPageURL() {
        return _currentPageURL;
    }

    private WebView currentWebview() {
        return _currentWebView;
    }

    private void setCurrentWebview(WebView webView) {
        _currentWebView = webView;
    }

    //region View Creation

    void clearDataSource() {
        // The contents selection is cleared before its data source is dropped; pageControl is
        // dereferenced without a check, so this must run after viewDidLoad has created it.
        if (tableOfContentsProvider() != null) {
            tableOfContentsProvider().updateContentsSelectionForPageWithToken(null);
            tableOfContentsProvider().setDataSource(null);
        }

        pageControl.setDataSource(null);
        pageControl.setImageStore(null);

        if (searchControl() != null) {
            searchControl().setDataSource(null);
        }
    }

    void openDataSource(
            DocumentDataSource dataSource,

            DocumentImageStore imageStore, DocumentPaneManagement paneManagement)
    {
        // Pane manager and image store are set before the data source, so both are already in
        // place when the new data source is assigned.
        pageControl.setPaneManager(paneManagement);
        pageControl.setImageStore(imageStore);
        pageControl.setDataSource(dataSource);

        // configureSearchMode does nothing in this class; it runs only once both the search
        // control and its popover exist, so subclasses can hook in.
        if (_searchControl != null && _searchPopoverView != null) {
            configureSearchMode();
        }

        // The track list is rebuilt for the new data source; next and previous are enabled only
        // with more than one track, for example 1 track disables both and 2 tracks enable both.
        if (_audioControl != null) {
            _audioControl.refreshTracklist();

            if (_soundsToolbar != null) {
                _soundsToolbar.setIconEnabledState("medianext", _audioControl.numberOfTracks() > 1);
                _soundsToolbar.setIconEnabledState("mediaprevious", _audioControl.numberOfTracks() > 1);
            }
        }
    }

    /**
     * Extension point for subclasses; called from openDataSource once a data source is attached.
     */
    protected void configureSearchMode() {
        //NOOP in ContentViewController
    }

    void setTableOfContentsForDocument(Document document) {
        // The container builds the provider for the document; the reorder icon is offered only
        // when that provider supports edit mode, and icons are reset so the change shows.
        PPAbstractTableOfContentsProvider localProvider =
                tableOfContentsContainer().setTableOfContentsForDocument(document, this);
        if (_tableOfContentsToolbar != null && localProvider != null) {
            _tableOfContentsToolbar.setIconValidity("reorder", localProvider.hasEditMode());
            _tableOfContentsToolbar.resetIcons();
        }

        if (document != null) {
            // A "toc_style" category with any "autoopen" key sets the static flag, so it stays
            // true for every instance until setup reads the config again.
            String contentStyles = document.categoryWithScheme("http://schema.pugpig.com/toc_style");
            if (contentStyles != null) {
                Dictionary tocStyleDict = PPStringUtils.dictionaryFromPugpigPropertyString(contentStyles);

                if (tocStyleDict != null && tocStyleDict.objectForKey("autoopen") != null) {
                    shouldAutomaticallyOpenTOC = true;
                }
            }
        }

        // Auto-open only happens in a DocumentViewController and only when the current document's
        // state is 5; later changes to state 5 are caught in observeValueForKeyPath.
        if (shouldAutomaticallyOpenTOC && this instanceof DocumentViewController) {
            if (currentDocument() != null && currentDocument().state() == 5) {
                autoOpenTableOfContents();
            }
        }

        // Styling and lock mode run last so they reflect the document and provider just installed.
        tableOfContentsContainer().styleTableOfContents(currentDocument());

        setTableOfContentsLockMode();
    }

    void setTableOfContentsDataSource(DocumentExtendedDataSource dataSource) {
        // Wraps the data source in a filter that drops pages flagged to be hidden in the contents,
        // then highlights the page shown; nothing happens without a provider or a data source.
        if (tableOfContentsProvider() != null && dataSource != null) {
            KGFilteredDataSource filteredDataSource =
                    new KGFilteredDataSource(dataSource, new KGFilteredDataSource.FilterPredicate() {
                        @Override
                        public boolean apply(DocumentExtendedDataSource dataSource, int pageNumber) {
                            return !PPDataSourceUtils.shouldHidePageNumberInToC(dataSource, pageNumber);
                        }
                    });
            tableOfContentsProvider().setDataSource(filteredDataSource);
            tableOfContentsProvider().updateContentsSelectionForPageWithToken(pageControl().uniqueTokenForCurrentPage());
        }
    }

    void setTableOfContentsLockMode() {
        // A document that is not downloaded locks the drawer closed, whatever the provider would
        // allow.
        boolean currentDocIsDownloaded = currentDocumentIsDownloaded();
        _drawerContainer.setDrawerLockMode(currentDocIsDownloaded ? tableOfContentsDrawerLockMode() :
                DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * The click listener passes the items array back with the index, so
     * actionSheetClickedButtonAtIndex matches on the clicked title rather than on its position.
     */
    AlertDialog createActionSheet(final CharSequence[] items) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ContentViewController.this);

        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // The 'item' argument contains the index position
                // of the selected item
                actionSheetClickedButtonAtIndex(items, item);
            }
        });

        return builder.create();
    }

    /**
     * Sets the selected and enabled states of icons whose validity refreshToolbarIcons has already
     * decided; does nothing without a toolbar.
     */
    void refreshToolbarIconStates() {
        if (toolbar() != null) {
            // Sharing needs a page number of at least 0, a free page, and a data source that
            // allows sharing that page.
            boolean shareEnabled =
                    pageControl() != null
                            && pageControl().pageNumber() > -1
                            && pageNumberIsFree(pageControl().pageNumber())
                            && PPDataSourceUtils.canShareForPageNumber(pageControl().dataSource(), pageControl().pageNumber());
            toolbar().setIconEnabledState("share", shareEnabled);
            toolbar().setIconEnabledState("scrapbookdirecttoggle", canScrapbookPage(pageControl().pageNumber()));

            // The scrapbook toggle shows "remove" in the scrapbook view, and otherwise shows "add"
            // unless every check passes and the page is already in the scrapbook.
            if (this instanceof ScrapbookingViewController) {
                scrapbookToggleShowRemove();
            } else if (appDelegate().scrapbook() == null) {
                scrapbookToggleShowAdd();
            } else if (pageControl() == null || pageControl().dataSource() == null) {
                scrapbookToggleShowAdd();
            } else if (pageControl().pageNumber() <= -1
                    || pageControl().pageNumber() >= pageControl().numberOfPages()) {
                scrapbookToggleShowAdd();
            } else if (_currentDocument == null || _currentDocument.dataSource() == null) {
                scrapbookToggleShowAdd();
            } else {
                // The page control's data source can number pages differently from the document's,
                // so the page is mapped by URL to the document's numbering; for example shown page
                // 3 whose URL is document page 7 is looked up as 7.
                int pageNumber =
                        _currentDocument.dataSource().pageNumberForURL(pageControl().dataSource().urlForPageNumber(pageControl().pageNumber()));

                if (appDelegate().scrapbook().indexForPageNumber(pageNumber, _currentDocument) == -1) {
                    scrapbookToggleShowAdd();
                } else {
                    scrapbookToggleShowRemove();
                }
            }

            toolbar().setIconSelectedState("nightmodetoggle", _nightModeEnabled);

            updateAudioIcon();

            // The inner paged control and the currently reading document go to the toolbar under
            // "KGPagedDocControl" and "KGDocument", and each key is left out when its value is
            // null.
            HashMap<String, Object> contextDictionary = new HashMap<>();
            if (pageControl != null && pageControl.innerPagedDocControlEx() != null) {
                contextDictionary.put("KGPagedDocControl", pageControl.innerPagedDocControlEx());
            }

            Document currentlyReadingDocument = DocumentManager.sharedManager().currentlyReadingDocument();
            if (currentlyReadingDocument != null) {
                contextDictionary.put("KGDocument", currentlyReadingDocument);
            }

            _toolbar.updateToolbarIconsWithContext(contextDictionary);
        }
    }

    /**
     * Decides which icons are offered at all, then refreshes their states and rebuilds them; call
     * this after the document or data source changes.
     */
    void refreshToolbarIcons() {
        if (toolbar() != null) {
            // Navigation icon: contents when downloaded; back when a scrapbook view runs on top of
            // a running document view; home in every other case.
            if (currentDocumentIsDownloaded()) {
                toolbar().setNavigationIcon("tableofcontents");
            } else if (this instanceof ScrapbookingViewController
                    && appDelegate().runningActivityOfType(DocumentViewController.class) != null) {
                toolbar().setNavigationIcon("back");
            } else {
                toolbar().setNavigationIcon("home");
            }

            // In the scrapbook view its own showScrapbookIcon decides; elsewhere the data source
            // must implement per-page entries and the app must have a scrapbook. The flag also
            // keeps search, thumbnails, text size and night mode on for documents that are not
            // downloaded.
            boolean enableScrapbook =
                    (this instanceof ScrapbookingViewController) ?
                            ((ScrapbookingViewController) this).showScrapbookIcon()
                            : PPDataSourceUtils.implementsEntryForPageNumber(pageControl().dataSource())
                                    && appDelegate().scrapbook() != null;

            toolbar().setIconValidity("share", PPDataSourceUtils.hasShareableContent(pageControl().dataSource()));
            toolbar().setIconValidity("scrapbooktoggle", enableScrapbook);
            toolbar().setIconValidity("scrapbookdirecttoggle", enableScrapbook);
            toolbar().setIconValidity("audio", currentDocumentIsDownloaded() && _audioControl != null && _audioControl.hasTracks());
            toolbar().setIconValidity("wishlist", currentDocumentIsDownloaded() && ShoppingViewController.productURLFromDocument(_currentDocument) != null);
            toolbar().setIconValidity("search", enableScrapbook || currentDocumentIsDownloaded());
            toolbar().setIconValidity("thumbnails", enableScrapbook || currentDocumentIsDownloaded());
            toolbar().setIconValidity("tableofcontents", currentDocumentIsDownloaded());
            // Update is offered only for a downloaded document whose state is 1.
            toolbar().setIconValidity("update", currentDocumentIsDownloaded() && _currentDocument.state() == 1);
            toolbar().setIconValidity("archive", currentDocumentIsDownloaded());
            toolbar().setIconValidity("textresize", enableScrapbook || currentDocumentIsDownloaded());
            toolbar().setIconValidity("textresizedynamic", enableScrapbook || currentDocumentIsDownloaded());
            toolbar().setIconValidity("nightmodetoggle", enableScrapbook || currentDocumentIsDownloaded());

            // States are refreshed after validity and before resetIcons, so the rebuilt icons
            // carry both.
            refreshToolbarIconStates();
            toolbar().resetIcons();
        }
    }

    /**
     * Without a sound player the audio icon is removed; otherwise its drawable is chosen and
     * tinted with the theme's toolbar tint colour.
     */
    private void updateAudioIcon() {
        if (toolbar() != null) {
            if (_audioControl == null) {
                toolbar().setIconValidity("audio", false);
                toolbar().resetIcons();
            } else {
                if (_soundsToolbar != null) {
                    _soundsToolbar.setIconSelectedState("mediaplay", _audioControl.playing());
                }

                boolean playing = _audioControl.playing();
                // Playing shows audioplaying; not playing but the page has tracks shows
                // audioavailable; otherwise the plain audio icon.
                int iconResource = playing ? R.drawable.audioplaying :
                        (_audioControl.pageNumberHasTracks(pageControl().pageNumber()) ? R.drawable.audioavailable : R.drawable.audio);

                PPTheme theme = PPTheme.currentTheme();
                toolbar().setIconDrawable("audio",
                        new PPStateDrawable(iconResource,
                                theme.colorForKey("Document.Toolbar.TintColor"),
                                0));
            }
        }
    }

    /**
     * Reports the current screen to analytics: the synopsis when no data source is attached, a
     * page view in full-page mode, and the navigator otherwise.
     */
    protected void becomeScreen() {
        if (pageControl() == null || pageControl().dataSource() == null) {
            KGAnalyticsManager.sharedInstance().setScreenDocumentSynopsis(currentDocument());
        } else if (pageControl().isFullPageMode()) {
            KGAnalyticsManager.sharedInstance().setPageViewInPageControl(
                    pageControl().innerPagedDocControlEx(), currentDocument());
        } else {
            KGAnalyticsManager.sharedInstance().setScreenDocumentNavigator(currentDocument());
        }
    }

    private void updateTableOfContentsSelection(int pageNumber) {
        // Nothing happens unless a page control, its data source and a contents provider all
        // exist.
        if (pageControl() != null && pageControl().dataSource() != null && tableOfContentsProvider() != null) {
            PPUniquePageToken token = PPUniquePageToken.uniquePageTokenForPageNumber(pageNumber,
                    pageControl().dataSource());

            // In spread mode the contents data source may list only one orientation of a page;
            // when the token is not found there, the page's "alternate/<orientation>" link is
            // followed and the token is rebuilt from the contents page number, for example
            // "alternate/landscape" when the active orientation is 1.
            if (spreadMode) {
                DocumentExtendedDataSource tocDataSource = tableOfContentsProvider().dataSource();
                int tocPageNumber = PPUniquePageToken.pageNumberForUniquePageToken(token, tocDataSource);

                //Try to see if the opposite orientation of the current token is available
                if (tocPageNumber == -1) {
                    tocPageNumber =
                            PPUniquePageToken.pageNumberForUniquePageToken(token,
                                    PPStringUtils.machineFormat("alternate/%s", stringFromOrientation(pageControl().activeOrientation())),
                                    tocDataSource);

                    token = PPUniquePageToken.uniquePageTokenForPageNumber(tocPageNumber, tocDataSource);
                }
            }

            tableOfContentsProvider().updateContentsSelectionForPageWithToken(token);
        }
    }

    /**
     * Builds every subview in an order later steps depend on: the page control must exist before
     * the paywall, observers, gesture listener and sound player, and the toolbar before the
     * paywall frame is computed.
     */
    @Override
    public void viewDidLoad() {
        super.viewDidLoad();

        PPTheme theme = PPTheme.currentTheme();

        popoverManager = new PPPopoverManager(this, (ViewGroup) findViewById(R.id.popoversContainer));

        // Looked up once and cached in the static field; a 0 result means the theme has no toolbar
        // logo.
        if (defaultToolbarLogoResource == -1) {
            defaultToolbarLogoResource = theme.imageForResourceName("toolbarlogo");
        }

        _addToLayout = findViewById(R.id.addtolayout);
        setTableOfContentsContainer(((PPTableOfContentsContainer) findViewById(R.id.tableOfContentsContainer)));
        tableOfContentsContainer().viewDidLoad();

        PromoSlotsManager.sharedInstance().pushDelegate(this);

        // The drawer is the contents container's parent, so the container must sit directly inside
        // a DrawerLayout in the layout.
        _drawerContainer = (DrawerLayout) tableOfContentsContainer().getParent();
        GradientDrawable tocShadow = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] {0x20000000,0x06000000});
        tocShadow.setSize(20, 1);
        _drawerContainer.setDrawerShadow(tocShadow, Gravity.START);

        // Only open and close are reported, as the contents becoming shown or hidden in analytics.
        _drawerContainer.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                KGAnalyticsManager.sharedInstance().trackTableOfContentsHidden(false);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                KGAnalyticsManager.sharedInstance().trackTableOfContentsHidden(true);
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });

        setContainerView(((FrameLayout) findViewById(R.id.containerView)));
        setBackgroundImage(((ImageView) findViewById(R.id.backgroundImage)));

        _tableOfContentsToolbar = (PPToolbar) findViewById(R.id.tableOfContentsToolbar);
        _tableOfContentsToolbar.setDelegate(this);
        // With a picker, an actions view plus a synopsis page control are added, the synopsis
        // shown only when canZoomPages; without one, a cover page control, a hidden thumbnail
        // strip 150 density-scaled units tall and the contents refresh label are set up.
        if (hasPicker) {
            setDocumentActionsView(new PPDocumentActionsView(getContext()));
            PPViewUtils.addSubview(containerView(), documentActionsView(),
                    new Rect(0, 0, containerView().getWidth(), containerView().getHeight()),
                    18);
            documentActionsView().setArchiveDocumentAction(_archiveAction);

            PPPagedDocControlWithSynopsis pdcws = new PPPagedDocControlWithSynopsis(getContext());
            setPageControl(pdcws);
            pdcws.setShowSynopsis(canZoomPages);
            PPViewUtils.addSubview(containerView(), pdcws,
                    new Rect(0, 0, containerView().getWidth(), containerView().getHeight()),
                    18);
        } else {
            PPPagedDocControlWithCover pdc = new PPPagedDocControlWithCover(getContext());
            setPageControl(pdc);
            PPViewUtils.addSubview(containerView(), pdc,
                    new Rect(0, 0, containerView().getWidth(), containerView().getHeight()),
                    18);

            _thumbnailControl = new PagedDocThumbnailControl(getContext());
            _thumbnailControl.setBackgroundColor(PPColorUtils.colorFromString("#64181818"));
            _thumbnailControl.setVisibility(View.GONE);

            PPViewUtils.addSubview(containerView(), _thumbnailControl,
                    new Rect(0.0f, 0.0f, containerView().getWidth(), theme.scaleToDisplayDensity(150.0f)),
                    10);

            // Dimensions are flipped for the portrait size
            _thumbnailControl.setPageSeparation(10.0f);
            // computeThumbSize returns the landscape size with width at least height, so the
            // portrait size is the same pair swapped.
            Size thumbSize = computeThumbSize();
            _thumbnailControl.setPortraitSize(new Size(thumbSize.height, thumbSize.width));
            _thumbnailControl.setLandscapeSize(new Size(thumbSize.width, thumbSize.height));

            AppDelegate appDelegate = (AppDelegate) Application.delegate();
            tableOfContentsContainer().loadTableOfContentsRefresh();

            // Gives the app delegate the refresh label so it can write the "refreshed ago" text
            // now and later.
            appDelegate.refreshedAgoLabel = tableOfContentsContainer().tableOfContentsRefresh();
            appDelegate.updateRefreshedAgoLabel();
        }

        // The contents header shows the theme's logo when one exists and otherwise the localized
        // header title.
        int tocLogoResource = theme.imageForResourceName("tableofcontentslogo");

        if (tocLogoResource != 0) {
            _tableOfContentsToolbar.setLogo(tocLogoResource);
        } else {
            _tableOfContentsToolbar.setTitle(PPStringUtils.get(R.string.pugpig_label_tableofcontents_header));
        }

        setToolbar((PPToolbar) findViewById(R.id.documentToolbar));

        _paywall = new PaywallView(getContext());

        // Before Lollipop the paywall gets a top margin equal to the toolbar height.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            _paywall.setMarginTop(toolbar().getHeight());
        }

        // The paywall frame starts below the toolbar and is shortened by the toolbar height, so
        // the two do not overlap.
        PPViewUtils.addSubview(containerView(), _paywall,
                new Rect(0, toolbar().getHeight(), containerView().getWidth(), containerView().getHeight() - toolbar().getHeight()),
                10);

        pageControl().setPaywall(_paywall);

        if (defaultToolbarLogoResource != 0) {
            toolbar().setLogo(defaultToolbarLogoResource);
        }

        // Captured before any page style is applied, so it is the theme's own toolbar colour.
        _defaultToolbarColor = toolbar().backgroundColor();

        tableOfContentsContainer().setBackgroundColor(theme.colorForKey("TableOfContents.BackgroundColor"));
        containerView().setBackgroundColor(theme.colorForKey("Document.BackgroundColor"));

        int bkgImage = theme.imageForKey("Document.BackgroundImage");
        if (bkgImage != 0) {
            backgroundImage().setImageResource(bkgImage);
        }
        pageControl().setShowAllPanes(pageControl().paneManager() instanceof VariablePanePartitioning);
        pageControl().setShowReflection(false);
        pageControl().setPageSeparation(new EdgeInsets(0, -10, 0, -10));
        if (documentActionsView() != null) {
            documentActionsView().setReservedThumbnailAreaWithTop(0.725f);
        }

        // The 0.725 bottom edge matches the top of the actions view's reserved thumbnail area set
        // just above.
        pageControl().setThumbnailPositionWithTop(0.275f, 0.725f);

        pageControl().layoutSubviews();
        pageControl().setDelegate(this);
        pageControl().setImageViewingEnabled(true);
        // Page updates are monitored only if a data source is already attached at this point.
        pageControl().setMonitorPageUpdates(pageControl().dataSource() != null);
        pageControl().setScrollEnabled(pageControl().paneManager() instanceof SinglePanePartitioning);

        // Font size and night mode are restored from user defaults before the page colour and body
        // classes depend on them.
        pageControl().initFontSizeFromUserDefaults();
        _nightModeEnabled = new UserDefaults().boolForKey("KGNightMode");

        updatePageControlColour();

        if (_nightModeEnabled) {
           pageControl().addBodyClass("pp-is-nightmode");
        }

        // A non-empty "Body Class" from the config replaces the default "pp-is-android" class; the
        // phone or tablet class is added in either case and the subscribed class only for
        // subscribers.
        String bodyClass = PPConfig.sharedConfig().stringForKey("Body Class");
        if (bodyClass != null && bodyClass.length() > 0) {
            pageControl().addBodyClass(bodyClass);
        } else {
            pageControl().addBodyClass("pp-is-android");
        }

        pageControl().addBodyClass(PPTheme.isPhone() ? "pp-is-phone" : "pp-is-tablet");

        if (PPPurchasesManager.sharedManager().isSubscriber()) {
            pageControl().addBodyClass("pp-is-subscribed");
        }

        // The custom data dictionary is read, given the purchase manager's user info under
        // "ppUserInfo" when there is any, and written back to the page control.
        Dictionary customDataDictionary = pageControl().customDataDictionary();
        Dictionary userInfo = PPPurchasesManager.sharedManager().userInfo();
        if (userInfo != null) {
            customDataDictionary.setObject(userInfo.map(), "ppUserInfo");
        }
        pageControl().setCustomDataDictionary(customDataDictionary);

        if (_thumbnailControl != null) {
            pageControl().innerPagedDocControlEx().setNavigator(_thumbnailControl);
        }

        // The search control shows one result per page in a list, with neither its own bar nor
        // navigation buttons.
        _searchControl = new SearchControl(getContext());
        _searchControl.maxResultsPerPage = 1;
        _searchControl.setPlaceholder(PPStringUtils.get(R.string.pugpig_search_placeholder));
        _searchControl.setShowSearchBar(false);
        _searchControl.setShowNavigationButtons(false);
        _searchControl.setShowResultList(true);
        theme.styleSearchControl(_searchControl, themePrefix);
        // Tapping the backdrop runs the "closeSearch" selector.
        _searchPopoverView = createPopover(_searchControl, "closeSearch");
        containerView().addView(_searchPopoverView, new FrameLayout.LayoutParams(-1,-1, Gravity.END));
        _searchPopoverView.setVisibility(View.GONE);

        _searchToolbar = (PPSearchToolbar) findViewById(R.id.searchToolbar);
        // Each text change updates the search term; submitting runs the search; results then
        // arrive through searchSelectionChanged.
        _searchToolbar.setSearchListener(new PPSearchToolbar.SearchToolbarTextListener() {
            @Override
            public void searchTextChanged(String searchString) {
                searchControl().setSearchTerm(searchString);
            }

            @Override
            public void startSearch(String searchString) {
                searchControl().searchText(searchString);

            }
        });

        _searchToolbar.setDelegate(new PPToolbarDelegate() {
            @Override
            public boolean handleIconClick(String iconName) {
                switch (iconName) {
                    case "back":
                        closeSearch();
                        return true;
                }

                return false;
            }
        });

        _soundsToolbar = (PPToolbar) findViewById(R.id.soundsToolbar);
        // Media buttons are passed on to _audioControl; "back" closes the audio popover.
        _soundsToolbar.setDelegate(new PPToolbarDelegate() {
            @Override
            public boolean handleIconClick(String tag) {
                switch (tag) {
                    case "back":
                        closeAudioPlayer();
                        return true;
                    case "mediaprevious":
                        _audioControl.prevButtonClick();
                        return true;
                    case "mediaplay":
                        _audioControl.playButtonClick();
                        return true;
                    case "medianext":
                        _audioControl.nextButtonClick();
                        return true;
                }

                return false;
            }
        });

        // Creates the sound player now; it is created again after archiving only once the document
        // reaches state 5.
        initSoundPlayerControl();

        // Read once at load, so a later config change does not affect scroll handling; with
        // Always, scrolling never schedules toolbar updates.
        final boolean hideAlways = PPConfig.sharedConfig().toolbarVisibility() == PPToolbarVisibility.Always;

        pageControl().innerPagedDocControlEx().addGestureListener(new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                WebView currentView = currentWebview();

                if (currentView != null
                        && pageControl() != null
                        && pageControl().isZoomable()
                        && _paywall.getVisibility() == View.GONE
                        && pageControl().isFullPageMode()) {
                    currentView.zoomToScale(currentView.zoomScale() > 1.0f ? 1.0f : 5.0f,
                            e.getX(), e.getY());
                }

                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!hideAlways && !hiddenToolbarForPage) {
                    PPDispatchUtils.performNewSelectorAfterDelay(ContentViewController.this, "updateToolbarForScrollChange", distanceY, 0.0);
                }
                return false;
            }
        });

        // Needs the page control and the search control, both created above.
        addObservers();

        toolbar().setDelegate(this);
        _searchPopoverView.bringToFront();
    }

    /**
     * Builds a full-screen backdrop whose click runs closeSelector and a right-aligned panel of
     * popover_width below the toolbar holding contents; contents must already have a ColorDrawable
     * background, because its colour is copied to the panel.
     */
    private RelativeLayout createPopover(View contents, final String closeSelector) {
        PPTheme theme = PPTheme.currentTheme();
        RelativeLayout popover = new RelativeLayout(getContext());
        popover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dispatch.performSelectorAfterDelay(ContentViewController.this, closeSelector, null, 0.0);
            }
        });

        Resources resources = Application.context().getResources();
        int width = resources.getDimensionPixelSize(R.dimen.popover_width);

        FrameLayout paddedArea = new FrameLayout(getContext());
        paddedArea.setBackgroundColor(((ColorDrawable)contents.getBackground()).getColor());
        // The panel gets an id so the pre-Lollipop shadow can be laid out LEFT_OF it.
        paddedArea.setId(R.id.documentPaddedContainer);

        FrameLayout.LayoutParams contentsParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        contentsParams.setMargins(0, 0, 0, 0);

        contents.setLayoutParams(contentsParams);

        paddedArea.addView(contents);

        RelativeLayout.LayoutParams paddedAreaParams = new RelativeLayout.LayoutParams(
                width,
                FrameLayout.LayoutParams.MATCH_PARENT
        );

        // On Lollipop and later with a positive width the panel gets a 30 pixel left margin and an
        // elevation shadow; older versions instead get a 60 pixel gradient view to its left.
        int marginLeft = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && width > 0) {
            marginLeft = 30;
        }

        paddedAreaParams.setMargins(marginLeft, (int) theme.toolbarHeight(), 0, 0);
        paddedAreaParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        paddedArea.setLayoutParams(paddedAreaParams);

        if (width > 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                paddedArea.setClipToPadding(false);
                DeprecatedUtils.setOutlineProviderBounds(paddedArea);

                paddedArea.setElevation(theme.scaleToDisplayDensity(50.0f));
            } else {
                RelativeLayout shadow = new RelativeLayout(getContext());
                shadow.setBackgroundColor(Color.TRANSPARENT);
                DeprecatedUtils.setBackground(shadow,
                        new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0x00000000, 0x33000000}));
                RelativeLayout.LayoutParams shadowLayout = new RelativeLayout.LayoutParams(60, FrameLayout.LayoutParams.MATCH_PARENT);
                shadowLayout.addRule(RelativeLayout.LEFT_OF, paddedArea.getId());
                shadow.setLayoutParams(shadowLayout);

                popover.addView(shadow);
            }
        }

        popover.addView(paddedArea);

        return popover;
    }

    /**
     * Swaps so width is the longer side, then scales by the smaller of 0.2 and density/7; for
     * example density 1.0 on 1280x800 gives scale 0.1429 and 182x114, and density 2.0 on 1920x1080
     * caps at 0.2 and gives 384x216.
     */
    private Size computeThumbSize()
    {
        float displayDensity = getResources().getDisplayMetrics().density;

        float width = getResources().getDisplayMetrics().widthPixels;
        float height = getResources().getDisplayMetrics().heightPixels;

        if (height > width) {
            float temp = width;
            width = height;
            height = temp;
        }

        float scale = Math.min(0.2f, displayDensity / 7.0f);
        return new Size((int) (width * scale),(int) (height * scale));
    }

    @Override
    public void viewWillAppear() {
        super.viewWillAppear();

        // Refreshes the promo, toolbar icons and page styling, reports the screen, resumes
        // snapshotting only when a data source is attached, and keeps the soft keyboard hidden.
        promoSlotsChanged();

        refreshToolbarIcons();
        if (pageControl() != null) {
            updateToolbarForPageNumber(pageControl().pageNumber());
        }

        becomeScreen();
        if (pageControl() != null && pageControl().dataSource() != null) {
            pageControl().startSnapshotting();
        }

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public void viewWillDisappear() {
        // Snapshotting stops whenever the screen leaves view and resumes in viewWillAppear.
        super.viewWillDisappear();

        if (pageControl() != null) {
            pageControl().stopSnapshotting();
        }
    }

    @Override
    public void viewDidUnload() {
        // References are cleaned up before the superclass unloads the view.
        cleanUpAllReferences();

        super.viewDidUnload();
    }

    private void cleanUpAllReferences() {
        // Pops the promo delegate pushed in viewDidLoad; observers are removed before the page
        // control is destroyed and cleared, because removeObservers reads it.
        PromoSlotsManager.sharedInstance().popDelegate(this);

        removeObservers();

        if (currentWebview() != null) {
            currentWebview().destroy();
        }

        if (documentActionsView() != null) {
            documentActionsView().destroy();
        }

        if(pageControl()!=null) {
            pageControl().destroy();
        }

        if(popoverManager!=null) {
            popoverManager.destroyAll();
        }

        // setPageControl(null) releases the destroyed control's memory before clearing the field.
        setPageControl(null);
        setToolbar(null);
        destroySoundPlayerControl();
    }

    //endregion View creation

    //region Configuration

    static boolean shouldAutomaticallyOpenTOC;
    /**
     * Static like the other flags: every instance shares it, and each init resets it from the
     * config.
     */
    static boolean hasPicker;

    /**
     * Reads the three config flags, caches the app delegate and registers this instance as its own
     * back-press handler.
     */
    private void setup() {
        shouldAutomaticallyOpenTOC = PPConfig.sharedConfig().enableAutoOpenToC();
        hasPicker = PPConfig.sharedConfig().enableDocPicker();
        canZoomPages = hasPicker && PPConfig.sharedConfig().enableCanZoomPages();

        setAppDelegate((AppDelegate) Application.delegate());

        setOnBackPressedHandler(this);
    }

    @Override
    public void init() {
        // setup runs after the superclass init, before the view loads.
        super.init();
        setup();
    }

    /**
     * Lays out the page control again and lets the contents container adjust to the container view
     * after rotation.
     */
    @Override
    public void didRotateFromInterfaceOrientation(int fromInterfaceOrientation) {
        if (pageControl() != null) {
            pageControl().layoutSubviews();
        }

        tableOfContentsContainer().didRotateFromInterfaceOrientation(containerView());
    }

    /**
     * Every page counts as free in this class; sharing, scrapbooking and track playback all ask
     * here, so a subclass override restricts them together.
     */
    boolean pageNumberIsFree(int pageNumber) {
        return true;
    }

    /**
     * The scrapbook view can always scrapbook; elsewhere the page must be free and the data source
     * must allow scrapbooking it.
     */
    private boolean canScrapbookPage(int pageNumber) {
        return (this instanceof ScrapbookingViewController) ||
                (pageControl != null && pageNumberIsFree(pageNumber) &&
                        PPDataSourceUtils.canScrapbookPageNumber(pageControl.dataSource(), pageNumber));
    }

    /**
     * Track playback follows the same free-page rule as sharing and scrapbooking.
     */
    @Override
    public boolean canPlayTrackForPageNumber(int pageNumber) { return pageNumberIsFree(pageNumber); }

    //endregion Configuration

    //region Toolbar

    @Override
    public boolean handleIconClick(String iconName) {
        // Returns true when the icon was handled and false for names not listed here, so the
        // toolbar can treat those otherwise.
        switch (iconName) {
            case "back":
                onBackPressed();
                return true;
            case "search":
                return toggleSearch();
            case "tableofcontents":
                return toggleTableOfContents();
            case "scrapbooktoggle":
                return scrapbookPage(true);
            case "scrapbookdirecttoggle":
                return scrapbookPage(false);
            case "share":
                return showSharingActionSheet();
            case "audio":
                return toggleAudioPlayer();
            case "update":
                return updateCurrentDocument();
            case "archive":
                return promptToArchiveCurrentDocument();
            case "reorder":
                return toggleTableOfContentsEdit();
            case "nightmodetoggle":
                // Snapshotting stops and cached images are dropped before switching, so no image
                // from the old colours is reused; snapshotting resumes only when the switch
                // succeeds.
                pageControl().stopSnapshotting();
                pageControl().paneManager().imageStore().removeAllImages();

                boolean nightModeOn = !PugpigProducts.contentNightMode();
                boolean result = PugpigProducts.setContentNightMode(nightModeOn);
                if (result) {
                    toolbar().setIconSelectedState(iconName, nightModeOn);
                    pageControl().startSnapshotting();
                }

                return result;
            case "textresize":
                // Cycles through the configured sizes, for example with 4 sizes index 3 wraps to
                // 0; the config must list at least one size, since the modulo divides by the
                // count.
                int currentFontSizeIndex = PugpigProducts.contentFontSize();
                int fontSizeCount = PPConfig.sharedConfig().fontSizes().size();
                currentFontSizeIndex = (currentFontSizeIndex + 1) % fontSizeCount;

                return PugpigProducts.setContentFontSize(currentFontSizeIndex);
            case "textresizedynamic":
                // The resize popover takes the fragment's preferred size, anchored right, with 15
                // dp side margins and sitting 20 dp below the toolbar.
                ResizeTextFragment fragment = new ResizeTextFragment();
                fragment.themePrefix = themePrefix;
                Size size = fragment.getPreferredContentSize();

                FrameLayout.LayoutParams popoverLayoutParams =
                        new FrameLayout.LayoutParams(
                                (int) size.width,
                                (int) size.height,
                                Gravity.RIGHT
                        );

                int verticalMargin = (int) PPTheme.dpToPixels(20.0f);
                int horizontalMargin = (int) PPTheme.dpToPixels(15.0f);
                popoverLayoutParams.setMargins(horizontalMargin, toolbar().getHeight() + verticalMargin, horizontalMargin, verticalMargin);
                presentPopover(fragment, popoverLayoutParams, "resizetext");

                return true;
            case "thumbnails":
                return toggleThumbnailView();
            case "wishlist":
                presentPopover(new PPPopoverWishlist(), null, "Wishlist");
                return true;
        }

        return false;
    }

    /**
     * Both closing the view and going back from thumbnails end here.
     */
    void returnToDocumentPicker() {
        appDelegate().returnToDocumentPicker();
    }

    //endregion Toolbar

    //region Observation

    void addObservers() {
        // Text size, night mode, search query and app-becomes-active notifications call the
        // methods of those names on this instance.
        NotificationCenter.addObserver(this, "updateFontSize", "PPTextSizeChangeNotification", null);
        NotificationCenter.addObserver(this, "nightModeChange", "PPNightModeChangeNotification", null);
        NotificationCenter.addObserver(this, "searchQueryChange", "PPSearchQueryChanged", null);
        NotificationCenter.addObserver(this, "refreshProducts", Application.DidBecomeActiveNotification, null);

        // The inner page control sends "setObserversOnWebview" on that control event, keeping
        // _currentWebView current.
        pageControl().innerPagedDocControlEx().addActionForControlEvents(this, "setObserversOnWebview",
                33554432);
        // fullPageMode, thumbPageNumber and pageNumber changes all arrive in
        // observeValueForKeyPath.
        pageControl().addObserver(this, "fullPageMode", 1, null);
        pageControl().addObserver(this, "thumbPageNumber", 0, null);
        pageControl().addObserver(this, "pageNumber", 0, null);

        // Search result selection calls searchSelectionChanged.
        _searchControl.addActionForControlEvents(this, "searchSelectionChanged", 2);
    }

    void removeObservers() {
        // Mirrors addObservers and also detaches "state" and "coverImage" observers from the
        // current document; every step checks for null so it runs after a partial setup too.
        NotificationCenter.removeObserver(this, "PPTextSizeChangeNotification", null);
        NotificationCenter.removeObserver(this, "PPNightModeChangeNotification", null);
        NotificationCenter.removeObserver(this, "PPSearchQueryChanged", null);
        NotificationCenter.removeObserver(this, Application.DidBecomeActiveNotification, null);

        if (_currentDocument != null) {
            _currentDocument.removeObserver(this, "state");
            _currentDocument.removeObserver(this, "coverImage");
        }

        if (pageControl() != null) {
            if (pageControl().innerPagedDocControlEx() != null) {
                pageControl().innerPagedDocControlEx().removeActionForControlEvents(this, "setObserversOnWebview",
                        33554432);
            }

            pageControl().removeObserver(this, "fullPageMode");
            pageControl().removeObserver(this, "thumbPageNumber");
            pageControl().removeObserver(this, "pageNumber");
            pageControl().unregisterLoadEvent();
        }

        if (_searchControl != null) {
            _searchControl.removeActionForControlEvents(this, "searchSelectionChanged", 2);
        }
    }

    /**
     * Branches on which object changed: the page control, the current document's state, or the
     * sound player's "playing" key.
     */
    public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {
        PPToolbarVisibility toolbarVisibility = PPConfig.sharedConfig().toolbarVisibility();

        if (object == pageControl()) {
            if (keyPath.equals("pageNumber")) {
                // When visibility is not Auto, moving to another page in full-page mode shows the
                // toolbar again.
                if (toolbarVisibility != PPToolbarVisibility.Auto && pageControl().isFullPageMode()) {
                    hideToolbar(false, true);
                }

                updateTableOfContentsSelection(pageControl().pageNumber());
                updateToolbar();
            } else if (keyPath.equals("fullPageMode")) {
                boolean fullPageMode = pageControl().isFullPageMode();

                // For example with AutoTop in full-page mode and the page at the top, the toolbar
                // shows; a page whose header style hid the toolbar keeps it hidden whatever the
                // mode.
                boolean showToolbar = !hiddenToolbarForPage && (
                                        !fullPageMode
                                        || (toolbarVisibility == PPToolbarVisibility.AutoTop && isPageAtTop())
                                        || (toolbarVisibility == PPToolbarVisibility.Always));

                showToolbar(showToolbar, true);

                // The actions view and its children are hidden from accessibility in full-page
                // mode and exposed otherwise.
                if (_documentActionsView != null) {
                    _documentActionsView.setImportantForAccessibility(fullPageMode ?
                            View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS :
                            View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                }
            }
        } else if (object == currentDocument() && keyPath.equals("state")) {
            // State 5 locks or unlocks the drawer, may auto-open the contents and creates the
            // sound player if needed; state 6 only updates the drawer lock.
            if (currentDocument().state() == 5) {
                setTableOfContentsLockMode();
                autoOpenTableOfContents();
                initSoundPlayerControl();
            } else if (currentDocument().state() == 6) {
                setTableOfContentsLockMode();
            }
        } else if (keyPath.equals("playing")) {
            Object oldVal = change.objectForKey("old");
            Object newVal = change.objectForKey("new");

            if (oldVal != newVal) {
                updateToolbar();

                // The track is reported as "number - title", for example "2 - Intro", to start or
                // stop analytics.
                String track = PPStringUtils.machineFormat("%d - %s", _audioControl.trackNumber(), _audioControl.currentTrackTitle());

                if (_audioControl.playing()) {
                    KGAnalyticsManager.sharedInstance().trackSoundStarted(track);
                } else {
                    KGAnalyticsManager.sharedInstance().trackSoundStopped(track);
                }
            }
        }
    }

    //endregion Observation

    //region Popovers

    private PPPopoverManager popoverManager;

    /**
     * All popovers go through the manager created in viewDidLoad, so these calls need the view to
     * be loaded.
     */
    @Override
    public String presentPopover(@NonNull Fragment fragment, FrameLayout.LayoutParams layoutParams, String hint) {
        return popoverManager.present(fragment, layoutParams, hint);
    }

    @Override
    public void hidePopover(String tag) {
        popoverManager.hide(tag);
    }

    @Override
    public void destroyPopover(String tag) {
        popoverManager.destroy(tag);
    }

    //endregion Popovers

    //region Popover Handlers

    private boolean toggleSearch() {
        // Visibility of the results popover decides whether this opens or closes the search.
        if (_searchPopoverView.getVisibility() != View.VISIBLE) {
            showSearch();
        } else {
            closeSearch();
        }
        return true;
    }

    private void closeSearch() {
        ((InputMethodManager)Application.context().getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(_searchControl.getWindowToken(), 0);
        _searchPopoverView.setVisibility(View.GONE);
        _searchToolbar.setVisibility(View.GONE);
    }

    private void showSearch() {
        // The contents drawer is closed first; the search toolbar copies the main toolbar's
        // colours.
        hideTableOfContents(true);
        if (_addToLayout != null) {
            _addToLayout.setVisibility(View.GONE);
        }

        _searchToolbar.setBackgroundColor(toolbar().backgroundColor());
        _searchToolbar.setTintColor(toolbar().tintColor());
        _searchToolbar.setVisibility(View.VISIBLE);

        // Relies on the search toolbar's third child being a LinearLayout whose first child is the
        // EditText; empty text focuses the field with results hidden, otherwise earlier results
        // are shown again.
        LinearLayout toolbarLayout = (LinearLayout) _searchToolbar.getChildAt(2);
        EditText editText = (EditText) toolbarLayout.getChildAt(0);
        if (editText == null || editText.getText() == null || editText.getText().length() == 0) {
            _searchToolbar.takeFocus();
            _searchPopoverView.setVisibility(View.GONE);
        } else {
            _searchToolbar.clearFocus();
            _searchPopoverView.setVisibility(View.VISIBLE);
            _searchPopoverView.bringToFront();
        }

        KGAnalyticsManager.sharedInstance().trackSearchOpened();
    }

    /**
     * Shows the results popover on top when a search query change arrives while it is hidden.
     */
    private void searchQueryChange() {
        if (_searchPopoverView.getVisibility() != View.VISIBLE) {
            _searchPopoverView.setVisibility(View.VISIBLE);
            _searchPopoverView.bringToFront();
        }
    }

    /**
     * Builds the menu for the page shown; with showActionSheet false the first entry, add or
     * remove, runs at once. The scrapbook and current document must exist whenever the page number
     * is in range.
     */
    boolean scrapbookPage(boolean showActionSheet) {
        CharSequence[] items;

        int matchingIndex = -1;
        int currentPageNumber = -1;

        if (pageControl() != null
            && pageControl().pageNumber() >= 0
            && pageControl().pageNumber() < pageControl().numberOfPages()) {
            currentPageNumber =
                    _currentDocument.dataSource().pageNumberForURL(pageControl().dataSource().urlForPageNumber(pageControl().pageNumber()));
            matchingIndex = appDelegate().scrapbook().indexForPageNumber(currentPageNumber, _currentDocument);
        }

        String scrapbookTitle = PPStringUtils.get(R.string.pugpig_scrapbooking_scrapbook);

        // A page that cannot be scrapbooked, or has no document page number, gets only the
        // "Scrapbook" entry, and a direct toggle then does nothing.
        if (currentPageNumber == -1 || !canScrapbookPage(pageControl().pageNumber())) {
            items = new CharSequence[]{scrapbookTitle};
        } else if (matchingIndex == -1) {
            items = new CharSequence[]{PPStringUtils.get(R.string.pugpig_scrapbooking_add), scrapbookTitle};

            if (!showActionSheet) {
                actionSheetClickedButtonAtIndex(items, 0);
            }
        } else {
            items = new CharSequence[]{PPStringUtils.get(R.string.pugpig_scrapbooking_remove), scrapbookTitle};

            if (!showActionSheet) {
                actionSheetClickedButtonAtIndex(items, 0);
            }
        }

        if (showActionSheet) {
            createActionSheet(items).show();
        }

        return true;
    }

    /**
     * Matches the clicked title against the localized add, remove and scrapbook titles; does
     * nothing when the page number is outside the page control's range.
     */
    void actionSheetClickedButtonAtIndex(CharSequence[] items, int buttonIndex) {
        if (this.pageControl() != null && pageControl().pageNumber() >= 0 && this.pageControl().pageNumber() < this.pageControl().numberOfPages()) {
            // Collects every orientation variant of the page, so adding or removing covers
            // landscape and portrait together.
            ArrayList<Integer> allPages = orientationRelatedPageNumbersForURL(pageControl().dataSource().urlForPageNumber(pageControl().pageNumber()),
                    ((DocumentExtendedDataSource) _currentDocument.dataSource()));

            String scrapbookTitle = PPStringUtils.get(R.string.pugpig_scrapbooking_scrapbook);
            String removeTitle = PPStringUtils.get(R.string.pugpig_scrapbooking_remove);
            String addTitle = PPStringUtils.get(R.string.pugpig_scrapbooking_add);

            String clickedTitle = items[buttonIndex].toString();

            if (clickedTitle.equals(removeTitle)) {
                ArrayList<Integer> scrapbookIndices = new ArrayList<>();

                for (Integer pageNumber : allPages) {
                    int scrapbookIndex = appDelegate().scrapbook().indexForPageNumber(pageNumber, _currentDocument);

                    if (scrapbookIndex != -1) {
                        scrapbookIndices.add(scrapbookIndex);
                    }
                }

                if (scrapbookIndices.size() > 0) {
                    // Indices are removed highest first so earlier removals do not shift those
                    // still pending; for example [2, 5] removes 5, then 2.
                    Collections.sort(scrapbookIndices, Collections.reverseOrder());
                    scrapbookRemoveItem(scrapbookIndices);
                }
            } else if (clickedTitle.equals(scrapbookTitle) && !pageNumberIsFree(pageControl().pageNumber())) {
                appDelegate().openScrapbook();
            } else if (clickedTitle.equals(addTitle)) {
                if (allPages.size() > 0) {
                    scrapbookAddItem(allPages);

                }
            } else {
                // Any other title, including "Scrapbook" for a free page, opens the scrapbook.
                appDelegate().openScrapbook();
            }
        }
    }

    private void scrapbookAddItem(final ArrayList<Integer> pageNumberArray) {
        // The overlay shows for 0.5 seconds and the save is queued 0.01 seconds later through the
        // "saveScrapbookPages" selector, so the overlay appears before the work starts.
        showNoticeOverlay(PPStringUtils.get(R.string.pugpig_label_scrapbook_saving), 0.5f);

        Dispatch.performSelectorAfterDelay(this, "saveScrapbookPages",
                pageNumberArray, 0.01f);
    }

    private void scrapbookRemoveItem(final ArrayList<Integer> scrapbookIndexArray) {
        String message = PPStringUtils.get(R.string.pugpig_label_scrapbook_removing);

        // With an empty removing message no overlay is shown, but the removal still runs.
        if (!PPStringUtils.isNullOrEmpty(message)) {
            showNoticeOverlay(message, 0.5f);
        }

        Dispatch.performSelectorAfterDelay(this, "unsaveScrapbookPages",
                scrapbookIndexArray, 0.01f);
    }

    private void saveScrapbookPages(ArrayList<Integer> pageNumberArray) {
        // On any exception the toggle returns to "add" and the error is logged; pages added before
        // the failure stay in the scrapbook.
        try {
            for(Integer pageNumber : pageNumberArray) {
                appDelegate().scrapbook().addPageNumber(pageNumber, currentDocument());
            }
            KGAnalyticsManager.sharedInstance().trackAddToScrapbook(appDelegate().scrapbook());
            scrapbookToggleShowRemove();
        } catch (Exception e) {
            scrapbookToggleShowAdd();
            PPLog.Log("Failed to add page to scrapbook! (%s)", e.getMessage());
        }
    }

    private void unsaveScrapbookPages(ArrayList<Integer> scrapbookIndexArray) {
        // Relies on the indices arriving in descending order from actionSheetClickedButtonAtIndex.
        for (Integer scrapbookIndex: scrapbookIndexArray) {
            appDelegate().scrapbook().removePageAtIndex(scrapbookIndex);
        }

        KGAnalyticsManager.sharedInstance().trackRemoveFromScrapbook(appDelegate().scrapbook());

        scrapbookToggleShowAdd();
    }


    /**
     * Puts both scrapbook icons in the unselected state and labels the direct toggle "add"; the
     * menu icon keeps its text.
     */
    private void scrapbookToggleShowAdd() {
        if (toolbar() != null) {
            setScrapbookToggleState(false, "scrapbooktoggle", null);
            setScrapbookToggleState(false, "scrapbookdirecttoggle",
                    PPStringUtils.get(R.string.pugpig_scrapbooking_add));

        }
    }

    private void scrapbookToggleShowRemove() {
        if (toolbar() != null) {
            setScrapbookToggleState(true, "scrapbooktoggle", null);
            setScrapbookToggleState(true, "scrapbookdirecttoggle",
                    PPStringUtils.get(R.string.pugpig_scrapbooking_remove));

        }
    }

    /**
     * Text is changed only when given, so a null text leaves the icon's label as it is.
     */
    private void setScrapbookToggleState(boolean showRemoved, String action, String text) {
        toolbar().setIconSelectedState(action, showRemoved);

        if (text != null) {
            toolbar().setIconText(action, text);
        }
    }

    /**
     * Builds a share manager for the page shown; an image relation from the data source is
     * attached in preference to a screenshot, and the screenshot is used only when the data source
     * asks for one.
     */
    private boolean showSharingActionSheet() {
        if (_addToLayout != null) {
            _addToLayout.setVisibility(View.GONE);
        }

        int currentPageNumber = pageControl().pageNumber();
        String shareMarkup = PPDataSourceUtils.shareImageRelationForPageNumber(pageControl.dataSource(), currentPageNumber);

        boolean attachScreenshot = shareMarkup == null
                && PPDataSourceUtils.shareScreenshotForPageNumber(pageControl().dataSource(), currentPageNumber);
        int messageLocKey = R.string.pugpig_sharing_email_bodyformat;

        // When the page provides a share URL, the email body uses the format that includes it.
        if (PPDataSourceUtils.shareURLForPageNumber(pageControl().dataSource(), currentPageNumber)) {
            messageLocKey = R.string.pugpig_sharing_email_bodyformat_with_shareurl;
        }

        EmailSharing emailSharing = new EmailSharing(pageControl().innerPagedDocControlEx());
        FacebookSharing facebookSharing = new FacebookSharing(pageControl().innerPagedDocControlEx());
        TwitterSharing twitterSharing = new TwitterSharing(pageControl().innerPagedDocControlEx());
        GenericSharing genericSharing = new GenericSharing(pageControl().innerPagedDocControlEx());
        ShareManager manager = new ShareManager("Share via");

        emailSharing.setSubjectFormat(PPStringUtils.get(R.string.pugpig_sharing_email_subjectformat));
        emailSharing.setBodyFormat(PPStringUtils.get(messageLocKey));
        twitterSharing.setTweetFormat(PPStringUtils.get(R.string.pugpig_sharing_twitter_tweetformat));
        genericSharing.setSubjectFormat(PPStringUtils.get(R.string.pugpig_sharing_generic_subjectformat));
        genericSharing.setTextFormat(PPStringUtils.get(R.string.pugpig_sharing_generic_textformat));

        if (shareMarkup != null) {
            manager.attachImageLinkWithRelation(shareMarkup);
        } else {
            manager.setAttachSnapshot(attachScreenshot);
        }

        // Services are added in this order, which is the order the share manager receives them.
        manager.addSharingService(facebookSharing);
        manager.addSharingService(twitterSharing);
        manager.addSharingService(emailSharing);
        manager.addSharingService(genericSharing);

        manager.share();


        KGAnalyticsManager.sharedInstance().trackShareOpened();

        return true;
    }

    private boolean updateCurrentDocument() {
        // Asks for the current document again as a user request; the toolbar's update icon is
        // offered only in state 1.
        PPDocumentUtils.purchase(_currentDocument, PPDocumentUtils.RequestedBy.User);

        return true;
    }

    private void archiveCurrentDocument() {
        // Clears the reading document, tears down the audio player and closes search before
        // archiving, then recomputes which icons are valid.
        DocumentManager.sharedManager().setCurrentlyReadingDocument(null);

        destroySoundPlayerControl();
        closeSearch();

        PPDocumentUtils.archive(currentDocument());

        refreshToolbarIcons();
    }

    private boolean promptToArchiveCurrentDocument() {
        // Passes _archiveAction so a confirmed archive runs the same path as the actions view.
        return PPDocumentUtils.confirmArchive(_currentDocument, _archiveAction) != null;
    }

    /**
     * Null outside spread mode; for example activeOrientation 1 gives "landscape".
     */
    protected String spreadOrientation() {
        return spreadMode ? stringFromOrientation(activeOrientation) : null;
    }

    boolean goToPageForUniqueToken(PPUniquePageToken token, boolean animated) {
        return pageControl().goToPageForUniqueToken(token, animated);
    }

    /**
     * Restyles the toolbar for the page shown, then refreshes icon states and the audio icon.
     */
    private void updateToolbar() {
        if (pageControl() != null) {
            updateToolbarForPageNumber(pageControl().pageNumber());
        }

        refreshToolbarIconStates();
        updateAudioIcon();
    }

    /**
     * Opens the contents half a second later through a Handler on the current thread;
     * hideTableOfContents still keeps it closed for documents that are not downloaded.
     */
    private void autoOpenTableOfContents() {
        if (shouldAutomaticallyOpenTOC) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideTableOfContents(false);
                }
            }, 500);
        }
    }

    boolean showAllPanesForDocument(Document document) {
        // Case-insensitive: "Horizontal" or "HORIZONTAL" give true; document must not be null.
        String paneString = document.categoryWithScheme("http://schema.pugpig.com/pane_model");
        return paneString != null &&
                paneString.toUpperCase(Locale.ROOT).equals("HORIZONTAL");
    }

    //endregion Popover Handlers

    //region JavaScript Command Handling

    @Override
    public void documentDidExecuteCommand(PagedDocControl pagedDocControl, URL url) {
        // Dispatches on the command URL's host: image click, analytics event, product list, app
        // routing, and finally the JavaScript bridge.
        String host = url.getHost();

        if (host.equals("onImageClick")) {
            String path = url.getPath();

            // The path without its leading slash is handed to the image viewer's launcher.
            ViewLauncher launcher = ViewLauncher.launcherForClass(ImageViewController.class, pagedDocControl,
                    path.substring(1));

            launcher.onInit(new RunnableWith<ViewController>() {
                @Override
                public void run(ViewController subject) {
                    ImageViewController vc = (ImageViewController) subject;
                    PPTheme.currentTheme().styleFullscreenImageView(vc);
                    vc.init();

                    // Analytics gets the last path component of the viewer's current page URL, or
                    // "?" when the page is out of range or has no URL.
                    String srcImage = "?";

                    if (vc.pageNumber() < vc.numberOfPages()) {
                        URL pageURL = vc.urlForPageNumber(vc.pageNumber());
                        if (pageURL != null) {
                            srcImage = URLUtils.URLLastPathComponent(pageURL);
                        }
                    }
                    KGAnalyticsManager.sharedInstance().trackFullScreenImage(srcImage);
                }
            });
            presentViewController(launcher);
        } else if (host.equals("trackAnalyticsEvent")) {
            KGAnalyticsManager.sharedInstance().trackCustomHTMLInteraction(url.getQuery());
        } else if (host.equalsIgnoreCase("browseproductlist")) {
            // The product list opens only for a document in state 5, after its products are
            // refreshed, and only when the document has a product URL.
            if (this.currentDocument().state() == 5) {
                refreshProducts();
                URL productURL = ShoppingViewController.productURLFromDocument(this.currentDocument());

                if (productURL != null) {
                    presentViewController(
                            ViewLauncher.launcherForClass(
                            ShoppingViewController.class,
                            this.currentDocument(), productURL, url
                    ));
                }
            }
        } else if (!appDelegate().routeInternalAppURL(url)) {
            JavascriptBridge.sharedBridge().didExecuteCommand(pagedDocControl, url);
        }
    }

    @Override
    public boolean documentDidClickLink(PagedDocControl pagedDocControl, URL anURLObject) {
        // Returning false leaves every link click unhandled here.
        return false;
    }

    /**
     * Only records the web view; called by name through the inner page control's control event.
     */
    private void setObserversOnWebview(WebView webView) {
        setCurrentWebview(webView);
    }

    @Override
    public boolean promoSlotDidClickLink(PromoSlot promoSlot, URL anURLObject) {
        return appDelegate().promoSlotClick(promoSlot);
    }

    @Override
    public void promoSlotDidExecuteCommand(PromoSlot promoSlot, URL anURLObject) {
        appDelegate().promoSlotExecute(promoSlot);
    }

    @Override
    public void promoSlotsChanged() {
        // Picks the "tocHero" promo for the reading document: a filtered promo that matches wins
        // at once, while unfiltered ones keep being overwritten, so with [A, B] unfiltered B wins
        // and with [A unfiltered, F matching] F wins; null when none qualify or nothing is being
        // read.
        ArrayList<PromoSlot> promoSlots =
                PromoSlotsManager.sharedInstance().promosWithPlacement("tocHero");

        Document currentlyReadingDocument = DocumentManager.sharedManager().currentlyReadingDocument();
        PromoSlot activePromo = null;

        if (promoSlots != null && currentlyReadingDocument != null) {
            for(PromoSlot promoSlot : promoSlots) {
                if (!PromoSlotsManager.sharedInstance().shouldShowPromo(promoSlot)) {
                    continue;
                }

                if (promoSlot.filterKeys() != null) {
                    if (PromoSlotsManager.sharedInstance().shouldShowFilteredPromoForDocument(promoSlot, currentlyReadingDocument)) {
                        activePromo = promoSlot;
                        break;
                    }
                } else {
                    activePromo = promoSlot;
                }
            }
        }

        // A null promo is passed through too, so the contents container drops any earlier one.
        tableOfContentsContainer().setPromoSlot(activePromo);
    }

    void refreshProducts() {
        // Products refresh only for a document in state 5.
        if (_currentDocument != null && _currentDocument.state() == 5) {
            ShoppingViewController.refreshProductsForDocument(_currentDocument);
        }
    }

    //endregion JavaScript Command Handling

    //region Utilities

    protected ArrayList<Integer> orientationRelatedPageNumbersForURL(URL url, DocumentExtendedDataSource dataSource) {
        // Starts the walk with an empty visited set and returns the page numbers in descending
        // order.
        ArrayList<Integer> relatedNumbersArray = orientationRelatedPageNumbersForURL(url, dataSource, new HashSet<URL>());
        Collections.sort(relatedNumbersArray, Collections.reverseOrder());

        return relatedNumbersArray;
    }

    /**
     * Returns the page for url plus, in spread mode, every page reachable through landscape and
     * portrait alternate links; links are marked visited before the recursion, so cycles end. For
     * example A linking to B and B back to A gives A and B once each; an unknown URL gives an
     * empty list.
     */
    protected ArrayList<Integer> orientationRelatedPageNumbersForURL(URL url, DocumentExtendedDataSource dataSource, Set<URL> visitedPageLinks) {
        ArrayList<Integer> relatedNumbersArray = new ArrayList<>();

        visitedPageLinks.add(url);

        int currentPageNumber = dataSource.pageNumberForURL(url);

        if (currentPageNumber != -1) {
            relatedNumbersArray.add(currentPageNumber);

            if (spreadMode) {
                ArrayList<URL> filteredLinkedPagesArray = new ArrayList<>();

                ArrayList<URL> linkedPagesForLandscapeArray = dataSource.linksForPageNumber(currentPageNumber, "alternate/landscape");
                if (linkedPagesForLandscapeArray != null) {
                    for (URL linkURL : linkedPagesForLandscapeArray) {
                        if (!visitedPageLinks.contains(linkURL)) {
                            filteredLinkedPagesArray.add(linkURL);
                        }
                    }

                    visitedPageLinks.addAll(linkedPagesForLandscapeArray);
                }

                ArrayList<URL> linkedPagesForPortraitArray = dataSource.linksForPageNumber(currentPageNumber, "alternate/portrait");
                if (linkedPagesForPortraitArray != null) {
                    for (URL linkURL : linkedPagesForPortraitArray) {
                        if (!visitedPageLinks.contains(linkURL)) {
                            filteredLinkedPagesArray.add(linkURL);
                        }
                    }

                    visitedPageLinks.addAll(linkedPagesForPortraitArray);
                }

                for (URL linkURL : filteredLinkedPagesArray) {
                    relatedNumbersArray.addAll(orientationRelatedPageNumbersForURL(linkURL, dataSource, visitedPageLinks));
                }
            }
        }

        return relatedNumbersArray;
    }

    /**
     * Applies the page's first "header_style" property: hiding, contents icon, logo, title and
     * background colour.
     */
    private void updateToolbarForPageNumber(int pageNumber) {
        DocumentExtendedDataSource dataSource = pageControl().dataSource() instanceof DocumentExtendedDataSource
                ? (DocumentExtendedDataSource) pageControl().dataSource() : null;
        Dictionary headerStyle = null;

        if (dataSource != null) {
            ArrayList<String> valueArray = null;

            if (pageNumber > -1 && pageNumber < dataSource.numberOfPages()) {
                valueArray = dataSource.propertiesForPageNumber(pageNumber, "http://schema.pugpig.com/header_style");
            }

            if (valueArray != null && valueArray.size() > 0) {
                headerStyle = PPStringUtils.dictionaryFromPugpigPropertyString(valueArray.get(0));
            }

            boolean disableTOC = headerStyle != null && headerStyle.objectForKey("hide_toc") != null;

            if (toolbar() != null) {
                // A "none" display hides the toolbar, and hiddenToolbarForPage records it only if
                // the toolbar was not already hidden, so a later page without "none" reshows only
                // what this hid.
                if (headerStyle != null && "none".equalsIgnoreCase((String) headerStyle.objectForKey("display"))) {
                    hiddenToolbarForPage = !toolbarIsHidden;
                    hideToolbar(true, true);
                } else if (hiddenToolbarForPage) {
                    hiddenToolbarForPage = false;
                    showToolbar(true, true);
                }

                // "hide_toc" removes the navigation icon, and a page without it restores the
                // contents icon only when none is set.
                if (disableTOC && toolbar().getNavigationIcon() != null) {
                    toolbar().setNavigationIcon((String) null);
                } else if (!disableTOC && toolbar().getNavigationIcon() == null) {
                    toolbar().setNavigationIcon("tableofcontents");
                }
            }
        }

        int backgroundColor = _defaultToolbarColor;
        int logoResource = defaultToolbarLogoResource;
        String title = PPStringUtils.get(R.string.pugpig_title_toolbar);
        // An empty localized title is treated as no title, so the section name can take its place.
        if (TextUtils.isEmpty(title)) {
            title = null;
        }

        String displayType = null;
        if (headerStyle != null) {
            displayType = (String) headerStyle.objectForKey("display");
        }

        if (displayType != null) {
            String lowerDisplayType = displayType.toLowerCase(Locale.getDefault());
            // "image(name)" keeps the name's case, replaces characters other than letters, digits,
            // underscore and dot with "_", drops the extension and asks the theme; for example
            // "image(Top Logo.png)" gives "Top_Logo".
            if (lowerDisplayType.startsWith("image(") && lowerDisplayType.endsWith(")")) {
                String name = displayType.substring(6, lowerDisplayType.length() - 1);
                name = name.replaceAll("[^a-zA-Z0-9_\\.]", "_");
                logoResource = PPTheme.currentTheme().imageForResourceName(PPStringUtils.stringByRemovingFileExtension(name));
            } else if (lowerDisplayType.equals("image")) {
                if (logoResource == 0) {
                    logoResource = R.drawable.logo;
                }
            } else if (lowerDisplayType.equals("section")) {
                title = null;
            } else if (lowerDisplayType.equals("title")) {
                title = dataSource.titleForPageNumber(pageNumber);
            } else if (lowerDisplayType.startsWith("text(") && lowerDisplayType.endsWith(")")) {
                title = displayType.substring(5, lowerDisplayType.length() - 1);
            }
        }

        // With no title chosen, the page's section name is used when the page is in range.
        if (title == null && dataSource != null && pageNumber > -1 && pageNumber < dataSource.numberOfPages()) {
            title = dataSource.sectionForPageNumber(pageNumber);
        }

        // A positive logo resource wins over any title.
        if (logoResource > 0) {
            toolbar().setLogo(logoResource);
            toolbar().setTitle(null);
        } else {
            toolbar().setLogo(0);
            toolbar().setTitle(title);
        }

        String bgColorString = null;
        if (headerStyle != null) {
            bgColorString = (String) headerStyle.objectForKey("backgroundcolor");
        }

        // NO_COLOR_PROVIDED means "no colour given", so the default toolbar colour is kept
        int localColor = PPColorUtils.NO_COLOR_PROVIDED;

        if (bgColorString != null) {
            localColor = PPColorUtils.colorFromString(bgColorString);
        }

        // For example a style without "backgroundcolor" keeps _defaultToolbarColor.
        backgroundColor = localColor == PPColorUtils.NO_COLOR_PROVIDED ? backgroundColor : localColor;

        // The colour is set only when it differs, avoiding a redraw on every page.
        if(toolbar().backgroundColor() != backgroundColor) {
            toolbar().setBackgroundColor(backgroundColor);
        }
    }

    /**
     * Called by name after a scroll: a visible paywall or an AutoTop page at the top shows the
     * toolbar, and overscroll past -36 dp hides it.
     */
    private void updateToolbarForScrollChange(Float scrollDelta) {
        WebView localWebView = currentWebview();

        if (_paywall != null && _paywall.getVisibility() == View.VISIBLE) {
            hideToolbar(false, true);
        } else if (localWebView != null) {
            PPToolbarVisibility toolbarVisibility = PPConfig.sharedConfig().toolbarVisibility();

            if (toolbarVisibility == PPToolbarVisibility.AutoTop && localWebView.getScrollY() <= 0) {
                hideToolbar(false, true);
            } else if (localWebView.getScrollY() < PPTheme.currentTheme().scaleToDisplayDensity(-36.0f)) {
                hideToolbar(true, true);
            } else {
                // Otherwise the delta decides, with a threshold doubled for Auto pages at the top;
                // for example at density 2 a delta of 3 hides (greater than 2), while -15 does
                // nothing (not below -20).
                float minimumScrollDelta = 1.0f;

                if (toolbarVisibility == PPToolbarVisibility.Auto && localWebView.getScrollY() <= 0) {
                    minimumScrollDelta = 2.0f;
                }

                if (scrollDelta > PPTheme.currentTheme().scaleToDisplayDensity(1.0f) * minimumScrollDelta) {
                    hideToolbar(true, true);
                } else if (scrollDelta < minimumScrollDelta * PPTheme.currentTheme().scaleToDisplayDensity(-10.0f)) {
                    hideToolbar(false, true);
                }
            }
        }
    }

    private void showToolbar(boolean shown, boolean animated) {
        hideToolbar(!shown, animated);
    }

    /**
     * A no-op when the toolbar is already in the requested state; the flag is set before animating
     * so repeated calls and the listener see the new state.
     */
    void hideToolbar(boolean hidden, boolean animated) {
        if (toolbar() != null) {
            if (hidden == toolbarIsHidden) {
                return;
            }

            toolbarIsHidden = hidden;

            if (animated) {
                // Slides the toolbar up by its height; it becomes GONE at the end only if still
                // hidden by then, because a later show may have reversed it.
                final float toY = hidden ? -toolbar().getHeight() : 0;
                toolbar().animate().translationY(toY).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        if (toolbarIsHidden && toolbar() != null) {
                            toolbar().setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        if (!toolbarIsHidden && toolbar() != null) {
                            toolbar().setVisibility(View.VISIBLE);
                        }
                    }
                });

                // System bars stay visible unless the page is full-page with the toolbar hidden;
                // the non-animated path leaves them unchanged.
                PPWindowUtils.showSystemBars(!pageControl().isFullPageMode() || !toolbarIsHidden);
            } else if (toolbar() != null) {
                if (!toolbarIsHidden) {
                    toolbar().setTranslationY(0);
                    toolbar().setVisibility(View.VISIBLE);
                } else {
                    toolbar().setTranslationY(-toolbar().getHeight());
                    toolbar().setVisibility(View.GONE);
                }
            }
        }
    }

    private boolean toggleTableOfContents() {
        // Ignored while the page control is between pages; passing the open state closes an open
        // drawer and opens a closed one.
        if (isPageControlNotScrolling()) {
            hideTableOfContents(tableOfContentsIsOpen());
        }
        return true;
    }

    private boolean toggleTableOfContentsEdit() {
        // Flips the provider's edit mode and mirrors it on the reorder icon.
        if (tableOfContentsProvider() != null) {
            boolean isEditing = !tableOfContentsProvider().editMode();
            tableOfContentsProvider().setEditMode(isEditing);
            if (_tableOfContentsToolbar != null) {
                _tableOfContentsToolbar.setIconSelectedState("reorder", isEditing);
            }
        }


        return true;
    }

    private boolean toggleThumbnailView() {
        // Ignored mid-scroll; with page zooming it flips full-page mode, otherwise it animates the
        // thumbnail strip in or out.
        if (isPageControlNotScrolling()) {
            if (canZoomPages) {
                pageControl().setFullPageMode(!pageControl().isFullPageMode(), true);
            } else {
                boolean hiddenState = _thumbnailControl.getVisibility() == View.VISIBLE;

                Animation.setHidden(_thumbnailControl, hiddenState, 24, 0.5f);
                _thumbnailControl.setHidden(hiddenState);
            }
            wasFullMode = !wasFullMode;
        }
        return true;
    }

    public boolean tableOfContentsIsOpen() {
        // Contents container must already be set, as it is from viewDidLoad on.
        return _drawerContainer.isDrawerOpen(tableOfContentsContainer());
    }

    public void hideTableOfContents(boolean hidden) {
        final PPTableOfContentsContainer containerView = tableOfContentsContainer();
        boolean tocIsClosed = !tableOfContentsIsOpen();

        // A document that is not downloaded forces the drawer closed; the drawer is touched only
        // when the requested state differs from the current one.
        boolean docIsDownloaded = currentDocumentIsDownloaded();

        if (!docIsDownloaded) {
            hidden = true;
        }

        if (hidden != tocIsClosed) {
            if (hidden) {
                _drawerContainer.closeDrawer(containerView);
            } else {
                // The selection is moved to the page shown before the drawer opens.
                tableOfContentsProvider().updateContentsSelectionForPageWithToken(pageControl.uniqueTokenForCurrentPage());
                _drawerContainer.openDrawer(containerView);
            }
        }
    }

    private boolean toggleAudioPlayer() {
        // _audioPopoverView must exist, which initSoundPlayerControl ensures in viewDidLoad.
        if (_audioPopoverView.getVisibility() != View.VISIBLE) {
            showAudioPlayer();
        } else {
            closeAudioPlayer();
        }

        return true;
    }

    private void closeAudioPlayer() {
        // Null checks let this run from destroySoundPlayerControl before the player or toolbar
        // exist.
        if (_audioPopoverView != null) {
            _audioPopoverView.setVisibility(View.GONE);
        }

        if (_soundsToolbar != null) {
            _soundsToolbar.setVisibility(View.GONE);
        }
    }

    private void showAudioPlayer() {
        if (_addToLayout != null) {
            _addToLayout.setVisibility(View.GONE);
        }
        // The sounds toolbar copies the main toolbar's colours before it is shown with the popover
        // on top.
        _soundsToolbar.setBackgroundColor(toolbar().backgroundColor());
        _soundsToolbar.setTintColor(toolbar().tintColor());
        _soundsToolbar.resetIcons();
        _soundsToolbar.setVisibility(View.VISIBLE);

        _audioPopoverView.setVisibility(View.VISIBLE);
        _audioPopoverView.bringToFront();

        KGAnalyticsManager.sharedInstance().trackSoundPlayerOpened();
    }

    int trackedPageShuffleGap;
    URL trackedShuffleUrl;

    private void initSoundPlayerControl() {
        // Builds the player only when none exists, observes its "playing" key and wraps it in a
        // popover closed through the "closeAudioPlayer" selector.
        if (_audioControl == null) {
            _audioControl = new SoundPlayerControl(getContext());
            _audioControl.initWithPageControl(pageControl().innerPagedDocControlEx());
            _audioControl.setPermissionsProvider(this);
            _audioControl.setMinRowHeight((int) PPTheme.currentTheme().scaleToDisplayDensity(50.0f));
            _audioControl.setShowMediaButtons(false);
            _audioControl.addObserver(this, "playing", 3, null);

            PPTheme.currentTheme().styleSoundPlayer(_audioControl, themePrefix);

            _audioPopoverView = createPopover(_audioControl, "closeAudioPlayer");
            containerView().addView(_audioPopoverView, new FrameLayout.LayoutParams(-1,-1, Gravity.END));

            _audioPopoverView.setVisibility(View.GONE);
        }

    }

    private PPToolbar toolbar() {
        return _toolbar;
    }

    private void setToolbar(PPToolbar toolbar) {
        _toolbar = toolbar;
    }

    private PPTableOfContentsContainer tableOfContentsContainer() {
        return _tableOfContentsContainer;
    }

    private void setTableOfContentsContainer(PPTableOfContentsContainer container) {
        _tableOfContentsContainer = container;

        // Consumes every touch on the container
        _tableOfContentsContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == event.getAction() + 1) {
                    v.performClick();
                }
                return true;
            }
        });
    }

    protected PPAbstractTableOfContentsProvider tableOfContentsProvider() {
        // Valid only after viewDidLoad has set the container; null when no provider has been
        // built.
        return tableOfContentsContainer().tableOfContentsProvider();
    }

    PPDocumentActionsView documentActionsView() {
        return _documentActionsView;
    }

    private void setDocumentActionsView(PPDocumentActionsView documentActionsView) {
        _documentActionsView = documentActionsView;
    }

    FrameLayout containerView() {
        return _containerView;
    }

    private void setContainerView(FrameLayout containerView) {
        _containerView = containerView;
    }

    PPPagedDocControl pageControl() {
        return pageControl;
    }

    private void setPageControl(PPPagedDocControl aPageControl) {
        // The previous control's memory is released before the field is replaced, including on
        // setPageControl(null).
        if (pageControl != null) {
            pageControl.releaseMemory();
        }

        pageControl = aPageControl;
    }

    PagedDocThumbnailControl thumbnailControl() {
        return _thumbnailControl;
    }

    ImageView backgroundImage() {
        return _backgroundImage;
    }

    private void setBackgroundImage(ImageView backgroundImage) {
        _backgroundImage = backgroundImage;
    }

    AppDelegate appDelegate() {
        return _appDelegate;
    }

    void setAppDelegate(AppDelegate appDelegate) {
        _appDelegate = appDelegate;
    }

    SearchControl searchControl() {
        return _searchControl;
    }

    RelativeLayout searchPopoverView() {
        return _searchPopoverView;
    }

    void searchSelectionChanged() {
        // An empty-result entry is reported to analytics and highlighted on the page shown; any
        // other result first moves to its page through a token from the search data source.
        if (_searchControl.currentResult() != null) {
            if (_searchControl.currentResult().isEmptyResult()) {
                KGAnalyticsManager.sharedInstance().trackSearchPerformed(_searchControl);
                if (_searchControl.currentResult().highlightResultInDocument(pageControl().innerPagedDocControlEx())) {
                    // marks are added as a page loads: the page shown loads again
                    pageControl().innerPagedDocControlEx().refreshPageNumber(pageControl().pageNumber(), 1);
                }
            } else {
                PPUniquePageToken token =
                        PPUniquePageToken.uniquePageTokenForPageNumber(_searchControl.currentResult().pageNumber(),
                                _searchControl.dataSource());
                // Highlighting happens only after a successful move, and on phones the search
                // closes so the page is visible.
                boolean success = goToPageForUniqueToken(token, true);

                if (success) {
                    if (_searchControl.currentResult().highlightResultInDocument(pageControl().innerPagedDocControlEx())) {
                        pageControl().innerPagedDocControlEx().refreshPageNumber(pageControl().pageNumber(), 1);
                    }
                    if (PPTheme.isPhone()) {
                        closeSearch();
                    }
                }
            }
        }
    }

    private void showNoticeOverlay(String noticeText, float length) {
        // The overlay is reused, detached if still attached, centred at 300 by 60 density-scaled
        // units and removed after length seconds; for example a 1080 wide view at density 2 puts a
        // 600 wide overlay at x 240.
        PPTheme theme = PPTheme.currentTheme();

        View noticeOverlay = buildNoticeOverlay(noticeText);

        if (noticeOverlay.getParent() != null) {
            PPViewUtils.removeFromSuperView(noticeOverlay);
        }

        float noticeWidth = theme.scaleToDisplayDensity(300.0f);
        float noticeHeight = theme.scaleToDisplayDensity(60.0f);

        Rect noticeFrame = new Rect(0.5f * (view().getWidth() - noticeWidth),
                0.5f * (view().getHeight() - noticeHeight),
                noticeWidth, noticeHeight);

        PPViewUtils.addSubview(view(), noticeOverlay, noticeFrame, 45);

        Dispatch.performSelectorAfterDelay(this, "hideNoticeOverlay", null, length);
    }

    private View buildNoticeOverlay(String noticeText) {
        // Built once on first use; later calls only change the text of its first child label.
        Rect contentRect = new Rect(0, 0, view().getWidth(), view().getHeight());

        if (noticeOverlay == null) {
            noticeOverlay = new RelativeLayout(getContext());
            PPViewUtils.setViewFrame(noticeOverlay, contentRect);

            noticeOverlay.setBackgroundColor(Color.argb(153, 0, 0, 0));

            Label label = PPTheme.currentTheme().labelWithName("Document.ScrapbookOverlay", 22.0f, Color.BLACK);

            label.setGravity(Gravity.CENTER);

            PPViewUtils.setViewFrame(label, contentRect);

            label.setTextColor(Color.WHITE);

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
            label.setLayoutParams(layoutParams);

            ((ViewGroup) noticeOverlay).addView(label, layoutParams);
        }

        ((Label) ((ViewGroup) noticeOverlay).getChildAt(0)).setText(noticeText);

        noticeOverlay.requestLayout();

        return noticeOverlay;
    }

    /**
     * Single overlay reused by every notice.
     */
    private View noticeOverlay = null;

    private void hideNoticeOverlay() {
        // Removes the overlay from whatever parent holds it; it stays cached for the next notice.
        if (noticeOverlay != null) {
            ViewGroup parent = (ViewGroup) noticeOverlay.getParent();

            if (parent != null) {
                parent.removeView(noticeOverlay);
            }
        }
    }

    @Override
    public void selectPageWithToken(PPUniquePageToken uniquePageToken) {
        // A contents tap moves to the page and closes the drawer; null tokens or a missing data
        // source are ignored.
        if (uniquePageToken != null && pageControl() != null && pageControl().dataSource() != null) {
            KGAnalyticsManager.sharedInstance().trackTableOfContentsItemClicked();
            goToPageForUniqueToken(uniquePageToken, true);
            hideTableOfContents(true);
        }
    }

    private void destroySoundPlayerControl() {
        // Stops playback, unhooks the "playing" observer and releases the player; the field is
        // cleared so initSoundPlayerControl can build a new one.
        closeAudioPlayer();
        if (_audioControl != null) {
            _audioControl.setPlaying(false);
            _audioControl.removeObserver(this, "playing");
            _audioControl.release();
            _audioControl = null;
        }
    }

    private boolean isPageAtTop() {
        // With no web view recorded, the page counts as at the top.
        return currentWebview() == null || currentWebview().getScrollY() <= 0;
    }

    private boolean isPageControlNotScrolling() {
        // The pane number must be within 1e-5 of a whole number; for example 3.0 counts as settled
        // and 2.5 as scrolling.
        float fractionalPageNumber = pageControl().fractionalPaneNumber();

        float diff = fractionalPageNumber - Math.round(fractionalPageNumber);

        return Math.abs(diff) <= 1.0e-5f;
    }

    //endregion Utilities

    //region Event Handling

    private void updateFontSize() {
        // Reads the stored size and applies it only when it differs from the page control's.
        UserDefaults userDefaults = new UserDefaults();
        float fontSize = userDefaults.floatForKey("fontSize");

        if (fontSize != pageControl().fontSize()) {
            pageControl().setFontSize(fontSize);
        }
    }

    private void nightModeChange() {
        // Acts only on a real change: swaps the night-mode body class and recolours the page.
        UserDefaults userDefaults = new UserDefaults();

        boolean nightModeEnabled = userDefaults.boolForKey("KGNightMode");

        if (nightModeEnabled != _nightModeEnabled) {
            _nightModeEnabled = nightModeEnabled;

            if (_nightModeEnabled) {
                pageControl().addBodyClass("pp-is-nightmode");
            } else {
                pageControl().removeBodyClass("pp-is-nightmode");
            }

            updatePageControlColour();
        }
    }

    protected void updatePageControlColour() {
        // For example prefix "Document" gives "Document.Page.DarkBackgroundColor" at night and
        // "Document.Page.BackgroundColor" by day, with white when the theme lacks the key.
        String colorKey = PPStringUtils.machineFormat("%s.Page.%sBackgroundColor", themePrefix, _nightModeEnabled ? "Dark" : "");

        pageControl.setBackgroundColor(PPTheme.currentTheme().colorForKey(colorKey, Color.WHITE));
    }

    void returnToThumbnailView() {
        // Without page zooming, or when not in full-page mode, it goes to the picker; otherwise,
        // once scrolling has settled, it closes the contents and leaves full-page mode.
        if (!canZoomPages || !pageControl().isFullPageMode()) {
            returnToDocumentPicker();
        } else if (isPageControlNotScrolling()) {
            hideTableOfContents(true);
            pageControl().setFullPageMode(false, true);
        }
    }

    @Override
    public boolean hasHandledBackPress() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else if (_audioPopoverView != null && _audioPopoverView.getVisibility() == View.VISIBLE) {
            closeAudioPlayer();
        } else if (_searchPopoverView != null && _searchPopoverView.getVisibility() == View.VISIBLE) {
            closeSearch();

        } else if (this instanceof ScrapbookingViewController) {
            closeViewController();
        } else if (shouldAutomaticallyOpenTOC && !tableOfContentsIsOpen() &&
                pageControl() != null && pageControl().isFullPageMode()) {
            hideTableOfContents(false);
        } else if (hasPicker) {
            closeViewController();
        } else {
            appDelegate().closeApp();
        }

        return true;
    }

    void closeViewController() {
        // Subclasses can override how the view closes; here it returns to the picker.
        returnToDocumentPicker();
    }

    @Override
    public void didReceiveMemoryWarning() {
        super.didReceiveMemoryWarning();

        // Releases the page control's memory when the system is low.
        if(pageControl!=null) {
            pageControl.releaseMemory();
        }
    }

    //endregion Event Handling

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards permission results to PPPermissionUtils.
        PPPermissionUtils.permissionResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restoring state shows the splash screen.
        appDelegate().showSplashScreen();
    }

    @Override
    public void willRotateToInterfaceOrientation(int aOrientation) {
        super.willRotateToInterfaceOrientation(aOrientation);

        // Resizes the contents container for the system bars in the new orientation.
        PPWindowUtils.resizeContainerForSystemBars(tableOfContentsContainer(), aOrientation);
    }

    /**
     * Current toolbar state, set before any animation runs so hideToolbar can skip repeated
     * requests.
     */
    private boolean toolbarIsHidden = false;
    /**
     * True while a page's header style has hidden the toolbar; blocks scroll-driven updates and
     * keeps fullPageMode changes from showing it.
     */
    private boolean hiddenToolbarForPage = false;

}
