/*
 * Disposable plug-in that is told its folder after instantiation.
 */
package lansaren.qsrv.hf.spi;

import lansaren.util.lang.Disposable;

import java.io.File;

public interface PlugIn extends Disposable {
    void setFolder (File folder);
}
