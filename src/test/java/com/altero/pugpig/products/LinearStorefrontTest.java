/*
 * Checks that the storefront, with the theme's Picker.VerticalLayout set to false, shows editions
 * in a DocumentLinearPicker and that a downloaded edition's cell button then reads "Read". The
 * test writes the theme plist into the caches bundle folder first, then starts the sample content
 * server and reloads the theme. It launches the start screen, downloads one title and walks up
 * from that title's cell button to the carousel.
 */
package com.altero.pugpig.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewParent;
import android.widget.Button;

import com.altero.pugpig.app.Host;
import com.altero.pugpig.ui.DocumentLinearPicker;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.FileManager;

import contentserver.ContentServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The storefront as a carousel (the theme's "Picker.VerticalLayout" off) lists and downloads as the grid does.
 */
@RunWith(RobolectricTestRunner.class)
public class LinearStorefrontTest {

    @Test
    public void theCarouselDownloadsAnEdition() throws Exception {
        // The theme comes with the config bundle that serveSamples installs
        File theme = new File(FileManager.cachesDirectoryPath() + "/PPAppBundles/Bundles/1/assets/Theme.plist");
        // The bundle folders do not exist before serveSamples runs, and Files.writeString throws
        // if the parent directory is missing.
        theme.getParentFile().mkdirs();
        // Picker.VerticalLayout is false here, which is the layout this test covers.
        Files.writeString(theme.toPath(), "<plist version='1.0'><dict><key>PrimaryColor</key><string>#2A9D8F</string><key>Picker.VerticalLayout</key><false/></dict></plist>");
        ContentServer server = Host.serveSamples();
        PPTheme.reloadTheme(); // the app object (made before the test) read the theme before the bundle was there
        try {
            Host host = new Host();
            host.launch(StartViewController.class, new Intent(Intent.ACTION_MAIN));

            host.download("Garden Notes");
            Button button = (Button) host.cellButton("Garden Notes");
            ViewParent parent = button.getParent();
            // Climbs the ancestors until it reaches a DocumentLinearPicker or the root, where
            // getParent gives null, so a null result means the cell is not in the carousel.
            while (parent != null && !(parent instanceof DocumentLinearPicker)) {
                parent = parent.getParent();
            }
            assertTrue("the cell is in the carousel", parent != null);
            // The button text changes to "Read" once the download has finished.
            assertEquals("Read", button.getText().toString());
        } finally {
            // Stopping in finally releases the server even when an assertion fails.
            server.stop();
        }
    }
}
