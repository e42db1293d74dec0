package com.lannotra.ziyad.patel.quran.mp3;

final class Audio438891$17 implements TrackDetailsListener {
	final Audio438891 owner ;
	final AudioItem item ;
	Audio438891$17( Audio438891 owner, AudioItem item ) {
		this.owner = owner ;
		this.item = item ;
	}
	/**
	 * Every track-info field is reassigned before dialog 2 is shown. A null result blanks artist,
	 * album and year, so values from an earlier track are not kept.
	 */
	@Override
	public final void onTrackInfo( TrackDetails trackInfo ) {
	
		owner.removeDialog( 3 ) ;
		owner.hideTrackInfoProgress() ;
		
		// Title and description always come from the item, never from trackInfo.
		owner.trackInfoTitle = this.item.title ;
		
		if( trackInfo != null ) {
			
			owner.trackInfoArtist = trackInfo.artist ;
			owner.trackInfoAlbum = trackInfo.album ;
			owner.trackInfoYear = trackInfo.year ;
		}
		else {

			owner.trackInfoArtist = "" ;
			owner.trackInfoAlbum = "" ;
			owner.trackInfoYear = "" ;
		}
		
		owner.trackInfoShoutcast = "" ;
		owner.trackInfoDescription = this.item.description ;
		owner.updateTrackInfoViews() ;
		
		owner.showingTrackInfo = true ; 
		owner.prepareTrackInfoDialog() ;
		owner.showDialog( 2 ) ;
	}
}
