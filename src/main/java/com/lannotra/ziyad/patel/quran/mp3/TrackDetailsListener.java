/*
 * Receives a track's tag details once read, or null when untagged.
 */
package com.lannotra.ziyad.patel.quran.mp3;

interface TrackDetailsListener {
	
	/**
	 * @param trackInfo null when the track has no tag
	 */
	void onTrackInfo( TrackDetails trackInfo ) ;
}
