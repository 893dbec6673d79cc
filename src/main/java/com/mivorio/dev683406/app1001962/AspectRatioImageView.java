/*
 * An ImageView that, when its scale flags are set, sizes itself to the drawable's aspect ratio
 * within the space its measure specs offer, optionally capped by a fraction of a chosen ancestor's
 * size. The constructor reads the flags, ancestor id and ratios from styled attributes once.
 * onMeasure narrows the available content size, derives one or both dimensions from the drawable's
 * intrinsic size, and hands exact specs to the ImageView measuring; every other case passes the
 * original specs through.
 */
package com.mivorio.dev683406.app1001962;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean matchWidth;
	private final boolean matchHeight;
	private final int ratioParentId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// attribute indexes: 0 scale flags, 1 height ratio, 2 ratio parent id, 3 width ratio
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// Bit 0x1 of the flags value sets matchWidth and bit 0x2 sets matchHeight, so a value of 3
		// sets both and 0 leaves plain ImageView sizing.
		matchWidth = ((a.getInt(0, 0) & 0x1) == 0x1);
		matchHeight = ((a.getInt(0, 0) & 0x2) == 0x2);
		// -1 means no ancestor is named, and onMeasure then skips the ancestor cap entirely.
		ratioParentId = a.getResourceId(2, -1);
		widthRatio = a.getFloat(3, 1.0f);
		heightRatio = a.getFloat(1, 1.0f);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int specModeW = MeasureSpec.getMode(widthMeasureSpec);
		int specModeH = MeasureSpec.getMode(heightMeasureSpec);		
		int specSizeW = MeasureSpec.getSize(widthMeasureSpec);
		int specSizeH = MeasureSpec.getSize(heightMeasureSpec);
		int padX = this.getPaddingLeft() + this.getPaddingRight();
		int padY = this.getPaddingTop() + this.getPaddingBottom();
		// The content area is the spec size minus padding, used whatever the spec mode is.
		double resultW = MeasureSpec.getSize(widthMeasureSpec) - padX;
		double resultH = MeasureSpec.getSize(heightMeasureSpec) - padY;
		
		// The cap applies only when an ancestor id is set and at least one ratio differs from 1.0.
		if (ratioParentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			View parent = (View) this.getParent();
			// Walks up the hierarchy and stops at the first ancestor whose id matches; if none
			// matches, no cap is applied.
			while (parent != null) {
				if (parent.getId() == ratioParentId) {
					ViewGroup.LayoutParams lp = parent.getLayoutParams();
					if (lp != null) {
						// A positive explicit layout size wins over the measured size. Example: pw
						// 400, widthRatio 0.5, padX 20 gives prw 180, so a resultW of 300 is
						// clamped to 180.
						int pw = lp.width > 0 ? lp.width : parent.getMeasuredWidth();
						int ph = lp.height > 0 ? lp.height : parent.getMeasuredHeight();
						double prw = (double) pw * widthRatio - padX;
						double prh = (double) ph * heightRatio - padY;
						if (prw > 0 && resultW > prw) {
							resultW = prw;
						}
						if (prh > 0 && resultH > prh) {
							resultH = prh;
						}
					}
					break;
				}
				parent = (View) parent.getParent();
			}
		}

		Drawable d = getDrawable();
		if (d != null) {
			// Both flags fit the drawable inside the box, keeping its ratio. Example: box 300x300,
			// drawable 200x100 gives scaleW 1.5, scaleH 3, scale 1.5, so the view is 300x150 plus
			// padding, both EXACTLY.
			if (matchWidth && matchHeight) {
				double dw = d.getIntrinsicWidth();
				double dh = d.getIntrinsicHeight();
				// Drawables without an intrinsic size report -1, which falls back to the
				// unmodified specs.
				if (dw > 0 && dh > 0) {
					double scaleW = Math.abs(resultW / dw);
					double scaleH = Math.abs(resultH / dh);
					double scale = Math.min(scaleW, scaleH);
					dw *= scale;
					dh *= scale;
					int iw = (int) (dw + 0.5) + padX;
					int ih = (int) (dh + 0.5) + padY;
					super.onMeasure(MeasureSpec.makeMeasureSpec(iw, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(ih, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (matchWidth) {
				double dw = d.getIntrinsicWidth();
				if (dw > 0) {
					double dh = d.getIntrinsicHeight();
					double scale = resultW / dw;
					dh *= scale;
					int ih = (int) (dh + 0.5) + padY;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(ih, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (matchHeight) {
				double dh = d.getIntrinsicHeight();
				if (dh > 0) {
					double dw = d.getIntrinsicWidth();
					double scale = resultH / dh;
					dw *= scale;
					int iw = (int) (dw + 0.5) + padX;
					super.onMeasure(MeasureSpec.makeMeasureSpec(iw, MeasureSpec.EXACTLY), heightMeasureSpec);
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
