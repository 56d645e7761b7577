/*
 * Checks that closing the dialog's window during a firmware transfer returns it to the ready
 * state, and that Start then runs a new transfer. closeDuringTheTransfer first waits for a
 * progress bar past zero. It then posts a window-closing event and polls for the ready layout: no
 * progress bar, Start and Close buttons, the instructions and both versions. This runs twice, once
 * with the device answering and once with it unplugged.
 */
package talrivio;

import static org.junit.Assert.assertEquals;

import java.awt.EventQueue;
import java.awt.event.WindowEvent;

import javax.swing.JProgressBar;

import org.junit.Test;

import standin.StandInDevice;

public class CloseDuringUpdateTest extends DialogDriver {

    @Test
    public void closeBoxDuringAnUpdateReturnsToReadyAndStartAgainCompletes() throws Exception {
        openWithDevice();
        TalriVio dialog = find(TalriVio.class).get(0);
        // First the device still asks for data, so the reset comes at its next address request
        click("Start");
        closeDuringTheTransfer(dialog);
        click("Start");
        awaitTransfer();
        // refusedBytes grows when a data byte arrives after a packet already holds 128 bytes, so
        // zero means the restarted transfer sent no bytes that could not join a packet.
        assertEquals("data bytes sent outside a packet", 0, StandInDevice.DEVICE.refusedBytes());
        // Then the device is silent, so the reset comes at the timer's tick
        StandInDevice.DEVICE.setPlugged(false);
        closeDuringTheTransfer(dialog);
        // Plugging back in before Start lets the device answer the new run's queries.
        StandInDevice.DEVICE.setPlugged(true);
        click("Start");
        UpdateTest.awaitCompleted();
        UpdateTest.assertFirmwareWritten();
    }

    private static void awaitTransfer() throws InterruptedException {
        await("the transfer", () -> find(JProgressBar.class).stream().anyMatch(bar -> bar.getValue() > 0), 10);
    }

    private static void closeDuringTheTransfer(TalriVio dialog) throws InterruptedException {
        awaitTransfer();
        // Posting through EventQueue delivers the close on the event-dispatch thread, as a click
        // on the close box would.
        EventQueue.invokeLater(() -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)));
        await("ready again", () -> find(JProgressBar.class).isEmpty() && button("Start") != null && button("Close") != null
                && shows("Launch the TalriVio in update mode by pressing the power button while")
                && shows("pressing the [SHIFT] button and the [PLAY] button.")
                && shows("Current Version: Ver. 1.05") && shows("Update Version: Ver. 1.10"), 5);
    }
}
