package lansaren.util.lang;

import java.io.IOException;
import java.io.InputStream;

/**
 * Class loader that defines classes from the bytes its subclass finds. With selfFirst it looks in
 * this loader before the parent; otherwise it keeps the standard parent-first order.
 */
public abstract class AbstractClassLoader extends ClassLoader {
    private final boolean selfFirst;

    protected AbstractClassLoader (ClassLoader parent, boolean selfFirst) {
        super(parent);
        this.selfFirst = selfFirst;
    }

    protected abstract InputStream findResourceAsStream (String name) throws IOException;

    /**
     * Reads the whole resource, or returns null where there is none.
     */
    protected byte[] findResourceAsByteArray (String name) throws IOException, InterruptedException {
        try (InputStream in = findResourceAsStream(name)) {
            return in == null ? null : in.readAllBytes();
        }
    }

    @Override
    protected Class<?> findClass (String name) throws ClassNotFoundException {
        byte[] bytes;
        try {
            bytes = findResourceAsByteArray(name.replace('.', '/') + ".class");
        } catch (IOException | InterruptedException ex) {
            throw new ClassNotFoundException(name, ex);
        }
        if (bytes == null)
            throw new ClassNotFoundException(name);

        return defineClass(name, bytes, 0, bytes.length);
    }

    @Override
    protected Class<?> loadClass (String name, boolean resolve) throws ClassNotFoundException {
        if (!selfFirst)
            return super.loadClass(name, resolve);

        synchronized (getClassLoadingLock(name)) {
            Class<?> cls = findLoadedClass(name);
            if (cls == null) {
                try {
                    cls = findClass(name);
                } catch (ClassNotFoundException ex) {
                    return super.loadClass(name, resolve);
                }
            }
            if (resolve)
                resolveClass(cls);
            return cls;
        }
    }
}
