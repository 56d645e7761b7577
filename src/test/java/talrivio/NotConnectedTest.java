package talrivio;

import org.junit.Test;

import standin.StandInDevice;

public class NotConnectedTest extends DialogDriver {

    @Test
    public void withNoDeviceAnsweringTheStartSaysNotConnectedAndExits() throws Exception {
        StandInDevice.DEVICE.setPlugged(false);
        TalriVio.main(new String[0]);
        await("the warning", () -> shows("Your TalriVio is not connected."), 10);
        click("Close");
        awaitExit();
    }
}
