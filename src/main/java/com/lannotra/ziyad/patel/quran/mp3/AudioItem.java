/*
 * An immutable track: its URL, the title and description shown in lists and dialogs, and a track
 * type. Only the type stream is told apart, by isStream.
 */
package com.lannotra.ziyad.patel.quran.mp3;

/**
 * One track of a playlist.
 */
final class AudioItem {
	
	/**
	 * The track type of a stream, which has no file to read.
	 */
	static final String TYPE_STREAM = "stream" ;
	
	final String url ;
	final String title ;
	final String description ;
	final String trackType ;
	
	AudioItem( String url, String title, String description, String trackType ) {
		
		this.url = url ;
		this.title = title ;
		this.description = description ;
		this.trackType = trackType ;
	}
	
	boolean isStream() {
		
		// Called on the constant, so a null track type counts as not a stream.
		return TYPE_STREAM.equals( this.trackType ) ;
	}
}
