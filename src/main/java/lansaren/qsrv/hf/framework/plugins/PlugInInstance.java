/*
 * Wraps a plug-in object loaded from a PlugInFolder that is shared, with a use count, by all
 * instances whose descriptor folders have the same parent directory. The constructor takes a count
 * before loading the main class and gives it back on failure. close() shuts the plug-in object if
 * it is Closeable, then drops the count and closes the folder when the count reaches zero.
 */
package lansaren.qsrv.hf.framework.plugins;

import lansaren.qsrv.hf.spi.PlugIn;
import lansaren.util.lang.Util;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public class PlugInInstance<T> implements Closeable {
    /**
     * Keyed by the parent directory path and guarded by synchronizing on the map itself.
     */
    private static final Map<Path, CountingPlugInFolder> CNT_PLUGIN_FOLDERS = new HashMap<>();

    private final T instance;
    private CountingPlugInFolder cpf;

    public static <T> PlugInInstance<T> create(
        PlugInInfo descriptor,
        Function<PlugInInstance, T> factory
    ) throws Exception {
        // The returned wrapper reuses this intermediate one's count without taking another, so
        // only the returned wrapper needs closing.
        PlugInInstance factoryInstance = create(descriptor);
        return new PlugInInstance<>(
                factory.apply(factoryInstance),
                factoryInstance.cpf);
    }

    public static PlugInInstance create(PlugInInfo descriptor) throws Exception {
        descriptor.checkCompatibility();

        return new PlugInInstance<>(descriptor);
    }

    public PlugInInstance(T instance, CountingPlugInFolder cpf) {
        this.instance = instance;
        this.cpf = cpf;
    }

    public PlugInInstance(PlugInInfo descriptor) throws Exception {
        // The loader covers the parent of the descriptor's folder, and that parent is also what
        // setFolder receives.
        File folder = descriptor.getFolder().getParentFile();
        synchronized (CNT_PLUGIN_FOLDERS) {
            cpf = CNT_PLUGIN_FOLDERS.get(folder.toPath());
            if (cpf == null) {
                cpf = new CountingPlugInFolder(new PlugInFolder(folder));
                CNT_PLUGIN_FOLDERS.put(folder.toPath(), cpf);
            }
            cpf.counter++;
        }

        try {
            Class<T> cls = (Class<T>) cpf.plugInFolder.loadClass(descriptor.getMainClass());
            instance = Util.newInstanceNoX(cls);
        } catch (Throwable e) {
            // No instance: give the count back, closing the folder if it was the only user.
            close();
            throw e;
        }

        if (instance instanceof PlugIn) {
            ((PlugIn)instance).setFolder(cpf.plugInFolder.getFolder());
        }
    }


    public T getInstance() {
        return instance;
    }

    @Override
    public void close() throws IOException {
        // The finally block releases the count even if the plug-in's own close throws.
        try {
            if (instance instanceof Closeable) {
                ((Closeable) instance).close();
            }
        } finally {
            boolean isLast;
            synchronized (CNT_PLUGIN_FOLDERS) {
                isLast = --cpf.counter == 0;

                if (isLast) {
                    CNT_PLUGIN_FOLDERS.remove(cpf.plugInFolder.getFolder().toPath());
                }
            }

            // Closing happens outside the lock after the entry is removed, so a later user of the
            // same directory creates a fresh folder.
            if (isLast) {
                Util.close(cpf.plugInFolder);
            }
        }
    }

    private static class CountingPlugInFolder {
        private final PlugInFolder plugInFolder;
        private long counter = 0;

        private CountingPlugInFolder(PlugInFolder pluginFolder) {
            this.plugInFolder = pluginFolder;
        }
    }
}
