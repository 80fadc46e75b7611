package com.telnonex.synchromesh;

import static org.junit.Assert.assertEquals;

import com.telnonex.bandito.ABWirelessChannel;
import com.telnonex.bandwireless.WirelessBand;
import com.telnonex.bandwireless.WirelessBandState;
import com.telnonex.types.band.messages.AbMessage;
import com.telnonex.types.band.messages.AbResponseHello;
import com.telnonex.types.band.messages.AbResponseNak;

import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The band protocol's error paths, over the app's wireless channel and band transfer, with a link
 * that answers each request with the bytes a test gives it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ABServicesTest {

    /** A connected link: each request gets the next queued answer; with none left it stays silent. */
    private static class ScriptedLink extends WirelessBand {
        final Deque<byte[]> answers = new ArrayDeque<byte[]>();
        int requests;
        /** Runs while a request waits for its answer. */
        Runnable meanwhile;

        ScriptedLink() {
            super(null);
            state = WirelessBandState.CONNECTED;
        }

        @Override
        public void sendAnyPendingChunk() {
            requests++;
            if (meanwhile != null) {
                meanwhile.run();
            }
            byte[] answer = answers.poll();
            if (answer == null) {
                return;
            }
            synchronized (sendReceiveCompleteSemaphore) {
                mInData.put(answer);
                mInData.flip();
                receiveComplete = true;
            }
            sendComplete();
        }

        @Override
        public void kickStart() {
        }

        @Override
        public void releaseResources() {
        }
    }

    private static byte[] hello() {
        AbResponseHello h = new AbResponseHello();
        h.deviceProtocolVersion = (byte) AbMessage.AB_PROTOCOL_VERSION;
        h.versionMajor = 2;
        h.versionMinor = 7;
        h.buildNumber = (short) 40000;
        h.offsetFromGmtSeconds = -18000;
        h.serialNumber[7] = 0x2A;
        h.serialNumberLen = 8;
        return h.getByteStream();
    }

    @Test
    public void nakAndSilence() {
        ScriptedLink link = new ScriptedLink();
        ABServices services = new ABServices(new ABWirelessChannel(link), ABServices.PlatformType.ON_OTHER_MOBILE);
        assertEquals(ABError.NOERR, services.open());
        ABServices.HowTo twoTries = new ABServices.HowTo(new int[] { 1, 1 });

        link.answers.add(new AbResponseNak(AbResponseNak.RC_BAD_KEY).getByteStream());
        assertEquals(ABError.NAK, services.hello(new ABServices.HelloInfo(), twoTries));
        assertEquals("a NAK is an answer: no second try", 1, link.requests);

        link.requests = 0;
        assertEquals(ABError.TIMEOUT, services.hello(new ABServices.HelloInfo(), twoTries));
        assertEquals("silence is tried again", 2, link.requests);
    }

    @Test
    public void badChecksumIsRefusedThenRetried() {
        ScriptedLink link = new ScriptedLink();
        ABServices services = new ABServices(new ABWirelessChannel(link), ABServices.PlatformType.ON_OTHER_MOBILE);
        assertEquals(ABError.NOERR, services.open());

        byte[] corrupt = hello();
        corrupt[corrupt.length - 1] ^= 0x01;
        link.answers.add(corrupt);
        assertEquals(ABError.CHECKSUM, services.hello(new ABServices.HelloInfo(), new ABServices.HowTo(1)));

        link.requests = 0;
        link.answers.add(corrupt);
        link.answers.add(hello());
        ABServices.HelloInfo info = new ABServices.HelloInfo();
        assertEquals(ABError.NOERR, services.hello(info, new ABServices.HowTo(new int[] { 1, 1 })));
        assertEquals(2, link.requests);
        assertEquals("2.7.40000", info.firmwareVersionStr());
        assertEquals(-18000, info.offsetFromGmtSecs);
        assertEquals("000000000000002A", info.deviceSerialNumber);
    }

    @Test
    public void cancelEndsOnlyTheRequestInProgress() {
        ScriptedLink link = new ScriptedLink();
        ABServices services = new ABServices(new ABWirelessChannel(link), ABServices.PlatformType.ON_OTHER_MOBILE);
        assertEquals(ABError.NOERR, services.open());

        services.cancel();
        link.answers.add(hello());
        assertEquals("nothing was in progress", ABError.NOERR, services.hello(new ABServices.HelloInfo(), new ABServices.HowTo(1)));

        link.meanwhile = services::cancel;
        link.answers.add(hello());
        assertEquals(ABError.CANCEL, services.hello(new ABServices.HelloInfo(), new ABServices.HowTo(1)));

        link.meanwhile = null;
        link.answers.add(hello());
        assertEquals("the next request goes on", ABError.NOERR, services.hello(new ABServices.HelloInfo(), new ABServices.HowTo(1)));
    }
}
