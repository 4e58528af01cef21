/*
 * Rewrites SDP text and answers small device and app queries. setMediaBitRates runs
 * setMediaBandwidth on the video section and then on the audio section. mungeSDPMessage starts
 * from the default rates and then narrows the audio offer to one fixed opus payload. The other
 * methods each read one Android value or URL-decode a string, and return a fallback instead of
 * throwing.
 */
package com.talletia.sdk.visitor.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {

    /**
     * Adds or replaces a b=AS line for the first media line that starts with m= plus mediaType,
     * and returns the input unchanged if there is none. The new line goes after the media line and
     * any i= or c= lines that follow it, and replaces a line there that starts with b.
     */
    public static String setMediaBandwidth(String sdpDescription, String mediaType, int bandwidth) {
        // The -1 limit keeps trailing empty strings, so the join below restores every untouched
        // line exactly.
        List<String> lines = new ArrayList<String>(Arrays.asList(sdpDescription.split("\n", -1)));
        int lineIndex = -1;

        for(int i = 0; i< lines.size(); ++i) {
            if(lines.get(i).startsWith("m=" + mediaType)) {
                lineIndex = i;
                break;
            }
        }

        if(lineIndex == -1) {
            return sdpDescription;
        }

        lineIndex++;
        while(lines.get(lineIndex).startsWith("i=") || lines.get(lineIndex).startsWith("c=")) {
            ++lineIndex;
        }

        // The new line ends as its neighbours do (CRLF in a CRLF description)
        String bandwidthInfo = "b=AS:" + bandwidth + (lines.get(lineIndex - 1).endsWith("\r") ? "\r" : "");
        if(lines.get(lineIndex).startsWith("b")) {
            lines.set(lineIndex, bandwidthInfo);
        }
        else {
            lines.add(lineIndex, bandwidthInfo);
        }
        return String.join("\n", lines);
    }

    public static String decodeString(String codeStr) {
        String newStr;
        try {
            // Decodes as UTF-8, so a%20b+c becomes a b c; any exception, such as one from a
            // malformed escape, returns codeStr unchanged.
            newStr = URLDecoder.decode(codeStr,"utf8");
        } catch (Exception e) {
            newStr = codeStr;
        }
        return newStr;
    }

    public static String getDisplaySizeString(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            Display display = wm.getDefaultDisplay();
            if (display != null) {
                Point size = new Point();
                display.getSize(size);
                // For example 1080x1920; an empty string means the window service or the default
                // display was unavailable.
                return size.x + "x" + size.y;
            }
        }
        return "";
    }

    public static String getVersionString(Context context) {
        String versionString = "";

        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo appInfo = packageManager.getPackageInfo(context.getPackageName(), 0);

            // Version name 1.2 with code 5 gives v.1.2.5; a failed lookup leaves the empty string.
            versionString = String.format("v.%1$s.%2$d", appInfo.versionName, appInfo.versionCode);
        }
        catch (PackageManager.NameNotFoundException nnfe) {
            Log.e("Utils", "Could not find app info in package");
        }

        return versionString;
    }

    public static boolean isBluetoothHeadsetConnected() {
        boolean retval = false;

        final BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
        if ((ba != null) && ba.isEnabled()) {
            int headsetState = ba.getProfileConnectionState(BluetoothHeadset.HEADSET);
            if (headsetState == BluetoothHeadset.STATE_CONNECTED) {
                retval = true;
            }
        }

        return retval;
    }

    /**
     * The audio rewrite runs only if some a=rtpmap line names opus. The first m=audio line then
     * keeps its port and protocol with payload 101 alone, so m=audio 9 UDP/TLS/RTP/SAVPF 111 103
     * becomes m=audio 9 UDP/TLS/RTP/SAVPF 101. Otherwise only the bandwidth changes apply.
     */
    public static String mungeSDPMessage(String sdp) {
        sdp = setDefaultMediaBitRates(sdp);
        Pattern opusPattern = Pattern.compile("(?m)^a=rtpmap:(.*opus).*$");
        Matcher opusMatcher = opusPattern.matcher(sdp);
        if (opusMatcher.find()) {
            List<String> lines = new ArrayList<String>(Arrays.asList(sdp.split("\n")));
            for(int i = 0; i < lines.size(); ++i) {
                String line = lines.get(i);
                if(line.startsWith("m=audio")) {
                    List<String> codecs = new ArrayList<String>(Arrays.asList(line.split(" ")));
                    if(codecs.size() > 2) {
                        String audioRTPMap = "m=audio " + codecs.get(1) + " " + codecs.get(2) + " 101";
                        sdp = sdp.replace(line, audioRTPMap);
                    }
                    break;
                }
            }
            // These blank the matched lines but leave their line breaks, which the last step
            // removes.
            sdp = sdp.replaceAll("(?m)^a=rtpmap:(?!.*opus).*$", "");
            sdp = sdp.replaceAll("(?m)^a=maxptime:.*$", "");
            sdp = sdp.replaceAll("(?m)^a=fmtp:.*$", "");
            sdp = sdp.replaceAll("(?m)^a=rtcp-fb:.*$", "");


            lines = new ArrayList<String>(Arrays.asList(sdp.split("\n")));
            for(int i = 0; i < lines.size(); ++i) {
                String line = lines.get(i);
                // Only opus rtpmap lines remain here; the first becomes a fixed payload-101 opus
                // mapping plus its fmtp line.
                if(line.startsWith("a=rtpmap:")) {
                    sdp = sdp.replace(line, "a=rtpmap:101 opus/48000/2\r\na=fmtp:101 maxplaybackrate=8000; sprop-maxcapturerate=8000; maxaveragebitrate=8000; maxptime=20");
                    break;
                }
            }

            lines = new ArrayList<String>(Arrays.asList(sdp.split("\n")));
            // All older fmtp lines were blanked, so the last fmtp line found scanning backwards is
            // the one just inserted.
            for(int i = lines.size() - 1; i > 0; --i) {
                String line = lines.get(i);
                if(line.startsWith("a=fmtp:")) {
                    sdp = sdp.replace(line, line + "\r\na=maxptime:20");
                    break;
                }
            }

            sdp = sdp.replaceAll("(?m)^[ \t]*\r?\n", "");
        }
        return sdp;
    }

    public static String setDefaultMediaBitRates(String sdp) {
        // Video 0 and audio 32, in the kilobits per second that b=AS uses.
        return setMediaBitRates(sdp, 0, 32);
    }

    public static String setMediaBitRates(String sdp, int videoBandwidth, int audioBandwidth) {
        return setMediaBandwidth(setMediaBandwidth(sdp, "video", videoBandwidth), "audio", audioBandwidth);
    }
}
