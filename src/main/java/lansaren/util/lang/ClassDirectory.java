package lansaren.util.lang;

import java.util.Collection;

/**
 * Lists the classes that a loader holds for one package.
 */
public interface ClassDirectory {
    Collection<Class<?>> listClassesForPackage (String packageName);
}
