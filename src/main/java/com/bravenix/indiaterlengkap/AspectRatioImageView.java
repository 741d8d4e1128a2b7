/*
 * Makes an ImageView keep its drawable's intrinsic aspect ratio by forcing exact measure specs.
 * The constructor reads the mode bits, an ancestor id and two size fractions from styled
 * attributes once. onMeasure first takes the available size minus padding and may shrink it to a
 * fraction of the matching ancestor. It then derives the free dimension, or both dimensions, from
 * the drawable's proportions. With no drawable, no mode bits or a non-positive intrinsic size,
 * ImageView's own measuring is used unchanged.
 */
package com.bravenix.indiaterlengkap;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView that sizes itself to the aspect ratio of its drawable, optionally
 * bounded by a fraction of an ancestor's size.
 */
public class AspectRatioImageView extends ImageView {
	/**
	 * aspectRatioMode is a bit set: bit 1 sizes from the available width, bit 2 from the available
	 * height, and both fit the image inside both.
	 */
	private final boolean measureByWidth;
	private final boolean measureByHeight;
	/**
	 * Id of the ancestor whose size caps the available space; -1 when the attribute is absent,
	 * which turns the cap off.
	 */
	private final int ratioParentId;
	/**
	 * Fractions of that ancestor's width and height, both defaulting to 1; when both are exactly 1
	 * the ancestor search is skipped even if an id is set.
	 */
	private final double widthRatio, heightRatio;	

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(
        		attrs, 
        		R.styleable.AspectRatioImageView, 
        		defStyle, 
        		0);
        
        // A mode of 3 sets both flags, while the default of 0 sets neither, so onMeasure falls
        // through to ImageView's behaviour.
        measureByWidth = ((a.getInt(R.styleable.AspectRatioImageView_aspectRatioMode, 0) & 1) == 1);
        measureByHeight = ((a.getInt(R.styleable.AspectRatioImageView_aspectRatioMode, 0) & 2) == 2);
        
        ratioParentId = a.getResourceId(R.styleable.AspectRatioImageView_ratioParentId, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);

        // Recycling must come after every attribute read, because the TypedArray cannot be used
        // afterwards.
        a.recycle();
    }
    
    /**
     * Adjust the dimension of the view to be the greatest width/height of the
     * ImageView that can match the aspect ratio of the image, and not exceed
     * the available width/height or the ratio parent bounds, if specified.
     */
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int paddingH = getPaddingLeft() + getPaddingRight();
        final int paddingV = getPaddingTop() + getPaddingBottom();
		// The spec mode is ignored and only its size is used, so a small or zero size can leave
		// these values at zero or below once padding is removed.
		double availWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingH;
		double availHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingV;

        // Now check the parent to see if we have a fixed size layout
        if (ratioParentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            View parent = (View)getParent();
            // Walks up the View ancestors and stops at the first one with a matching id, or at the
            // first parent that is not a View.
            while (parent != null) {
                if (parent.getId() == ratioParentId) {
					ViewGroup.LayoutParams lp = parent.getLayoutParams();
                    if (lp != null) 
                    {
						double w = 0, h = 0;
						
						// A positive fixed layout width wins; MATCH_PARENT or WRAP_CONTENT fall
						// back to the ancestor's last measured width. For example, lp.width 400,
						// widthRatio 0.5 and padding 20 give w = 180.
						if (lp.width > 0) 
							w = lp.width * widthRatio - paddingH;
						else
							w = parent.getMeasuredWidth() * widthRatio - paddingH;

						if (lp.height > 0) 
							h = lp.height * heightRatio - paddingV;
						else
							h = parent.getMeasuredHeight() * heightRatio - paddingV;
		
						// The ancestor bound can only shrink the available size, and a
						// non-positive bound is ignored.
						if (w > 0 && availWidth > w) 
							availWidth = w;

						if (h > 0 && availHeight > h) 
							availHeight = h;
                    }
                    
                    break;
                }
                
				parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
            }
        }
        
		Drawable d = getDrawable();

		if (d != null) {
			if (measureByWidth && measureByHeight) {

				double iWidth = d.getIntrinsicWidth();
				double iHeight = d.getIntrinsicHeight();

				// Both intrinsic sizes must be positive, because each is used as a divisor.
				if (iWidth <= 0 || iHeight <= 0) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}

				final double ratioW = availWidth / iWidth;
				final double ratioH = availHeight / iHeight;

				// The smaller scale makes the image fit both limits. For example, 300x300
				// available with a 200x100 drawable gives ratioW 1.5 and ratioH 3, so ratio 1.5
				// yields 300x150 plus padding.
				final double ratio = Math.min(Math.abs(ratioW), Math.abs(ratioH));

				// Adding .5 before the int cast rounds to the nearest pixel.
				int vW = (int) (ratio * iWidth + .5) + paddingH; 
				int vH = (int) (ratio * iHeight + .5) + paddingV;
				
				super.onMeasure(
						MeasureSpec.makeMeasureSpec(vW, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(vH, MeasureSpec.EXACTLY));

			} else if (measureByWidth) {
				double iWidth = d.getIntrinsicWidth();

				if (iWidth > 0) {
					double iHeight = d.getIntrinsicHeight();
					double ratio = iHeight / iWidth;
					
					// Height follows from width. With 300 available and a 200x100 drawable, ratio
					// 0.5 gives vH 150 plus vertical padding, and the width spec passes through
					// untouched.
					int vH = ((int) (availWidth * ratio + .5)) + paddingV;
					
					super.onMeasure(
							widthMeasureSpec, 
							MeasureSpec.makeMeasureSpec(vH, MeasureSpec.EXACTLY));

				} else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					
			} else if (measureByHeight) {

				double iHeight = d.getIntrinsicHeight();

				if (iHeight > 0) {
					double iWidth = d.getIntrinsicWidth();
					double ratio = iWidth / iHeight;

					// This mirrors the width case. With 300 available height and a 200x100
					// drawable, ratio 2 gives vW 600 plus horizontal padding.
					int vW = ((int) (availHeight * ratio + .5)) + paddingH;

					super.onMeasure(
							MeasureSpec.makeMeasureSpec(vW, MeasureSpec.EXACTLY), 
							heightMeasureSpec);

				} else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);

			} else
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			
		} else 
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
