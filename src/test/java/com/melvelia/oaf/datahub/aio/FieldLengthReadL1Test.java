/*
 * Feeds M2 frames into the L1 reader in pieces cut at awkward places and checks that whole frames
 * come out, then checks that cancelling a write in WriteL2 drops the rest of the frame being split
 * while the next frame is still sent. The reader side works through the default EventBus: the test
 * posts L0ReadDone chunks, and the Frames subscriber records each L1ReadDone the reader posts
 * back. The writer side uses a WriteL0 that blocks on its first packet, so the cancel and the next
 * frame arrive while that packet is still being written.
 */
package com.melvelia.oaf.datahub.aio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melvelia.common.ByteUtils;
import com.melvelia.oaf.datahub.protocol.PackageUtils;
import com.melvelia.org.scf4a.EventRead;
import com.melvelia.org.scf4a.EventWrite;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Frames read off the SPP link arrive in arbitrary pieces: the L1 reader must cut them back into
 * whole M2 frames by their length field.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FieldLengthReadL1Test {

    /**
     * Subscribed by EventBus's onEvent naming; keeps every reassembled frame as hex, in the order
     * they were posted.
     */
    public static class Frames {
        public final List<String> hex = new ArrayList<String>();

        public void onEvent(EventRead.L1ReadDone done) {
            hex.add(ByteUtils.byteArray2HexString(done.getData()));
        }
    }

    /**
     * Both objects are registered for each test and unregistered after it, so neither hears events
     * posted by another test.
     */
    private final FieldLengthReadL1 readL1 = new FieldLengthReadL1();
    private final Frames frames = new Frames();

    @Before
    public void setUp() {
        EventBus.getDefault().register(readL1);
        EventBus.getDefault().register(frames);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(readL1);
        EventBus.getDefault().unregister(frames);
    }

    /**
     * Posts the bytes from..to-1 as one L0 chunk; onEvent subscribers run on the posting thread,
     * so the frames are recorded before this returns.
     */
    private static void read(byte[] all, int from, int to) {
        byte[] chunk = new byte[to - from];
        System.arraycopy(all, from, chunk, 0, chunk.length);
        EventBus.getDefault().post(new EventRead.L0ReadDone(chunk));
    }

    @Test
    public void splitJoinedAndNoisyChunksGiveWholeFrames() {
        // a and b are requests and c is an ACK answering b's sequence number 8 and command, so the
        // stream mixes both frame kinds.
        PackageUtils pu = new PackageUtils();
        byte[] a = pu.genRequestData((byte) 7, PackageUtils.CMD_DEVICE_INFO, new byte[0]);
        byte[] b = pu.genRequestData((byte) 8, PackageUtils.CMD_PIN_BLOCK, new byte[]{0, 30, 7});
        byte[] c = pu.newRespondFrameACK_waitcmd(PackageUtils.CMD_PIN_BLOCK, (byte) 8, true);
        byte[] stream = new byte[2 + a.length + b.length + c.length];
        stream[0] = 0x55;                       // noise before the first frame
        stream[1] = 0x4C;                       // a lone first STX byte
        System.arraycopy(a, 0, stream, 2, a.length);
        System.arraycopy(b, 0, stream, 2 + a.length, b.length);
        System.arraycopy(c, 0, stream, 2 + a.length + b.length, c.length);

        // Stream positions: 0..1 noise, a from 2 to 2+a.length-1, then b, then c; cut1 = 5 ends
        // the first chunk three bytes into a, and cut2 ends the second one byte into b.
        int cut1 = 2 + 3;                       // inside a's length field
        int cut2 = 2 + a.length + 1;            // between b's two STX bytes
        read(stream, 0, cut1);
        read(stream, cut1, cut2);
        // After two chunks only a is complete; b's first byte must be held back rather than
        // dropped or sent as a frame.
        assertEquals(1, frames.hex.size());
        read(stream, cut2, stream.length);      // rest of b and all of c in one chunk

        assertEquals(3, frames.hex.size());
        assertEquals(ByteUtils.byteArray2HexString(a), frames.hex.get(0));
        assertEquals(ByteUtils.byteArray2HexString(b), frames.hex.get(1));
        assertEquals(ByteUtils.byteArray2HexString(c), frames.hex.get(2));
        // The ACK builder's own frame must pass the frame check, so the reassembled bytes are a
        // valid frame and not just a copy.
        assertTrue(pu.verifyFrame_new(c));
    }

    /**
     * WriteL2 (the writing side of the same link): an ACK's CancelWrite stops the BLE data frame
     * being split, though the next frame is queued right after it.
     */
    @Test
    public void cancelStopsTheFrameBeingSplitThoughTheNextIsQueued() throws Exception {
        // Each written packet's first byte is recorded, and the list is synchronized because the
        // writes happen on WriteL2's thread.
        final List<Integer> packets = Collections.synchronizedList(new ArrayList<Integer>());
        final CountDownLatch firstPacket = new CountDownLatch(1);
        final CountDownLatch goOn = new CountDownLatch(1);
        WriteL1 l1 = new WriteL1();
        l1.setL0(new WriteL0() {
            @Override
            public void write(byte[] data) throws IOException {
                // The first packet releases the test thread and then blocks until goOn or five
                // seconds, keeping the frame's split in progress.
                packets.add((int) data[0]);
                firstPacket.countDown();
                try {
                    goOn.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // An interrupt here surfaces as a write failure.
                    throw new IOException(e);
                }
            }
        });
        WriteL2 l2 = new WriteL2();
        l2.setL1(l1);
        l2.setConnectionType(true);
        byte[] first = new byte[60];
        byte[] next = new byte[20];
        // Markers 1, 2, 3 sit at offsets 0, 20 and 40, so each 20-byte piece of first is named by
        // its first byte.
        for (int i = 0; i < first.length; i += 20) {
            first[i] = (byte) (1 + i / 20);
        }
        next[0] = 9;
        l2.onEvent(new EventWrite.Data2Write(first, EventWrite.TYPE.Data));
        assertTrue(firstPacket.await(5, TimeUnit.SECONDS));
        l2.onEvent(new EventWrite.CancelWrite());
        l2.onEvent(new EventWrite.Data2Write(next, EventWrite.TYPE.Data));
        goOn.countDown();
        // Polls for up to five seconds until next's marker is written.
        for (long end = System.currentTimeMillis() + 5000; !packets.contains(9) && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        // Only piece 1 of first went out before next; pieces 2 and 3 were dropped by the cancel.
        assertEquals("[1, 9]", packets.toString());
    }
}
