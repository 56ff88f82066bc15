package org.teleal.cling.support.playqueue.callback.source;

/**
 * Tells the music sources apart by the source name (track source) or the play medium the
 * speaker reports. Each check is null-safe and answers false for null.
 */
public class SourceTypeUtils {

    /** Source name of Tidal tracks. */
    public static final String b = "Tidal";

    /** A song from the phone's own music. */
    public static boolean b(String source) {
        return LocalSourceNames.b.equals(source);
    }

    /** A Tidal track. */
    public static boolean a(String source) {
        return source != null && source.equalsIgnoreCase(b);
    }

    /** A TuneIn station. */
    public static boolean c(String source) {
        return source != null && source.equalsIgnoreCase("TuneIn");
    }

    /** A station of the newer TuneIn service. */
    public static boolean d(String source) {
        return source != null && source.equalsIgnoreCase("newTuneIn");
    }

    /** A Qobuz track. */
    public static boolean f(String source) {
        return source != null && source.equalsIgnoreCase("Qobuz");
    }

    /**
     * A radio source (TuneIn, iHeartRadio, radio.net, vTuner), which has no previous track.
     */
    public static boolean h(String source) {
        return c(source) || d(source) || k(source)
                || (source != null && (source.equalsIgnoreCase("RadioNet") || source.equalsIgnoreCase("vTuner")));
    }

    /** A Spotify preset or track. */
    public static boolean j(String source) {
        return source != null && source.toUpperCase().contains("SPOTIFY");
    }

    /** An iHeartRadio station or podcast. */
    public static boolean k(String source) {
        return source != null && source.contains("iHeartRadio");
    }

    /** The play medium of an internet radio stream. */
    public static boolean l(String playMedium) {
        return "RADIO-NETWORK".equals(playMedium);
    }

    /** The play medium of an internet station list. */
    public static boolean m(String playMedium) {
        return "STATION-NETWORK".equals(playMedium);
    }

    /** A Napster track (the service's former name is Rhapsody). */
    public static boolean n(String source) {
        return source != null && (source.equalsIgnoreCase("Rhapsody") || source.equalsIgnoreCase("Napster"));
    }
}
