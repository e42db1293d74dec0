package com.lannotra.ziyad.patel.quran.mp3;

/**
 * The resources that the app's own views read.
 */
final class LibraryResources {
	
	private LibraryResources() {
	}
	
	static final class Styleable {
		
		/**
		 * 0 the follow flags, 1 height ratio, 2 the id of the ancestor that caps the size, 3 width
		 * ratio.
		 */
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView ;
		
		private Styleable() {
		}
	}
}
