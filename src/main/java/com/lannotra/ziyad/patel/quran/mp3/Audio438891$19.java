package com.lannotra.ziyad.patel.quran.mp3;

import android.widget.Toast;

final class Audio438891$19 implements Runnable {
	final Audio438891 owner ;
	Audio438891$19( Audio438891 owner ) {
		this.owner = owner ;
	}
	@Override
	public final void run() {

		// owner is passed to Toast.makeText as the Context, so it has to be one.
		owner.removeDialog( 3 ) ;
		
		Toast.makeText( 
				owner, 
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG ).show() ;
	}
}
