package com.solnelio.ayatquraniya;

/**
 * What a stream server's status page tells: online status, listener counts, bitrate and the
 * current song. empty() is one shared instance that callers compare by identity.
 */
public class StreamMetadata {

    private static final StreamMetadata EMPTY = new StreamMetadata();

    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private String currentSong = "";

    public static StreamMetadata empty() {
        return EMPTY;
    }

    public String getCurrentSong() {
        return currentSong;
    }

    /**
     * Parses a SHOUTcast v1 status page (7.html): an HTML body around one CSV line
     * "listeners,status,peak,max,unique,bitrate,song", where the song may itself hold commas.
     * Anything else gives empty().
     */
    static StreamMetadata parse(String page) {
        if (page == null)
            return EMPTY;
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7)
            return EMPTY;
        StreamMetadata metadata = new StreamMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.online = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return EMPTY;
        }
        metadata.currentSong = fields[6].trim();
        return metadata;
    }
}
