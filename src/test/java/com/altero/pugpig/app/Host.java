package com.altero.pugpig.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.altero.pugpig.net.PPDynamicBundleManager;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;

import java.io.File;
import java.nio.file.Files;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays the Android host for the app under Robolectric: runs the main looper, creates the activities the app starts
 * and destroys the ones it finishes, as the system would.
 */
public class Host {

    private final ArrayList<ActivityController<? extends Activity>> controllers = new ArrayList<>();

    public <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    /**
     * Runs the app until the condition holds (or the time runs out), answering whether it holds.
     */
    public boolean runUntil(BooleanSupplier condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            step();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    @SuppressWarnings("unchecked")
    private void step() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        while ((started = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(started.getComponent().getClassName());
            launch(activityClass, started);
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (ActivityController<? extends Activity> controller : new ArrayList<>(controllers)) {
            if (controller.get().isFinishing()) {
                controllers.remove(controller);
                controller.pause().stop().destroy();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String feed(String name, String url, String conditions) {
        return "<dict><key>Name</key><string>" + name + "</string><key>URL</key><string>" + url + "</string>"
                + (conditions != null ? "<key>Autoselect Conditions</key><string>" + conditions + "</string>" : "")
                + "</dict>";
    }

    /**
     * Installs a downloaded config bundle listing these feeds, as the app keeps one, and loads it.
     */
    public static void useFeeds(String... feeds) throws Exception {
        String base = FileManager.cachesDirectoryPath() + "/PPAppBundles";
        File config = new File(base + "/Bundles/1/assets/Config.plist");
        config.getParentFile().mkdirs();
        Files.writeString(config.toPath(), "<plist version='1.0'><dict><key>OPDS Feeds</key><array>"
                + String.join("", feeds) + "</array></dict></plist>");
        Dictionary bundle = new Dictionary();
        bundle.setObject(1L, "activeBundleVersion");
        bundle.writeToFile(base + "/bundleconfig");
        PPDynamicBundleManager.loadDynamicBundle();
        PPConfig.reloadConfig();
    }

    /**
     * The view tree with each view's class, the text of text views and whether image views show an image.
     */
    public static String describe(View view) {
        StringBuilder out = new StringBuilder();
        describe(view, "", out);
        return out.toString();
    }

    private static void describe(View view, String indent, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        out.append(indent).append(view.getClass().getSimpleName());
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            out.append(" [image]");
        }
        out.append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), indent + "  ", out);
            }
        }
    }

    /**
     * The first visible view of the type in the tree, or null.
     */
    public static View find(View view, Class<? extends View> type) {
        if (type.isInstance(view) && view.getVisibility() == View.VISIBLE) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Starts the content stand-in on a free port and makes its sample catalogue the app's only feed; call before
     * launching. The caller stops the server.
     */
    public static contentserver.ContentServer serveSamples() throws Exception {
        contentserver.ContentServer server = contentserver.ContentServer.start(new File("stubs/content"), 0);
        useFeeds(feed("Editions", "http://localhost:" + server.port() + "/opds.xml", null));
        return server;
    }
}
