package com.lannotra.ziyad.patel.quran.mp3;

/**
 * Callback for loading track info for one item. On success, the result goes to
 * owner.loadTrackInfo.
 */
final class Audio438891$16 implements TrackInfoLoader.Callback {
	final Audio438891 owner ;
	final AudioItem item ;
	Audio438891$16( Audio438891 owner, AudioItem item ) {
		this.owner = owner ;
		this.item = item ;
	}
	@Override public final void onLoaded( TrackInfo info ) {
		owner.loadTrackInfo( item, info ) ;
	}
	@Override public final void onError( String html, int sheetStatus ) {
		// Only these two status values store the html. Any other error leaves owner.lastHtml
		// unchanged.
		if( sheetStatus == -3
				|| sheetStatus == -1 ) {
			
			owner.lastHtml = html ;
		}
	}
}
