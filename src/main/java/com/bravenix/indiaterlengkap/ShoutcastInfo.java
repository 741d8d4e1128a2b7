package com.bravenix.indiaterlengkap;

/**
 * A live stream's station status, as a Shoutcast v1 status page ({@code /7.html}) reports it.
 * {@link #empty()} is the placeholder for "no station details"; callers compare it by reference.
 */
public final class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** Nonzero while the stream is up. */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String songTitle;

    /** The arguments come in the order of the status page's fields. */
    public ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners,
                         int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
    }

    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** The title now playing; "" when there is none. */
    public String getSongTitle() {
        return songTitle;
    }
}
