/*
 * URL slot frame that rebuilds the URL text from part 0 in parse.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.enums.FrameType;

/**
 * The payload is an Eddystone-URL: a scheme byte, then the URL with its expansion codes.
 */
public class UrlFrame extends BaseFrame {
    /**
     * Indexed by the scheme byte, from 0 to 3.
     */
    private static final String[] SCHEMES = {"http://www.", "https://www.", "http://", "https://"};
    /**
     * Indexed by codes 0 to 13; any byte of 14 or more is taken as a literal character instead.
     */
    private static final String[] EXPANSIONS = {".com/", ".org/", ".edu/", ".net/", ".info/", ".biz/",
            ".gov/", ".com", ".org", ".edu", ".net", ".info", ".biz", ".gov"};
    private String url;

    public UrlFrame() {
        super(FrameType.FrameURL);
    }

    @Override
    public void parse(byte[][] parts) {
        super.parse(parts);
        byte[] payload = parts[0];
        StringBuilder builder = new StringBuilder();
        // A scheme byte outside 0 to 3 adds nothing, and it is still never read as text because
        // the loop starts at index 1.
        if (payload.length > 0 && payload[0] >= 0 && payload[0] < SCHEMES.length) {
            builder.append(SCHEMES[payload[0]]);
        }
        for (int i = 1; i < payload.length; i++) {
            int code = payload[i] & 0xff;
            builder.append(code < EXPANSIONS.length ? EXPANSIONS[code] : String.valueOf((char) code));
        }
        url = builder.toString();
    }

    public String getUrl() {
        return url;
    }
}
