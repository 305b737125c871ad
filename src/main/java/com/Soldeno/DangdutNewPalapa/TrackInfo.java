package com.Soldeno.DangdutNewPalapa;

/**
 * Tags read from an audio file: title, artist, album and year (a missing tag is "").
 */
public class TrackInfo extends AudioItem {

    public TrackInfo() {
    }
}
