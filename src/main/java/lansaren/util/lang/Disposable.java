package lansaren.util.lang;

import java.io.Closeable;

/**
 * Something that holds resources until it is closed. PlugInInstance.close() closes every PlugIn
 * through this.
 */
public interface Disposable extends Closeable {
}
