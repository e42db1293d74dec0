/*
 * Fetches at most MAX_BYTES from the start of a URL on a thread of its own and hands the bytes to
 * a Callback as a TrackInfo. The caller builds it with a URL, a Callback and a Runnable, then
 * calls start. run asks for the status, checks the content type, and ends in one of two ways:
 * onLoaded with the bytes, or onError followed by onFailure being posted to the main looper. A
 * failure to reach the server and a failure to read an error or HTML body both end as
 * STATUS_NO_ANSWER.
 */
package com.lannotra.ziyad.patel.quran.mp3;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches the start of a track's file over HTTP on a worker thread. The callback hears of it on
 * that thread; a fetch that fails also posts onFailure to the main thread.
 */
final class TrackInfoLoader implements Runnable {
	
	/**
	 * Both methods are called on the worker thread, so an implementation that touches views must
	 * move to the main thread itself.
	 */
	interface Callback {
		
		/**
		 * info holds at most MAX_BYTES; a shorter file gives a shorter array, and an empty body
		 * gives an empty one.
		 */
		void onLoaded( TrackInfo info ) ;
		
		/**
		 * @param status STATUS_HTML, STATUS_NO_ANSWER or STATUS_HTTP_ERROR
		 */
		void onError( String html, int status ) ;
	}
	
	/**
	 * The server sent an HTML page instead of audio; html is that page.
	 */
	static final int STATUS_HTML = -1 ;
	
	/**
	 * No answer; html is null.
	 */
	static final int STATUS_NO_ANSWER = -2 ;
	
	/**
	 * An HTTP error status; html is the error body.
	 */
	static final int STATUS_HTTP_ERROR = -3 ;
	
	/**
	 * Enough for the tags at the start of a file.
	 */
	private static final int MAX_BYTES = 64 * 1024 ;
	
	private final String url ;
	private final Callback callback ;
	/**
	 * Posted to the main looper after every onError, so it runs on the UI thread only after
	 * onError has returned.
	 */
	private final Runnable onFailure ;
	
	TrackInfoLoader( String url, Callback callback, Runnable onFailure ) {
		
		this.url = url ;
		this.callback = callback ;
		this.onFailure = onFailure ;
	}
	
	/**
	 * Each call starts a new thread, so calling it twice fetches twice and reports twice.
	 */
	void start() {
		
		new Thread( this, "TrackInfoLoader" ).start() ;
	}
	
	@Override
	public void run() {
		
		// Declared outside the try so that finally can disconnect on every path, including an
		// IOException thrown by getResponseCode.
		HttpURLConnection connection = null ;
		
		try {
			
			connection = (HttpURLConnection)new URL( this.url ).openConnection() ;
			
			// This sends the request; an unreachable host throws IOException here, which becomes
			// STATUS_NO_ANSWER.
			int code = connection.getResponseCode() ;
			
			// Only codes 200 to 299 pass; a 404 or 410, for example, gives STATUS_HTTP_ERROR with
			// the body as html.
			if( code < 200 || code >= 300 ) {
				
				InputStream errorStream = connection.getErrorStream() ;
				// With no error body, html is "" rather than null, which keeps null meaning no
				// answer at all.
				fail( (errorStream != null) ? text( errorStream ) : "", STATUS_HTTP_ERROR ) ;
				return ;
			}
			
			String contentType = connection.getContentType() ;
			// The stream is opened before the type check so the HTML branch can read the page from
			// it; read closes it on both branches.
			InputStream is = connection.getInputStream() ;
			
			// startsWith also matches types with parameters, such as "text/html; charset=utf-8"; a
			// missing header falls through and is treated as audio.
			if( contentType != null && contentType.startsWith( "text/html" ) ) {
				
				fail( text( is ), STATUS_HTML ) ;
				return ;
			}
			
			// Whatever is not HTML is handed over as raw bytes; TrackInfo decides whether they
			// hold a tag.
			this.callback.onLoaded( new TrackInfo( read( is ) ) ) ;
		}
		catch( IOException e ) {
			
			// Also reached when an error or HTML body fails part way through reading, so no
			// partial page is reported.
			fail( null, STATUS_NO_ANSWER ) ;
		}
		finally {
			
			if( connection != null ) {
				
				connection.disconnect() ;
			}
		}
	}
	
	/**
	 * onError runs on this thread first, and only then is onFailure queued on the main looper.
	 */
	private void fail( String html, int status ) {
		
		this.callback.onError( html, status ) ;
		new Handler( Looper.getMainLooper() ).post( this.onFailure ) ;
	}
	
	/**
	 * Decodes as UTF-8 whatever charset the server declares, and, like read, keeps only the first
	 * MAX_BYTES.
	 */
	private static String text( InputStream is ) throws IOException {
		
		return new String( read( is ), StandardCharsets.UTF_8 ) ;
	}
	
	/**
	 * At most MAX_BYTES from the start of the stream, which is closed.
	 */
	private static byte[] read( InputStream is ) throws IOException {
		
		ByteArrayOutputStream os = new ByteArrayOutputStream() ;
		
		try {
			
			byte[] buffer = new byte[8192] ;
			int count ;
			
			// The size of each read shrinks so the total never passes MAX_BYTES: with 60000 bytes
			// already read, the next read asks for at most 5536, and the total stops at 65536.
			while( os.size() < MAX_BYTES
					&& (count = is.read( buffer, 0, Math.min( buffer.length, MAX_BYTES - os.size() ) )) != -1 ) {
				
				os.write( buffer, 0, count ) ;
			}
		}
		finally {
			
			// Closing in finally releases the stream even when a read throws; the rest of a longer
			// body is left unread.
			is.close() ;
		}
		
		return os.toByteArray() ;
	}
}
