/*
 * Persists capture settings as text values under keys made by appending a slot number to
 * keyPrefix, and turns them into capture URIs. The save methods write groups of slots through
 * saveValue, and the getters read them back through readValue, parsing numbers with a fallback
 * when a value is absent. Slots 0–3 hold the video type, codec and size, slots 4–8 the audio
 * settings, slot 9 the quality, and slots 10–14 the frame codec, size, type and frame rate.
 * buildParams and buildAudioUri turn these slots into query strings, and buildCaptureUri puts the
 * source type after the capture scheme.
 */
package com.zalvodor.media.player;

import com.zalvodor.core.text.KeyCodes;
import com.zalvodor.media.util.TextUtil;

/**
 * Central storage for media capture/record settings.
 */
public class CaptureSettings {
    /** Key prefix to store values. Default is "m". */
    public static String keyPrefix = "m";

    /**
     * Callers apply their own fallbacks to the returned value, either through parseIntOr or
     * through a blank check.
     */
    private static String readValue(String id) {
        return KeyCodes.getText(id, null);
    }

    /** Stores a value, ignoring storage errors. */
    public static void saveValue(String id, String value) {
        // Every exception from storage is swallowed, so callers get no signal that a value was not
        // stored.
        try {
            KeyCodes.setText(id, value);
        } catch (Exception ex) {
            // ignore persistence errors
        }
    }

    public static String getCodec() {
        // Keys are built by string concatenation, so with the default prefix slot 0 is "m0" and
        // slot 10 is "m10"; changing keyPrefix moves every read and write to a different set of
        // keys.
        return readValue(keyPrefix + 0);
    }

    public static int getVideoHeight() {
        return TextUtil.parseIntOr(readValue(keyPrefix + 1), 0);
    }

    public static int getVideoWidth() {
        return TextUtil.parseIntOr(readValue(keyPrefix + 2), 0);
    }

    public static String getVideoType() {
        String v = readValue(keyPrefix + 3);
        if (TextUtil.isBlank(v)) {
            v = "video";
        }
        return v;
    }

    public static String getAudioType() {
        String v = readValue(keyPrefix + 4);
        if (TextUtil.isBlank(v)) {
            v = "audio";
        }
        return v;
    }

    public static String getAudioCodec() {
        return readValue(keyPrefix + 5);
    }

    public static int getAudioBits() {
        return TextUtil.parseIntOr(readValue(keyPrefix + 6), 0);
    }

    public static int getAudioChannels() {
        return TextUtil.parseIntOr(readValue(keyPrefix + 7), 0);
    }

    public static int getAudioRate() {
        return TextUtil.parseIntOr(readValue(keyPrefix + 8), 0);
    }

    public static int getQuality() {
        // Quality falls back to 50 when slot 9 gives no number, while the other numeric getters
        // fall back to 0.
        return TextUtil.parseIntOr(readValue(keyPrefix + 9), 50);
    }

    public static String getVideoCodec() {
        return readValue(keyPrefix + 10);
    }

    public static String getFps() {
        return readValue(keyPrefix + 14);
    }

    public static int getWidth() {
        return TextUtil.parseIntOr(readValue(keyPrefix + 11), 0);
    }

    public static int getHeight() {
        return TextUtil.parseIntOr(readValue(keyPrefix + 12), 0);
    }

    public static String getSourceType(boolean video) {
        String v = readValue(keyPrefix + 13);

        // For video, the slot 13 value is replaced by the slot 3 type, which already defaults to
        // "video"; otherwise slot 13 is used, and a blank value also becomes "video".
        if (video) {
            v = getVideoType();
        }
        if (TextUtil.isBlank(v)) {
            v = video ? "video" : "video";
        }
        return v;
    }

    // Saves the settings

    /**
     * Stores video related settings.
     *
     * @param type    capture source type
     * @param codec   codec name
     * @param width   capture width in pixels
     * @param height  capture height in pixels
     */
    public static void saveVideoSettings(String type, String codec, int width, int height) {
        saveValue(keyPrefix + 0, codec);
        // Height goes to slot 1 and width to slot 2, which is where getVideoHeight and
        // getVideoWidth read them; saveFrameSettings uses the other order, with width in 11 and
        // height in 12.
        saveValue(keyPrefix + 1, "" + height);
        saveValue(keyPrefix + 2, "" + width);
        saveValue(keyPrefix + 3, type);
    }

    public static void saveFrameSettings(String type, String codec,
            int width, int height, String fps) {
        saveValue(keyPrefix + 10, codec);
        saveValue(keyPrefix + 11, "" + width);
        saveValue(keyPrefix + 12, "" + height);
        saveValue(keyPrefix + 13, type);
        saveValue(keyPrefix + 14, fps);
    }

    public static void saveQuality(int quality) {
        saveValue(keyPrefix + 9, quality + "");
    }

    public static void saveAudioSettings(String type, String codec, int bits, int rate, int channels) {
        saveValue(keyPrefix + 4, type);
        saveValue(keyPrefix + 5, codec);
        saveValue(keyPrefix + 6, bits + "");
        saveValue(keyPrefix + 7, channels + "");
        saveValue(keyPrefix + 8, rate + "");
    }

    public static String buildParams(String encoding, String size) {
        String enc = getVideoCodec();
        String fps = getFps();
        int w = getWidth();
        int h = getHeight();
        String parm = "";

        // An explicit encoding replaces the stored codec and also drops the stored frame rate.
        if (encoding != null) {
            enc = encoding;
            fps = null;
        }
        if (size != null) {
            // The size overrides the stored width and height only when it splits into exactly two
            // numbers.
            int dim[] = TextUtil.splitInts(size, 'x');
            if (dim.length == 2) {
                w = dim[0];
                h = dim[1];
            }
        }

        // Each part is added only when set, and "&" is inserted only after an earlier part; for
        // example, no encoding, size "320x240", stored fps "15" and a blank codec give
        // "width=320&height=240&fps=15".
        if (!TextUtil.isBlank(enc)) {
            parm += "encoding=" + enc;
        }
        if (w > 0) {
            parm += (parm.length() > 0 ? "&" : "") + "width=" + w;
        }
        if (h > 0) {
            parm += (parm.length() > 0 ? "&" : "") + "height=" + h;
        }
        if (!TextUtil.isBlank(fps)) {
            parm += (parm.length() > 0 ? "&" : "") + "fps=" + fps;
        }

        // When no part is set, the result is null rather than an empty string.
        if (parm.length() <= 0) {
            return null;
        }
        return parm;
    }

    /**
     * Creates a video capture uri with the currently stored settings.
     * Custom parameters can override the stored values.
     */
    public static String buildCaptureUri(boolean video, String encoding, String size) {
        String type = getSourceType(video);
        String parm = "";
        String uri = "";

        // Only non-video URIs get query parameters; a video URI is just the scheme followed by the
        // source type.
        if (!video) {
            parm = buildParams(encoding, size);
            if (!TextUtil.isBlank(parm)) {
                parm = "?" + parm;
            } else {
                parm = "";
            }
        }
        uri = "capture://" + type + parm;

        return uri;
    }

    /**
     * Creates an audio capture uri with the currently stored settings.
     * A non-null encoding argument is returned unchanged.
     */
    public static String buildAudioUri(String encoding) {
        String type = getAudioType();
        String codec = getAudioCodec();
        int bits = getAudioBits();
        int rate = getAudioRate();
        int ch = getAudioChannels();
        String parms = "";
        String uri = "";

        if (TextUtil.isBlank(type)) {
            type = "audio";
        }
        uri = "capture://" + type;

        // A non-null encoding is returned as the whole result, before any stored audio setting is
        // used.
        if (encoding != null) {
            return encoding;
        }

        //codec
        if (!TextUtil.isBlank(codec)) {
            // The uri is never empty at this point, so the codec always opens the query with "?".
            uri += (uri.length() > 0 ? "?" : "") + "encoding=" + codec;
        }

        //customize params
        if (encoding != null) {
            return uri;
        }

        //more params
        if (bits > 0) {
            uri += (uri.indexOf('?') > 0 ? "&" : "?") + "bits=" + bits;
        }
        if (rate > 0) {
            uri += (uri.indexOf('?') > 0 ? "&" : "?") + "rate=" + rate;
        }
        if (ch > 0) {
            uri += (uri.indexOf('?') > 0 ? "&" : "?") + "channels=" + ch;
        }

        return uri;
    }
}
