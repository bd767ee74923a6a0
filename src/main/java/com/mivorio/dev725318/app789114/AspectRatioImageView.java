/*
 * Sizes an ImageView so its drawable keeps its aspect ratio, using XML attributes read once in the
 * constructor. During measuring it starts from the spec sizes minus padding, may shrink those
 * bounds to a ratio of a named ancestor's size, then scales the drawable's intrinsic size to fit
 * width, height or both and passes EXACTLY specs to ImageView.onMeasure. Without a drawable, fit
 * flags or a usable intrinsic size it measures with the incoming specs.
 */
package com.mivorio.dev725318.app789114;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean fitWidth;
	private final boolean fitHeight;

	/**
	 * The view ID searched for among this view's ancestors; the walk up the parents stops at the
	 * first match.
	 */
	private final int ancestorId;
	/**
	 * Fractions of the ancestor's size; when both stay at 1.0, the ancestor lookup is skipped
	 * entirely.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		final TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);

		// fit is a bit mask: bit 1 fits width, bit 2 fits height, so a value of 3 fits
		// both.
		fitWidth = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 1) == 1;
		// Reads the same attribute a second time, so both flags come from one value.
		fitHeight = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 2) == 2;

		// NO_ID means no ancestor is named, which turns off the ancestor-based cap in onMeasure.
		ancestorId = a.getResourceId(R.styleable.AspectRatioImageView_ancestorId, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

		// Must come after every read, since the TypedArray goes back to a shared pool.
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		final int totalHorizontalPadding = getPaddingLeft() + getPaddingRight();
		final int totalVerticalPadding = getPaddingTop() + getPaddingBottom();

		// Bounds are content sizes, without padding; padding is added back to the final sizes.
		double maxWidth = widthSize - totalHorizontalPadding;
		double maxHeight = heightSize - totalVerticalPadding;

		// Find the requested size using the ancestor ID and scaling factors
		if (ancestorId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			View current = ((View)getParent());

			while (current != null) {
				if (current.getId() == ancestorId) {
					final ViewGroup.LayoutParams params = current.getLayoutParams();
					if (params != null) {
						double requestedWidth;
						double requestedHeight;

						// A positive layout width is a fixed pixel size; MATCH_PARENT and
						// WRAP_CONTENT are negative and fall back to the ancestor's last measured
						// width. Example: measured 1000, ratio 0.5, padding 20 gives 480.
						if (params.width > 0) requestedWidth = (params.width * widthRatio) - totalHorizontalPadding;
						else requestedWidth = (current.getMeasuredWidth() * widthRatio) - totalHorizontalPadding;

						if (params.height > 0) requestedHeight = (params.height * heightRatio) - totalVerticalPadding;
						else requestedHeight = (current.getMeasuredHeight() * heightRatio) - totalVerticalPadding;

						// The ancestor can only shrink the bounds, never grow them, and a
						// non-positive result is ignored.
						if (requestedWidth > 0 && maxWidth > requestedWidth) maxWidth = requestedWidth;
						if (requestedHeight > 0 && maxHeight > requestedHeight) maxHeight = requestedHeight;
					}

					// Stops at the first matching ancestor even when it has no layout params.
					break;
				}

				current = (View) current.getParent();
			}
		}

		Drawable drawable = this.getDrawable();
		if (drawable != null) {
			if (this.fitWidth && this.fitHeight) {
				final double intrinsicWidth = drawable.getIntrinsicWidth();
				final double intrinsicHeight = drawable.getIntrinsicHeight();

				// Drawables without an intrinsic size report -1, so they use the default
				// measuring.
				if (intrinsicWidth > 0 && intrinsicHeight > 0) {
					final double scaleFactorWidth = maxWidth / intrinsicWidth;
					final double scaleFactorHeight = maxHeight / intrinsicHeight;

					// The smaller scale keeps the image inside both bounds. Example: bounds
					// 400x300, drawable 200x100 give scales 2.0 and 3.0; 2.0 wins, giving 400x200
					// plus padding.
					final double chosenScaleFactor = Math.min(Math.abs(scaleFactorWidth), Math.abs(scaleFactorHeight));

					// Adding 0.5 before the int cast rounds a non-negative size to the nearest
					// pixel.
					final int newWidth = (int)((intrinsicWidth * chosenScaleFactor) + .5) + totalHorizontalPadding;
					final int newHeight = (int)((intrinsicHeight * chosenScaleFactor) + .5) + totalVerticalPadding;

					super.onMeasure(
							MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
				}
				else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else if (this.fitWidth) {
				final double intrinsicWidth = drawable.getIntrinsicWidth();
				final double intrinsicHeight = drawable.getIntrinsicHeight();

				if (intrinsicWidth > 0) {
					// Width to fit parent, height to maintain aspect ratio
					final double scaleFactor = maxWidth / intrinsicWidth;
					// Example: maxWidth 300 and a 100x50 drawable give scale 3.0 and a content
					// height of 150.
					final int newHeight = (int)((scaleFactor * intrinsicHeight) + .5) + totalVerticalPadding;

					// The width spec passes through unchanged; only the height is forced.
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
				}
				else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else if (this.fitHeight) {
				final double intrinsicWidth = drawable.getIntrinsicWidth();
				final double intrinsicHeight = drawable.getIntrinsicHeight();

				if (intrinsicHeight > 0) {
					// Height to fit parent, width to maintain aspect ratio
					final double scaleFactor = maxHeight / intrinsicHeight;
					final int newWidth = (int)((scaleFactor * intrinsicWidth) + .5) + totalHorizontalPadding;

					// The height spec passes through unchanged; only the width is forced.
					super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
				}
				else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

}
