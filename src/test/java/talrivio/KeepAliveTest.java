/*
 * Unplugs the device while the dialog is idle and checks that the not-connected warning comes only
 * after more than ten seconds, then that Close exits with status 0.
 */
package talrivio;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.StandInDevice;

public class KeepAliveTest extends DialogDriver {

    @Test
    public void unpluggedWhileReadyItGivesUpAfterTenMissedKeepAlives() throws Exception {
        openWithDevice();
        StandInDevice.DEVICE.setPlugged(false);
        long unplugged = System.nanoTime();
        await("the warning", () -> shows("Your TalriVio is not connected."), 20);
        assertTrue("more than ten keep-alives missed", System.nanoTime() - unplugged > 10_000_000_000L);
        click("Close");
        awaitExit();
    }
}
