package com.altero.pugpig.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewParent;
import android.widget.Button;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.Host;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.ui.DocumentLinearPicker;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.NotificationCenter;

import contentserver.ContentServer;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The storefront as a carousel (the theme's "Picker.VerticalLayout" off) lists and downloads as the grid does, and
 * stops observing once its screen is closed.
 */
@RunWith(RobolectricTestRunner.class)
public class LinearStorefrontTest {

    @Test
    public void theCarouselDownloadsAnEdition() throws Exception {
        // The theme comes with the config bundle that serveSamples installs
        File theme = new File(FileManager.cachesDirectoryPath() + "/PPAppBundles/Bundles/1/assets/Theme.plist");
        theme.getParentFile().mkdirs();
        Files.writeString(theme.toPath(), "<plist version='1.0'><dict><key>PrimaryColor</key><string>#2A9D8F</string><key>Picker.VerticalLayout</key><false/></dict></plist>");
        ContentServer server = Host.serveSamples();
        PPTheme.reloadTheme(); // the app object (made before the test) read the theme before the bundle was there
        try {
            Host host = new Host();
            host.launch(StartViewController.class, new Intent(Intent.ACTION_MAIN));

            host.download("Garden Notes");
            Button button = (Button) host.cellButton("Garden Notes");
            ViewParent parent = button.getParent();
            while (parent != null && !(parent instanceof DocumentLinearPicker)) {
                parent = parent.getParent();
            }
            assertTrue("the cell is in the carousel", parent != null);
            assertEquals("Read", button.getText().toString());

            // back, past the user details screen a first download opens, closes the storefront: its carousel no longer
            // observes sign-in and network changes
            Application.topActivity().onBackPressed();
            assertTrue(host.runUntil(() -> Application.topActivity() instanceof DocumentPickerViewController, 5000));
            Application.topActivity().onBackPressed();
            assertTrue(host.runUntil(() -> Application.topActivity() == null, 5000));
            for (Object registration : (List<?>) ReflectionHelpers.getStaticField(NotificationCenter.class, "registrations")) {
                assertNotSame(parent, ReflectionHelpers.getField(registration, "observer"));
            }
            for (Object observer : (List<?>) ReflectionHelpers.getStaticField(NetworkReachability.class, "observers")) {
                assertNotSame(parent, ((WeakReference<?>) observer).get());
            }
        } finally {
            server.stop();
        }
    }
}
