package org.teleal.cling.support.playqueue.callback.source;

/**
 * Tells the music sources apart by the source name (track source) or the play medium the
 * speaker reports. Each check is null-safe and answers false for null.
 */
public class SourceTypeUtils {

    /** Source name of Tidal tracks. */
    public static final String TIDAL = "Tidal";

    /** A song from the phone's own music. */
    public static boolean isLocalMusic(String source) {
        return LocalSourceNames.LOCAL_MUSIC.equals(source);
    }

    /** A Tidal track. */
    public static boolean isTidal(String source) {
        return source != null && source.equalsIgnoreCase(TIDAL);
    }

    /** A TuneIn station. */
    public static boolean isTuneIn(String source) {
        return source != null && source.equalsIgnoreCase("TuneIn");
    }

    /** A station of the newer TuneIn service. */
    public static boolean isNewTuneIn(String source) {
        return source != null && source.equalsIgnoreCase("newTuneIn");
    }

    /** A Qobuz track. */
    public static boolean isQobuz(String source) {
        return source != null && source.equalsIgnoreCase("Qobuz");
    }

    /**
     * A radio source (TuneIn, iHeartRadio, radio.net, vTuner), which has no previous track.
     */
    public static boolean isRadio(String source) {
        return isTuneIn(source) || isNewTuneIn(source) || isIHeartRadio(source)
                || (source != null && (source.equalsIgnoreCase("RadioNet") || source.equalsIgnoreCase("vTuner")));
    }

    /** A Spotify preset or track. */
    public static boolean isSpotify(String source) {
        return source != null && source.toUpperCase().contains("SPOTIFY");
    }

    /** An iHeartRadio station or podcast. */
    public static boolean isIHeartRadio(String source) {
        return source != null && source.contains("iHeartRadio");
    }

    /** The play medium of an internet radio stream. */
    public static boolean isRadioNetwork(String playMedium) {
        return "RADIO-NETWORK".equals(playMedium);
    }

    /** The play medium of an internet station list. */
    public static boolean isStationNetwork(String playMedium) {
        return "STATION-NETWORK".equals(playMedium);
    }

    /** A Napster track (the service's former name is Rhapsody). */
    public static boolean isNapster(String source) {
        return source != null && (source.equalsIgnoreCase("Rhapsody") || source.equalsIgnoreCase("Napster"));
    }
}
