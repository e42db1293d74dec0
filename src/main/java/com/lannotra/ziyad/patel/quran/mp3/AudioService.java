/*
 * Keeps the last loaded and last expanded playlist in static volatile fields, so a set on one
 * thread is seen on others. The private constructor keeps it from being instantiated.
 */
package com.lannotra.ziyad.patel.quran.mp3;

/**
 * Keeps the playlists that the playlist manager hands over. Playback is not part of this code.
 */
final class AudioService {
	
	private static volatile Playlist loadedPlaylist ;
	private static volatile Playlist expandedPlaylist ;
	
	private AudioService() {
	}
	
	static void setLoadedPlaylist( Playlist playlist ) {
		
		loadedPlaylist = playlist ;
	}
	
	static void setExpandedPlaylist( Playlist playlist ) {
		
		expandedPlaylist = playlist ;
	}
}
