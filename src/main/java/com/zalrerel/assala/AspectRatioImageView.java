/*
 * Image view that sizes itself from its drawable's intrinsic aspect ratio. The constructor reads
 * flags, two ratios and an ancestor id from styled attributes. onMeasure takes the space inside
 * the padding and can cap it at a fraction of a chosen ancestor's size. It then scales the
 * drawable along the enabled axis or axes and passes exact specs to ImageView.onMeasure. With no
 * drawable, no flag, or a non-positive intrinsic size, it measures with the unchanged specs.
 */
package com.zalrerel.assala;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	/**
	 * Both flags come from bits 1 and 2 of the integer attribute at index 0. With both set the
	 * image fits inside the available rectangle; with one set, the other dimension is derived.
	 */
	private final boolean useHeightRatio;
	private final boolean useWidthRatio;
	/**
	 * These are fractions of the ancestor's size that bound the available space, and each defaults
	 * to 1. The ancestor is looked up only when parentId is set and at least one ratio differs
	 * from 1.
	 */
	private final double widthRatio;
	private final double heightRatio;
	/**
	 * Resource id of the ancestor to measure against, or -1 when the attribute is absent, which
	 * disables the lookup.
	 */
	private final int parentId;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		final TypedArray styleAttributes = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);
		this.useWidthRatio = (styleAttributes.getInt(0, 0) & 1) == 1;
		this.useHeightRatio = (styleAttributes.getInt(0, 0) & 2) == 2;
		this.parentId = styleAttributes.getResourceId(2, -1);
		this.widthRatio = (double) styleAttributes.getFloat(3, 1f);
		this.heightRatio = (double) styleAttributes.getFloat(1, 1f);
		styleAttributes.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	@SuppressWarnings("unused")
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    	@SuppressWarnings("unused")
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    	@SuppressWarnings("unused")
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    	@SuppressWarnings("unused")
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int padding = getPaddingLeft() + getPaddingRight();
		int vPadding = getPaddingTop() + getPaddingBottom();
		// This can go negative when the padding exceeds the size in the spec.
		double availableWidth = (double) (MeasureSpec.getSize(widthMeasureSpec) - padding);
		double availableHeight = (double) (MeasureSpec.getSize(heightMeasureSpec) - vPadding);
		
		// Find parent.
		if (this.parentId != -1 && (this.widthRatio != 1f || this.heightRatio != 1f)) {
			// Walks up the view tree until it finds the view with parentId or reaches a parent
			// that is not a View. Only the first match is used.
			View parent = getParent() instanceof View ? (View) getParent() : null;
			while (parent != null) {
				if (parent.getId() == this.parentId) {
					ViewGroup.LayoutParams lp = parent.getLayoutParams();
					if (lp != null) { 
						// A positive layout width or height is used in place of the measured one.
						// For example, lp.width 400, widthRatio 0.5 and padding 20 give maxWidth
						// 180, which replaces availableWidth only if availableWidth is larger and
						// maxWidth is positive.
						double maxWidth = ((double)(lp.width > 0 ? lp.width : parent.getMeasuredWidth())
								* widthRatio) - (double) padding;
						double maxHeight = ((double)(lp.height > 0 ? lp.height : parent.getMeasuredHeight())
								* heightRatio) - (double) vPadding;
						if (maxWidth > 0 && availableWidth > maxWidth) availableWidth = maxWidth;
						if (maxHeight > 0 && availableHeight > maxHeight) availableHeight = maxHeight;
					}
					break;
				} else {
					parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
				}
			}
		}
		Drawable drawable = getDrawable();
		if (drawable != null) {
			if (useWidthRatio && useHeightRatio) {
				double intrinsicWidth = (double) drawable.getIntrinsicWidth();
				double intrinsicHeight = (double) drawable.getIntrinsicHeight();
				if (intrinsicWidth <= 0 || intrinsicHeight <= 0) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					
					// This is where we do the calculation to scale the image to fit a rectangle of available space
					double scale = Math.min(Math.abs(availableWidth / intrinsicWidth),
							Math.abs(availableHeight / intrinsicHeight));
					
					// The smaller of the two fits is used, so the image fits both ways. For
					// example, available 300x200 with a 100x50 drawable gives scales 3 and 4, so
					// 3, and a size of 300x150 plus padding. Math.abs keeps the scale non-negative
					// when the available space is negative.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) ((intrinsicWidth * scale) + 0.5f) + padding,
							MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int) ((intrinsicHeight * scale) + 0.5f) + vPadding,
									MeasureSpec.EXACTLY));
				}
			} else if (useWidthRatio) {
				double intrinsicWidth = (double) drawable.getIntrinsicWidth();
				if (intrinsicWidth <= 0) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					
					// This is where we do the calculation to keep the aspect ratio
					// (height = available width * drawable height / drawable width)
					double scale = (availableWidth / intrinsicWidth); 
					// Only the height is forced and the width spec stays as given. For example,
					// available width 200 over a 100x80 drawable gives scale 2 and height 160 plus
					// vertical padding.
					double newHeight = (double) drawable.getIntrinsicHeight() * scale;
					
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
							(int) (newHeight + 0.5f) + vPadding, MeasureSpec.EXACTLY));
				}
			} else if (useHeightRatio) {
				double intrinsicHeight = (double) drawable.getIntrinsicHeight();
				if (intrinsicHeight <= 0) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					
					// This is where we do the calculation to keep the aspect ratio
					// (width = available height * drawable width / drawable height)
					double scale = availableHeight / intrinsicHeight; 
					double newWidth = (double) drawable.getIntrinsicWidth() * scale;
					
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (newWidth + 0.5f) + padding,
							MeasureSpec.EXACTLY), heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

}
