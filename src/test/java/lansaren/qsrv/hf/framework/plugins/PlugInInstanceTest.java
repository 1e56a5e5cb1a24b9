/*
 * Compiles two plug-in sources once for the class and jars them into a shared plugins folder, so
 * the plug-in is not on the test class path. Each test then calls PlugInInstance.create with an
 * anonymous PlugInInfo whose folder is a subfolder of plugins (plugA, plugB or plugC) that is
 * never made. The tests check several things: the main class is loaded by a separate loader from
 * the parent folder; siblings share one loader that their closes count down; resources are found
 * in a fixed search order; packages can be listed; and failures are handled.
 */
package lansaren.qsrv.hf.framework.plugins;

import lansaren.util.lang.ClassDirectory;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import javax.tools.ToolProvider;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.Assert.*;

/**
 * The plug-in classes are compiled and jarred at test time, so that they are not on the test
 * class path. The folder "plugins" holds a.jar (classes, p/res.txt, r.txt), b.jar (r.txt), a loose
 * r.txt and bad.jar, which is no jar.
 */
public class PlugInInstanceTest {
    /**
     * As a class rule, the folder lives through every test and is deleted after the last one, so
     * the jars are built only once.
     */
    @ClassRule
    public static final TemporaryFolder TMP = new TemporaryFolder();
    /**
     * Set by buildPlugIn before any test runs, and shared by all of them.
     */
    private static File plugins;

    @BeforeClass
    public static void buildPlugIn () throws Exception {
        // None of these three folders lies inside plugins, so the loader sees only the jars and
        // files copied there.
        Path src = TMP.newFolder("src").toPath(), classes = TMP.newFolder("classes").toPath();
        Path b = TMP.newFolder("b").toPath();
        plugins = TMP.newFolder("plugins");
        Files.createDirectories(src.resolve("p/sub"));
        Files.writeString(src.resolve("p/Plug.java"), "package p; public class Plug implements lansaren.qsrv.hf.spi.PlugIn {"
            + " public java.io.File folder; public boolean closed;"
            + " public void setFolder (java.io.File f) { folder = f; } public void close () { closed = true; }"
            + " public static class Inner { } }");
        Files.writeString(src.resolve("p/sub/Other.java"), "package p.sub; public class Other { }");
        // The compiler gets the test class path so that lansaren.qsrv.hf.spi.PlugIn resolves; a
        // zero result means success.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
            "-cp", System.getProperty("java.class.path"), "-d", classes.toString(),
            src.resolve("p/Plug.java").toString(), src.resolve("p/sub/Other.java").toString()));
        // Written into the classes tree so they go into a.jar beside the classes.
        Files.writeString(classes.resolve("p/res.txt"), "jar");
        Files.writeString(classes.resolve("r.txt"), "a");
        Files.writeString(b.resolve("r.txt"), "b");
        jar(classes, new File(plugins, "a.jar"));
        jar(b, new File(plugins, "b.jar"));
        // This loose r.txt makes a third source of r.txt beside the two jars: "loose", "a" and
        // "b".
        Files.writeString(plugins.toPath().resolve("r.txt"), "loose");
        // Named like a jar but holding text, so it exercises the log-and-skip path.
        Files.writeString(plugins.toPath().resolve("bad.jar"), "not a jar");
    }

    /** Writes a jar with its directory entries, as the jar tool does. */
    private static void jar (Path dir, File file) throws IOException {
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file)); Stream<Path> paths = Files.walk(dir)) {
            // skip(1) drops dir itself, whose relative name is empty. Files.walk lists a directory
            // before its contents, so directory entries come first.
            for (Path p : paths.skip(1).collect(Collectors.toList())) {
                // Jar entry names use '/' whatever the platform separator is.
                String name = dir.relativize(p).toString().replace(File.separatorChar, '/');
                out.putNextEntry(new JarEntry(Files.isDirectory(p) ? name + '/' : name));
                if (!Files.isDirectory(p))
                    Files.copy(p, out);
                out.closeEntry();
            }
        }
    }

    private static PlugInInfo info (File folder, String mainClass) {
        return new PlugInInfo() {
            public String getKey () { return "key"; }
            public String getTitle () { return "title"; }
            public String getMainClass () { return mainClass; }
            public File getFolder () { return folder; }
            public void checkCompatibility () {
                // here, one without a folder is incompatible: create would fail on it if it went on
                if (folder == null)
                    throw new IllegalStateException("incompatible");
            }
        };
    }

    /**
     * Points at the named subfolder of plugins with main class p.Plug.
     */
    private static PlugInInstance<?> create (String folder) throws Exception {
        return PlugInInstance.create(info(new File(plugins, folder), "p.Plug"));
    }

    private static String read (InputStream in) throws IOException {
        try (in) {
            return new String(in.readAllBytes());
        }
    }

    @Test
    public void createLoadsTheMainClassOutOfTheParentFolderAndHandsThatFolderOn () throws Exception {
        // The expected name p.Plug shows that the "java:" prefix is not taken as part of the class
        // name.
        try (PlugInInstance<?> pi = PlugInInstance.create(info(new File(plugins, "plugA"), "java:p.Plug"))) {
            Object plug = pi.getInstance();
            assertEquals("p.Plug", plug.getClass().getName());
            // A loader other than the test's own proves the class came from a.jar.
            assertNotSame(getClass().getClassLoader(), plug.getClass().getClassLoader());
            // The folder handed to setFolder is plugins, the parent of plugA.
            assertEquals(plugins, plug.getClass().getField("folder").get(plug));
        }
    }

    @Test
    public void createWithAFactoryReturnsWhatTheFactoryMakes () throws Exception {
        // The factory gets the new instance, and its result becomes what getInstance returns.
        try (PlugInInstance<String> made = PlugInInstance.create(info(new File(plugins, "plugA"), "p.Plug"),
                 pi -> "made " + pi.getInstance().getClass().getName())) {
            assertEquals("made p.Plug", made.getInstance());
        }
    }

    @Test
    public void siblingsShareOneLoaderThatTheLastCloseCloses () throws Exception {
        // plugA and plugB have the same parent, so they share a loader.
        PlugInInstance<?> a = create("plugA"), b = create("plugB");
        ClassLoader loader = a.getInstance().getClass().getClassLoader();
        assertSame(loader, b.getInstance().getClass().getClassLoader());

        // Closing a runs the plug-in's close, but the loader keeps serving resources while b still
        // holds it.
        a.close();
        assertEquals(true, a.getInstance().getClass().getField("closed").get(a.getInstance()));
        assertNotNull(loader.getResource("p/res.txt"));
        // Once the last holder closes, getResource returns null, which shows that the loader is
        // shut.
        b.close();
        assertNull(loader.getResource("p/res.txt"));

        // A create after that builds a fresh loader.
        try (PlugInInstance<?> c = create("plugA")) {
            assertNotSame(loader, c.getInstance().getClass().getClassLoader());
        }
    }

    @Test
    public void resourcesComeFromTheLooseFileFirstThenEachJar () throws Exception {
        try (PlugInInstance<?> pi = create("plugA")) {
            ClassLoader loader = pi.getInstance().getClass().getClassLoader();
            URL loose = new File(plugins, "r.txt").toURI().toURL();
            // getResource prefers the loose file to the copies in the jars.
            assertEquals(loose, loader.getResource("r.txt"));

            // Only the first URL's place in the list is checked, so the texts are sorted before
            // they are compared.
            List<URL> all = Collections.list(loader.getResources("r.txt"));
            assertEquals(loose, all.get(0));
            List<String> texts = new ArrayList<>();
            for (URL url : all)
                texts.add(read(url.openStream()));
            Collections.sort(texts);
            assertEquals(List.of("a", "b", "loose"), texts);

            assertEquals("jar", read(loader.getResourceAsStream("p/res.txt")));
        }
    }

    @Test
    public void theLoaderListsAPackagesClassesWithNestedOnesButNoSubpackages () throws Exception {
        try (PlugInInstance<?> pi = create("plugA")) {
            ClassDirectory directory = (ClassDirectory) pi.getInstance().getClass().getClassLoader();
            TreeSet<String> names = new TreeSet<>();
            for (Class<?> cls : directory.listClassesForPackage("p"))
                names.add(cls.getName());
            // The nested p.Plug$Inner is listed, but p.sub.Other from the subpackage is not.
            assertEquals(new TreeSet<>(List.of("p.Plug", "p.Plug$Inner")), names);
        }
    }

    @Test
    public void createFailsOnAnIncompatiblePlugInOrAMissingClass () throws Exception {
        // The exception thrown by checkCompatibility comes out of create unchanged.
        assertEquals("incompatible", assertThrows(IllegalStateException.class,
            () -> PlugInInstance.create(info(null, "p.Plug"))).getMessage());

        // plugC shares the parent folder, so the loader is the same; only the class is missing.
        assertThrows(ClassNotFoundException.class, () -> PlugInInstance.create(info(new File(plugins, "plugC"), "p.Missing")));
        // the failed create holds no count: the next one alone closes the loader
        PlugInInstance<?> pi = create("plugA");
        ClassLoader loader = pi.getInstance().getClass().getClassLoader();
        pi.close();
        assertNull(loader.getResource("p/res.txt"));
    }

    @Test
    public void aFileNamedJarThatIsNoJarIsLoggedAndSkipped () throws Exception {
        List<String> logged = new ArrayList<>();
        Handler handler = new Handler() {
            public void publish (LogRecord record) { logged.add(record.getMessage()); }
            public void flush () { }
            public void close () { }
        };
        // Through the LogFactory stub, the framework's log maps onto this java.util.logging logger
        // of the same name.
        Logger logger = Logger.getLogger("lansaren.plugins");
        logger.addHandler(handler);
        try (PlugInInstance<?> pi = create("plugA")) {
            assertEquals("p.Plug", pi.getInstance().getClass().getName());
        } finally {
            // The handler is removed in finally so it does not stay on the shared static logger
            // for later tests.
            logger.removeHandler(handler);
        }
        // The logged messages serve as the failure text, showing what was logged.
        assertTrue(logged.toString(), logged.stream().anyMatch(m -> m.contains("bad.jar")));
    }
}
