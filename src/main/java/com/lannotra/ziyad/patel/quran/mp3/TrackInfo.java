package com.lannotra.ziyad.patel.quran.mp3;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The start of a track's file, as TrackInfoLoader fetched it.
 */
final class TrackInfo {
	
	private static final Charset[] TEXT_ENCODINGS = {
			StandardCharsets.ISO_8859_1,
			StandardCharsets.UTF_16,
			StandardCharsets.UTF_16BE,
			StandardCharsets.UTF_8 } ;
	
	final byte[] data ;
	
	TrackInfo( byte[] data ) {
		
		this.data = data ;
	}
	
	/**
	 * Artist, album and year from the ID3v2 tag at the start of the file, or null when there is no
	 * such tag.
	 */
	TrackDetails readTrackDetails() {
		
		if( this.data.length < 10
				|| this.data[0] != 'I' || this.data[1] != 'D' || this.data[2] != '3' ) {
			
			return null ;
		}
		
		int version = this.data[3] ;
		// Version 2 has 3-letter frame ids and 3-byte sizes; 3 and 4 have 4 and 4.
		int idLength = (version == 2) ? 3 : 4 ;
		int headerLength = (version == 2) ? 6 : 10 ;
		int end = Math.min( this.data.length, 10 + syncSafe( 6, 4 ) ) ;
		int pos = 10 ;
		
		if( version > 2 && (this.data[5] & 0x40) != 0 ) {
			
			// An extended header: its size leaves itself out in version 3 only
			pos += (version == 3) ? 4 + bigEndian( pos, 4 ) : syncSafe( pos, 4 ) ;
		}
		
		TrackDetails details = new TrackDetails() ;
		
		while( pos + headerLength <= end && this.data[pos] != 0 ) {
			
			String id = new String( this.data, pos, idLength, StandardCharsets.ISO_8859_1 ) ;
			int size = (version == 4) ? syncSafe( pos + 4, 4 ) : bigEndian( pos + idLength, idLength ) ;
			int start = pos + headerLength ;
			
			if( size <= 0 || start + size > end ) {
				
				break ;
			}
			
			if( "TPE1".equals( id ) || "TP1".equals( id ) ) {
				
				details.artist = text( start, size ) ;
			}
			else if( "TALB".equals( id ) || "TAL".equals( id ) ) {
				
				details.album = text( start, size ) ;
			}
			else if( "TYER".equals( id ) || "TYE".equals( id ) || "TDRC".equals( id ) ) {
				
				details.year = text( start, size ) ;
			}
			
			pos = start + size ;
		}
		
		return details ;
	}
	
	/**
	 * A text frame's first value: an encoding byte, then the text.
	 */
	private String text( int start, int size ) {
		
		int encoding = this.data[start] ;
		
		if( encoding < 0 || encoding >= TEXT_ENCODINGS.length ) {
			
			return "" ;
		}
		
		String text = new String( this.data, start + 1, size - 1, TEXT_ENCODINGS[encoding] ) ;
		int nul = text.indexOf( '\u0000' ) ;
		return (nul >= 0) ? text.substring( 0, nul ) : text ;
	}
	
	private int bigEndian( int pos, int length ) {
		
		int value = 0 ;
		
		for( int i = 0 ; i < length ; i++ ) {
			
			value = (value << 8) | (this.data[pos + i] & 0xff) ;
		}
		
		return value ;
	}
	
	/**
	 * Seven bits a byte.
	 */
	private int syncSafe( int pos, int length ) {
		
		int value = 0 ;
		
		for( int i = 0 ; i < length ; i++ ) {
			
			value = (value << 7) | (this.data[pos + i] & 0x7f) ;
		}
		
		return value ;
	}
}
