/*
 * Stand-in for the USB-MIDI controller that TalriVio updates; these machines have no such
 * hardware. It is no part of the program: the build puts it on the test class path only, and
 * MidiSystem lists it through META-INF/services like a real port.
 *
 * It speaks the updater's protocol: every message is a note-on, a byte travels as two nibbles
 * (data1 the high one, data2 the low one), and the channel says what the byte is. It answers
 * from a thread of its own a few milliseconds later, as a device on a USB port does.
 * Started with -Dstandin.mode=normal it is out of update mode.
 */
package standin;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Transmitter;
import javax.sound.midi.spi.MidiDeviceProvider;

public class StandInDevice implements MidiDevice {

    public static final int VID = 0x1209;
    public static final int PID = 0x4b56;
    public static final int[] VERSION = {0, 1, 0, 5};
    public static final int START_ADDRESS = 0x80;
    public static final int END_ADDRESS = 0x1080;
    public static final int BLOCK_SIZE = 128;

    /** The one device; the provider hands out this object every time. */
    public static final StandInDevice DEVICE = new StandInDevice();

    /** Lists the device to MidiSystem. */
    public static class Provider extends MidiDeviceProvider {
        @Override
        public MidiDevice.Info[] getDeviceInfo() {
            return new MidiDevice.Info[] {DEVICE.info};
        }

        @Override
        public MidiDevice getDevice(MidiDevice.Info info) {
            return DEVICE;
        }
    }

    private final MidiDevice.Info info = new MidiDevice.Info("TalriVio MIDI", "stand-in",
            "Stand-in for the USB-MIDI controller", "1.0") { };
    private final byte[] memory = new byte[END_ADDRESS];
    private final BlockingQueue<ShortMessage> input = new LinkedBlockingQueue<>();
    private volatile boolean updateMode = !"normal".equals(System.getProperty("standin.mode"));
    private volatile boolean plugged = true;
    private volatile boolean busy;
    private volatile int refusedBytes;
    private volatile boolean open;
    private volatile Receiver host;

    // The transfer: the address of the block asked for (-1 when none), and the packet coming in
    private int request = -1;
    private final int[] echo = new int[3];
    private final byte[] block = new byte[BLOCK_SIZE];
    private int blockLength;
    private int sumHigh;

    private final Receiver receiver = new Receiver() {
        @Override
        public void send(MidiMessage message, long timeStamp) {
            if (plugged && message instanceof ShortMessage) {
                input.add((ShortMessage) message);
            }
        }

        // In this stub, closing does nothing and send keeps queuing; a closed javax.sound.midi
        // Receiver throws IllegalStateException from send.
        @Override
        public void close() {
        }
    };

    private final Transmitter transmitter = new Transmitter() {
        @Override
        public void setReceiver(Receiver receiver) {
            host = receiver;
        }

        @Override
        public Receiver getReceiver() {
            return host;
        }

        @Override
        public void close() {
        }
    };

    private StandInDevice() {
        Thread thread = new Thread(this::run, "stand-in device");
        thread.setDaemon(true);
        thread.start();
    }

    public void setUpdateMode(boolean updateMode) {
        this.updateMode = updateMode;
    }

    /** Unplugged, the device hears and answers nothing. */
    public void setPlugged(boolean plugged) {
        this.plugged = plugged;
    }

    /** Busy, another program holds the port, and it cannot be opened. */
    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    /** Data bytes that came with no room left in a packet, as when no address began one. */
    public int refusedBytes() {
        return refusedBytes;
    }

    public synchronized byte[] readMemory(int from, int to) {
        return Arrays.copyOfRange(memory, from, to);
    }

    private void run() {
        try {
            while (true) {
                receive(input.take());
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private synchronized void receive(ShortMessage message) {
        if (message.getCommand() != ShortMessage.NOTE_ON) {
            return;
        }
        int value = (message.getData1() << 4) | message.getData2();
        switch (message.getChannel()) {
            case 3:
                // The last byte of an ID query: answer with the own IDs and version
                request = -1;
                answer(0, VID >> 8);
                answer(1, VID & 0xff);
                answer(2, PID >> 8);
                answer(3, PID & 0xff);
                for (int i = 0; i < VERSION.length; i++) {
                    answer(4 + i, VERSION[i]);
                }
                break;
            case 8:
                blockLength = 0;
                echo[0] = value;
                break;
            case 9:
            case 10:
                echo[message.getChannel() - 8] = value;
                break;
            case 11:
                if (blockLength < BLOCK_SIZE) {
                    block[blockLength++] = (byte) value;
                } else {
                    refusedBytes++;
                }
                break;
            case 12:
                sumHigh = value;
                break;
            case 13:
                if (request >= 0) {
                    receiveBlock((sumHigh << 8) | value);
                }
                break;
            case 15:
                if (message.getData1() == 0x7f && message.getData2() == 0x01) {
                    send(15, 0x7f, 0x01);
                } else if (message.getData1() == 0x7f && message.getData2() == 0x02) {
                    if (updateMode) {
                        request = START_ADDRESS;
                        askForBlock();
                    } else {
                        send(15, 0x7f, 0x04);
                    }
                }
                break;
            default:
                break;
        }
    }

    /** Checks the echo and sum of a packet, keeps its bytes and asks for the next block. */
    private void receiveBlock(int checkSum) {
        int address = (echo[0] << 16) | (echo[1] << 8) | echo[2];
        int sum = 0;
        for (int i = 0; i < blockLength; i++) {
            sum += block[i] & 0xff;
        }
        if (address == request && (sum & 0xffff) == checkSum) {
            System.arraycopy(block, 0, memory, address, Math.min(blockLength, END_ADDRESS - address));
            request += BLOCK_SIZE;
            if (request >= END_ADDRESS) {
                request = -1;
                send(15, 0x7f, 0x03);
                return;
            }
        }
        askForBlock();
    }

    private void askForBlock() {
        answer(8, (request >> 16) & 0xff);
        answer(9, (request >> 8) & 0xff);
        answer(10, request & 0xff);
    }

    /** Sends one value as a note-on: its high nibble as data1, the low one as data2. */
    private void answer(int channel, int value) {
        send(channel, value >> 4, value & 0x0f);
    }

    /** Each message goes out a few milliseconds after the last, as over USB. */
    private void send(int channel, int data1, int data2) {
        try {
            Thread.sleep(3);
            Receiver to = host;
            if (plugged && to != null) {
                to.send(new ShortMessage(ShortMessage.NOTE_ON, channel, data1, data2), -1);
            }
        } catch (InvalidMidiDataException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public MidiDevice.Info getDeviceInfo() {
        return info;
    }

    @Override
    public void open() throws MidiUnavailableException {
        if (busy) {
            throw new MidiUnavailableException("in use by another program");
        }
        open = true;
    }

    @Override
    public void close() {
        // Here the receiver and transmitter keep working; closing a javax.sound.midi device also
        // closes every Receiver and Transmitter it gave out.
        open = false;
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public long getMicrosecondPosition() {
        return -1;
    }

    @Override
    public int getMaxReceivers() {
        return 1;
    }

    @Override
    public int getMaxTransmitters() {
        return 1;
    }

    @Override
    public Receiver getReceiver() {
        return receiver;
    }

    @Override
    public List<Receiver> getReceivers() {
        return List.of(receiver);
    }

    @Override
    public Transmitter getTransmitter() {
        return transmitter;
    }

    @Override
    public List<Transmitter> getTransmitters() {
        return List.of(transmitter);
    }
}
