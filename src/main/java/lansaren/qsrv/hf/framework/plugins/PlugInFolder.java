/*
 * Class loader over one plug-in directory: at construction it opens each .jar found directly in
 * the folder, then resolves resources first as loose files under the folder and next as entries of
 * those jars, in listing order. loadClass strips a prefix and delegates to the superclass, while
 * listClassesForPackage scans the jars for a package's direct classes. The open jars are the state
 * every lookup shares, and close() releases them, after which only loose files remain findable.
 */
package lansaren.qsrv.hf.framework.plugins;

import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;
import lansaren.gflog.LogLevel;
import lansaren.util.lang.AbstractClassLoader;
import lansaren.util.lang.ClassDirectory;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class PlugInFolder extends AbstractClassLoader implements ClassDirectory, Closeable {
    public static final Log LOGGER = LogFactory.getLog("lansaren.plugins");

    private final File                  folder;
    private final ArrayList<JarFile>    jarFiles = new ArrayList<>();
    private final Map<String, ClassLoader> assemblyClassLoaderMap = new HashMap<> (2);

    /**
     * If the path is not a readable directory, listFiles returns null and no jars are opened; the
     * .jar suffix test ignores case, and a jar that fails to open is logged and skipped.
     */
    PlugInFolder (File folder) {
        super(PlugInFolder.class.getClassLoader(), false);
        this.folder = folder;
        File [] files = folder.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            File file = files [i];
            try {
                if (file.getName().toLowerCase().endsWith(".jar")) {
                    this.jarFiles.add(new JarFile(file));
                }
            } catch (Exception ex) {
                LOGGER.fatal("Error processing [%s]: %s").with(file).with(ex);
            }
        }
    }

    File getFolder() {
        return folder;
    }

    /**
     * Loose files win over jar entries, and among jars the first one in listing order holding the
     * entry wins; null means nothing matched.
     */
    @Override
    protected URL findResource(String name) {
        if (LOGGER.isEnabled(LogLevel.DEBUG)) {
            LOGGER.debug("[PlugInFolder] findResource(): %s").with(name);
        }

        File f = new File(folder, name);
        if (f.exists()) {
            try {
                return f.toURI().toURL();
            } catch (MalformedURLException ex) {
                LOGGER.error("findResource('%s') error: %s").with(name).with(ex);
            }
        }

        for (JarFile jar : jarFiles) {
            JarEntry e = jar.getJarEntry(name);
            if (e != null) {
                try {
                    return new URL("jar:file:///" + jar.getName() + "!/" + e.getName());
                } catch (MalformedURLException ex) {
                    LOGGER.error("findResource('%s') error: %s").with(name).with(ex);
                }
            }
        }
        return null;
    }

    /**
     * Unlike findResource, gathers every match: the loose file if present, then one URL per jar
     * holding the entry; an empty enumeration means no match.
     */
    @Override
    public Enumeration<URL> findResources(String name) throws IOException {
        if (LOGGER.isEnabled(LogLevel.DEBUG)) {
            LOGGER.debug("[PlugInFolder] findResources(): %s").with(name);
        }

        Vector<URL> result = new Vector<>();

        File f = new File(folder, name);
        if (f.exists()) {
            try {
                result.add(f.toURI().toURL());
            }catch (MalformedURLException ex) {
                LOGGER.error("findResource('%s') error: %s").with(name).with(ex);
            }
        }

        for (JarFile jar : jarFiles) {
            JarEntry e = jar.getJarEntry(name);
            if (e != null) {
                try {
                    result.add(new URL("jar:file:///" + jar.getName() + "!/" + e.getName()));
                } catch (MalformedURLException ex) {
                    LOGGER.error("findResource('%s') error: %s").with(name).with(ex);
                }
            }
        }

        return result.elements();
    }

    /**
     * Only the jars are searched here; the first jar with the entry supplies an open stream that
     * the caller must close.
     */
    @Override
    protected InputStream findResourceAsStream(String name) throws IOException {
        if (LOGGER.isEnabled(LogLevel.DEBUG)) {
            LOGGER.debug("[PlugInFolder] findResourceAsStream(): %s").with(name);
        }

        for (JarFile jar : jarFiles) {
            JarEntry e = jar.getJarEntry(name);
            if (e != null)
                return jar.getInputStream(e);
        }

        return null;
    }

    /**
     * The interrupt flag is cleared before delegating and set again afterwards, so the superclass
     * read runs with the flag clear while the caller still sees the interrupt.
     */
    @Override
    protected byte[] findResourceAsByteArray(String name) throws IOException, InterruptedException {
        boolean isInterrupted = Thread.interrupted();
        try {
            return super.findResourceAsByteArray(name);
        } finally {
            if (isInterrupted)
                Thread.currentThread().interrupt();
        }
    }

    /**
     * A jar is scanned only if it has a directory entry for the package, such as com/acme/ for
     * com.acme; the pattern then keeps direct .class children only, so com/acme/Foo.class becomes
     * com.acme.Foo once the six-character suffix is cut, while com/acme/sub/Bar.class is skipped.
     */
    @Override
    public Collection<Class<?>> listClassesForPackage(String packageName) {
        if (LOGGER.isEnabled(LogLevel.DEBUG)) {
            LOGGER.debug("[PlugInFolder] listClassesForPackage(): %s").with(packageName);
        }

        ArrayList<Class<?>> ret = new ArrayList<Class<?>>();
        for (JarFile jar : jarFiles) {
            String uri = packageName.replace('.', '/') + '/';
            JarEntry pe = jar.getJarEntry(uri);
            if (pe != null) {
                Pattern pattern = Pattern.compile(uri + "[^/]+\\.class");
                Matcher m = pattern.matcher("");
                Enumeration<JarEntry> entries = jar.entries();
                while (entries.hasMoreElements()) {
                    JarEntry e = entries.nextElement();
                    String name = e.getName();
                    m.reset(name);
                    if (!m.matches()) {
                        continue;
                    }
                    try {
                        ret.add(loadClass(name.substring(0, name.length() - 6).replace('/', '.')));
                    } catch (ClassNotFoundException ex) {
                        // A single listed class that cannot be loaded aborts the whole listing.
                        throw new RuntimeException(ex);
                    }
                }
            }
        }
        return ret;
    }

    @Override
    public Class<?> loadClass(String name) throws ClassNotFoundException {
        if (LOGGER.isEnabled(LogLevel.DEBUG)) {
            LOGGER.debug("[PlugInFolder] loadClass(): %s").with(name);
        }

        // drop any prefix up to and including the first ':'
        String className = name;
        int prefixIndex = name.indexOf(':');

        // A colon at index 0 is not treated as a prefix, so ":x.Y" is passed on unchanged.
        if (prefixIndex > 0) {
            className = name.substring(prefixIndex + 1);
        }

        return super.loadClass(className);
    }

    /**
     * Clearing the list after closing makes later lookups see only loose files rather than reach
     * closed jars.
     */
    @Override
    public void close() throws IOException {
        for (JarFile jarFile : jarFiles) {
            jarFile.close();
        }

        jarFiles.clear();
    }
}
