/*
 * Host stand-in (camera): replaces MicroEmulator's Manager on the run classpath. It keeps what the
 * emulator's Manager offers (tones, audio players from streams) and adds a capture player for
 * "capture://" locators, which the emulator answers with null. The camera is present when the
 * system property "camera.image" is set; its snapshots are that image file's bytes.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;

public final class Manager {
    public static final String TONE_DEVICE_LOCATOR = "device://tone";

    private static final PCTone pcTone = new PCTone();

    public static String[] getSupportedContentTypes(String protocol) {
        if (CapturePlayer.present() && (protocol == null || protocol.equals("capture"))) {
            return new String[] { CapturePlayer.CONTENT_TYPE };
        }
        return new String[0];
    }

    public static String[] getSupportedProtocols(String contentType) {
        if (CapturePlayer.present() && (contentType == null || contentType.equals(CapturePlayer.CONTENT_TYPE))) {
            return new String[] { "capture" };
        }
        return new String[0];
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator == null) {
            throw new IllegalArgumentException("locator is null");
        }
        if (!locator.startsWith("capture://")) {
            // Unlike the MMAPI Manager, which throws MediaException for a locator it cannot play,
            // this stub returns null.
            return null; // as the emulator's Manager
        }
        if (!CapturePlayer.present()) {
            throw new MediaException("no camera for " + locator + " (system property "
                    + CapturePlayer.IMAGE_PROPERTY + " is not set)");
        }
        Player player = new CapturePlayer(locator);
        MIDletBridge.addMediaPlayer(player);
        return player;
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg")) {
            SampledAudioPlayer player = new SampledAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        if (type.equals("audio/midi")) {
            MidiAudioPlayer player = new MidiAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        // An unknown type gives null in this stub, where the MMAPI Manager throws MediaException.
        return null;
    }

    public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
        pcTone.play(note, duration, volume);
    }
}
