/*
 * Covers two ways the start fails to reach the device: unplugged, it answers nothing; busy, its
 * open throws MidiUnavailableException. Both must warn and exit with status 0.
 */
package talrivio;

import org.junit.After;
import org.junit.Test;

import standin.StandInDevice;

public class NotConnectedTest extends DialogDriver {

    @Test
    public void withNoDeviceAnsweringTheStartSaysNotConnectedAndExits() throws Exception {
        StandInDevice.DEVICE.setPlugged(false);
        startSaysNotConnectedAndExits();
    }

    @Test
    public void withTheDeviceBusyTheStartSaysNotConnectedAndExits() throws Exception {
        StandInDevice.DEVICE.setBusy(true);
        startSaysNotConnectedAndExits();
    }

    private static void startSaysNotConnectedAndExits() throws InterruptedException {
        TalriVio.main(new String[0]);
        await("the warning", () -> shows("Your TalriVio is not connected."), 10);
        click("Close");
        awaitExit();
    }

    /**
     * DEVICE is one static object, so a flag set in one test would carry into the next.
     */
    @After
    public void plugInAndFree() {
        StandInDevice.DEVICE.setPlugged(true);
        StandInDevice.DEVICE.setBusy(false);
    }
}
