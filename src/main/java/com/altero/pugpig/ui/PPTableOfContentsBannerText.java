/*
 * Shows a single line of text as a table of contents banner. configureWithDocument resolves the
 * text and styling from the feed configuration, falling back to the theme under
 * TableOfContents.Banner.Text. contentView builds a label from those values on its first call, so
 * configureWithDocument has to run before contentView.
 */
package com.altero.pugpig.ui;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.PPStringUtils;

/*==============================================================================
-   Pugpig PPTableOfContentsBannerText
-----------------------------------------------------------------------------*/
/**
 * PPTableOfContentsBannerText
 *  <p>
 *  Table of contents banner that displays a line of text
 */
public class PPTableOfContentsBannerText extends PPTableOfContentsBanner {
	/*======================================
	-	Public Methods
	*/
	
	void configureWithDocument(Document doc)
	{
		// A Content value of edition_name uses the document name; any other value is read as a
		// category scheme on the document.
		String content = stringForConfigurationKey("Content", null);
		if (content != null && !content.isEmpty()) {
			if ("edition_name".equals(content))
				bannerText = doc.name();
			else
				bannerText = doc.categoryWithScheme(content);
		}
		// Text that is still null or empty falls back to the string resource.
		if (bannerText == null || bannerText.isEmpty())
			bannerText = PPStringUtils.get(R.string.pugpig_tableofcontents_banner_text);
		
		// Lookups go through the base class, so BackgroundColor is read as backgroundcolor in the
		// feed configuration and as TableOfContents.Banner.Text.BackgroundColor in the theme.
		backgroundColor = colorForConfigurationKey("BackgroundColor", Color.WHITE);
		verticalPadding = integerForConfigurationKey("VerticalPadding", 30);
		horizontalPadding = integerForConfigurationKey("HorizontalPadding", (int)PPTheme.currentTheme().tocGutter());
		// The value is lower-cased, so C gives CENTER, and anything other than l, r or c falls
		// back to START.
		String justification = stringForConfigurationKey("Gravity", "l").toLowerCase();
		if ("l".equals(justification))
			gravity = Gravity.START;		//	For Android compatability, align to start rather than to left
		else if ("r".equals(justification))
			gravity = Gravity.END;			//	For Android compatability, align to end rather than to right
		else if ("c".equals(justification))
			gravity = Gravity.CENTER;
		else
			gravity = Gravity.START;
	}
	
    public View contentView()
    {
    	// With no text there is no banner view.
    	if (bannerText == null || bannerText.isEmpty())
    		return null;
    	
    	// The label is created once and cached, so later configureWithDocument calls do not change
    	// a label that has already been returned.
    	if (label == null) {
			label = PPTheme.currentTheme().labelWithName("TableOfContents.Banner", 20, backgroundColor);
            label.setBackgroundColor(backgroundColor);
			label.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
			label.setGravity(gravity);
			label.setMaxLines(Integer.MAX_VALUE);
			label.setText(bannerText);
    	}
    	
    	return label;
    }
    
    public ViewGroup.LayoutParams layoutParams()
    {
		// The banner takes the full parent width, with a height fitted to its wrapped text.
		return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    
	/*-------------------------------------
	-	Protected
	 */
    protected String themeNamespace() {
    	return "TableOfContents.Banner.Text.";
    }
    
	/*======================================
	-	Instance Variables
	*/
    private String bannerText;
    private Label label;
	private int backgroundColor;
	private int verticalPadding;
	private int horizontalPadding;
	private int gravity;
}
