/*
 * Keeps a downloadable replacement bundle of config, theme and string files for the app, one
 * directory per numeric version under the caches folder. loadDynamicBundle builds the single
 * shared instance, reads the saved active version, then validates and loads that bundle, replacing
 * localized strings with its strings.xml. updateBundle fetches a properties JSON from the remote
 * domain and picks a version from it. If that version is not already cached, it downloads and
 * unzips the zip, validates it and records it as active for the next start. The isUpdatingBundle
 * flag is set and cleared under lock, so one update runs at a time and applyActiveBundle waits
 * meanwhile. Every static method reads the shared instance, so loadDynamicBundle must run first.
 */
package com.altero.pugpig.net;

import android.text.TextUtils;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.PPColorUtils;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.PropertyList;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpig.util.XMLDOMParser;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Node;

public class PPDynamicBundleManager {
    /**
     * Single shared instance; null until loadDynamicBundle runs, and replaced by a fresh instance
     * in revertToDefaultBundle.
     */
    private static PPDynamicBundleManager PPSharedDynamicBundleManager = null;
    private static final String CONFIG_PLIST_PATH = "assets/Config.plist";
    private static final String THEME_PLIST_PATH = "assets/Theme.plist";
    private static final String STRINGS_XML_PATH = "res/values/strings.xml";

    /**
     * Host used in every remote URL; null when the string resource is empty, which makes
     * updateBundle return without doing anything.
     */
    private String domain;
    /**
     * Version to load on the next start; 0 means no dynamic bundle, and synchronize persists it.
     */
    private long activeBundleVersion;
    /**
     * Version last validated and loaded in this process; it is the fallback when the active bundle
     * fails, and clearOldBundles keeps its directory.
     */
    private long loadedBundleVersion;
    private boolean previewMode = false;
    private boolean isUpdatingBundle = false;	    		// access via lock
    /**
     * Set when a newly loaded or installed bundle has strings to pick up, and cleared by
     * loadLocalizingBundle so they are applied once.
     */
    private boolean newContentsAvailable = false;

    private final Object lock = new Object();
    private PPFileURLCache cache;

    /**
     * An empty domain is normalized to null; both directories are created, and the file cache is
     * rooted at the base path so downloaded zips and properties live beside the bundles.
     */
    private PPDynamicBundleManager() {
        domain = Application.context().getString(R.string.pugpig_remote_config_domain);
        if (TextUtils.isEmpty(domain)) {
            domain = null;
        }
        FileManager.createDirectoryAtPath(bundlePath(), true);
        FileManager.createDirectoryAtPath(basePath(), true);
        cache = (PPFileURLCache)new PPFileURLCache().initWithPath(basePath());
    }

    /**
     * Return false while an update is in progress, i.e. isUpdatingBundle is true;
     * otherwise apply the active bundle and return whether it was loaded.
     */
    public static boolean applyActiveBundle(boolean firstTime) {
        // Only the flag test is done under the lock; applying the bundle runs outside it.
        synchronized(PPSharedDynamicBundleManager.lock) {
            if (PPSharedDynamicBundleManager.isUpdatingBundle) {
                return false;
            }
        }
        return PPSharedDynamicBundleManager.applyActiveBundleImpl(firstTime);
    }

    /**
     * Returns true if the active bundle was able to be loaded, otherwise it will restore the
     * last-known-good (lkg) version and try that on the next startup (if activeBundleVersion > 0).
     */
    private boolean applyActiveBundleImpl(boolean firstTime) {
        // firstTime skips the version-equality test so startup always loads a positive active
        // version; later calls reload only when active differs from what was loaded.
        if (activeBundleVersion > 0 && (firstTime || (loadedBundleVersion != activeBundleVersion))) {
            String path = bundlePathForVersion(activeBundleVersion);
            if (path != null) {
                if (validateBundle(path)) {
                    newContentsAvailable = true;
                    // loadLocalizingBundle reads strings through pathForResource, which already
                    // resolves against the active version.
                    loadLocalizingBundle();
                    PPLog.Log("PPDynamicBundleManager: Dynamic bundle %s loaded on startup", activeBundleVersion);
                    loadedBundleVersion = activeBundleVersion;
                    return true;
                } else {
                    PPLog.Log("PPDynamicBundleManager: WARNING: Dynamic bundle %s failed to load on startup; falling back to defaults", activeBundleVersion);
                    // Example: on first start with active version 7 that fails validation,
                    // loadedBundleVersion is still 0, so active becomes 0 and synchronize deletes
                    // the saved config; the next start uses built-in defaults.
                    activeBundleVersion = loadedBundleVersion;
                    synchronize();        // make this stick if things are going wrong
                }
            }
        }
        return false;
    }

    private String basePath() {
        return StringUtils.stringByAppendingPathComponent(FileManager.cachesDirectoryPath(), "PPAppBundles");
    }

    private String bundlePath() {
        return StringUtils.stringByAppendingPathComponent(basePath(), "Bundles");
    }

    /**
     * Example: version 42 maps to <caches>/PPAppBundles/Bundles/42.
     */
    private String bundlePathForVersion(long version) {
        return StringUtils.stringByAppendingPathComponent(bundlePath(), PPStringUtils.machineFormat("%s", version));
    }

    @SuppressWarnings("unchecked")
    private void clearOldBundles() {
        // Both the active and the last loaded directory are kept, so a failed active bundle still
        // has its fallback on disk.
        String exemptBundle = bundlePathForVersion(activeBundleVersion);
        String lkgBundle = bundlePathForVersion(loadedBundleVersion);
        for (String bName : FileManager.contentsOfDirectoryAtPath(bundlePath())) {
            String bPath = StringUtils.stringByAppendingPathComponent(bundlePath(), bName);
            if (!TextUtils.equals(bPath, exemptBundle) && !TextUtils.equals(bPath, lkgBundle)) {
                FileManager.removeItemAtPath(bPath);
                bName = StringUtils.stringLastPathComponent(bPath);
                final URL url = URLUtils.URLWithString(PPStringUtils.machineFormat("https://%s/publish/config/%s/%s/config.zip", domain, bName, PPConfig.sharedConfig().storeName()));
                PPSharedDynamicBundleManager.cache.removeURL(url);
                PPLog.Log("PPDynamicBundleManager: Clearing unused bundle %s", bName);
            }
        }
    }

    private String configPath() {
        return StringUtils.stringByAppendingPathComponent(basePath(), "bundleconfig");
    }

    private void init() {
        // The saved version must be read before applying, otherwise applyActiveBundle sees 0 and
        // loads nothing.
        loadConfig();
        applyActiveBundle(true);
    }

    private void loadConfig() {
        // When no config dictionary is read, or the key is absent or not positive,
        // activeBundleVersion stays 0.
        Dictionary config = Dictionary.withContentsOfFile(configPath());
        if (config != null) {
            Long num = (Long)config.objectForKey("activeBundleVersion");
            if (num != null && num.longValue() > 0) {
                activeBundleVersion = num.longValue();
            }
        }
    }

    public static void loadDynamicBundle() {
        /*
         * Load the active bundle, if any, and inject its strings into StringUtils.
         */
        PPSharedDynamicBundleManager = new PPDynamicBundleManager();
        PPSharedDynamicBundleManager.init();
    }

    private Map<String, String> loadLocalizedStringsFromFile(String path) {
        XMLDOMParser xml = new XMLDOMParser();
        xml.initWithData(DataUtils.dataWithContentsOfFile(path));
        HashMap<String, String> stringsMap = null;

        // Each string element under resources becomes a name-to-text entry; a null query result
        // yields null rather than an empty map, which validateBundle treats as invalid, and a
        // repeated name keeps the value put last.
        Node[] nodes = xml.nodesFromQuery("resources/string");
        if (nodes != null) {
            stringsMap = new HashMap<String, String>();
            for (Node node : nodes) {
                stringsMap.put(node.getAttributes().getNamedItem("name").getTextContent(), node.getTextContent());
            }
        }
        return stringsMap;
    }

    /**
     * Return true if the localizing bundle was loaded, i.e. newContentsAvailable was true.
     */
    public static boolean loadLocalizingBundle() {
        PPDynamicBundleManager dm = PPSharedDynamicBundleManager;
        if (dm.newContentsAvailable) {
            // Cleared before loading so the same contents are never applied twice.
            dm.newContentsAvailable = false;
            Map<String, String> overrides = dm.loadLocalizedStringsFromFile(pathForResource(STRINGS_XML_PATH));
            // An empty or missing strings file leaves earlier overrides in place; the method still
            // returns true because the flag was set.
            if (overrides != null && overrides.size() > 0) {
                StringUtils.localizedOverrides = overrides;
            }
            return true;
        }
        return false;
    }

    /**
     * Return the full pathname in the active dynamic bundle for the given relative path,
     * or null if no such file exists there.
     */
    public static String pathForResource(String path) {
        PPDynamicBundleManager dm = PPSharedDynamicBundleManager;
        // Resolves against the active version's directory; with version 0 it checks Bundles/0.
        String dynPath = StringUtils.stringByAppendingPathComponent(dm.bundlePathForVersion(dm.activeBundleVersion), path);
        if (!TextUtils.isEmpty(dynPath)) {
        	if (FileManager.fileExistsAtPath(dynPath)) {
        		return dynPath;
        	}
        }
        return null;
    }

    public static boolean previewMode() {
        return PPSharedDynamicBundleManager.previewMode;
    }

    public static void revertToDefaultBundle() {
        PPLog.Log("Forced reset to internal bundle");
        // A fresh instance is built without init, so both versions are 0; synchronize then deletes
        // the saved config and clearOldBundles removes every bundle directory except Bundles/0.
        PPSharedDynamicBundleManager = new PPDynamicBundleManager();
        PPSharedDynamicBundleManager.activeBundleVersion = 0;
        PPSharedDynamicBundleManager.synchronize();
        PPSharedDynamicBundleManager.clearOldBundles();
    }

    public static void setPreviewMode(boolean flag) {
        PPDynamicBundleManager dm = PPSharedDynamicBundleManager;
        // Only a real change triggers an update, because the flag decides whether latest_version
        // or active_version is read and whether the properties are always refetched.
        if (flag != dm.previewMode) {
            dm.previewMode = flag;
            PPDynamicBundleManager.updateBundle();
        }
    }

    private void synchronize() {
        // A positive version is written as a one-key plist; 0 deletes the file, which loadConfig
        // then reads as the built-in bundle.
        if (activeBundleVersion > 0) {
            Dictionary dict = new Dictionary();
            dict.setObject(activeBundleVersion, "activeBundleVersion");
            dict.writeToFile(configPath());
        } else {
            FileManager.removeItemAtPath(configPath());
        }
    }

    public static void updateBundle() {
        PPDynamicBundleManager dm = PPSharedDynamicBundleManager;
        // Without a domain no remote URL can be built, so updates are disabled.
        if (dm.domain == null) {
            return;
        }
        // Test-and-set under the lock lets only one caller start an update; others return at once.
        synchronized(dm.lock) {
            if (PPSharedDynamicBundleManager.isUpdatingBundle) {
                return;
            }
            PPSharedDynamicBundleManager.isUpdatingBundle = true;
        }
        // False means no download was started, so no callback will clear the flag and it is
        // cleared here.
        if (!PPSharedDynamicBundleManager.updateProperties()) {
            synchronized (PPSharedDynamicBundleManager.lock) {
                PPSharedDynamicBundleManager.isUpdatingBundle = false;
            }
        }
    }

    /**
     Compare the new dynamic bundle version with the active one and download it if needed.
     Return true if a download was started; its completion handler then clears
     isUpdatingBundle. Return false if nothing was started, leaving that to the caller.
     */
    private boolean updateConfigurationWithVersion(final long version) {
    	// The same version needs no work; returning false makes the caller clear the flag.
    	if (activeBundleVersion == version) {
            PPLog.Log("PPDynamicBundleManager: NOT updating bundle %s (it's already active)", version);
            return false;
    	}
        final URL bundleUrl = URLUtils.URLWithString(PPStringUtils.machineFormat("https://%s/publish/config/%s/%s/config.zip", domain, version, PPConfig.sharedConfig().storeName()));
        // A cached zip that is not stale means this version was already installed, so it is made
        // active without a download and the caller clears the flag.
        boolean isStale = PPSharedDynamicBundleManager.cache.isURLStale(bundleUrl);

        if (!isStale) {
            activeBundleVersion = version;
            synchronize();
            newContentsAvailable = true;
            PPLog.Log("PPDynamicBundleManager: Bundle update %s already available and will be used on next restart", version);
        }

        // A stale or absent zip is fetched; the callback, not this method, clears
        // isUpdatingBundle.
        if (isStale) {
            PPLog.Log("PPDynamicBundleManager: Updating bundle %s from %s", version, bundleUrl.toExternalForm());
            PPSharedDynamicBundleManager.cache.downloadURL(bundleUrl, new RunnableWith<Boolean>() {
                public void run(Boolean success) {
                    if (success) {
                        // A non-empty cached file is a fresh archive; a zero-length one is the
                        // marker left by the setData below after an earlier install and is taken
                        // as already installed.
                        if (FileManager.fileSize(PPDynamicBundleManager.PPSharedDynamicBundleManager.cache.filePathForURL(bundleUrl)) > 0) {
                            String workingPath = PPDynamicBundleManager.PPSharedDynamicBundleManager.workingPath();
                            // The working directory is wiped and recreated so files from an
                            // earlier unzip cannot pass validation.
                            FileManager.removeItemAtPath(workingPath);
                            FileManager.createDirectoryAtPath(workingPath, true);
                            if (PPDynamicBundleManager.PPSharedDynamicBundleManager.cache.unzipURL(bundleUrl, workingPath)) {
                                if (PPDynamicBundleManager.PPSharedDynamicBundleManager.validateBundle(workingPath)) {
                                    // Only a validated tree is moved into its versioned directory
                                    // and made active; the running app keeps its loaded bundle
                                    // until the next start.
                                    FileManager.moveItemAtPath(workingPath, PPDynamicBundleManager.PPSharedDynamicBundleManager.bundlePathForVersion(version));
                                    PPDynamicBundleManager.PPSharedDynamicBundleManager.activeBundleVersion = version;
                                    PPDynamicBundleManager.PPSharedDynamicBundleManager.synchronize();
                                    newContentsAvailable = true;
                                    PPLog.Log("PPDynamicBundleManager: Bundle update %s installed and will be used on next restart", version);
                                } else {
                                    PPLog.Log("PPDynamicBundleManager: Bundle update %s failed with invalid bundle", version);
                                }
                            } else {
                                PPLog.Log("PPDynamicBundleManager: Bundle update %s failed: bad zip", version);
                            }
                            // The archive is replaced with zero bytes whatever the unzip result,
                            // so the cache entry remains while its contents are dropped.
                            PPDynamicBundleManager.PPSharedDynamicBundleManager.cache.setData(new byte[0], bundleUrl);
                        } else {
                            PPDynamicBundleManager.PPSharedDynamicBundleManager.activeBundleVersion = version;
                            PPDynamicBundleManager.PPSharedDynamicBundleManager.synchronize();
                            newContentsAvailable = true;
                            PPLog.Log("PPDynamicBundleManager: Bundle update %s already available and will be used on next restart", version);
                        }
                    }
                    // Old bundles are pruned after success or failure, and the flag is cleared
                    // last so no new update starts while files are moving.
                    clearOldBundles();
                    synchronized (PPDynamicBundleManager.PPSharedDynamicBundleManager.lock) {
                        PPDynamicBundleManager.PPSharedDynamicBundleManager.isUpdatingBundle = false;
                    }
                }
            });
        }
        return isStale;
    }

    private boolean updateProperties() {
        final URL propUrl = URLUtils.URLWithString(PPStringUtils.machineFormat("https://%s/Publish_properties.json", domain));
        // Preview mode always refetches; otherwise a fresh cached file means nothing is started
        // and false is returned.
        boolean isStale = previewMode || PPSharedDynamicBundleManager.cache.isURLStale(propUrl);

        if (isStale) {
            PPSharedDynamicBundleManager.cache.downloadURL(propUrl, new RunnableWith<Boolean>() {
                public void run(Boolean success) {
                    // Stays false on every failure path, so the flag is cleared below.
                    boolean keepUpdating = false;
                    if (!success) {
                        PPLog.Log("PPDynamicBundleManager: Properties update failed: fetch");
                    } else {
                        String propertyPath = PPDynamicBundleManager.PPSharedDynamicBundleManager.cache.filePathForURL(propUrl);
                        if (TextUtils.isEmpty(propertyPath) || FileManager.fileSize(propertyPath) == 0) {
                            PPLog.Log("PPDynamicBundleManager: Properties update failed: empty");
                        } else {
                            byte[] propData = DataUtils.dataWithContentsOfFile(propertyPath);
                            if (propData != null) {
                                String propString = StringUtils.stringWithData(propData, "UTF-8");
                                try {
                                    JSONObject reader = new JSONObject(propString);
                                    JSONObject minDict = reader.optJSONObject("min_supported_build_versions");
                                    if (minDict != null) {
                                        // The key is per store, e.g. min_build_version_<store>; an
                                        // absent key stores an empty string, and the update prompt
                                        // is shown whenever the dictionary exists.
                                        String minVersion = minDict.optString("min_build_version_" + PPConfig.sharedConfig().storeName(), "");
                                        UserDefaults prefs = new UserDefaults();
                                        prefs.setObject(minVersion, "PPMinSupportedVersion");
                                        prefs.synchronize();
                                        PPLog.Log("Properties update set minimum supported version to %s", minVersion);
                                        ((AppDelegate)Application.delegate()).showApplicationUpdateRequest();
                                    }
                                    // Preview mode follows latest_version, normal mode
                                    // active_version; a missing or non-positive value takes the
                                    // reset branch.
                                    long next = reader.optLong(previewMode ? "latest_version" : "active_version", 0);
                                    if (next > 0) {
                                        // stays true only if a bundle download was started
                                        keepUpdating = updateConfigurationWithVersion(next);
                                    } else {
                                        PPLog.Log("PPDynamicBundleManager: Properties update forcing reset to internal bundle");
                                        // Setting 0 and synchronizing deletes the saved config, so
                                        // the next start uses built-in defaults; the current
                                        // session is untouched.
                                        PPDynamicBundleManager.PPSharedDynamicBundleManager.activeBundleVersion = 0;
                                        PPDynamicBundleManager.PPSharedDynamicBundleManager.synchronize();
                                    }
                                } catch (JSONException ex) {
                                    PPLog.Log("PPDynamicBundleManager: Properties update failed: malformed %s", ex.getLocalizedMessage());
                                }
                            }
                        }
                    }
                    // When a bundle download was started, its callback clears the flag instead.
                    synchronized (PPDynamicBundleManager.PPSharedDynamicBundleManager.lock) {
                        if (!keepUpdating) {
                            PPDynamicBundleManager.PPSharedDynamicBundleManager.isUpdatingBundle = false;
                        }
                    }
                }
            });
        }
        return isStale;
    }

    /**
     * Perform sanity tests on the passed-in dynamic bundle.
     * Return true if the bundle passed tests, false if it failed.
     */
    private boolean validateBundle(String bundlePath) {
        // The three checks run in order and the first failure returns false; each file is checked
        // only if present, so a bundle lacking a file passes that check.
        if (bundlePath != null) {
            String plistPath = StringUtils.stringByAppendingPathComponent(bundlePath, CONFIG_PLIST_PATH);
            boolean valid = !FileManager.fileExistsAtPath(plistPath);
            if (!valid) {
                try {
                    // Config.plist must hold an OPDS Feeds list whose first entry's URL has a
                    // host; a missing key, empty list or wrong type throws and counts as invalid.
                    Dictionary plistDict = (Dictionary)PropertyList.withContentsOfURL(URLUtils.URLWithString("file://" + plistPath));
                    @SuppressWarnings("unchecked")
                    ArrayList<Dictionary> catalogs = (ArrayList<Dictionary>)plistDict.objectForKey("OPDS Feeds");
                    String canaryUrl = (String )catalogs.get(0).objectForKey("URL");
                    URL url = URLUtils.URLWithString(canaryUrl);
                    valid = url.getHost() != null;
                } catch (Exception ex) {
                    valid = false;
                    PPLog.Log("PPDynamicBundleManager: validateBundle: ERROR: %s %s", plistPath, ex.getLocalizedMessage());
                }
            }
            if (!valid) {
                return false;
            }

            plistPath = StringUtils.stringByAppendingPathComponent(bundlePath, THEME_PLIST_PATH);
            valid = !FileManager.fileExistsAtPath(plistPath);
            if (!valid) {
                try {
                    // PrimaryColor must parse to a color other than NO_COLOR_PROVIDED; any
                    // exception counts as invalid.
                    Dictionary plistDict = (Dictionary)PropertyList.withContentsOfURL(URLUtils.URLWithString("file://" + plistPath));
                    String canaryColor = (String)plistDict.objectForKey("PrimaryColor");
                    valid = (PPColorUtils.colorFromString(canaryColor) != PPColorUtils.NO_COLOR_PROVIDED);
                } catch (Exception ex) {
                    valid = false;
                    PPLog.Log("PPDynamicBundleManager: validateBundle: ERROR: %s %s", plistPath, ex.getLocalizedMessage());
                }
            }
            if (!valid) {
                return false;
            }

            String stringsPath = StringUtils.stringByAppendingPathComponent(bundlePath, STRINGS_XML_PATH);
            valid = !FileManager.fileExistsAtPath(stringsPath);
            if (!valid) {
                // strings.xml must parse and give a non-empty table-of-contents header, looked up
                // by that resource's name.
                Map<String, String> stringsMap = loadLocalizedStringsFromFile(stringsPath);
                valid = stringsMap != null && !TextUtils.isEmpty(stringsMap.get(PPStringUtils.stringName(R.string.pugpig_label_tableofcontents_header)));
            }
            return valid;
        }
        return false;
    }

    /**
     * Scratch directory for unzipping, kept apart from Bundles so a half-extracted archive never
     * sits at a versioned path.
     */
    private String workingPath() {
        return StringUtils.stringByAppendingPathComponent(basePath(), "Working");
    }

}
