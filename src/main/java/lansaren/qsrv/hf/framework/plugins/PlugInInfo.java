/*
 * Describes a plug-in: key, title, main class, folder and a compatibility check.
 */
package lansaren.qsrv.hf.framework.plugins;

import java.io.File;

public interface PlugInInfo {
    String      getKey ();
    String      getTitle ();
    String      getMainClass ();
    File        getFolder ();
    void checkCompatibility ();
}
