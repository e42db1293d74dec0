/*
 * Runs playlist load, expand and save jobs one intent at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast. onHandleIntent dispatches on the action. Load
 * reads a named file through Playlist.Store and applies an age check. Expand builds a new playlist
 * from four resource string arrays with Playlist.Expander, and can save it afterwards. Save writes
 * the current playlist to a private file. Each step records a PlaylistStatus both in a field and
 * in shared preferences, so other components can poll it through the static getters. The result is
 * kept in a static field shared with callers. A cancel intent is acted on from onStartCommand on
 * the main thread, flagging whichever store or expander the worker holds.
 */
package com.lannotra.ziyad.patel.quran.mp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio438891_PlaylistManager extends IntentService {
	
	/**
	 * Written on the main thread by a cancel intent and read by the worker. Nothing resets it, so
	 * later jobs in the same service instance also report cancellation.
	 */
	private volatile boolean cancelled ;
	
	/**
	 * Action and broadcast names are built from getActionPrefix().
	 */
	private static final String ACTION_LOAD = 
			getActionPrefix() + "action.LOAD" ;
	
	private static final String ACTION_EXPAND = 
			getActionPrefix() + "action.EXPAND" ;
	
	private static final String ACTION_SAVE = 
			getActionPrefix() + "action.SAVE" ;
	
	private static final String ACTION_CANCEL = 
			getActionPrefix() + "action.CANCEL" ;
	
	private static final String BROADCAST_LOADED = 
			getActionPrefix() + "broadcast.PLAYLIST_LOADED" ;
	
	private static final String BROADCAST_NOT_LOADED = 
			getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED" ;
	
	private static final String BROADCAST_EXPANDED = 
			getActionPrefix() + "broadcast.PLAYLIST_EXPANDED" ;
	
	private static final String BROADCAST_SAVED = 
			getActionPrefix() + "broadcast.PLAYLIST_SAVED" ;
	
	private static final String BROADCAST_ERROR = 
			getActionPrefix() + "broadcast.ERROR" ;
	
	/**
	 * The extras use their own fixed prefix, separate from the action prefix.
	 */
	private static final String EXTRA_FILENAME = 
			"com.lannotra.ziyad.patel.quran.mp3.PlaylistManager.extra.FILENAME" ;
	
	private static final String EXTRA_SAVE_AFTER_EXPAND = 
			"com.lannotra.ziyad.patel.quran.mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING" ;
	
	private static final String EXTRA_FILES_RES_ID = 
			"com.lannotra.ziyad.patel.quran.mp3.PlaylistManager.extra.FILES_RES_ID" ;
	
	private static final String EXTRA_TITLES_RES_ID = 
			"com.lannotra.ziyad.patel.quran.mp3.PlaylistManager.extra.TITLES_RES_ID" ;
	
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.lannotra.ziyad.patel.quran.mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID" ;
	
	private static final String EXTRA_TRACK_TYPES_RES_ID = 
			"com.lannotra.ziyad.patel.quran.mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID" ;
	
	private static final String EXTRA_MAX_AGE = 
			"com.lannotra.ziyad.patel.quran.mp3.PlaylistManager.extra.MAX_AGE_MILLISECS" ;
	
	private static final String EXTRA_STATUS = 
			"com.lannotra.ziyad.patel.quran.mp3.PlaylistManager.extra.STATUS" ;
	
	private static final String EXTRA_PLAYLIST_ID = 
			"com.lannotra.ziyad.patel.quran.mp3.PlaylistManager.extra.PLAYLIST_ID" ;
	
	/**
	 * Preferences file whose STATUS key holds the last PlaylistStatus name.
	 */
	private static final String SHARED_PREFS = 
			"com.lannotra.ziyad.patel.quran.mp3.Audio438891.PlaylistManager" ;
	
	/**
	 * Mirrors the STATUS value in preferences. onDestroy reads it on the main thread while the
	 * worker writes it.
	 */
	private volatile PlaylistStatus status = 
			PlaylistStatus.UNKNOWN ;
	
	/**
	 * The store and expander are replaced by the worker for each job and read from the main thread
	 * by cancel handling and onDestroy.
	 */
	private volatile Playlist.Store playlistStore ;
	private volatile Playlist.Expander playlistExpander ;
	private LocalBroadcastManager broadcastManager ;
	
	/**
	 * Static, so it outlives any one service instance. It is set after a successful load or expand
	 * and read by save and expand.
	 */
	private static Playlist currentPlaylist ;
	
	public Audio438891_PlaylistManager() {
		
		super( "Audio438891_PlaylistManager" ) ;
	}
	
	static void setCurrentPlaylist( Playlist playlist ) {
		
		currentPlaylist = playlist ;
	}
	
	static Playlist getCurrentPlaylist() {
		
		return currentPlaylist ;
	}

	@Override
	public void onCreate() {
		
		super.onCreate() ;
		
		// Created before any intent is handled, since every outcome path broadcasts through it.
		this.broadcastManager = LocalBroadcastManager.getInstance( this ) ;
	}
	
	@Override
	public void onDestroy() {

		// A save in progress is left to finish. Otherwise a store still loading or saving is
		// marked cancelled, and a pending or running expander is cancelled.
		if( this.status != PlaylistStatus.SAVING ) {

			if( this.playlistStore != null ) {

				if( this.playlistStore.state 
						== Playlist.Store.State.LOADING
						|| this.playlistStore.state 
						== Playlist.Store.State.SAVING ) {

					this.playlistStore.state = Playlist.Store.State.CANCELLED ;
				}
			}
		}

		if( this.playlistExpander != null ) {

			if( this.playlistExpander.state 
					== Playlist.Expander.State.PENDING ||
					this.playlistExpander.state 
					== Playlist.Expander.State.RUNNING ) {

				this.playlistExpander.cancel() ;
			}
		}

		super.onDestroy() ;
	}
	
	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		
		if( intent != null ) {
			
			String action = intent.getAction() ;
			
			// Check arguments to see what we got passed
			if( Audio438891_PlaylistManager.ACTION_CANCEL.equals( action ) ) {
				
				cancelled = true ;
				
				if( this.playlistStore != null ) {
					
					this.playlistStore.state = Playlist.Store.State.CANCELLED ;
				}
				
				if( this.playlistExpander != null ) {
					
					this.playlistExpander.cancel() ;
				}
				
				// Stopping the service runs onDestroy, which repeats the cancellation checks on
				// the store and expander.
				this.stopSelf() ;
			}
		}
		
		return super.onStartCommand( intent, flags, startId );
	}

	@Override
	protected void onHandleIntent( Intent intent ) {
		
		if( intent != null ) {
			
			String action = intent.getAction() ;
			Playlist playlist ;
			
			if( ACTION_LOAD.equals( action ) ) {
				
				// Load a playlist
				setStatus( PlaylistStatus.LOADING ) ;
				
				String playlistName = 
						intent.getStringExtra( 
								EXTRA_FILENAME ) ;
				
				// Defaults to one day when the extra is absent. createLoadIntent always passes 0,
				// which disables the age check.
				long maxAge = 
						intent.getLongExtra( 
								EXTRA_MAX_AGE, 
								// Default to one day
								DateUtils.DAY_IN_MILLIS ) ;
				
				if( playlistName != null && !"".equals( playlistName ) ) {

					playlist = loadPlaylist( 
							playlistName,
							maxAge ) ;

					// Cancellation is checked first, so a cancelled load reports an error even if
					// loadPlaylist returned a playlist.
					if( this.cancelled
							|| (this.playlistStore != null
							&& this.playlistStore.isCancelled())
							|| (this.playlistExpander != null
							&& this.playlistExpander.isCancelled()) ) {
						
						setStatus( PlaylistStatus.CANCELLED_LOADING ) ;
						broadcastError( playlistName, null ) ;
					}
					else if( playlist != null ) {
						
						if( playlist != null ) {
							
							// Broadcast message when playlist get loaded
							Intent broadcastIntent = new Intent() ;
							broadcastIntent.setAction( BROADCAST_LOADED ) ;
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT ) ;

							// The static playlist is set before broadcasting, so receivers can
							// fetch it with getCurrentPlaylist().
							setCurrentPlaylist( playlist ) ;

							broadcastIntent.putExtra( 
									EXTRA_FILENAME, 
									playlistName ) ;
							
							broadcastIntent.putExtra( 
									EXTRA_PLAYLIST_ID, 
									playlist.id ) ;
							
							this.broadcastManager
								.sendBroadcast( broadcastIntent ) ;
						}
					}
					else {

						// The status here is STALE, NOT_FOUND or ERROR_LOADING.
						Intent broadcastIntent = new Intent() ;
						broadcastIntent.setAction( BROADCAST_NOT_LOADED ) ;
						broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT ) ;
		
						broadcastIntent.putExtra( 
								EXTRA_STATUS, 
								this.status.name() ) ;
						
						broadcastIntent.putExtra( 
								EXTRA_FILENAME, 
								playlistName ) ;
						
						this.broadcastManager
							.sendBroadcast( broadcastIntent ) ;			
					}
				}
				else {
					
					setStatus( PlaylistStatus.ERROR_LOADING ) ;
					broadcastError( playlistName, null ) ;
				}
			}
			else if( ACTION_EXPAND.equals( action ) ) {

				// Expand a playlist
				setStatus( PlaylistStatus.EXPANDING ) ;
				
				// Expanding needs a playlist already loaded or expanded; without one the job ends
				// with ERROR_EXPANDING and an error broadcast carrying no name or id.
				Playlist original = getCurrentPlaylist() ;
				
				if( original != null ) {

					String origPlaylistId = original.id ;
					// Each missing resource id reads as 0.
					int filesResId = 
							intent.getIntExtra( 
									EXTRA_FILES_RES_ID, 
									0 ) ;

					int titlesResId = 
							intent.getIntExtra( 
									EXTRA_TITLES_RES_ID, 
									0 ) ;

					int descsResId = 
							intent.getIntExtra( 
									EXTRA_DESCRIPTIONS_RES_ID, 
									0 ) ;

					int typesResId = 
							intent.getIntExtra( 
									EXTRA_TRACK_TYPES_RES_ID, 
									0 ) ;

					String playlistName = 
							intent.getStringExtra( 
									EXTRA_FILENAME ) ;

					// Saving after expanding needs the flag and a file name other than the empty
					// string.
					boolean saveAfterExpanding =
							!"".equals( playlistName ) 
							&& intent.getBooleanExtra( 
									EXTRA_SAVE_AFTER_EXPAND, 
									false ) ;

					if( this.cancelled ) {

						setStatus( PlaylistStatus.CANCELLED_EXPANDING ) ;
						broadcastError( 
								null, 
								original.id ) ;
						
						playlist = null ;
					}
					else if( original != null ) {

						Resources resources = this.getResources() ;

						if( resources != null ) {
							
							// Assigned to the field before expand() runs, so a cancel arriving
							// mid-expansion can reach it.
							this.playlistExpander =
									new Playlist.Expander(
											original.id,
											original.title ) ;

							if( this.playlistExpander != null ) {

								String files[] = 
										resources.getStringArray( 
												filesResId ) ;

								String titles[] = 
										resources.getStringArray( 
												titlesResId ) ;

								String descriptions[] = 
										resources.getStringArray( 
												descsResId ) ;

								String trackTypes[] = 
										resources.getStringArray( 
												typesResId) ;

								// Copies the original's author, description, artwork and metadata
								// so the expanded playlist keeps them.
								Playlist.Expander expander = this.playlistExpander ;
								expander.author = original.author ;
								expander.description = original.description ;
								expander.artwork = original.artwork ;
								expander.metadata = original.metadata ;

								playlist = 
									expander.expand(
											files,
											titles,
											descriptions,
											trackTypes )
											.build() ;
							}
							else {

								playlist = null ;
							}
						}
						else {

							playlist = null ;
						}
					}
					else {

						playlist = null ;
					}
					
					// An expander cancelled during expansion wins over any result it produced.
					if( this.playlistExpander != null
							&& this.playlistExpander.isCancelled() ) {
						
						setStatus( PlaylistStatus.CANCELLED_EXPANDING ) ;
						broadcastError( 
								null, 
								origPlaylistId ) ;
					}
					else if( playlist != null ) {
						
						setStatus( PlaylistStatus.EXPANDED ) ;
						
						// AudioService and the current playlist both get the expanded one.
						AudioService.setExpandedPlaylist( playlist ) ;
						
						if( playlist != null ) {
							
							// Broadcast message when playlist get expanded
							Intent broadcastIntent = new Intent() ;
							broadcastIntent.setAction( BROADCAST_EXPANDED ) ;
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT ) ;

							setCurrentPlaylist( playlist ) ;

							broadcastIntent.putExtra( 
									EXTRA_PLAYLIST_ID, 
									playlist.id ) ;
							
							this.broadcastManager
									.sendBroadcast( broadcastIntent ) ;
							
						}
						
						// savePlaylist sets SAVING, then SAVED or ERROR_SAVING, so the final
						// stored status describes the save, not the expansion.
						if( saveAfterExpanding ) {

							this.savePlaylist( 
									playlist, 
									playlistName ) ;
						}
					}
					else if( !this.cancelled ) {

						// When the cancelled flag is set, the earlier branch has already broadcast
						// the error, so no second broadcast is sent.
						setStatus( PlaylistStatus.ERROR_EXPANDING ) ;
						broadcastError( 
								null, 
								origPlaylistId ) ;
					}
				}
				else {

					setStatus( PlaylistStatus.ERROR_EXPANDING ) ;

					broadcastError( 
							null, 
							null ) ;
				}
			}
			else if( ACTION_SAVE.equals( action ) ) {
				
				// Save a playlist
				setStatus( PlaylistStatus.SAVING ) ;
				
				// savePlaylist treats a null playlist or a null or empty file name as a save
				// error.
				this.savePlaylist( 
						Audio438891_PlaylistManager.getCurrentPlaylist(),
						intent.getStringExtra( EXTRA_FILENAME ) ) ;
			}
			else if( ACTION_CANCEL.equals( action ) ) {
				
				// Handled in onStartCommand()
				// Do not set any state
			}
		}
	}
	
	/**
	 * A fresh store is assigned to the field on each call so a cancel can reach it. The result is
	 * either null, with the status explaining why, or a new Playlist with status FRESH.
	 */
	private Playlist loadPlaylist( 
			String name, 
			long maxAgeMillis ) {
		
		Playlist playlist = null ;
		this.playlistStore = new Playlist.Store() ;

		if( this.playlistStore != null ) {

			try {

				// The time is captured before loading, so the time spent reading does not count
				// toward the playlist's age.
				long now = 
						System.currentTimeMillis() ;
				
				this.playlistStore
					.load( this, name ) ;

				if( this.playlistStore.isCancelled() ) {
					
					// Cancelled, fail.
					playlist = null ;
				}
				else if( playlistStore.state == 
						Playlist.Store.State.ERROR ) {
					
					// Error loading
					this.setStatus( PlaylistStatus.ERROR_LOADING ) ;
					playlist = null ;
				}
				else {
					
					long age = 
						now - this.playlistStore.timestamp ;

					// A max age of 0 or less disables the check, and a negative age (timestamp in
					// the future) counts as stale. For example, a one-day max of 86,400,000 ms
					// against an age of 172,800,000 ms gives STALE.
					if( maxAgeMillis > 0 
							&& (age < 0 
							|| age > maxAgeMillis) ) {

						// The playlist is too old to be re-used.
						this.setStatus( PlaylistStatus.STALE ) ;
						playlist = null ;
					}
					else {

						playlist =
								new Playlist( 
										this.playlistStore,
										this ) ;
						
						this.setStatus( PlaylistStatus.FRESH ) ;
						
						// AudioService receives the playlist only when it passed the age check.
						AudioService.setLoadedPlaylist( 
								playlist ) ;
					}
				}
			}
			catch (FileNotFoundException e) {

				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND rather than ERROR_LOADING.
				this.setStatus( PlaylistStatus.NOT_FOUND ) ;
				playlist = null ;
			}
			catch( IOException e ) {

				e.printStackTrace() ;
				this.setStatus( PlaylistStatus.ERROR_LOADING ) ;
				playlist = null ;
			}
		}

		return playlist ;
	}
	
	/**
	 * Writes the playlist through a new Playlist.Store to a private app file, replacing any file
	 * of that name. Success broadcasts BROADCAST_SAVED; every other path ends in ERROR_SAVING and
	 * an error broadcast carrying the file name.
	 */
	private void savePlaylist( 
			Playlist playlist, 
			String filename ) {

		if( playlist != null
				&& filename != null 
				&& !"".equals( filename ) ) {
			
			this.setStatus( PlaylistStatus.SAVING ) ;
			
			this.playlistStore = 
				new Playlist.Store( playlist ) ;

			if( this.playlistStore == null ) {

				return ;
			}

			try {

				DataOutputStream os = null ;

				try {

					this.playlistStore.state =
							Playlist.Store.State.SAVING ;

					os = new DataOutputStream( 
							new BufferedOutputStream( 
									this.openFileOutput( 
											filename, 
											MODE_PRIVATE ) ) ) ;

					this.playlistStore
						.write( os ) ;

					this.playlistStore.state =
							Playlist.Store.State.DONE ;
				} 
				catch (IOException e) {

					// The exception is rethrown to the outer catch, which falls through to the
					// ERROR_SAVING tail.
					this.playlistStore.state = 
							Playlist.Store.State.ERROR ;
					throw e ;
				}
				finally {

					// The nested finally closes the stream even if flush throws. A flush or close
					// failure also lands in the outer catch and reports ERROR_SAVING, even though
					// the store state is already DONE.
					if( os != null ) {

						try {

							os.flush() ;
						}
						finally {

							os.close() ;
						}
					}
				}
				
				// SAVED is set only after the stream has been flushed and closed.
				this.setStatus( PlaylistStatus.SAVED ) ;
				
				Intent broadcastIntent = new Intent() ;
				broadcastIntent.setAction( BROADCAST_SAVED ) ;
				broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT ) ;
				
				broadcastIntent.putExtra( 
						EXTRA_FILENAME, 
						filename ) ;
				
				this.broadcastManager
					.sendBroadcast( broadcastIntent ) ;
				
				// Returns early so the error tail below runs only on failure.
				return ;
			}
			catch (IOException e) {

				e.printStackTrace() ;
			}
		}
			
		this.setStatus( PlaylistStatus.ERROR_SAVING ) ;
		
		broadcastError( 
				filename, 
				null ) ;
	}
	
	/**
	 * commit() writes synchronously, so any reader of the preferences sees the new status as soon
	 * as this returns.
	 */
	private void setStatus( PlaylistStatus status ) {
		
		this.status = status ;
		
		SharedPreferences sharedPrefs = 
				this.getSharedPreferences( 
						SHARED_PREFS, 
						Context.MODE_PRIVATE ) ;
		
		if( sharedPrefs != null ) {
			
			SharedPreferences.Editor editor = sharedPrefs.edit() ;
			
			if( editor != null ) {
				
				editor.putString( "STATUS", status.name() ) ;
				editor.commit() ;
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet. A stored name that matches no constant
	 * makes valueOf throw.
	 */
	static PlaylistStatus getStatus( ContextWrapper context ) {
		
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN ;
		
		SharedPreferences sharedPrefs = 
				context.getSharedPreferences(
						SHARED_PREFS, 
						Context.MODE_PRIVATE ) ;
		
		if( sharedPrefs != null
				&& sharedPrefs.contains( "STATUS" ) ) {
		
			retVal = PlaylistStatus.valueOf( sharedPrefs
					.getString(
							"STATUS", 
							PlaylistStatus.UNKNOWN.name() ) ) ;
		}
		
		return retVal ;
	}
	
	static boolean isExpanding( ContextWrapper context ) {
		
		return getStatus( context ) ==
				 PlaylistStatus.EXPANDING ;
	}
	
	static boolean isLoadingOrExpanding( ContextWrapper context ) {
		
		PlaylistStatus status = getStatus( context ) ;
		
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING ;
	}
	
	static boolean isSavingOrExpanding( ContextWrapper context ) {
		
		PlaylistStatus status = getStatus( context ) ;
		
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING ;
	}
	
	/**
	 * Builds an explicit intent for this service. Max age 0 makes the load reuse a saved playlist
	 * of any age.
	 */
	static Intent createLoadIntent( 
			Context context,
			String playlistName ) {
		
		// Load the playlist
		Intent intent = 
				new Intent( 
						Audio438891_PlaylistManager.ACTION_LOAD, 
						null, 
						context, 
						Audio438891_PlaylistManager.class ) ;
		
		intent.putExtra( Audio438891_PlaylistManager.EXTRA_FILENAME, playlistName ) ;
		
		// A max age of 0 disables the staleness check
		intent.putExtra( Audio438891_PlaylistManager.EXTRA_MAX_AGE, 0L ) ;
		
		return intent ;
	}
	
	/**
	 * The current status is always included. The file name and playlist id are added only when
	 * non-null.
	 */
	private void broadcastError( String playlistName, String playlistId ) {
		
		Intent broadcastIntent = new Intent() ;
		broadcastIntent.setAction( BROADCAST_ERROR ) ;
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT ) ;
		
		broadcastIntent.putExtra( 
				EXTRA_STATUS, 
				this.status.name() ) ;
		
		if( playlistName != null ) {
			
			broadcastIntent.putExtra( 
					EXTRA_FILENAME, 
					playlistName ) ;
		}
		
		if( playlistId != null ) {
			
			broadcastIntent.putExtra( 
					EXTRA_PLAYLIST_ID, 
					playlistId ) ;
		}
		
		this.broadcastManager
			.sendBroadcast( broadcastIntent ) ;			
	}
	
	/**
	 * Every action and broadcast name in this class starts with this string.
	 */
	public static String getActionPrefix() {
		
		return "com.lannotra.ziyad.patel.quran.mp3.Audio438891.PlaylistManager." ;
	}
}
