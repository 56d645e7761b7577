/*
 * Covers a whole update: Start replaces the buttons with one progress bar, the firmware reaches
 * the device's memory, and Ok exits with status 0.
 */
package talrivio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.junit.Test;

import standin.StandInDevice;

public class UpdateTest extends DialogDriver {

    /** The stand-in's memory from the start to the end address equals updater.bin's bytes there. */
    static void assertFirmwareWritten() throws Exception {
        byte[] file = TalriVio.class.getResourceAsStream("/updater.bin").readAllBytes();
        // From 0x80 to 0x1080 this compares 4096 bytes, the 32 blocks of 128 the device asks for.
        assertArrayEquals(Arrays.copyOfRange(file, StandInDevice.START_ADDRESS, StandInDevice.END_ADDRESS),
                StandInDevice.DEVICE.readMemory(StandInDevice.START_ADDRESS, StandInDevice.END_ADDRESS));
    }

    static void awaitCompleted() throws InterruptedException {
        await("the end of the update", () -> shows("The update of your version of the TalriVio")
                && shows("firmware is now completed."), 20);
    }

    @Test
    public void startSendsTheFirmwareAndOkExits() throws Exception {
        openWithDevice();
        // invokeAndWait, unlike click, returns only after the Start handler has run, so the checks
        // below see the dialog's state right after it.
        SwingUtilities.invokeAndWait(() -> button("Start").doClick());
        assertEquals(1, find(JProgressBar.class).size());
        assertNull(button("Start"));
        assertNull(button("Close"));
        awaitCompleted();
        assertFirmwareWritten();
        click("Ok");
        awaitExit();
    }
}
