package com.altero.pugpig.ui;

import android.view.View;
import android.view.ViewGroup;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPColorUtils;
import com.altero.pugpig.util.PPCustomClassHelper;
import com.altero.pugpig.util.PPLog;

/*==============================================================================
-   Pugpig PPTableOfContentsBanner
-----------------------------------------------------------------------------*/
/**
 * PPTableOfContentsBanner
 * <p>
 * Base class for a content view displayed as a banner in the table of contents.
 * Instances of PPTableOfContentsBanner are created by using the initFromType method; the PPTableOfContentsBanner
 * returned is of a class determined by the banner type.
 */
abstract class PPTableOfContentsBanner {
	/*======================================
	-	Public Methods
	*/

	/**
	 * Returns the content view for the banner
	 */
	abstract View contentView();

	/**
	 * Returns the LayoutParams for the banner view
	 */
	abstract ViewGroup.LayoutParams layoutParams();

	/**
	 * Sets the feedConfiguration to be used to configure the receiver
	 */
	public void setFeedConfiguration(Dictionary feedConfiguration) {
		_feedConfiguration = feedConfiguration;
	}

	/**
	 * Configures the banner to display for the document
	 */
	abstract void configureWithDocument(Document doc);

	/*======================================
	-	Manage Banner
	*/

	/**
	 * Initialises a PPTableOfContentsBanner based on the table of contents banner type "name"
	 */
	static PPTableOfContentsBanner initFromType(String name) {
		if (name == null)
			return null;

		// The lower-cased name is only used for the built-in "text" check. The name as given is
		// the one passed to the class lookup.
		String lcName = name.toLowerCase();

		// Return an instance of the appropriate class.
		PPTableOfContentsBanner banner = null;

		if ("text".equals(lcName))
			banner = new PPTableOfContentsBannerText();
		else
			banner = (PPTableOfContentsBanner) PPCustomClassHelper.instanceFromName(name, "com.altero.pugpig.ui", PPTableOfContentsBanner.class);

		return banner;
	}

	/**
	 * Returns the theme namespace prefix to be used when looking up styling settings in the theme.
	 */
	protected String themeNamespace() {
		return "TableOfContents.Banner.";
	}

	/*--------------------------------------
	-	Configuration
	*/

	/**
	 * Returns the value of an integer defined in the feed configuration, or in the
	 * theme if that is not present.
	 */
	protected int integerForConfigurationKey(String key, int defaultValue) {
		int res = defaultValue;

		// The feed configuration must have been set before any lookup, and keys are looked up in
		// lower case.
		String valStr = (String)feedConfiguration().objectForKey(key.toLowerCase());
		try {
			// A missing key reaches here as null, which fails to parse. So both missing and bad
			// values log a message and then fall back to the theme.
			res = Integer.parseInt(valStr);
		} catch (Exception e) {
			PPLog.Log("PPTableOfContentsBanner: Invalid int in banner_style at key: ", key);
			res = PPTheme.currentTheme().intForKey(themeNamespace().concat(key), defaultValue);
		}

		return res;
	}

	/**
	 * Returns the value of a color defined in the feed configuration, or in the
	 * theme if that is not present.
	 */
	protected int colorForConfigurationKey(String key, int defaultValue) {
		int res = defaultValue;

		String valStr = stringForConfigurationKey(key.toLowerCase(), null);

		if (valStr != null) {
			res = PPColorUtils.colorFromString(valStr);
			// 0x010101 is what colorFromString returns for a string it cannot read. Such a value
			// falls back to the default, not to the theme.
			if (res == PPColorUtils.NO_COLOR_PROVIDED)	//	Invalid colour
				res = defaultValue;
		} else {
			res = PPTheme.currentTheme().colorForKey(themeNamespace().concat(key), defaultValue);
		}

		return res;
	}

	/**
	 * Returns the value of a boolean defined in the feed configuration, or in the
	 * theme if that is not present.
	 */
	protected boolean booleanForConfigurationKey(String key, boolean defaultValue) {
		boolean res = defaultValue;

		Object valObj = feedConfiguration().objectForKey(key.toLowerCase());
		if (valObj != null) {
			// A value in the feed must be a Boolean, and the cast fails on anything else.
			res = ((Boolean)valObj).booleanValue();
		} else {
			res = PPTheme.currentTheme().booleanForKey(themeNamespace().concat(key), defaultValue);
		}

		return res;
	}

	/**
	 * Returns the value of a string defined in the feed configuration, or in the
	 * theme if that is not present.
	 */
	protected String stringForConfigurationKey(String key, String defaultValue) {
		String res = defaultValue;

		Object valObj = feedConfiguration().objectForKey(key.toLowerCase());
		if (valObj != null) {
			// A value in the feed must be a String. The theme is only checked when the key is
			// absent.
			res = (String)valObj;
		} else {
			res = PPTheme.currentTheme().stringForKey(themeNamespace().concat(key), defaultValue);
		}

		return res;
	}

	/*-------------------------------------
	-   Properties
	 */

	/**
	 * Returns the FeedConfiguration dictionary to be used to configure the receiver
	 */
	protected Dictionary feedConfiguration() {
		return _feedConfiguration;
	}

	/*======================================
	-	Instance Variables
	*/
	protected Dictionary _feedConfiguration;
}
