/*
 * A minimal PlugIn that keeps the folder handed to setFolder, exposes it for Host, and prints when
 * it is closed.
 */
package example.hello;

import lansaren.qsrv.hf.spi.PlugIn;

import java.io.File;

public class HelloPlugIn implements PlugIn {
    private File folder;

    @Override
    public void setFolder (File folder) {
        this.folder = folder;
    }

    public File getFolder () {
        return folder;
    }

    @Override
    public void close () {
        System.out.println("closed");
    }
}
