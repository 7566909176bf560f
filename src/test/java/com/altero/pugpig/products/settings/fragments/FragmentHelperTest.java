/*
 * Checks that FragmentHelper.createFragment builds, for each menu id, a BaseFragment of the
 * expected class. The built panel's menuId must echo the id, and its menuIndex must be the number
 * the id ends with, or -1 when it ends with none. Web content ids also carry a page name built
 * from the prefix and the number. Custom ids name a class, short or fully qualified; ids that name
 * no panel class, or are malformed, give null.
 */
package com.altero.pugpig.products.settings.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * How a settings or account menu id names its panel.
 */
@RunWith(RobolectricTestRunner.class)
public class FragmentHelperTest {

    /**
     * Checks the panel's class, id and index, using the id as the failure message so the failing
     * row is named.
     */
    static BaseFragment panel(String id, Class<?> type, int index) {
        BaseFragment panel = (BaseFragment) FragmentHelper.createFragment(id);
        assertEquals(id, type, panel.getClass());
        assertEquals(id, id, panel.menuId());
        assertEquals(id, index, panel.menuIndex());
        return panel;
    }

    @Test
    public void eachIdBuildsItsPanel() {
        panel("settings_general", GeneralFragment.class, -1);
        panel("settings_privacy", PrivacyFragment.class, -1);
        panel("account_inapp_purchases", InAppPurchasesFragment.class, -1);
        // A number after the colon becomes the index; the next test shows an empty one gives null.
        panel("account_existing_subscribers:1", AccountFragment.class, 1);
        // The trailing number picks both the index and the page, so "settings_webcontent_2" gives
        // index 2 and "settings_2.html".
        assertEquals("settings_2.html", ((WebContentFragment) panel("settings_webcontent_2", WebContentFragment.class, 2)).pageName());
        assertEquals("account_1.html", ((WebContentFragment) panel("account_webcontent_1", WebContentFragment.class, 1)).pageName());
    }

    @Test
    public void customPanelsAreMadeByClassNameWithTheirNumber() {
        // A short class name is enough for a panel class in this package.
        panel("settings_custom_PrivacyFragment", PrivacyFragment.class, -1);
        // A fully qualified name works too, and ":3" gives index 3.
        panel("settings_custom_com.altero.pugpig.products.settings.fragments.GeneralFragment:3", GeneralFragment.class, 3);
        assertNull("not a panel class", FragmentHelper.createFragment("settings_custom_java.lang.String"));
        assertNull("no such class", FragmentHelper.createFragment("settings_custom_NoSuchPanel:2"));
    }

    @Test
    public void malformedIdsBuildNothing() {
        // A web content id whose suffix is not a number gives no panel.
        assertNull(FragmentHelper.createFragment("settings_webcontent_x"));
        assertNull(FragmentHelper.createFragment("account_existing_subscribers:"));
        assertNull(FragmentHelper.createFragment("settings_unknown"));
    }
}
