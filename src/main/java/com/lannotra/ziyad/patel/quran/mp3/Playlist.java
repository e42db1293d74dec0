/*
 * An immutable playlist and its track list, plus two builders. Store reads and writes a playlist
 * as a versioned binary record in an app-private file. Expander builds one from parallel resource
 * arrays. Each builder has a volatile state that another thread can set to CANCELLED while it
 * works. Both end by passing their fields to the main constructor, which copies the tracks into an
 * unmodifiable list.
 */
package com.lannotra.ziyad.patel.quran.mp3;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its description and its tracks.
 */
final class Playlist {
	
	final String id ;
	final String title ;
	final String author ;
	final String description ;
	final String artwork ;
	final String metadata ;
	final List<AudioItem> items ;
	
	Playlist( String id, String title, String author, String description,
			String artwork, String metadata, List<AudioItem> items ) {
		
		this.id = id ;
		this.title = title ;
		this.author = author ;
		this.description = description ;
		this.artwork = artwork ;
		this.metadata = metadata ;
		// The copy means later changes to the caller's list do not show here; a null list throws
		// NullPointerException.
		this.items = Collections.unmodifiableList( new ArrayList<AudioItem>( items ) ) ;
	}
	
	/**
	 * The playlist that store has loaded.
	 */
	Playlist( Store store, Context context ) {
		
		this( store.id, store.title, store.author, store.description,
				store.artwork, store.metadata, store.items ) ;
	}
	
	/**
	 * Reads and writes a playlist in an app-private file. The state is set to CANCELLED from
	 * another thread to stop a load between tracks.
	 */
	static final class Store {
		
		enum State { LOADING, SAVING, DONE, ERROR, CANCELLED }
		
		/**
		 * Marks a file that a store wrote; the number after it is the format's version.
		 */
		private static final int MAGIC = 0x504c5354 ;
		private static final int VERSION = 1 ;
		
		/**
		 * Volatile, so a CANCELLED set on another thread is seen at the loading thread's next
		 * check.
		 */
		volatile State state ;
		
		/**
		 * When the playlist was saved, in milliseconds since the epoch.
		 */
		long timestamp ;
		
		private String id ;
		private String title ;
		private String author ;
		private String description ;
		private String artwork ;
		private String metadata ;
		private List<AudioItem> items = new ArrayList<AudioItem>() ;
		
		Store() {
		}
		
		Store( Playlist playlist ) {
			
			this.id = playlist.id ;
			this.title = playlist.title ;
			this.author = playlist.author ;
			this.description = playlist.description ;
			this.artwork = playlist.artwork ;
			this.metadata = playlist.metadata ;
			// Shares the playlist's unmodifiable list; write only reads it.
			this.items = playlist.items ;
		}
		
		boolean isCancelled() {
			
			return this.state == State.CANCELLED ;
		}
		
		/**
		 * A missing file throws FileNotFoundException. A file that this store did not write ends
		 * in state ERROR.
		 */
		void load( Context context, String name ) throws IOException {
			
			// Set before the file is opened, so a FileNotFoundException leaves the state at
			// LOADING.
			this.state = State.LOADING ;
			
			DataInputStream is = new DataInputStream( 
					new BufferedInputStream( 
							context.openFileInput( name ) ) ) ;
			
			try {
				
				// Returns normally with no field changed, so only the state shows the failure.
				if( is.readInt() != MAGIC || is.readInt() != VERSION ) {
					
					this.state = State.ERROR ;
					return ;
				}
				
				// Fields are read in exactly the order write writes them.
				this.timestamp = is.readLong() ;
				this.id = readString( is ) ;
				this.title = readString( is ) ;
				this.author = readString( is ) ;
				this.description = readString( is ) ;
				this.artwork = readString( is ) ;
				this.metadata = readString( is ) ;
				
				int count = is.readInt() ;
				// Tracks collect in a new list that replaces items only when the loop completes,
				// so a cancelled load keeps the previous list.
				List<AudioItem> loaded = new ArrayList<AudioItem>() ;
				
				for( int i = 0 ; i < count ; i++ ) {
					
					// Checked before each track, so a cancel stops the load within one record and
					// the state stays CANCELLED.
					if( isCancelled() ) {
						
						return ;
					}
					
					loaded.add( new AudioItem( 
							readString( is ), 
							readString( is ), 
							readString( is ), 
							readString( is ) ) ) ;
				}
				
				this.items = loaded ;
				
				// A cancel that arrives after the last track still wins over DONE.
				if( !isCancelled() ) {
					
					this.state = State.DONE ;
				}
			}
			catch( EOFException e ) {
				
				// The file ends before the playlist does
				this.state = State.ERROR ;
			}
			finally {
				
				is.close() ;
			}
		}
		
		/**
		 * Writes the playlist with the current time as its save time.
		 */
		void write( DataOutputStream os ) throws IOException {
			
			// The timestamp field changes even if the write below then fails.
			this.timestamp = System.currentTimeMillis() ;
			
			os.writeInt( MAGIC ) ;
			os.writeInt( VERSION ) ;
			os.writeLong( this.timestamp ) ;
			writeString( os, this.id ) ;
			writeString( os, this.title ) ;
			writeString( os, this.author ) ;
			writeString( os, this.description ) ;
			writeString( os, this.artwork ) ;
			writeString( os, this.metadata ) ;
			// The count comes before the tracks so load knows how many to read; each track is four
			// strings in the order load reads them.
			os.writeInt( this.items.size() ) ;
			
			for( AudioItem item : this.items ) {
				
				writeString( os, item.url ) ;
				writeString( os, item.title ) ;
				writeString( os, item.description ) ;
				writeString( os, item.trackType ) ;
			}
		}
		
		/**
		 * Each string is a presence flag followed, when true, by modified UTF-8, so null survives
		 * a round trip. writeUTF refuses a string longer than 65535 encoded bytes.
		 */
		private static String readString( DataInputStream is ) throws IOException {
			
			return is.readBoolean() ? is.readUTF() : null ;
		}
		
		private static void writeString( DataOutputStream os, String value ) throws IOException {
			
			os.writeBoolean( value != null ) ;
			
			if( value != null ) {
				
				os.writeUTF( value ) ;
			}
		}
	}
	
	/**
	 * Makes a playlist from parallel arrays of track files, titles, descriptions and types.
	 */
	static final class Expander {
		
		/**
		 * PENDING until expand runs. cancel can set CANCELLED at any time, and setState never
		 * leaves it.
		 */
		enum State { PENDING, RUNNING, FINISHED, CANCELLED }
		
		private final String id ;
		private final String title ;
		/**
		 * Left for the caller to set before build, which copies them as they are at that moment.
		 */
		String author ;
		String description ;
		String artwork ;
		String metadata ;
		volatile State state = State.PENDING ;
		private final List<AudioItem> items = new ArrayList<AudioItem>() ;
		
		Expander( String id, String title ) {
			
			this.id = id ;
			this.title = title ;
		}
		
		/**
		 * Synchronized with setState, so a cancel cannot be overwritten by RUNNING or FINISHED
		 * between setState's check and its write.
		 */
		synchronized void cancel() {
			
			this.state = State.CANCELLED ;
		}
		
		boolean isCancelled() {
			
			return this.state == State.CANCELLED ;
		}
		
		/**
		 * One track for each entry of files, from the same index of each array. Stops early once
		 * cancelled.
		 */
		Expander expand( String[] files, String[] titles, String[] descriptions, String[] trackTypes ) {
			
			// An expander cancelled before it ran returns at once with no tracks.
			if( !setState( State.RUNNING ) ) {
				
				return this ;
			}
			
			// Example: with 3 files and a cancel during the second add, the loop ends after 2
			// tracks and build yields those 2. The other arrays must be at least as long as files,
			// or this throws ArrayIndexOutOfBoundsException.
			for( int i = 0 ; i < files.length && !isCancelled() ; i++ ) {
				
				this.items.add( new AudioItem( 
						files[i], 
						titles[i], 
						descriptions[i], 
						trackTypes[i] ) ) ;
			}
			
			// Ignored when cancelled, so a cancelled expansion stays CANCELLED and keeps the
			// tracks added so far.
			setState( State.FINISHED ) ;
			return this ;
		}
		
		/**
		 * Works in any state and builds from whatever tracks have been added.
		 */
		Playlist build() {
			
			return new Playlist( this.id, this.title, this.author, this.description,
					this.artwork, this.metadata, this.items ) ;
		}
		
		/**
		 * A cancelled expander stays cancelled.
		 */
		private synchronized boolean setState( State state ) {
			
			if( isCancelled() ) {
				
				return false ;
			}
			
			this.state = state ;
			return true ;
		}
	}
}
