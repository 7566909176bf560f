/*
 * Prepares resources and classes before compiling. Every .aar under the build folder's aars/app,
 * aars/compile and aars/test trees is opened and its jars are extracted into classes or
 * test-classes; only app AARs also give up their res folder and manifest package. aapt then runs
 * once over the project's own res, each non-empty AAR res folder and any assets, and writes R
 * sources for every collected package plus the packaged resources. Last comes a properties file
 * naming the manifest, that package file and the app package. The order matters: the aapt command
 * needs the folders and packages from the unpacking loops, and the properties file names aapt's
 * output.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step (run by exec-maven-plugin in generate-sources): puts the classes of the AARs that Maven copied into
 * target/aars on the class path, runs Debian's aapt over the app's and the AARs' resources to write every R class
 * and the resource apk, and writes Robolectric's test_config.properties.
 * Arguments: the project folder, the build folder.
 */
public class AndroidResources {
    /**
     * Passed to aapt with -I, so references to android: resources can be resolved.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * Always first in --extra-packages, so an R class is written under this package whatever AARs
     * are found.
     */
    static final String LIBRARY_PACKAGE = "com.altero.pugpig.products.lib";

    public static void main(String[] args) throws Exception {
        File base = new File(args[0]);
        File target = new File(args[1]);
        File classes = new File(target, "classes");
        File testClasses = new File(target, "test-classes");
        File aars = new File(target, "aars");
        File resRoot = new File(target, "aar-res");

        // Keys are paths relative to each tree, such as a/b/x.aar, so the same AAR under app and
        // compile compares equal; sorted insertion fixes the order of -S folders and packages.
        Set<String> appAars = relativePaths(new File(aars, "app"));
        Set<String> compileAars = relativePaths(new File(aars, "compile"));
        List<String> resDirs = new ArrayList<>();
        Set<String> packages = new LinkedHashSet<>();
        packages.add(LIBRARY_PACKAGE);
        for (String aar : appAars) {
            // Slashes become underscores so each AAR gets one flat folder: a/b/x.aar puts its
            // resources under aar-res/a_b_x.aar/res.
            File dir = new File(resRoot, aar.replace('/', '_'));
            String pkg = unpackAar(new File(aars, "app/" + aar), classes, dir);
            // The res folder exists only if the AAR had resource files. Without any, the AAR adds
            // neither an -S folder nor a package, so aapt writes no R class for it.
            if (new File(dir, "res").isDirectory() && new File(dir, "res").list().length > 0) {
                resDirs.add(new File(dir, "res").getPath());
                packages.add(pkg);
            }
        }
        // AARs already unpacked from the app tree are not extracted again; compile-only AARs give
        // classes but no resources.
        for (String aar : compileAars) {
            if (!appAars.contains(aar)) unpackAar(new File(aars, "compile/" + aar), classes, null);
        }
        // Test AARs go to test-classes, skipping any already on the main class path.
        for (String aar : relativePaths(new File(aars, "test"))) {
            if (!appAars.contains(aar) && !compileAars.contains(aar)) {
                unpackAar(new File(aars, "test/" + aar), testClasses, null);
            }
        }

        File manifest = new File(base, "src/main/AndroidManifest.xml");
        File rDir = new File(target, "generated-sources/r");
        rDir.mkdirs();
        File apk = new File(target, "resources.ap_");
        // The project's own res is the first -S folder, ahead of every AAR's.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", manifest.getPath(), "-S", new File(base, "src/main/res").getPath()));
        for (String res : resDirs) {
            cmd.add("-S");
            cmd.add(res);
        }
        File assets = new File(base, "src/main/assets");
        if (assets.isDirectory()) {
            cmd.add("-A");
            cmd.add(assets.getPath());
        }
        // -J receives the R sources and -F the resource package. The packages are joined by
        // colons, e.g. lib:a.b:c.d, and aapt writes an R class under each.
        cmd.addAll(List.of("-I", FRAMEWORK, "-J", rDir.getPath(), "-F", apk.getPath(),
                "--extra-packages", String.join(":", packages)));
        // aapt prints straight to the build's console; a non-zero exit stops the build with the
        // full command in the message.
        Process aapt = new ProcessBuilder(cmd).inheritIO().start();
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed: " + String.join(" ", cmd));

        // Absolute paths keep this file valid whatever working folder the tests run in.
        File config = new File(testClasses, "com/android/tools/test_config.properties");
        config.getParentFile().mkdirs();
        String text = "android_merged_manifest=" + manifest.getAbsolutePath() + "\n"
                + "android_resource_apk=" + apk.getAbsolutePath() + "\n"
                + "android_custom_package=" + manifestPackage(Files.readString(manifest.toPath())) + "\n";
        Files.writeString(config.toPath(), text);
    }

    /**
     * Collects every path ending in .aar anywhere below dir, sorted and relative to it; a missing
     * folder gives an empty set rather than an error.
     */
    static Set<String> relativePaths(File dir) throws IOException {
        Set<String> paths = new LinkedHashSet<>();
        if (!dir.isDirectory()) return paths;
        try (var files = Files.walk(dir.toPath())) {
            files.filter(p -> p.toString().endsWith(".aar")).sorted()
                    .forEach(p -> paths.add(dir.toPath().relativize(p).toString()));
        }
        return paths;
    }

    /** Unpacks the AAR's jars into classesDir and, when resDir is given, its res folder there; answers its package. */
    static String unpackAar(File aar, File classesDir, File resDir) throws IOException {
        // Stays null when the AAR has no AndroidManifest.xml or its manifest has no package
        // attribute.
        String pkg = null;
        try (ZipFile zip = new ZipFile(aar)) {
            for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
                String name = entry.getName();
                // classes.jar and any jar under libs/ are extracted; files of the same name from
                // an earlier jar or AAR are overwritten.
                if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                    try (InputStream in = zip.getInputStream(entry)) {
                        unzip(in, classesDir);
                    }
                } else if (name.equals("AndroidManifest.xml")) {
                    pkg = manifestPackage(new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8));
                } else if (resDir != null && name.startsWith("res/") && !entry.isDirectory()) {
                    File out = new File(resDir, name);
                    out.getParentFile().mkdirs();
                    try (InputStream in = zip.getInputStream(entry)) {
                        Files.copy(in, out.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
        return pkg;
    }

    /**
     * Extracts every file of a jar stream into dir, skipping META-INF entries so manifests and
     * signature files of different jars stay out of the class folder.
     */
    static void unzip(InputStream jar, File dir) throws IOException {
        ZipInputStream zin = new ZipInputStream(jar);
        for (ZipEntry entry; (entry = zin.getNextEntry()) != null; ) {
            if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
            File out = new File(dir, entry.getName());
            out.getParentFile().mkdirs();
            try (OutputStream os = new FileOutputStream(out)) {
                zin.transferTo(os);
            }
        }
    }

    /**
     * Matches text, not XML, so the first package="..." anywhere in the manifest wins; null when
     * there is none.
     */
    static String manifestPackage(String manifest) {
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
        return m.find() ? m.group(1) : null;
    }
}
