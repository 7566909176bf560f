/*
 * Loads a property-list configuration into a dictionary and answers typed queries against it,
 * alongside static helpers that describe the app, device, OS and WebView. sharedConfig creates the
 * single instance through init and initWithListNamed, which tries a path from
 * PPDynamicBundleManager and then the bundled asset; setConfigDict parses the file and clears the
 * cached font sizes and archive durations whenever the URL changes. Each key lookup goes through
 * objectForKey, which prefers a "~phone" or "~tablet" suffixed key over the plain one. Feature
 * flags come from the "Features" sub-dictionary via featureForKey and are coerced with per-flag
 * defaults by castBoolean, castString and castDictionary. Pane helpers turn a document category or
 * a per-page vote into a pane partitioning class.
 */
package com.altero.pugpig.ui;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.PPDynamicBundleManager;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.panemanagement.SinglePanePartitioning;
import com.altero.pugpig.panemanagement.VariablePanePartitioning;
import com.altero.pugpig.panemanagement.VerticalVariablePanePartitioning;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.toolbar.PPToolbarVisibility;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.PropertyList;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

/**
 * A wrapper around the configuration data provided via the assets/Config.plist file
 */
@SuppressWarnings("WeakerAccess, unused")
public class PPConfig {
    /**
     * Locale.US keeps the digits and layout of formatted timestamps the same on every device
     * locale; used for install/update dates and timestamp-style version codes.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    /**
     * Created lazily by sharedConfig and reused afterwards; reloadConfig re-initialises this same
     * object.
     */
    private static PPConfig sharedInstance;
    /**
     * Tri-state: null means not yet decided, and isDevelopmentMode reports true while it stays
     * null.
     */
    private static Boolean developmentMode = null;
    /**
     * Root of the parsed plist; stays null until setConfigDict has parsed a file.
     */
    private Dictionary configDict;
    /**
     * Last URL handed to setConfigDict, compared so that reloading the same URL does not parse it
     * again.
     */
    private URL configURL;
    /**
     * Filled by fontSizes on first use and reset to null by setConfigDict when a different file
     * loads.
     */
    private ArrayList<Float> cachedFontSizes;
    /**
     * Doubles as the guard for initAppVersionInfo: null means package info has not been read yet.
     */
    private static String appVersionName;
    private static int appVersionCode;
    private static String appPackageName;
    private static String appModifiedDates;
    private static String webViewVersion;
    /**
     * Static and not cleared by setConfigDict, so once found it keeps its value for the process
     * even across reloadConfig.
     */
    private static String googlePlayPublicKey;
    /**
     * Filled by autoArchiveDurations on first use and reset to null by setConfigDict when a
     * different file loads.
     */
    private int[] cachedAutoArchiveDurations;

    /**
     * Private so the only instance is the one built by sharedConfig.
     */
    private PPConfig() {
    }

    /**
     * Get the current android device, os and version information
     */
    public static String androidVersion() {
        // SECURITY_PATCH exists only from API 23 (M), so older devices get an empty last field
        // instead of a missing-field error.
        return PPStringUtils.machineFormat("%s API %s (%s) %s",
            Build.VERSION.RELEASE,
            Build.VERSION.SDK_INT,
            Build.VERSION.INCREMENTAL,
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Build.VERSION.SECURITY_PATCH : ""
            );
    }

    /**
     * Metadata about the current app
     */
    public static String appMetaData() {
        // Does not call initAppVersionInfo itself, so both fields show whatever an earlier version
        // query loaded, or null before any such query.
        return PPStringUtils.machineFormat("%s (Updated %s)",
            appPackageName,
            appModifiedDates
        );
    }

    /**
     * Get the current app version code
     */
    private static int appVersionCode() {
        // Loads package info on first call; if the lookup failed the code is still its default 0.
        initAppVersionInfo();
        return appVersionCode;
    }

    /**
     * Try to extract a meaningful version string
     */
    public static String appVersionExpanded(boolean full) {
        // This comes from the package version name.
        String appVersionName = appVersionName(true);
        String appVersionCode = Integer.toString(appVersionCode());

        // Example: version name "1.2.3" and code 42 give "1.2.3 (42)".
        String returnString = PPStringUtils.machineFormat("%s (%s)",
                appVersionName, appVersionCode);

        if(full) {
            // If we have a timestamp, use it
            if (appVersionCode() > 1000000000) {
                // Codes above 1,000,000,000 are read as Unix seconds; multiplying by the long 1000
                // gives milliseconds without int overflow, e.g. 1500000000 becomes 1500000000000
                // ms.
                returnString = PPStringUtils.machineFormat("%s [%s]",
                    returnString, dateFormat.format(new Date(appVersionCode() * 1000l)));
            }

            // Non-empty only when the version name has more than three dot-separated parts, so
            // short version names get no suffix.
            if ( !targetGitHash().isEmpty() ) {
                returnString = PPStringUtils.machineFormat("%s [%s]",
                    returnString,  targetGitHash());
            }
        }
        return returnString;
    }

    /**
     * Returns the version name by reading from the package manager
     * <p/>
     * Used internally to extract stripped version codes
     */
    public static String appVersionName(boolean leaveMinorVersion) {
        initAppVersionInfo();
        // The dot is escaped because split takes a regular expression.
        String[] versionNumbers = appVersionName.split("\\.");
        // Example: "1.2.3" (three parts) is returned as is; "1.2.3.4.5" with leaveMinorVersion
        // false keeps parts 0 to 2 and returns "1.2.3".
        if (leaveMinorVersion || versionNumbers.length <= 3) {
            return appVersionName;
        }
        // The last two elements are omitted
        String expandedVersionNumber = versionNumbers[0]; // Major
        // Stops before the last two elements; with five parts it appends indices 1 and 2 only.
        for (int i = 1; i < versionNumbers.length - 2; i++) {
            expandedVersionNumber += "." + versionNumbers[i];
        }
        return expandedVersionNumber;
    }

    /**
     * @return a boolean from the object
     */
    private boolean castBoolean(Object object) {
        return castBoolean(object, false);
    }

    /**
     * @return an object as a boolean
     */
    private boolean castBoolean(Object object, boolean fallback) {
        // A missing key yields the caller's fallback, which lets each feature flag choose its own
        // default.
        if (object == null) {
            return fallback;
        }
        if (object instanceof Boolean) {
            return (Boolean) object;
        }
        // Tell the developer!
        KGAnalyticsManager.sharedInstance().trackDeveloperEvent(PPStringUtils.machineFormat("Expected boolean value in Config.plist, but got: %s", object));
        return false;
    }

    /**
     * @return an object as a dictionary
     */
    private Dictionary castDictionary(Object object) {
        // Never returns null: anything that is not a Dictionary becomes a fresh empty one, so
        // callers can chain objectForKey without null checks.
        return (object instanceof Dictionary) ? (Dictionary) object : new Dictionary();
    }

    /**
     * @return an object as a String
     */
    private String castString(Object object) {
        // Null and non-String values both become the empty string, never null.
        return (object instanceof String) ? (String) object : "";
    }

    /**
     * Get a string representation of current device make, model and id
     */

    public static String deviceInfo() {
        // Fields in order: manufacturer, brand, model, bootloader in parentheses, build ID in
        // brackets.
        return PPStringUtils.machineFormat("%s %s %s (%s) [%s]",
                Build.MANUFACTURER,
                Build.BRAND,
                Build.MODEL,
                Build.BOOTLOADER,
                Build.ID);
    }

    /**
     * Return an arbitrary feature for a specific key
     */
    private Object featureForKey(String key) {
        // The "Features" dictionary itself honours the ~phone/~tablet suffix, but the key inside
        // it is read without any suffix.
        Object features = objectForKey(configDict, "Features");
        return castDictionary(features).objectForKey(key);
    }

    /**
     * Legacy tracking id parameter
     */
    private String googleAnalyticsTrackingID() {
        // An empty value is turned into null so analyticsDictionary has a single "absent" case to
        // test.
        String trackingID = stringForKey("Google Analytics Tracking ID");
        return trackingID == null || trackingID.equals("") ? null : trackingID;
    }

    /**
     * Initializes the config file with Config.plist
     */
    private PPConfig init() {
        // "Config" resolves to Config.plist in the bundle override or the app assets.
        return initWithListNamed("Config");
    }

    /**
     * The "n/a" placeholder is set before the lookup, so a failed lookup is not retried; name
     * stays "n/a", code 0 and package name null.
     */
    private static void initAppVersionInfo() {
        if (appVersionName == null) {
            appVersionName = "n/a";
            try {
                // Needs Application.context() to be available; the package looks itself up with
                // flags 0.
                PackageInfo packageInfo = Application.context().getPackageManager().getPackageInfo(Application.context().getPackageName(), 0);
                appVersionName = packageInfo.versionName;
                appVersionCode = packageInfo.versionCode;
                appPackageName = packageInfo.packageName;
                // Include both updated and installed dates
                appModifiedDates = PPStringUtils.machineFormat("%s [%s]",
                dateFormat.format(new Date(packageInfo.lastUpdateTime)),
                dateFormat.format(new Date(packageInfo.firstInstallTime)));
            } catch (PackageManager.NameNotFoundException e) {
                PPLog.Log("Could not get version info: %s", e.getMessage());
            }
        }
    }

    /**
     * Initializes the config file with a filename
     */
    private PPConfig initWithListNamed(String filename) {
        // Example: "Config" asks the bundle manager for "assets/Config.plist"; an empty result
        // skips straight to the asset fallback.
        String path = PPDynamicBundleManager.pathForResource("assets/" + filename + ".plist");
        if (!TextUtils.isEmpty(path)) {
            try {
                // Any parse or URL error is caught and logged so the bundled asset can still be
                // used.
                setConfigDict(URLUtils.URLWithString("file://" + path));
            } catch (Exception e) {
                PPLog.Log("PPConfig: initWithListNamed: ERROR: %s %s, falling back", path, e.getLocalizedMessage());
            }
        }
        // Only when nothing is loaded yet; on a reload the earlier dictionary is already set, so
        // the asset fallback is not re-read.
        if (configDict == null) {
            setConfigDict(URLUtils.URLWithString("file:///android_asset/" + filename + ".plist"));
        }
        return this;
    }

    /**
     * Helper for checking whether log output should appear for development purposes
     */
    public static boolean isDevelopmentMode() {
        // Decided once; while Application.filesDir() is null the flag stays undecided and is
        // checked again on the next call.
        if (developmentMode == null) {
            if (Application.filesDir() != null) {
                // The first call here also triggers the config load through sharedConfig.
                developmentMode = PPConfig.sharedConfig().booleanForKey("Enable Development Mode");

                if (developmentMode) {
                    PPLog.Log("Development mode enabled");
                }
            }
        }
        // Before the config can be read, development mode is reported as enabled.
        return (developmentMode == null) ? true : developmentMode;
    }

    /**
     * @return the most localized object available for key
     */
    private Object objectForKey(Dictionary configDict, String key) {
        // No lookup without a dictionary or a key; callers then fall back to their own defaults.
        if (configDict == null || key == null)
            return null;
        // Does a local special configuration exist?
        Object result = configDict.objectForKey(
            PPStringUtils.machineFormat(
                PPTheme.isPhone() ? "%s~phone" : "%s~tablet",
                key
            )
        );
        // Example: for "Features" on a phone, "Features~phone" is tried first and plain "Features"
        // only if that is absent.
        if (result == null) { // No? Use the generic configuration
            result = configDict.objectForKey(key);
        }
        return result;
    }

    /**
     * Gets the appropriate pane manager class compatible with the given model
     */
    private Class paneManagerForModel(PPPaneModel paneModel) {
        // Any other model, including Scrolling, maps to single pane partitioning.
        if (paneModel == PPPaneModel.Horizontal) {
            return VariablePanePartitioning.class;
        } else if (paneModel == PPPaneModel.Vertical) {
            return VerticalVariablePanePartitioning.class;
        }
        return SinglePanePartitioning.class;
    }

    /**
     * @return an appropriate pane model for the given data source
     */
    private PPPaneModel paneModelForDataSource(DocumentExtendedDataSource ds) {
        // A null data source skips the vote and yields Scrolling.
        if (ds != null) {
            int countH = 0;
            int countV = 0;
            // Each page votes through paneModelForPage; pages resolving to Scrolling count for
            // neither side.
            for (int i = 0; i < ds.numberOfPages(); i++) {
                PPPaneModel ppPaneModel = paneModelForPage(i, ds);
                if (ppPaneModel == PPPaneModel.Horizontal) {
                    countH += 1;
                } else if (ppPaneModel == PPPaneModel.Vertical) {
                    countV += 1;
                }
            }
            // Vertical needs a strict majority: 4 vertical and 3 horizontal give Vertical, 3 and 3
            // give Horizontal, and 0 and 0 give Scrolling.
            if (countV > countH) {
                return PPPaneModel.Vertical;
            }
            if (countH > 0) {
                return PPPaneModel.Horizontal;
            }
        }
        return PPPaneModel.Scrolling;
    }

    /**
     * @return an appropriate pane model for the given datasource and page parent
     */
    private PPPaneModel paneModelForPage(int pageNumber, DocumentExtendedDataSource ds) {
        // Pages with no property or an unrecognised value stay Scrolling.
        PPPaneModel result = PPPaneModel.Scrolling;
        if (ds != null) {
            // Only the first value of the pane_model property is considered.
            ArrayList properties = ds.propertiesForPageNumber(pageNumber, "http://schema.pugpig.com/pane_model");
            if (properties != null && properties.size() > 0) {
                Object o = properties.get(0);
                if (o != null) {
                    if (Number.class.isAssignableFrom(o.getClass())) {
                        // A number is treated as an ordinal into PPPaneModel.values(), so it
                        // depends on the enum's declaration order.
                        result = PPPaneModel.values()[(Integer) o];
                    } else if (String.class.isAssignableFrom(o.getClass())) {
                        String str = (String) o;
                        // Uppercasing with Locale.ROOT makes the match case-insensitive without
                        // device-locale effects such as the Turkish dotted i.
                        if (str.toUpperCase(Locale.ROOT).equals("HORIZONTAL")) {
                            result = PPPaneModel.Horizontal;
                        } else if (str.toUpperCase(Locale.ROOT).equals("VERTICAL")) {
                            result = PPPaneModel.Vertical;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Reinitialises the shared config from Config.plist
     */
    public static void reloadConfig() {
        // Re-runs init on the existing instance; the file is parsed again only if the resolved URL
        // differs from the one already loaded.
        PPConfig.sharedConfig().init();
    }

    /**
     * Stores the configuration URL internally
     */
    private void setConfigDict(@NonNull URL url) {
        // Only a new URL triggers parsing and cache reset, so repeated reloads of the same file
        // are no-ops.
        if (!url.equals(configURL)) {
            // The plist root must be a dictionary for this cast to hold.
            configDict = (Dictionary) PropertyList.withContentsOfURL(url);
            // Both caches were derived from the previous dictionary and must be rebuilt on the
            // next access.
            cachedFontSizes = null;
            cachedAutoArchiveDurations = null;
            configURL = url;
            PPLog.Log("PPTheme: setConfigDict LOADED: %s", url);
        }
    }

    /**
     * Returns the shared config, loading it on first use
     */
    public static PPConfig sharedConfig() {
        // The first call builds the instance and parses the config; later calls return it
        // unchanged.
        if (sharedInstance == null) {
            sharedInstance = new PPConfig().init();
        }
        return sharedInstance;
    }

    /**
     * @deprecated use {@link #isDevelopmentMode} instead
     */
    @Deprecated
    public static boolean showDebugLog() {
        //noinspection deprecation
        return isDevelopmentMode();
    }

    /**
     * Queries a string from a dictionary, but only if the queried string exists and has length
     */
    private String stringFromDictioneryForKey(String dictionary, String key) {
        // dictionaryForKey never returns null, so the lookup needs no null check; a missing or
        // empty string gives null.
        Dictionary dict = dictionaryForKey(dictionary);
        Object result = dict.objectForKey(key);
        return result != null && ((String) result).length() != 0 ? (String) result : null;
    }

    /**
     * Example: "1.2.3.255.7" has five parts, so element 3, "255", becomes hex "ff", padded to
     * "000ff" and cut to "0ff", giving "Target 0ff".
     */
    private static String targetGitHash(){
        String git_hash = "";
        try {
            String versionName = appVersionName(true);
            if(versionName != null) {
                String versionNumbers[] = versionName.split("\\.");
                if (versionNumbers.length  > 3) {
                    // Padding with "000" and keeping the last three characters always yields
                    // exactly three hex digits; 4096 (0x1000) gives "0001000", cut to "000".
                    git_hash = "000" + Integer.toHexString(Integer.parseInt(versionNumbers[versionNumbers.length - 2]));
                    git_hash = "Target " + git_hash.substring(git_hash.length() - 3);
                }
            }
        } catch (Exception e) {
            // Leave the hash empty if the version can't be parsed
        }
        // Stays empty for short version names or when parsing throws.
        return git_hash;
    }

    /**
     * Urban airship API key
     */
    private String urbanAirshipKey() {
        // stringForKey gives an empty string, not null, when the key is absent.
        return stringForKey("Urban Airship Key");
    }

    /**
     * Urban airship API secret
     */
    private String urbanAirshipSecret() {
        return stringForKey("Urban Airship Secret");
    }

    public static String versionBuild() {
        return "784acfa";
    }

    public static String versionName() {
        return "2.4.8 (784acfa)";
    }

    public static String versionString() {
        // Keeps the text before the first " (", e.g. "a.b.c (x)" becomes "a.b.c".
        return versionName().split(" \\(")[0];
    }

    /**
     * The version name of the WebView
     */

    public static String webViewVersion() {
        // Built once; with no context, or if building the WebView throws, it stays null and is
        // attempted again on the next call.
        if (webViewVersion == null && Application.context() != null) {
            try {
                // Returns the WebView's full user agent string, which includes the WebView
                // version.
                webViewVersion = (new WebView(Application.context())).getSettings().getUserAgentString();
            } catch (Exception ignored) {
            }
        }
        return webViewVersion;
    }

    /**
     * @return an array of account providers
     */
    public ArrayList<Dictionary> accountProviders() {
        return arrayForKey("Accounts");
    }

    /**
     * @return a dictionary containing configuration details for all available analytics providers,
     * never null.
     */
    @NonNull
    public Dictionary analyticsDictionary() {
        // dictionaryForKey never returns null, so an absent "Analytics" key shows up as an empty
        // map below.
        Dictionary result = dictionaryForKey("Analytics");
        // If the result dictionary is empty, try replacing it with any legacy settings
        if (result == null || result.map().isEmpty()) {
            result = new Dictionary();
            // A root-level tracking ID is moved into a nested dictionary under
            // "KGGoogleAnalytics", so callers read one shape for both layouts.
            String gaTrackingID = googleAnalyticsTrackingID();
            if (gaTrackingID != null && !gaTrackingID.equals("")) {
                Log.w("WARNING", "Storing the Google Analytics tracking ID at the root level is deprecated, please make the key a child of a \\\"GoogleAnalytics\\\" dictionary inside the root level \\\"Analytics\\\" dictionary");
                Dictionary gaDictionary = new Dictionary();
                gaDictionary.setObject(gaTrackingID, "Google Analytics Tracking ID");
                result.setObject(gaDictionary, "KGGoogleAnalytics");
            }
        }
        return result;
    }

    /**
     * @return an array from the key (localized)
     */
    public ArrayList arrayForKey(String key) {
        Object result = objectForKey(configDict, key);
        // Missing keys give an empty list; a value of another type fails this cast with
        // ClassCastException.
        return (result == null) ? new ArrayList() : (ArrayList) result;
    }

    /**
     * @return auth provider dictionaries, rearranged so they're safe to use
     */
    public ArrayList authProviders() {
        // ArrayList.clone copies only the list, so the Dictionary entries are the same objects as
        // in the loaded config and the defaults written below stay there.
        ArrayList authentications = (ArrayList) ((ArrayList) arrayForKey("Authorisation")).clone();

        //noinspection ForLoopReplaceableByForEach
        for (Iterator iter = authentications.iterator(); iter.hasNext(); ) {
            Dictionary authDict = (Dictionary) iter.next();
            String store = (String) authDict.objectForKey("Store");

            // Entries with no "Store" or a "pugpig" store (any case) get defaults; entries for
            // other stores are returned untouched.
            if (store == null || store.equalsIgnoreCase("pugpig")) {
                // Each default is written only when the key is absent, so values from the config
                // always win.
                if (authDict.objectForKey("Should POST") == null) {
                    authDict.setBool(true, "Should POST");
                }

                Dictionary methodDict = (Dictionary) authDict.objectForKey("Methods");
                if (methodDict == null) {
                    methodDict = new Dictionary();
                }
                if (methodDict.objectForKey("Sign In") == null) {
                    methodDict.setObject("sign_in", "Sign In");
                }
                if (methodDict.objectForKey("Renew Token") == null) {
                    methodDict.setObject("renew_token", "Renew Token");
                }
                if (methodDict.objectForKey("Verify Subscription") == null) {
                    methodDict.setObject("verify_subscription", "Verify Subscription");
                }
                if (methodDict.objectForKey("Edition Credentials") == null) {
                    methodDict.setObject("edition_credentials", "Edition Credentials");
                }
                // Stored back because a new Dictionary may have been created above.
                authDict.setObject(methodDict, "Methods");

                Dictionary paramDict = (Dictionary) authDict.objectForKey("Parameters");
                if (paramDict == null) {
                    paramDict = new Dictionary();
                }
                // Maps a logical parameter to its request field name, e.g. "Device ID" to "uuid"
                // when not configured.
                if (paramDict.objectForKey("Token") == null) {
                    paramDict.setObject("token", "Token");
                }
                if (paramDict.objectForKey("Product ID") == null) {
                    paramDict.setObject("product_id", "Product ID");
                }
                if (paramDict.objectForKey("Device ID") == null) {
                    paramDict.setObject("uuid", "Device ID");
                }
                authDict.setObject(paramDict, "Parameters");
            }
        }
        return authentications;
    }

    /**
     * @return the automatic archive durations from the config, or a default set if none are configured
     */
    public int[] autoArchiveDurations() {
        // Computed once per loaded config; setConfigDict clears it on reload.
        if (cachedAutoArchiveDurations == null) {
            ArrayList durations = (ArrayList) featureForKey("Automatic archive durations");
            if (durations != null) {
                // An entry that is not a Number is reported and keeps the default 0, so [31, "x",
                // 93] becomes {31, 0, 93}.
                cachedAutoArchiveDurations = new int[durations.size()];
                for (int i = 0; i < durations.size(); i++) {
                    try {
                        Number n = (Number) durations.get(i);
                        cachedAutoArchiveDurations[i] = n.intValue();
                    } catch (Exception ex) {
                        KGAnalyticsManager.sharedInstance().trackDeveloperEvent(
                            PPStringUtils.machineFormat("ERROR: %s-> %s", durations.get(i), ex.getLocalizedMessage()));
                    }
                }
            } else {
                // Used only when Features has no "Automatic archive durations" list.
                cachedAutoArchiveDurations = new int[]{31, 93, 186};
            }
        }
        return cachedAutoArchiveDurations;
    }

    /**
     * @return a boolean from the key (localized)
     */
    public boolean booleanForKey(String key) {
        // Unlike the feature flags, this reads a top-level key and always falls back to false.
        return castBoolean(objectForKey(configDict, key));
    }

    public Dictionary commandUrlProviders() {
        return dictionaryForKey("Custom Command Urls");
    }

    /**
     * @return address to receive the debug log in emails
     */
    public String debugLogEmailAddress() {
        // The default is used when the key is missing, not a string, or empty.
        return stringForKey("Log Email Address", "\"App Engineering\" <engineering@mail.example>");
    }

    /**
     * @return the default auto archive duration, or 0 if none is configured
     */
    public int defaultAutoArchiveDuration() {
        // The value must be an Integer; a missing key yields 0.
        Integer res = (Integer) featureForKey("Default Automatic Archive Duration");
        return res != null ? res : 0;
    }

    /**
     * @return A dictionary from the key (localized)
     */
    public Dictionary dictionaryForKey(String key) {
        return castDictionary(objectForKey(configDict, key));
    }

    public boolean disableAnswersAnalytics() {
        return castBoolean(featureForKey("Disable Answers"), false);
    }

    public boolean enableAnalyticsOptOut() {
        // Defaults to true when the flag is absent from Features.
        return castBoolean(featureForKey("Enable Analytics Optout"), true);
    }

    public boolean enableAnnotations() {
        return castBoolean(featureForKey("Enable Annotations"));
    }

    public boolean enableAutoDocumentOpen() {
        // Auto-open also requires the storefront to be enabled.
        return castBoolean(featureForKey("Enable Auto Open Document"), false) && enableDocPicker();
    }

    public boolean enableAutoOpenToC() {
        return castBoolean(featureForKey("Enable Auto Open TOC"), false);
    }

    public boolean enableCanZoomPages() {
        return castBoolean(featureForKey("Enable Zoomed Pages"), true);
    }

    public boolean enableDocPicker() {
        return castBoolean(featureForKey("Enable Storefront"), true);
    }

    public boolean enableDownloadNotifications() {
        return castBoolean(featureForKey("Enable Download Notifications"), true);
    }

    public boolean enableLatestNews() {
        return castBoolean(featureForKey("Enable Latest News"));
    }

    public boolean enableNightMode() {
        return castBoolean(featureForKey("Enable Night Mode"));
    }

    public boolean enableOnlineSearch() {
        return castBoolean(featureForKey("Enable Online Search"));
    }

    public boolean enableProgressiveDownload() {
        return castBoolean(featureForKey("Enable Progressive Download"), false);
    }

    public boolean enablePullToRefresh() {
        return castBoolean(featureForKey("Enable Pull To Refresh TOC"), false);
    }

    public boolean enableReset() {
        return castBoolean(featureForKey("Enable Reset"));
    }

    public boolean enableSandboxReset() {
        return castBoolean(featureForKey("Enable Sandbox Reset"), true);
    }

    public boolean enableScrapbooking() {
        return castBoolean(featureForKey("Enable Scrapbooking"));
    }

    public boolean enableSearch() {
        // Enabling online search also enables search.
        return enableOnlineSearch() || castBoolean(featureForKey("Enable Search"));
    }

    public boolean enableTextResize() {
        return castBoolean(featureForKey("Enable Text Resize"));
    }

    public boolean enableToolbarMargin() {
        // Fixed to false; no config key controls it.
        return false;
    }

    public boolean enableWishlist() {
        return castBoolean(featureForKey("Enable Wishlist"));
    }

    public ArrayList endpoints() {
        return arrayForKey("OPDS Feeds");
    }

    /**
     * @return an array of filtering providers
     */
    @SuppressWarnings("unchecked")
    public ArrayList<Dictionary> filterProviders() {
        // Unlike arrayForKey, returns null when "Filters" is absent.
        return (ArrayList<Dictionary>) objectForKey(configDict, "Filters");
    }

    /**
     * @return a float array from the font scale factor entry, if it exists, otherwise returns a
     * default float array.
     */
    public ArrayList<Float> fontSizes() {
        // Computed once per loaded config; setConfigDict clears it on reload.
        if (cachedFontSizes == null) {
            // The cached list is the list object from the loaded config, so the conversion below
            // changes that list too.
            this.cachedFontSizes = (ArrayList) featureForKey("Font Sizes");

            if (cachedFontSizes != null) {
                // Convert from Numbers to Floats
                for (int i = 0; i < cachedFontSizes.size(); i++) {
                    Number n = cachedFontSizes.get(i);
                    // Replaces each Number with a Float in place, so [1, 1.25] becomes [1.0f,
                    // 1.25f].
                    cachedFontSizes.set(i, n.floatValue());
                }
            } else {
                @SuppressWarnings("MismatchedReadAndWriteOfArray")
                Float[] sizes = {1.0f, 1.5f, 2.0f};
                // Copied into an ArrayList because Arrays.asList returns a fixed-size list.
                cachedFontSizes = new ArrayList<>(Arrays.asList(sizes));
            }
        }
        return cachedFontSizes;
    }

    /**
     * @return the public key for google play store
     */
    public String googlePlayPublicKey() {

        // Cached statically; if no provider matches it stays null and the search runs again on the
        // next call.
        if(googlePlayPublicKey == null) {
            ArrayList authProviders = authProviders();
            if (authProviders != null){
                for (Object provider : authProviders) {
                    // The first provider whose "Store" equals "google" in any case supplies the
                    // key.
                    if ("google".equalsIgnoreCase((String) ((Dictionary) provider).objectForKey("Store"))) {
                        googlePlayPublicKey = (String) ((Dictionary) provider).objectForKey("Key");
                        break;
                    }
                }
            }

        }
        return googlePlayPublicKey;
    }

    public boolean hasCustomDebugLogEmailAddress() {
        String address = stringForKey("Log Email Address");
        // True only for a non-empty configured address; the default used by debugLogEmailAddress
        // does not count.
        return address != null && address.length() > 0;
    }

    /**
     * @return hide pugpig powered by stamp
     */
    public boolean hidePoweredByPugpig() {
        return booleanForKey("Hide Powered By Pugpig");
    }

    public boolean openLinksInExternalBrowser() {
        return castBoolean(featureForKey("Open External Links In Browser"), true);
    }

    /**
     * @return the appropriate pane manager type for the given document
     */
    public Class paneManagerClassForDocument(Document doc) {
        // Single pane is used when the document has no pane_model category or an unrecognised one.
        Class result = SinglePanePartitioning.class;

        // Reads one category of the whole document, unlike paneManagerForDatasource, which votes
        // page by page.
        String externalPaneModel = doc.categoryWithScheme("http://schema.pugpig.com/pane_model");
        if (externalPaneModel != null) {
            String externalPaneModelUC = externalPaneModel.toUpperCase(Locale.ROOT); //normalise to uppercase
            if (externalPaneModelUC.equals("HORIZONTAL")) {
                result = VariablePanePartitioning.class;
            } else if (externalPaneModelUC.equals("VERTICAL")) {
                result = VerticalVariablePanePartitioning.class;
            }
        }
        return result;
    }

    /**
     * @return the appropriate pane manager type for the given data source
     */
    public Class paneManagerForDatasource(DocumentExtendedDataSource datasource) {
        // Votes across pages with paneModelForDataSource, then maps the winning model to a
        // partitioning class.
        return paneManagerForModel(paneModelForDataSource(datasource));
    }

    /**
     * @return the push notification provider
     */
    public Dictionary pushProviderDictionary() {
        return dictionaryForKey("Push Provider");
    }

    /**
     * @return the timeout in seconds before returning to the front page
     */
    @SuppressWarnings("unused")
    public int returnToFrontPageTimeoutInSeconds() {
        Object count = featureForKey("Return to front page timeout");
        if (count != null) {
            // The value must be an Integer; a missing key gives 0.
            return (Integer) count;
        }
        return 0;
    }

    /**
     * @return settings providers
     */
    public ArrayList<Dictionary> settingsProviders() {
        return arrayForKey("Settings");
    }

    /**
     * Returns app store associated with subscription, which is used to authenticate and
     * verify the user.
     * @return app store name (lower case) - default is "googleplay"
     */
    public String storeName() {
        // Tries the single-item store, then the subscription store, then the app_store string
        // resource, then "googleplay"; only the two recognised names are kept, e.g. "GooglePlay"
        // lowercases to "googleplay" and stops here.
        String store = PPPurchasesManager.sharedManager().nameOfSingleItemAppStore().toLowerCase();
        if (!store.equals("amazon") && !store.equals("googleplay")) {
            // Fall back on the subscription store.
            store = PPPurchasesManager.sharedManager().nameOfSubscriptionAppStore().toLowerCase();
        }
        if (!store.equals("amazon") && !store.equals("googleplay")) {
            // Now fall back on the app_store string resource
            store = Application.context().getResources().getString(R.string.app_store);
        }
        if (!store.equals("amazon") && !store.equals("googleplay")) {
            store = "googleplay";
        }
        return store;
    }

    /**
     * @return a string from the key (localized)
     */
    public String stringForKey(String key) {
        return castString(objectForKey(configDict, key));
    }

    /**
     * @return a string from the key (localized), or defaultString if it doesn't exist
     */
    public String stringForKey(String key, String defaultString) {
        // A missing, non-string or empty value all return defaultString.
        String returnVal = castString(objectForKey(configDict, key));
        return TextUtils.isEmpty(returnVal) ? defaultString : returnVal;
    }

    /**
     * @return toc providers
     */
    public Dictionary tocProviders() {
        return dictionaryForKey("TableOfContentsProviders");
    }

    /**
     * @return behaviour of toolbars on mobile devices
     */
    public PPToolbarVisibility toolbarVisibility() {
        PPToolbarVisibility result = PPToolbarVisibility.Auto;
        Object tv = featureForKey("Toolbar Visibility");
        if (tv != null) {
            if (Number.class.isAssignableFrom(tv.getClass())) {
                // A number is an ordinal into PPToolbarVisibility.values(), so it depends on the
                // enum's declaration order.
                result = PPToolbarVisibility.values()[(Integer) tv];
            } else if (String.class.isAssignableFrom(tv.getClass())) {
                String tvstr = (String) tv;
                // Uppercasing uses the device locale, unlike the pane model matching, which uses
                // Locale.ROOT.
                if (tvstr.toUpperCase(Locale.getDefault()).equals("AUTO")) {
                    result = PPToolbarVisibility.Auto;
                } else if (tvstr.toUpperCase(Locale.getDefault()).equals("AUTOTOP")) {
                    result = PPToolbarVisibility.AutoTop;
                } else if (tvstr.toUpperCase(Locale.getDefault()).equals("ALWAYS")) {
                    result = PPToolbarVisibility.Always;
                }
            }
        }
        // Missing or unrecognised values leave the default Auto.
        return result;
    }

    /**
     * @return the configuration for capturing user details
     */
    public Dictionary userDetails() {
        return dictionaryForKey("Capture User Details");
    }

}
