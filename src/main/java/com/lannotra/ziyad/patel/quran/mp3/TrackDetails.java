/*
 * Holds three tag strings, which default to empty rather than null.
 */
package com.lannotra.ziyad.patel.quran.mp3;

/**
 * Artist, album and year from a track's tag; "" where the tag has none.
 */
final class TrackDetails {
	
	String artist = "" ;
	String album = "" ;
	String year = "" ;
}
