/*
 * Builds the storefront in viewDidLoad from theme keys: a grid or linear picker, a toolbar, and a
 * filter manager that is either a tab bar or a drawer menu. Documents flow from the filter
 * manager's current filter into the picker. Filter changes, document selection and catalogue
 * refreshes come back through private methods named by string. The chosen filter index is kept on
 * the app delegate, so it survives rebuilding the view.
 */
package com.altero.pugpig.products;

import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.altero.pugpig.app.AppCompatViewController;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.AbstractDocumentPicker;
import com.altero.pugpig.ui.DocumentGridPicker;
import com.altero.pugpig.ui.DocumentLinearPicker;
import com.altero.pugpig.ui.DocumentPickerDelegate;
import com.altero.pugpig.ui.Label;
import com.altero.pugpig.ui.PPDocumentPickerFilterManager;
import com.altero.pugpig.ui.PPFilterBar;
import com.altero.pugpig.ui.PPFiltersMenu;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPColorUtils;
import com.altero.pugpig.ui.toolbar.PPToolbar;
import com.altero.pugpig.ui.toolbar.PPToolbarDelegate;
import com.altero.pugpig.util.StringUtils;

/**
 * The storefront: the catalogue's editions in a picker, with filters. The theme chooses a grid
 * ("Picker.VerticalLayout", the default) or a carousel, and filters in a tab bar (the default) or
 * in a drawer menu.
 */
public class DocumentPickerViewController extends AppCompatViewController implements DocumentPickerDelegate, PPToolbarDelegate {

    private AbstractDocumentPicker documentPicker;
    /**
     * Either the PPFilterBar or the PPFiltersMenu, whichever viewDidLoad built; it supplies the
     * documents shown.
     */
    private PPDocumentPickerFilterManager filterManager;
    /**
     * Also used for the name labels' colour in documentPickerDidAddControlsForDocument.
     */
    private int backgroundColor;

    private AppDelegate appDelegate() {
        return (AppDelegate) Application.delegate();
    }

    @Override
    public void viewDidLoad() {
        PPTheme theme = PPTheme.currentTheme();
        theme.setOrientation(this, "Picker.LockOrientation");
        backgroundColor = theme.colorForKey("Picker.BackgroundColor");

        String blankErrorMessage = StringUtils.getLocalizedString("pugpig_label_no_documents", "There are no editions to show.");
        View pickerView;
        // A missing key gives the grid.
        if (theme.booleanForKey("Picker.VerticalLayout", true)) {
            DocumentGridPicker picker = new DocumentGridPicker(this);
            picker.setShouldShowDocumentName(true);
            picker.setBlankErrorMessage(blankErrorMessage);
            picker.setDelegate(this);
            documentPicker = picker;
            pickerView = picker;
        } else {
            DocumentLinearPicker picker = new DocumentLinearPicker(this);
            picker.setShouldShowDocumentName(true);
            // Only the linear picker puts the newest document first and snaps to cells.
            picker.setMostRecentDocumentFirst(true);
            picker.setShouldSnap(true);
            picker.setBlankErrorMessage(blankErrorMessage);
            picker.setDelegate(this);
            documentPicker = picker;
            pickerView = picker;
        }
        pickerView.setBackgroundColor(backgroundColor);
        // The action names a private method by string, so renaming documentSelected means changing
        // this string too.
        documentPicker.addActionForControlEvents(this, "documentSelected", 2);

        // A theme that gives the filters' toolbar a navigation icon keeps the filters in a drawer
        if (theme.stringForKey("Picker.Filters.Toolbar.NavigationIcon", "").length() > 0) {
            // PPFiltersMenu closes the drawer it finds by this id after a pick
            DrawerLayout drawerLayout = new DrawerLayout(this);
            drawerLayout.setId(R.id.drawer_layout);
            LinearLayout content = new LinearLayout(this);
            content.setOrientation(LinearLayout.VERTICAL);
            content.addView(toolbar(content));
            // Height 0 with weight 1 gives the picker whatever height the toolbar leaves.
            content.addView(pickerView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            drawerLayout.addView(content, new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            PPFiltersMenu filtersMenu = new PPFiltersMenu(this);
            // The menu is 280 dp wide and opens from the start edge.
            drawerLayout.addView(filtersMenu, new DrawerLayout.LayoutParams((int) PPTheme.dpToPixels(280), ViewGroup.LayoutParams.MATCH_PARENT, GravityCompat.START));
            filterManager = filtersMenu;
            setContentView(drawerLayout);
        } else {
            LinearLayout view = new LinearLayout(this);
            view.setOrientation(LinearLayout.VERTICAL);
            view.addView(toolbar(view));
            PPFilterBar filterBar = new PPFilterBar(this);
            view.addView(filterBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            view.addView(pickerView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            filterManager = filterBar;
            setContentView(view);
        }
        // filterChanged is also named by string.
        filterManager.addActionForControlEvents(this, "filterChanged", 2);

        // Paired with the removal in viewDidUnload.
        NotificationCenter.addObserver(this, "documentSetChanged", "PPDocumentSetChanged", null);

        // Filters must be added before the saved index is applied and before documents are read
        // through it.
        appDelegate().addFiltersToManager(filterManager);
        filterManager.setCurrentFilterIndex(appDelegate().docPickerFilterIndex());
        showDocuments();
    }

    // The storefront's toolbar ("Picker.Toolbar" in the theme) leads to the settings and account screens
    private PPToolbar toolbar(ViewGroup parent) {
        PPToolbar toolbar = (PPToolbar) getLayoutInflater().inflate(R.layout.picker_toolbar, parent, false);
        toolbar.setIconValidity("settings", true);
        toolbar.setIconValidity("account", true);
        toolbar.resetIcons();
        toolbar.setDelegate(this);
        return toolbar;
    }

    @Override
    public boolean handleIconClick(String iconName) {
        // Icons other than these return false.
        switch (iconName) {
            case "settings":
                return appDelegate().showSettings();
            case "account":
                return appDelegate().showAccount();
        }
        return false;
    }

    @Override
    public void viewWillAppear() {
        KGAnalyticsManager.sharedInstance().setScreenStorefront();
    }

    @Override
    public void viewDidUnload() {
        NotificationCenter.removeObserver(this, "PPDocumentSetChanged", null);
    }

    // The start screen stays below the storefront: back leaves the app, as it does from a reader
    // without a picker
    @Override
    public void onBackPressed() {
        appDelegate().closeApp();
    }

    // The catalogue has been refreshed: the filters follow the documents' groups, and the picker
    // adds and removes cells to match.
    private void documentSetChanged() {
        // Filters are rebuilt first, so showDocuments reads the current filter from the new set.
        appDelegate().addFiltersToManager(filterManager);
        showDocuments();
    }

    private void filterChanged() {
        // Saved on the delegate so a rebuilt storefront starts on this filter.
        appDelegate().setDocPickerFilterIndex(filterManager.currentFilterIndex());
        showDocuments();
    }

    private void showDocuments() {
        documentPicker.setDocuments(filterManager.documentsForFilterIndex(filterManager.currentFilterIndex()));
    }

    private void documentSelected() {
        appDelegate().openDocument(documentPicker.selectedDocument());
    }

    //-----------------------------------
    // <DocumentPickerDelegate>
    //-----------------------------------

    @Override
    public void documentPickerDidAddControlsForDocument(AbstractDocumentPicker picker, Document document, View documentView) {
        PPTheme theme = PPTheme.currentTheme();
        // The views tagged 3 and 4 in each document's cell must be a Label and a Button.
        Label nameLabel = (Label) documentView.findViewWithTag(3);
        // The label colour is chosen from the theme value together with the picker background.
        nameLabel.setTextColor(PPTheme.colorForBackgroundColor(theme.colorForKey("Picker.EditionLabel.TextColor"), backgroundColor));
        theme.styleButtonWithName((Button) documentView.findViewWithTag(4), "Picker.ActionButton", PPColorUtils.PPColorNotSpecified);
    }

    @Override
    public boolean documentPickerDidRemoveDocument(AbstractDocumentPicker picker, Document document, View documentView) {
        return true;
    }

    @Override
    public void documentPickerWillRenderDocument(AbstractDocumentPicker picker, Document document, View documentView, float offset) {
    }

    @Override
    public void documentPickerDidRefreshDocument(AbstractDocumentPicker picker, Document document, View documentView) {
    }

    //-----------------------------------
    // </DocumentPickerDelegate>
    //-----------------------------------
}
