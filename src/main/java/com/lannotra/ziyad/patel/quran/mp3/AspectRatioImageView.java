/*
 * Sizes an image view from its drawable's intrinsic aspect ratio. The constructor reads the follow
 * flags, an optional ancestor id and two ratios from XML attributes once. onMeasure first narrows
 * the available content width and height, using that ancestor's size scaled by the ratios. It then
 * picks one of four cases: fit inside both limits, height derived from width, width derived from
 * height, or plain ImageView measurement. Padding is taken off before scaling and added back into
 * the exact specs passed to super.onMeasure.
 */
package com.lannotra.ziyad.patel.quran.mp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An ImageView whose dimensions can be based on the image's aspect ratio.
 */
public class AspectRatioImageView extends ImageView {
	
	/**
	 * Bits 0x1 and 0x2 of aspectFollow give the two follow flags. With both set, the image is
	 * scaled to fit inside the available box while keeping its aspect ratio.
	 */
	private final boolean heightFollowsWidth ;
	private final boolean widthFollowsHeight ;
	/**
	 * Id of an ancestor whose size, times the ratios, caps the space this view may use. -1 means
	 * no ancestor is consulted.
	 */
	private final int parentViewId ;
	/**
	 * Both ratios default to 1, and the ancestor lookup runs only when at least one differs from
	 * 1.
	 */
	private final double widthRatio ;
	private final double heightRatio ;
	
	public AspectRatioImageView(
			Context context, AttributeSet attrs ) {
		
		this( context, attrs, 0 ) ;
	}

	public AspectRatioImageView(
			Context context, AttributeSet attrs, int defStyle ) {
		
		super( context, attrs, defStyle ) ;
		
		// The TypedArray must be recycled once every attribute has been read, as is done at the
		// end of the constructor.
		TypedArray a = context.obtainStyledAttributes( 
				attrs, 
				R.styleable.AspectRatioImageView, 
				defStyle, 
				0 ) ;

		// aspectFollow holds both follow flags as bits
		this.heightFollowsWidth = 
			(a.getInt(
					R.styleable.AspectRatioImageView_aspectFollow, 0) & 0x1) == 0x1 ;
		
		this.widthFollowsHeight =
			(a.getInt(
					R.styleable.AspectRatioImageView_aspectFollow, 0) & 0x2) == 0x2 ;
		
		this.parentViewId = 
				a.getResourceId(
						R.styleable.AspectRatioImageView_aspectParent, -1) ;
		
		this.widthRatio = 
				a.getFloat(
						R.styleable.AspectRatioImageView_aspectWidthRatio, 1f) ;
		
		this.heightRatio = 
				a.getFloat(
						R.styleable.AspectRatioImageView_aspectHeightRatio, 1f) ;

		a.recycle() ;
	}

	@Override
	protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {

		int widthMode = MeasureSpec.getMode( widthMeasureSpec ) ;
		int heightMode = MeasureSpec.getMode( heightMeasureSpec ) ;
		int widthSize = MeasureSpec.getSize( widthMeasureSpec ) ;
		int heightSize = MeasureSpec.getSize( heightMeasureSpec ) ;

		int padding_horizontal = getPaddingLeft() + getPaddingRight() ;
		int padding_vertical = getPaddingTop() + getPaddingBottom() ;
		
		// maxWidth and maxHeight are content-box limits taken from the spec sizes. They can only
		// shrink after this point.
		double maxWidth = 
				MeasureSpec.getSize( widthMeasureSpec ) - padding_horizontal ;
		
		double maxHeight = 
				MeasureSpec.getSize( heightMeasureSpec ) - padding_vertical ;

		if( this.parentViewId != -1
				&& (this.widthRatio != 1 || this.heightRatio != 1) ) {

			ViewGroup.LayoutParams lp ;
			View parent = (View)this.getParent() ;

			// Walks up the view tree and stops at the first ancestor whose id matches. A match
			// whose layout params are null leaves both limits unchanged.
			while( parent != null ) {

				if( parent.getId() == this.parentViewId ) {
					// This is the parent

					lp = parent.getLayoutParams() ;

					if( lp != null ) {

						double measure ;

						// A positive lp.width is a fixed pixel size, while MATCH_PARENT and
						// WRAP_CONTENT are negative, so the measured width is used instead. For
						// example, lp.width 400, widthRatio 0.5 and padding 20 give 180, and a
						// maxWidth of 300 becomes 180.
						if( lp.width > 0 ) {

							measure = 
								lp.width * this.widthRatio
								- padding_horizontal ;
						}
						else {

							// Use the parent's measured size
							measure = 
								parent.getMeasuredWidth() * this.widthRatio
								- padding_horizontal ;
						}

						// Requiring measure > 0 ignores an ancestor not yet measured, whose width
						// 0 would yield a negative limit. The limit is only ever lowered, never
						// raised.
						if( measure > 0 && maxWidth > measure ) {

							maxWidth = measure ;
						}

						if( lp.height > 0 ) {

							measure = 
								lp.height * this.heightRatio
								- padding_vertical ;
						}
						else {

							// Use the parent's measured size
							measure = 
								parent.getMeasuredHeight() * this.heightRatio
								- padding_vertical ;
						}

						if( measure > 0 && maxHeight > measure ) {

							maxHeight = measure ;
						}
					}

					break ;
				}

				// The top-level view's parent is not a View, which ends the walk
				parent = parent.getParent() instanceof View ? (View)parent.getParent() : null ;
			}
		}

		Drawable drawable = getDrawable() ;

		if( drawable != null ) {

			// The scale is the smaller of the two fit ratios, so the image fills one limit and
			// stays within the other. For example, limits 300×400 and a 600×400 drawable give
			// ratios 0.5 and 1, so the view measures 300×200 plus padding. Adding 0.5 before the
			// int cast rounds to the nearest pixel.
			if( this.heightFollowsWidth && this.widthFollowsHeight ) {

				double intWidth = drawable.getIntrinsicWidth() ;
				double intHeight = drawable.getIntrinsicHeight() ;

				// Drawables without an intrinsic size report a non-positive width or height, so
				// they fall back to default measurement.
				if( intWidth > 0 && intHeight > 0 ) {

					double wRatio = Math.abs( maxWidth / intWidth ) ;
					double hRatio = Math.abs( maxHeight / intHeight ) ;
					double ratio = Math.min( wRatio, hRatio ) ;
					
					super.onMeasure( 
							MeasureSpec.makeMeasureSpec( 
									(int)((intWidth * ratio) + 0.5) + padding_horizontal, 
									MeasureSpec.EXACTLY ),
									
							MeasureSpec.makeMeasureSpec( 
									(int)((intHeight * ratio) + 0.5) + padding_vertical, 
									MeasureSpec.EXACTLY ) ) ;
				}
				else {

					super.onMeasure( widthMeasureSpec, heightMeasureSpec ) ;
				}
			}
			else if( this.heightFollowsWidth ) {

				double intWidth = drawable.getIntrinsicWidth() ;
				
				// The width spec is passed through unchanged, and the height becomes maxWidth ×
				// intrinsicHeight / intrinsicWidth. For example, 300 × 400 / 600 gives 200, plus
				// vertical padding, EXACTLY.
				if( intWidth > 0 ) {

					super.onMeasure( 
							widthMeasureSpec, 
							MeasureSpec.makeMeasureSpec( 
									(int)(((maxWidth * drawable.getIntrinsicHeight()) / intWidth) + 0.5) 
											+ padding_vertical, 
									MeasureSpec.EXACTLY ) ) ;
				}
				else {

					super.onMeasure( widthMeasureSpec, heightMeasureSpec ) ;
				}
			}
			else if( this.widthFollowsHeight ) {

				double intHeight = drawable.getIntrinsicHeight() ;
				
				// Mirror of the height-follows-width case: the height spec is kept and the width
				// comes from maxHeight and the drawable's proportions.
				if( intHeight > 0 ) {

					super.onMeasure(
							MeasureSpec.makeMeasureSpec( 
									(int)(((maxHeight * drawable.getIntrinsicWidth()) / intHeight) + 0.5) 
											+ padding_horizontal, 
									MeasureSpec.EXACTLY ), 
							heightMeasureSpec ) ;

				}
				else {

					super.onMeasure( widthMeasureSpec, heightMeasureSpec ) ;
				}
			}
			else {

				super.onMeasure( widthMeasureSpec, heightMeasureSpec ) ;
			}
		}
		else {

			super.onMeasure( widthMeasureSpec, heightMeasureSpec ) ;
		}
	}
}
