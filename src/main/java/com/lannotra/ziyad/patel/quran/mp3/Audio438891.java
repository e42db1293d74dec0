/*
 * Shows one playlist's artwork and track list and, when a track is tapped, a dialog with that
 * track's details. onCreate registers a local receiver for the playlist manager's broadcasts, and
 * onStart asks the manager to load the saved playlist unless a load or expansion is already
 * running. A NOT_LOADED reply leads to expandPlaylist; any other reply of the filter shows the
 * manager's current playlist. A tap on a file track shows progress dialog 3 and starts a
 * TrackInfoLoader, whose result fills the shared trackInfo fields and shows dialog 2 on the main
 * thread. Every dialog 2 holds the one trackInfoView inflated in onCreate.
 */
package com.lannotra.ziyad.patel.quran.mp3;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.util.Collections;
import java.util.List;

/**
 * The playlist screen: the playlist's artwork and its tracks. Tapping a track shows its track info.
 * The playlist comes through Audio438891_PlaylistManager: the first start expands it from the
 * resources and saves it, later starts load the saved file.
 */
public class Audio438891 extends Activity {
	
	/**
	 * The page the track-info server sent instead of audio, or its error page.
	 */
	String lastHtml ;
	
	/**
	 * Text for the six views of the track-info layout. The Show* classes set all six before
	 * updateTrackInfoViews copies them into trackInfoView.
	 */
	String trackInfoTitle = "" ;
	String trackInfoArtist = "" ;
	String trackInfoAlbum = "" ;
	String trackInfoYear = "" ;
	String trackInfoShoutcast = "" ;
	String trackInfoDescription = "" ;
	/**
	 * Set to true just before dialog 2 is shown.
	 */
	boolean showingTrackInfo ;
	
	/**
	 * Inflated once, with no parent, in onCreate and reused by every dialog 2;
	 * updateTrackInfoViews writes into it whether or not it is attached.
	 */
	private View trackInfoView ;
	/**
	 * Holds the progress dialog that onCreateDialog built for id 3; hideTrackInfoProgress
	 * dismisses it and sets this back to null.
	 */
	private ProgressDialog trackInfoProgress ;
	private AspectRatioImageView artworkView ;
	private DetachingRecyclerView tracksView ;
	
	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive( Context context, Intent intent ) {
			
			// Matching by suffix works whatever prefix getActionPrefix returns. The LOADED and
			// EXPANDED actions of the filter both go to the else branch.
			if( intent.getAction().endsWith( "broadcast.PLAYLIST_NOT_LOADED" ) ) {
				
				expandPlaylist() ;
			}
			else {
				
				showPlaylist( Audio438891_PlaylistManager.getCurrentPlaylist() ) ;
			}
		}
	} ;
	
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		
		super.onCreate( savedInstanceState ) ;
		setContentView( R.layout.main ) ;
		
		this.artworkView = findViewById( R.id.artwork ) ;
		this.tracksView = findViewById( R.id.tracks ) ;
		this.tracksView.setLayoutManager( new LinearLayoutManager( this ) ) ;
		// A null parent leaves the view free to be placed into each new dialog 2 in turn.
		this.trackInfoView = getLayoutInflater().inflate( R.layout.track_info, null ) ;
		
		String prefix = Audio438891_PlaylistManager.getActionPrefix() ;
		IntentFilter filter = new IntentFilter( prefix + "broadcast.PLAYLIST_LOADED" ) ;
		filter.addAction( prefix + "broadcast.PLAYLIST_NOT_LOADED" ) ;
		filter.addAction( prefix + "broadcast.PLAYLIST_EXPANDED" ) ;
		// Intents that carry CATEGORY_DEFAULT match only a filter that lists it, so it is added
		// here.
		filter.addCategory( Intent.CATEGORY_DEFAULT ) ;
		// Registered here and unregistered only in onDestroy, so replies that arrive while the
		// activity is stopped still reach it.
		LocalBroadcastManager.getInstance( this ).registerReceiver( this.playlistReceiver, filter ) ;
	}
	
	@Override
	protected void onStart() {
		
		super.onStart() ;
		
		// A running load or expansion will broadcast its own result to the receiver, so no second
		// request is sent.
		if( !Audio438891_PlaylistManager.isLoadingOrExpanding( this ) ) {
			
			startService( Audio438891_PlaylistManager.createLoadIntent( 
					this, 
					getString( R.string.playlist_file ) ) ) ;
		}
	}
	
	@Override
	protected void onDestroy() {
		
		LocalBroadcastManager.getInstance( this ).unregisterReceiver( this.playlistReceiver ) ;
		super.onDestroy() ;
	}
	
	/**
	 * No saved playlist: expand the one in the resources and save it.
	 */
	private void expandPlaylist() {
		
		// A playlist with the resource metadata and no tracks becomes current before the expansion
		// is requested.
		Audio438891_PlaylistManager.setCurrentPlaylist( new Playlist( 
				getString( R.string.playlist_id ),
				getString( R.string.playlist_title ),
				getString( R.string.playlist_author ),
				getString( R.string.playlist_description ),
				getString( R.string.playlist_artwork ),
				getString( R.string.playlist_metadata ),
				Collections.<AudioItem>emptyList() ) ) ;
		
		// Each extra key is this prefix plus a name. The four arrays go as resource ids, and
		// FILENAME is the same file onStart asks to load, so later starts find the saved
		// expansion.
		String manager = "com.lannotra.ziyad.patel.quran.mp3.PlaylistManager.extra." ;
		Intent intent = new Intent( 
				Audio438891_PlaylistManager.getActionPrefix() + "action.EXPAND", 
				null, 
				this, 
				Audio438891_PlaylistManager.class ) ;
		intent.putExtra( manager + "FILES_RES_ID", R.array.playlist_files ) ;
		intent.putExtra( manager + "TITLES_RES_ID", R.array.playlist_titles ) ;
		intent.putExtra( manager + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions ) ;
		intent.putExtra( manager + "TRACK_TYPES_RES_ID", R.array.playlist_track_types ) ;
		intent.putExtra( manager + "FILENAME", getString( R.string.playlist_file ) ) ;
		intent.putExtra( manager + "SAVE_AFTER_EXPANDING", true ) ;
		startService( intent ) ;
	}
	
	private void showPlaylist( Playlist playlist ) {
		
		// With no current playlist the screen keeps what it already shows.
		if( playlist == null ) {
			
			return ;
		}
		
		setTitle( playlist.title ) ;
		Glide.with( this ).load( playlist.artwork ).into( this.artworkView ) ;
		// A new adapter each time, so a second broadcast replaces the whole list.
		this.tracksView.setAdapter( new TrackAdapter( playlist.items ) ) ;
	}
	
	/**
	 * A stream has no file to read, so it shows its title and description at once.
	 */
	void onTrackClicked( AudioItem item ) {
		
		if( item.isStream() ) {
			
			new ShowStreamInfo( this, item ).run() ;
			return ;
		}
		
		// Dialog 3 is the indeterminate progress dialog. onCreateDialog keeps it in
		// trackInfoProgress so the result handlers can dismiss it.
		showDialog( 3 ) ;
		
		// Success goes through TrackInfoCallback to loadTrackInfo; failure runs
		// ShowTrackInfoError.
		new TrackInfoLoader( 
				item.url, 
				new TrackInfoCallback( this, item ), 
				new ShowTrackInfoError( this ) ).start() ;
	}
	
	/**
	 * Called on the loader's thread: reads the tag there and shows it on the main thread.
	 */
	void loadTrackInfo( final AudioItem item, TrackInfo info ) {
		
		// Final so the Runnable below can capture it. ShowTrackDetails accepts null here.
		final TrackDetails details = info.readTrackDetails() ;
		
		runOnUiThread( new Runnable() {
			
			@Override
			public void run() {
				
				new ShowTrackDetails( Audio438891.this, item ).onTrackInfo( details ) ;
			}
		} ) ;
	}
	
	void hideTrackInfoProgress() {
		
		if( this.trackInfoProgress != null ) {
			
			// Cleared after dismissing, so a second call does nothing.
			this.trackInfoProgress.dismiss() ;
			this.trackInfoProgress = null ;
		}
	}
	
	void updateTrackInfoViews() {
		
		setText( R.id.info_title, this.trackInfoTitle ) ;
		setText( R.id.info_artist, this.trackInfoArtist ) ;
		setText( R.id.info_album, this.trackInfoAlbum ) ;
		setText( R.id.info_year, this.trackInfoYear ) ;
		setText( R.id.info_shoutcast, this.trackInfoShoutcast ) ;
		setText( R.id.info_description, this.trackInfoDescription ) ;
	}
	
	/**
	 * Looks inside trackInfoView, not the activity's layout, so it works while that view is
	 * detached.
	 */
	private void setText( int id, String text ) {
		
		((TextView)this.trackInfoView.findViewById( id )).setText( text ) ;
	}
	
	/**
	 * Dialog 2 is built anew around the track-info view the next time it shows.
	 */
	void prepareTrackInfoDialog() {
		
		// Drops the cached dialog, so showDialog(2) makes onCreateDialog build a new one.
		removeDialog( 2 ) ;
		
		// An earlier dialog can leave the view attached to its content, and a view that already
		// has a parent cannot be added to another. It is therefore detached first.
		if( this.trackInfoView.getParent() instanceof ViewGroup ) {
			
			((ViewGroup)this.trackInfoView.getParent()).removeView( this.trackInfoView ) ;
		}
	}
	
	@Override
	protected Dialog onCreateDialog( int id ) {
		
		switch( id ) {
			
			case 2:
				// The OK button has no listener and only closes the dialog.
				return new AlertDialog.Builder( this )
						.setTitle( R.string.track_info )
						.setView( this.trackInfoView )
						.setPositiveButton( android.R.string.ok, null )
						.create() ;
				
			case 3:
				// A new progress dialog on each build, kept so hideTrackInfoProgress can dismiss
				// it.
				this.trackInfoProgress = new ProgressDialog( this ) ;
				this.trackInfoProgress.setMessage( getString( R.string.loading_track_info ) ) ;
				this.trackInfoProgress.setIndeterminate( true ) ;
				return this.trackInfoProgress ;
				
			default:
				// Any other id goes to the framework's default.
				return super.onCreateDialog( id ) ;
		}
	}
	
	/**
	 * Shows the list as given. A Playlist's list is unmodifiable, so the count cannot change under
	 * the adapter.
	 */
	private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
		
		private final List<AudioItem> items ;
		
		TrackAdapter( List<AudioItem> items ) {
			
			this.items = items ;
		}
		
		@Override
		public TrackHolder onCreateViewHolder( ViewGroup parent, int viewType ) {
			
			return new TrackHolder( getLayoutInflater().inflate( R.layout.track_row, parent, false ) ) ;
		}
		
		@Override
		public void onBindViewHolder( TrackHolder holder, int position ) {
			
			holder.bind( this.items.get( position ) ) ;
		}
		
		@Override
		public int getItemCount() {
			
			return this.items.size() ;
		}
	}
	
	private final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		
		private final TextView title ;
		private final TextView description ;
		/**
		 * Replaced on every bind, because RecyclerView reuses holders; a click reports the item
		 * bound last.
		 */
		private AudioItem item ;
		
		TrackHolder( View view ) {
			
			super( view ) ;
			this.title = view.findViewById( R.id.track_title ) ;
			this.description = view.findViewById( R.id.track_description ) ;
			view.setOnClickListener( this ) ;
		}
		
		void bind( AudioItem item ) {
			
			this.item = item ;
			this.title.setText( item.title ) ;
			this.description.setText( item.description ) ;
		}
		
		@Override
		public void onClick( View view ) {
			
			onTrackClicked( this.item ) ;
		}
	}
	
	/**
	 * Callback for loading track info for one item. On success, the result goes to
	 * owner.loadTrackInfo.
	 */
	static final class TrackInfoCallback implements TrackInfoLoader.Callback {
		final Audio438891 owner ;
		final AudioItem item ;
		TrackInfoCallback( Audio438891 owner, AudioItem item ) {
			this.owner = owner ;
			this.item = item ;
		}
		@Override public final void onLoaded( TrackInfo info ) {
			// Runs on the loader's thread, which is why loadTrackInfo posts the display to the
			// main thread.
			owner.loadTrackInfo( item, info ) ;
		}
		@Override public final void onError( String html, int status ) {
			// Only these two status values store the html. Any other error leaves owner.lastHtml
			// unchanged.
			if( status == TrackInfoLoader.STATUS_HTTP_ERROR
					|| status == TrackInfoLoader.STATUS_HTML ) {
			
				owner.lastHtml = html ;
			}
		}
	}
	
	static final class ShowTrackDetails implements TrackDetailsListener {
		final Audio438891 owner ;
		final AudioItem item ;
		ShowTrackDetails( Audio438891 owner, AudioItem item ) {
			this.owner = owner ;
			this.item = item ;
		}
		/**
		 * Every track-info field is reassigned before dialog 2 is shown. A null result blanks artist,
		 * album and year, so values from an earlier track are not kept.
		 */
		@Override
		public final void onTrackInfo( TrackDetails trackInfo ) {
	
			// Drops the cached progress dialog, so the next tap builds a fresh one, and then
			// dismisses the one on screen through hideTrackInfoProgress.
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
		
			// Always blank for a file track.
			owner.trackInfoShoutcast = "" ;
			owner.trackInfoDescription = this.item.description ;
			owner.updateTrackInfoViews() ;
		
			owner.showingTrackInfo = true ; 
			// Must come before showDialog(2), so the new dialog is built around the detached view
			// that already holds the new text.
			owner.prepareTrackInfoDialog() ;
			owner.showDialog( 2 ) ;
		}
	}
	
	/**
	 * Shows dialog 2 with only the item's title and description. All other fields are blanked.
	 */
	static final class ShowStreamInfo implements Runnable {
		final Audio438891 owner ;
		final AudioItem item ;
		ShowStreamInfo( Audio438891 owner, AudioItem item ) {
			this.owner = owner ;
			this.item = item ;
		}
		@Override
		public final void run() {
		
			owner.removeDialog( 3 ) ;
			owner.hideTrackInfoProgress() ;
		
			// Preparing before the fields are set is fine here, because updateTrackInfoViews
			// writes into the view, not into the dialog.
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
	
	/**
	 * Passed to TrackInfoLoader as its failure action. It removes progress dialog 3 and shows a
	 * toast in place of dialog 2.
	 */
	static final class ShowTrackInfoError implements Runnable {
		final Audio438891 owner ;
		ShowTrackInfoError( Audio438891 owner ) {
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
}
