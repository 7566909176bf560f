/*
 * Supplies the default table of contents: a lazily created TableOfContentsControl fed by the
 * document data source, styled from the document's toc_style category and wired back to the
 * content view. When the user picks an entry, the control fires event 2 to
 * contentsSelectionChanged, which turns the page number into a unique page token and asks the
 * content view to show it. In the other direction, updateContentsSelectionForPageWithToken turns a
 * page token into a page number and highlights it. initWithContentView must run first, because it
 * stores the content view and installs the delegate styleToc uses. tableOfContentsView must also
 * have created the control before styleToc or a selection update is used.
 */
package com.altero.pugpig.ui;

import android.view.View;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.datasource.PPUniquePageToken;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.tableofcontents.TableOfContentsHelper;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPStringUtils;

import java.util.Locale;

/*==============================================================================
-   Pugpig PPStandardTableOfContentsProvider
-----------------------------------------------------------------------------*/
/**

 * PPStandardTableOfContentsProvider
 *  <p>
 *  PPAbstractTableOfContentsProvider implementation that creates a default tableOfContents view

 */
public class PPStandardTableOfContentsProvider implements PPAbstractTableOfContentsProvider {
	/*======================================
	-	Public Methods
	*/
	public PPAbstractTableOfContentsProvider initWithContentView(PPContentViewTableOfContentsInterface contentView) {
		// Returns the receiver so creation and initialisation can be chained; each call replaces
		// the delegate with a fresh PPTableOfContentsDelegate.
		_contentView = contentView;
		setTableOfContentsDelegate(new PPTableOfContentsDelegate());

		return this;
	}

	public int drawerLayoutLockMode() {
		return 0;	//	Unlocked
	}

	/*--------------------------------------
	-	Properties
	*/
	public PPContentViewTableOfContentsInterface contentView() {
		return _contentView;
	}

	public DocumentExtendedDataSource dataSource() {
		return _dataSource;
	}

	public void setDataSource(DocumentExtendedDataSource dataSource) {
		_dataSource = dataSource;

		// If the control already exists, its selection is cleared with -1 before the new source is
		// set, so no stale page stays highlighted; otherwise tableOfContentsView passes the stored
		// source when it creates the control.
		if (tableOfContents() != null) {
			tableOfContents().setSelectedPageNumber(-1);
			tableOfContents().setDataSource(dataSource);
		}
	}

	/*--------------------------------------
	-	Editing
	*/
	/**
	 * Whether the TOC implementation supports editing
	 * @return Always returns false
	 */
	public boolean hasEditMode() {
		return false;
	}

	/**
	 * Edit mode is not supported so this stub returns false
	 * @return Always returns false
	 */
	public boolean editMode() {
		return false;
	}

	/**
	 * Setting the edit mode has no effect on the standard provider as it does not support editing.
	 * @param editMode Unused
	 */
	public void setEditMode(boolean editMode) {
		//	Do nothing
	}

	/*--------------------------------------
	-	TOC Styling
	*/
	public void styleToc(Document document) {
		PPTableOfContentsDelegate.IconStyle iconStyle = PPTableOfContentsDelegate.IconStyle.Unspecified;
		PPTableOfContentsDelegate.DisplayPropertyPosition displayPropertyPosition = new PPTableOfContentsDelegate.DisplayPropertyPosition();

		// Without a document, or before tableOfContentsView has created the control, nothing is
		// styled.
		if (document != null && _tableOfContents != null) {
			boolean isSectionsOnly = false;
			// The category value is parsed into a dictionary, from which the keys iconplacement,
			// type, displaypropertyx and displaypropertyy are read below.
			String tocStyle = document.categoryWithScheme("http://schema.pugpig.com/toc_style");

			if (tocStyle != null) {

				Dictionary tocDetails = PPStringUtils.dictionaryFromPugpigPropertyString(tocStyle);

				if (tocDetails != null) {
					String icon = (String)tocDetails.objectForKey("iconplacement");
					if (icon != null) {
						// The placement is matched after lower-casing, so Left and LEFT both
						// select IconStyle.Left; any other value leaves it Unspecified, which
						// becomes None below.
						switch (icon.toLowerCase(Locale.getDefault())) {
							case "none":
								iconStyle = PPTableOfContentsDelegate.IconStyle.None;
								break;
							case "left":
								iconStyle = PPTableOfContentsDelegate.IconStyle.Left;
								break;
							case "right":
								iconStyle = PPTableOfContentsDelegate.IconStyle.Right;
								break;
							default:
								break;
						}
					}

					String typeString = (String)tocDetails.objectForKey("type");

					// Only the exact, case-sensitive value sections hides article items; any other
					// or missing type shows both kinds of item.
					if (typeString != null)
						isSectionsOnly = typeString.equals("sections");

					String xPropertyString = (String)tocDetails.objectForKey("displaypropertyx");
					// The x and y values are set even when their keys are absent, in which case
					// null is passed.
					displayPropertyPosition.setX(xPropertyString);

					String yPropertyString = (String)tocDetails.objectForKey("displaypropertyy");
					displayPropertyPosition.setY(yPropertyString);
				}
			}

			//  If the icon position has not been explicitly specified, then adopt the default
			if (iconStyle == PPTableOfContentsDelegate.IconStyle.Unspecified)
				iconStyle = PPTableOfContentsDelegate.IconStyle.None;

			//	Get the table of contents properties
			tableOfContentsDelegate().setupTableOfContents(_tableOfContents, iconStyle, displayPropertyPosition);

			//	Set article and section items
			_tableOfContents.setShowsSectionItems(true);
			// Section items are shown in every case; only article items depend on the type.
			_tableOfContents.setShowsArticleItems(!isSectionsOnly);
		}
	}

	/*--------------------------------------
	-	Views
	*/
	public View tableOfContentsView() {
		// The control is built once and reused; later calls return the same view without passing
		// the data source again.
		if (tableOfContents() == null) {
			setTableOfContents(new TableOfContentsControl(Application.context()));
			tableOfContents().setDataSource(dataSource());
			// Registers the contentsSelectionChanged method below, by name, for control event 2.
			tableOfContents().addActionForControlEvents(this, "contentsSelectionChanged", 2);
            tableOfContents().setPadding(0, (int) PPTheme.currentTheme().scaleToDisplayDensity(0), 0, 0);
        }

		return tableOfContents();
	}

	public float tableOfContentsWidth() {
		float defaultSize;

		// On phones the fallback is -1, the same value that marks an unset theme width, while
		// other devices fall back to the tableofcontents_max_width dimension.
		if (PPTheme.isPhone())
			defaultSize = -1.0F;
		else
			defaultSize = PPTheme.dimenResourceValueInPixels(R.dimen.tableofcontents_max_width);

		//	-1 means no width has been set in the theme
		float tocWidth = PPTheme.currentTheme().floatForKey("TableOfContents.Width", -1.0F);

		// A theme width is given in dp and converted to pixels, for example 300 becomes
		// dpToPixels(300); otherwise the device fallback is used, and the helper derives the final
		// width from whichever value results.
		tocWidth = (tocWidth != -1.0F ? PPTheme.dpToPixels(tocWidth) : defaultSize);

		return TableOfContentsHelper.getTableOfContentsWidth(tocWidth);
	}

	/*--------------------------------------
	-	Notifications
	*/
	public void updateContentsSelectionForPageWithToken(PPUniquePageToken uniquePageToken) {
		int pageNumber = -1;

		// A null token, or a lookup result below 0, leaves the highlight unchanged; a found page
		// needs the control to exist already.
		if (uniquePageToken != null)
			pageNumber = PPUniquePageToken.pageNumberForUniquePageToken(uniquePageToken, dataSource());

		if (pageNumber > -1)
			tableOfContents().setSelectedPageNumber(pageNumber);
	}

	/*--------------------------------------
	-	Delegates
	*/
	protected void setTableOfContentsDelegate(PPTableOfContentsDelegate tableOfContentsDelegate) {
		_tableOfContentsDelegate = tableOfContentsDelegate;
	}

	/*======================================
	-	Package Methods
	*/
	void contentsSelectionChanged() {
		// Runs when the control reports a selection change; the selected page number is mapped
		// back to a unique page token through the same data source, then passed to the content
		// view.
		PPUniquePageToken uniquePageToken = PPUniquePageToken.uniquePageTokenForPageNumber(
				tableOfContents().selectedPageNumber(), dataSource());

		contentView().selectPageWithToken(uniquePageToken);
	}

	/*======================================
	-	Private Methods
	*/
	private void setTableOfContents(TableOfContentsControl tableOfContents) {
		_tableOfContents = tableOfContents;
	}

	/*--------------------------------------
	-	Properties
	*/
	protected PPTableOfContentsDelegate tableOfContentsDelegate() {
		return _tableOfContentsDelegate;
	}

	private TableOfContentsControl tableOfContents() {
		return _tableOfContents;
	}

	/*======================================
	-	Instance Variables
	*/
	private PPTableOfContentsDelegate _tableOfContentsDelegate;

	private PPContentViewTableOfContentsInterface _contentView;
	private TableOfContentsControl _tableOfContents;
	private DocumentExtendedDataSource _dataSource;
}
