/*
 * Sizes an ImageView so its content keeps the drawable's intrinsic aspect ratio along the axis or
 * axes chosen in XML. The constructor reads the fitTo flags, an optional ancestor id and two
 * ratios once into final fields. onMeasure takes the space allowed from the incoming measure spec
 * sizes minus padding and may cap it by a fraction of the named ancestor's size. It then calls the
 * base measure with EXACTLY specs derived from the drawable's proportions. With no drawable, no
 * flag set, or a non-positive intrinsic size on the axis used, the incoming specs pass through
 * unchanged.
 */
package com.mivorio.dev844351.app1016744;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	/**
	 * When only this flag is set, the given width spec is kept and the height is derived from it;
	 * matchHeight mirrors this.
	 */
	private final boolean matchWidth;
	private final boolean matchHeight;
	/**
	 * Id of the ancestor whose size caps the allowed space; View.NO_ID turns the cap off.
	 */
	private final int parentId;
	/**
	 * Fractions of that ancestor's width and height; both default to 1.0.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(final Context context, final AttributeSet attr) {
		this(context, attr, 0);
	}

	public AspectRatioImageView(final Context context, final AttributeSet attr, final int defStyle) {
		super(context, attr, defStyle);

		final TypedArray ta = context.obtainStyledAttributes(attr, R.styleable.AspectRatioImageView, defStyle, 0);
		// Bit 1 of fitTo turns on width matching and bit 2 height matching; with both set,
		// the image is fitted inside both bounds.
		matchWidth = ((ta.getInt(R.styleable.AspectRatioImageView_fitTo, 0) & 1) == 1);
		matchHeight = ((ta.getInt(R.styleable.AspectRatioImageView_fitTo, 0) & 2) == 2);
		// The ancestor cap applies only when one of the ratios differs from 1.0.
		parentId = ta.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
		widthRatio = ta.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = ta.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		// All attribute reads must come before recycle, because the TypedArray goes back to a
		// shared pool.
		ta.recycle();
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		final int hPadding = getPaddingLeft() + getPaddingRight();
		final int vPadding = getPaddingTop() + getPaddingBottom();

		// The spec mode is not consulted, so an AT_MOST size and an EXACTLY size are used the same
		// way.
		double widthAllowed = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
		double heightAllowed = MeasureSpec.getSize(heightMeasureSpec) - vPadding;

		// Limit the available size to a fraction of the ancestor with the given id
		if ((parentId != View.NO_ID) && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
			// The walk starts at the direct parent and climbs until an id matches.
			View view = (View) getParent();
			while (view != null) {
				if (view.getId() == parentId) {
					final ViewGroup.LayoutParams lp = view.getLayoutParams();
					if (lp != null) {
						// A fixed positive layout width wins; MATCH_PARENT and WRAP_CONTENT are
						// negative and fall back to the measured width. Example: width 800, ratio
						// 0.5 and padding 20 give a cap of 380.
						double parentWidth = (lp.width > 0) ? lp.width : view.getMeasuredWidth();
						parentWidth *= widthRatio;
						parentWidth -= hPadding;

						double parentHeight;
						if (lp.height > 0) {
							parentHeight = lp.height;
						} else {
							parentHeight = view.getMeasuredHeight();
						}
						parentHeight *= heightRatio;
						parentHeight -= vPadding;

						// The cap can only lower the allowed size, and only when it is positive,
						// so an ancestor measured at 0 leaves the spec size in effect.
						if (parentWidth > 0.0) {
							if (widthAllowed > parentWidth) {
								widthAllowed = parentWidth;
							}
						}

						if (parentHeight > 0.0) {
							if (heightAllowed > parentHeight) {
								heightAllowed = parentHeight;
							}
						}
					}
					// The walk stops at the first matching ancestor, even when it has no layout
					// params.
					break;
				}

				final ViewParent parent = view.getParent();
				// The window root above the top view is no View, and ends the walk.
				view = (parent instanceof View) ? (View) parent : null;
			}
		}

		final Drawable drawable = getDrawable();
		if (drawable != null) {
			if (matchWidth && matchHeight) {
				final double drawableWidth = drawable.getIntrinsicWidth();
				final double drawableHeight = drawable.getIntrinsicHeight();
				if ((drawableWidth > 0.0) && (drawableHeight > 0.0)) {
					// The smaller scale factor wins, so the image fits both bounds. Example:
					// allowed 400x300 and drawable 200x100 give factors 2 and 3, so r=2 and the
					// result is 400x200 plus padding; the +0.5 rounds to nearest.
					final double r = Math.min(Math.abs(widthAllowed / drawableWidth), Math.abs(heightAllowed / drawableHeight));
					final int newWidth = (int) (drawableWidth * r + 0.5) + hPadding;
					final int newHeight = (int) (drawableHeight * r + 0.5) + vPadding;
					super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (matchWidth) {
				final double drawableWidth = drawable.getIntrinsicWidth();
				if (drawableWidth > 0.0) {
					final double drawableHeight = drawable.getIntrinsicHeight();
					// Example: allowed width 300 and drawable 600x400 give a height of 200 plus
					// vertical padding, forced EXACTLY, while the width spec passes unchanged.
					final double newHeight = widthAllowed * drawableHeight / drawableWidth;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (newHeight + 0.5) + vPadding, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (matchHeight) {
				final double drawableHeight = drawable.getIntrinsicHeight();
				if (drawableHeight > 0.0) {
					final double drawableWidth = drawable.getIntrinsicWidth();
					final double newWidth = heightAllowed * drawableWidth / drawableHeight;
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (newWidth + 0.5) + hPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
