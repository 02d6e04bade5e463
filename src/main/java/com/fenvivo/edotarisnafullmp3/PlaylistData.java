package com.fenvivo.edotarisnafullmp3;

/**
 * What a playlist fetch yields. The track-info dialog shows only the item itself, so it reads
 * nothing from here.
 */
public class PlaylistData {
}
