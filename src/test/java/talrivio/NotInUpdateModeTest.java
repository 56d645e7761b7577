/*
 * With update mode off, the device refuses the start request, and the updater must show the
 * not-recognized message with its steps, then exit after Close.
 */
package talrivio;

import org.junit.Test;

import standin.StandInDevice;

public class NotInUpdateModeTest extends DialogDriver {

    @Test
    public void startOutOfUpdateModeSaysNotRecognizedAndExits() throws Exception {
        StandInDevice.DEVICE.setUpdateMode(false);
        openWithDevice();
        click("Start");
        await("the warning", () -> shows("Your TalriVio is not recognized.\n1. Connect"), 10);
        await("its steps", () -> shows("the [SHIFT] button \nand the [PLAY] button.\n3. Restart this program."), 1);
        click("Close");
        awaitExit();
    }
}
