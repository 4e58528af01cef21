/*
 * Pins the exact text of Utils' SDP munging. When opus is offered, it keeps only opus, renumbers
 * it from 111 to 101 with low-rate fmtp settings and a maxptime line, and drops the other codecs
 * with their rtpmap, fmtp and rtcp-fb lines. Each media section gets its b=AS line right after its
 * c= line. Also covers lenient URL decoding and the version string format.
 */
package com.talletia.sdk.visitor.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void mungeLeavesOpusAlone() {
        String answer = "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111 63\r\nc=IN IP4 0.0.0.0\r\na=rtcp:9 IN IP4 0.0.0.0\r\n"
                + "a=rtpmap:111 opus/48000/2\r\na=rtcp-fb:111 transport-cc\r\na=fmtp:111 minptime=10\r\n"
                + "a=rtpmap:63 red/48000/2\r\na=fmtp:63 111/111\r\na=ssrc:1 cname:x\r\n";
        assertEquals("v=0\nm=audio 9 UDP/TLS/RTP/SAVPF 101\nc=IN IP4 0.0.0.0\nb=AS:32\na=rtcp:9 IN IP4 0.0.0.0\n"
                + "a=rtpmap:101 opus/48000/2\n"
                + "a=fmtp:101 maxplaybackrate=8000; sprop-maxcapturerate=8000; maxaveragebitrate=8000; maxptime=20\n"
                + "a=maxptime:20\na=ssrc:1 cname:x\n", Utils.mungeSDPMessage(answer).replace("\r", ""));
    }

    @Test
    public void mungeWithoutOpusOnlySetsBandwidth() {
        // Without opus, nothing is renumbered or removed, only b=AS:32 is added, and the CRLF line
        // endings stay as given.
        assertEquals("m=audio 9 RTP/AVP 0\r\nc=IN IP4 0.0.0.0\r\nb=AS:32\r\na=rtpmap:0 PCMU/8000\r\n",
                Utils.mungeSDPMessage("m=audio 9 RTP/AVP 0\r\nc=IN IP4 0.0.0.0\r\na=rtpmap:0 PCMU/8000\r\n"));
    }

    @Test
    public void bandwidthGoesIntoItsOwnSectionOnly() {
        // The i= line between m= and c= shows that b= goes after the c= line, not directly under
        // m=.
        String sdp = "v=0\nm=video 9 RTP 96\nc=IN IP4 0.0.0.0\na=rtcp:9 IN IP4 0.0.0.0\n"
                + "m=audio 9 RTP 111\ni=voice\nc=IN IP4 0.0.0.0\nb=AS:64\na=rtcp:9 IN IP4 0.0.0.0\n";
        // Video gets b=AS:0 and the existing audio b=AS:64 is replaced by 32, each inside its own
        // section.
        assertEquals("v=0\nm=video 9 RTP 96\nc=IN IP4 0.0.0.0\nb=AS:0\na=rtcp:9 IN IP4 0.0.0.0\n"
                + "m=audio 9 RTP 111\ni=voice\nc=IN IP4 0.0.0.0\nb=AS:32\na=rtcp:9 IN IP4 0.0.0.0\n",
                Utils.setDefaultMediaBitRates(sdp));
        // With no audio section, the text comes back unchanged.
        assertEquals("v=0\nm=text 9 RTP 98\n", Utils.setMediaBandwidth("v=0\nm=text 9 RTP 98\n", "audio", 32));
    }

    @Test
    public void decodeStringKeepsABadEscape() {
        assertEquals("The Castle", Utils.decodeString("The%20Castle"));
        // "%zz" is no valid escape, so the input comes back as given instead of raising an error.
        assertEquals("100%zz", Utils.decodeString("100%zz"));
    }

    @Test
    public void versionStringJoinsNameAndCode() {
        Application app = RuntimeEnvironment.getApplication();
        // The shadow's package info is edited in place, so getVersionString reads name 1.2 and
        // code 7 and joins them as "v." + name + "." + code.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.versionName = "1.2";
        info.versionCode = 7;
        assertEquals("v.1.2.7", Utils.getVersionString(app));
    }
}
