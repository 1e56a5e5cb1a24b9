/*
 * Builds a PlugInInfo from the two command-line arguments, opens a PlugInInstance from it and
 * prints three things seen from the plug-in's side: the folder its instance was handed, a text
 * resource, and the classes of one package. Host reaches all of them through the instance's class
 * loader and through reflection. The try-with-resources block closes the instance once the prints
 * are done.
 */
import lansaren.qsrv.hf.framework.plugins.PlugInInfo;
import lansaren.qsrv.hf.framework.plugins.PlugInInstance;
import lansaren.util.lang.ClassDirectory;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Loads the plug-in whose folder and main class are given, prints what it sees, then closes it.
 * Usage: Host <absolute plug-in folder> <main class>
 */
public class Host {
    public static void main (String[] args) throws Exception {
        PlugInInfo info = new PlugInInfo() {
            public String getKey () { return "hello"; }
            public String getTitle () { return "Hello"; }
            // The arguments are read only when the framework queries the info, so a missing
            // argument fails inside create rather than here.
            public String getMainClass () { return args[1]; }
            public File getFolder () { return new File(args[0]); }
            // An empty body never refuses the plug-in, so create goes on for any folder.
            public void checkCompatibility () { }
        };

        try (PlugInInstance<?> plugIn = PlugInInstance.create(info)) {
            Object instance = plugIn.getInstance();
            ClassLoader loader = instance.getClass().getClassLoader();
            // The method is found by reflection, and the instance's type is left unnamed, because
            // its class comes from the plug-in's own loader.
            System.out.println("folder: " + instance.getClass().getMethod("getFolder").invoke(instance));
            // getResourceAsStream gives null when no such resource exists, so the read below needs
            // greeting.txt to be present in the plug-in folder.
            try (InputStream in = loader.getResourceAsStream("example/hello/greeting.txt")) {
                System.out.println("resource: " + new String(in.readAllBytes(), StandardCharsets.UTF_8).trim());
            }
            // The cast holds only if the plug-in's loader implements ClassDirectory.
            System.out.println("classes: " + ((ClassDirectory) loader).listClassesForPackage("example.hello"));
        }
    }
}
