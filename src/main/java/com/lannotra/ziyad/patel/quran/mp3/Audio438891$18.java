package com.lannotra.ziyad.patel.quran.mp3;

/**
 * Shows dialog 2 with only the item's title and description. All other fields are blanked.
 */
final class Audio438891$18 implements Runnable {
	final Audio438891 owner ;
	final AudioItem item ;
	Audio438891$18( Audio438891 owner, AudioItem item ) {
		this.owner = owner ;
		this.item = item ;
	}
	@Override
	public final void run() {
		
		owner.removeDialog( 3 ) ;
		owner.hideTrackInfoProgress() ;
		
		owner.prepareTrackInfoDialog() ;
		
		owner.trackInfoTitle = this.item.title ;
		owner.trackInfoArtist = "" ;
		owner.trackInfoAlbum = "" ;
		owner.trackInfoYear = "" ;
		owner.trackInfoShoutcast = "" ;
		owner.trackInfoDescription = this.item.description ;
		owner.updateTrackInfoViews() ;
		
		owner.showingTrackInfo = true ;
		owner.showDialog( 2 ) ;
	}
}
