/*
 * Runs main through a class loader that reports updater.bin as absent, and expects a warning and
 * an exit with status 0 after Close.
 */
package talrivio;

import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Test;

public class MissingFileTest extends DialogDriver {

    @Test
    public void withoutUpdaterBinTheStartWarnsAndExits() throws Exception {
        URL classes = TalriVio.class.getProtectionDomain().getCodeSource().getLocation();
        // With the platform loader as parent, the class path is not consulted first, so this
        // loader defines TalriVio anew.
        ClassLoader hidingUpdaterBin = new URLClassLoader(new URL[] {classes}, ClassLoader.getPlatformClassLoader()) {
            @Override
            public URL getResource(String name) {
                return "updater.bin".equals(name) ? null : super.getResource(name);
            }
        };
        // The cast passes the empty array as the single argument rather than as the varargs array.
        hidingUpdaterBin.loadClass("talrivio.TalriVio").getMethod("main", String[].class).invoke(null, (Object) new String[0]);
        await("the warning", () -> shows("updater.bin file is not exist."), 10);
        click("Close");
        awaitExit();
    }
}
