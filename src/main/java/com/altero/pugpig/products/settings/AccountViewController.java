/*
 * Builds and shows the account section of the settings menu. populateMenu clears the shared
 * MenuOptions and refills it in a fixed order: one row per Pugpig authorisation (taken over by a
 * configured custom fragment when one matches), then an in-app purchase row, then the remaining
 * configured account providers, then one row per bundled account_N.html asset. setup() runs that
 * fill. While the auth-change notification is observed, between viewDidLoad and viewDidUnload,
 * each notification reruns the fill and refreshes the list fragment, whose adapter reads the same
 * list.
 */
package com.altero.pugpig.products.settings;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.auth.PPPugpigAuthorisation;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.products.settings.fragments.BaseFragment;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPCustomClassHelper;
import com.altero.pugpig.util.PPStringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Settings screen listing the account options: authorisation providers,
 * in-app purchases, custom providers and bundled account pages.
 */

public class AccountViewController extends SettingsViewController {

    /**
     * Adds a row for one account-provider dictionary when its "Authorisation Provider" equals key;
     * a missing provider matches only a null key. "Class" wins over "Action": the trimmed class
     * name must resolve to a BaseFragment subclass. The row id is then
     * settings_custom_<class>:<authNumber>, and the title prefers a non-empty "Logged In Title"
     * when loggedIn. Returns true only in that resolved-class case; an action row, an unresolvable
     * class or a non-match all return false.
     */
    private static boolean addCustomAuthorisation(MenuOptions options, Dictionary auth, String key, int authNumber, boolean loggedIn) {

        boolean active = false;
        String authProviderName = (String) auth.objectForKey("Authorisation Provider");
        if( (authProviderName == null && key == null) || (authProviderName != null && authProviderName.equals(key)) ) {
            String id = (String)auth.objectForKey("Action");
            String customClass = (String)auth.objectForKey("Class");
            if(customClass != null) {
                // a custom fragment class is configured; only use it if it can be resolved
                customClass = customClass.trim();
                if (PPCustomClassHelper.classFromName(customClass,
                        "com.altero.pugpig.products.settings.fragments",
                        BaseFragment.class) != null) {
                    String title = null;
                    if (loggedIn) {
                        title = (String) auth.objectForKey("Logged In Title");
                    }
                    if (title == null || title.isEmpty()) {
                        title = (String) auth.objectForKey("Title");
                    }
                    options.add(PPStringUtils.machineFormat("settings_custom_%s:%s", customClass, authNumber), title);
                    active = true;
                }
            } else if (id != null) {
                String title = (String)auth.objectForKey("Title");
                options.add(PPStringUtils.machineFormat("settings_customaction_%s", id), title);
            }
        }

        return active;
    }

    /**
     * Registered by this name in viewDidLoad, so the name must stay in step with that string.
     * Refilling in place is enough, because the fragment's adapter wraps menuOptions.list() and
     * dataChanged only has to tell it that the contents changed.
     */
    private void authChangeNotification() {
        setup();

        ListFragment fragment = (ListFragment) this.getSupportFragmentManager().findFragmentById(R.id.settings_list);
        fragment.dataChanged();
    }

    public static void populateMenu(MenuOptions menuOptions) {
        PPPurchasesManager purchasesManager = PPPurchasesManager.sharedManager();

        menuOptions.clear();

        ArrayList<Dictionary>customDictionaries = PPConfig.sharedConfig().accountProviders();
        if(customDictionaries != null) {
            // Work on a copy so that removing matched providers below leaves the config's own list
            // untouched.
            customDictionaries = (ArrayList<Dictionary>) customDictionaries.clone();
        }
        
        for (int authNumber = 0; authNumber < purchasesManager.pugpigAuths.size(); authNumber++) {

            PPPugpigAuthorisation baseAuth = purchasesManager.pugpigAuths.get(authNumber);

            String title = null;

            boolean handledCustom = false;
            if(customDictionaries != null) {
                Iterator<Dictionary> ipdic = customDictionaries.iterator();
                while (ipdic.hasNext()) {
                    Dictionary auth = ipdic.next();
                    // The first dictionary whose provider equals this auth's name and whose class
                    // resolves takes over this auth's row. It is then dropped from the copy, so
                    // the trailing loop does not add it again.
                    boolean didHandle = addCustomAuthorisation(menuOptions,
                            auth,
                            baseAuth.name(),
                            authNumber,
                            baseAuth.hasLoggedIn());
                    if(didHandle) {
                        ipdic.remove();
                        handledCustom = true;
                        break;
                    }
                }
            }
            if(!handledCustom) {
                // Title fallback runs from the indexed logged-in string to the indexed third-party
                // string to the plain third-party string. The index is 1-based, so auth 0 asks for
                // index 1 while its row id stays account_existing_subscribers:0.
                if (baseAuth.hasLoggedIn()) {

                    title = PPStringUtils.getLocalizedStringIndexed(R.string.pugpig_title_account_loggedinthirdparty, authNumber + 1);

                }
                if (title == null || title.isEmpty()) {
                    title = PPStringUtils.getLocalizedStringIndexed(R.string.pugpig_title_account_thirdparty, authNumber + 1);
                }
                if (title == null || title.length() == 0) {
                    title = PPStringUtils.get(R.string.pugpig_title_account_thirdparty);
                }
                menuOptions.add(PPStringUtils.machineFormat("account_existing_subscribers:%d", authNumber), title);
            }
        }

        if (purchasesManager.canBuySubscription()) {
            menuOptions.add("account_inapp_purchases", PPStringUtils.get(R.string.pugpig_title_account_appstore));
        }
        if(customDictionaries != null) {
            // Custom rows added here are numbered on from the base rows, and the number only
            // advances when a class resolves: with two auths the first gets 3 and the next 4. Each
            // dictionary is passed its own provider as key, so the provider check always passes
            // and only its Class or Action decides.
            int numberOfBaseRows = 1 + purchasesManager.pugpigAuths.size();
            for(Dictionary dictionary : customDictionaries) {
                String authKey =(String) dictionary.objectForKey("Authorisation Provider");
                boolean handled = addCustomAuthorisation(menuOptions,
                        dictionary,
                        authKey,
                        numberOfBaseRows,
                        false);
                if (handled) {
                    numberOfBaseRows++;
                }
            }
        }

        // Iterate through looking for account_1.html, account_2.html, ... in the assets
        boolean continueLooking = true;
        int accountPageNumber = 1;
        while (continueLooking) {


            String accountPage = PPStringUtils.machineFormat("account_%d.html", accountPageNumber);

            // check that the file exists
            try {
                Application.assets().open(accountPage);
                menuOptions.add(PPStringUtils.machineFormat("account_webcontent_%d", accountPageNumber),
                        PPStringUtils.getLocalizedStringIndexed(R.string.pugpig_title_account, accountPageNumber));
            } catch (IOException e) {
                // A missing page ends the scan, so the numbering must be contiguous: with pages 1,
                // 2 and 4, only two rows are added.
                continueLooking = false;
            }

            accountPageNumber++;
        }

    }

    @Override
    public void init() {
        super.init();
    }

    @Override
    public MenuOptions menuOptions() {
        return menuOptions;
    }

    @Override
    protected String screenName() {
        // The leading slash gives the path-style screen name that ListFragment sends to analytics
        // on phones.
        return "/" + PPStringUtils.get(R.string.pugpig_title_account);
    }

    @Override
    String screenSubtitle() {
        return PPStringUtils.get(R.string.pugpig_subtitle_account);
    }

    @Override
    String screenTitle() {
        return PPStringUtils.get(R.string.pugpig_title_account);
    }

    @Override
    void setup() {
        populateMenu(menuOptions);
    }

    @Override
    String subtitleThemeKey() {
        return "Account.Menu.Subtitle";
    }

    @Override
    public void viewDidLoad() {
        super.viewDidLoad();
        // Registering here and removing in viewDidUnload bound the time during which auth changes
        // rebuild the menu.
        NotificationCenter.addObserver(this, "authChangeNotification", "KGAuthChangeNotification", null);
    }

    @Override
    public void viewDidUnload() {
        super.viewDidUnload();
        NotificationCenter.removeObserver(this, "KGAuthChangeNotification", null);
    }
}
