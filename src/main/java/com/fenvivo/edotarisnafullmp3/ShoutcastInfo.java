/*
 * Parses a SHOUTcast 7.html status page into numeric fields plus the current song, with one shared
 * empty instance for when there is no info. parse returns a new object on success and null on any
 * mismatch, never the empty instance.
 */
package com.fenvivo.edotarisnafullmp3;

/**
 * A SHOUTcast server's status, as its /7.html page gives it.
 */
public class ShoutcastInfo {
    /**
     * Its fields are public and mutable, so a write to it changes what every caller of empty()
     * sees.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    /** Stream status: 1 when the source is connected, 0 when not. */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private String currentSong = "";

    /** The one shared instance meaning "no stream info"; callers compare by identity. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * Parses a 7.html page, {@code <body>listeners,status,peak,max,unique,bitrate,song</body>}.
     * The song may hold commas. Returns null when the page is not in that form.
     */
    static ShoutcastInfo parse(String page) {
        int start = page.indexOf("<body>");
        // Searching from start skips any "</body>" that comes before "<body>". When start is -1
        // the search starts at 0, but the check below still rejects the page.
        int end = page.indexOf("</body>", start);
        if (start < 0 || end < 0) {
            return null;
        }
        // start + 6 skips the six characters of "<body>". The limit 7 keeps commas inside the
        // song: "3,1,10,100,5,128,Artist, Song" gives the song "Artist, Song".
        String[] parts = page.substring(start + 6, end).split(",", 7);
        if (parts.length < 7) {
            return null;
        }
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            // Fields are read in the page's order, not in declaration order: part 1 is online and
            // part 4 is uniqueListeners.
            info.currentListeners = Integer.parseInt(parts[0].trim());
            info.online = Integer.parseInt(parts[1].trim());
            info.peakListeners = Integer.parseInt(parts[2].trim());
            info.maxListeners = Integer.parseInt(parts[3].trim());
            info.uniqueListeners = Integer.parseInt(parts[4].trim());
            info.bitrate = Integer.parseInt(parts[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        // The song is kept untrimmed, unlike the numbers.
        info.currentSong = parts[6];
        return info;
    }

    /** The song now playing; "" when none. */
    public String getCurrentSong() {
        return currentSong;
    }
}
