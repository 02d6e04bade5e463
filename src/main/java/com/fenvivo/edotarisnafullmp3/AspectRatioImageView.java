package com.fenvivo.edotarisnafullmp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView whose measured size follows its drawable's intrinsic aspect ratio. The available space
 * can also be capped by a scaled size of an ancestor view with a given id.
 */
public class AspectRatioImageView extends ImageView 
{
	/**
	 * Whether we should keep the aspect ratio when sizing the image horizontally  
	 */
	private final boolean keepWidthRatio;

	/**
	 * Whether we should keep the aspect ratio when sizing the image vertically 	 
	 */
	private final boolean keepHeightRatio;
	
	/**
	 * The id for a parent whose resize we should follow and not exceed, if any
	 */
	private final int ratioParentId;
	
	/**
	 * The width ratio for the parent - if 1, don't apply
	 */
	private final double widthRatio;
	
	/**
	 * The height ratio for the parent - if 1, don't apply
	 */
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) 
	{
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);

		// Load attributes and fill in fields
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// aspectKeep is a bit set: 0x1 keeps the width ratio and 0x2 keeps the height ratio, so 3
		// keeps both.
		this.keepWidthRatio = (a.getInt(R.styleable.AspectRatioImageView_aspectKeep, 0) & 0x1) == 0x1;
		this.keepHeightRatio = (a.getInt(R.styleable.AspectRatioImageView_aspectKeep, 0) & 0x2) == 0x2;		
		// -1 means no ratio parent; onMeasure tests for exactly this value.
		this.ratioParentId = a.getResourceId(R.styleable.AspectRatioImageView_aspectRatioParent, -1);
		this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectRatioWidth, 1.0f);
		this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_aspectRatioHeight, 1.0f);
		a.recycle();
	}	

	/**
	 * Overridden to calculate and set the measured dimensions based on our settings and the image drawable, if any
	 */
	@Override
	protected void onMeasure(int origWidthMeasureSpec, int origHeightMeasureSpec) 
	{
		int widthMode = MeasureSpec.getMode(origWidthMeasureSpec);
		int heightMode = MeasureSpec.getMode(origHeightMeasureSpec);

		int widthSize = MeasureSpec.getSize(origWidthMeasureSpec);
		int heightSize = MeasureSpec.getSize(origHeightMeasureSpec);

		// Subtract out padding from width/height values
		int padding_w = this.getPaddingLeft() + this.getPaddingRight();
		int padding_h = this.getPaddingTop() + this.getPaddingBottom();
		// This can go negative when padding exceeds the spec size, for example an UNSPECIFIED spec
		// of size 0.
		double max_width_no_padding = MeasureSpec.getSize(origWidthMeasureSpec) - padding_w;
		double max_height_no_padding = MeasureSpec.getSize(origHeightMeasureSpec) - padding_h;

		// Check whether we have a ratio parent we should observe
		if (this.ratioParentId != -1)
		{
			// With both ratios at 1 the ancestor is ignored, even when an id is set.
			if ((this.widthRatio != 1) || (this.heightRatio != 1))
			{
				// We have a non-default ratio. Lets see whether the parent is still in the view hierarchy
				ViewParent ancestor = this.getParent();
				// Walks every ancestor view, not just the direct parent, and stops at the first id
				// match or at the root, whose parent is not a view.
				while (ancestor instanceof View)
				{
					View parent = (View)ancestor;
					if (parent.getId() == this.ratioParentId)
					{
						// Yes, our parent is in the view hierarchy
						// First try to get its measured LayoutParams
						ViewGroup.LayoutParams params = parent.getLayoutParams();
						if (params != null)
						{
							double parent_w = 0.0;
							double parent_h = 0.0;

							// If the parent's width is fixed use that value, otherwise use its measured width
							if (params.width > 0)
							{
								// Only a positive params.width is an explicit pixel size.
								// MATCH_PARENT and WRAP_CONTENT are negative, so they fall through
								// to the measured width. Example: 400px wide, ratio 0.5, padding
								// 20 gives a cap of 180.
								parent_w = params.width * this.widthRatio - padding_w; 
							}
							else
							{
								parent_w = parent.getMeasuredWidth() * this.widthRatio - padding_w;								

							}
							// If the parent's height is fixed use that value, otherwise use its measured height
							if (params.height > 0)
							{
								parent_h = params.height * this.heightRatio - padding_h;
							}
							else
							{
								parent_h = parent.getMeasuredHeight() * this.heightRatio - padding_h;
							}
							// The ancestor can only shrink the available space. A cap of zero or
							// less is ignored.
							if ((parent_w > 0) && (max_width_no_padding > parent_w)) 
								max_width_no_padding = parent_w;
							
							if ((parent_h > 0) && (max_height_no_padding > parent_h))
								max_height_no_padding = parent_h;
						}
						
						break;
					}
					ancestor = parent.getParent();
				}
			}
		}
		
	
		// Check whether we should use a proportional drawable
		Drawable drawable = this.getDrawable();		
		if (drawable == null)
		{
			// No drawable... use the default measurement
			super.onMeasure(origWidthMeasureSpec, origHeightMeasureSpec);
		}
		else
		{
			// If both aspect ratios should be kept
			if ((this.keepWidthRatio) && (this.keepHeightRatio))
			{	
				// Get the width and height of the raw drawable so we can calculate the aspect ratio
				double natW = drawable.getIntrinsicWidth();
				double natH = drawable.getIntrinsicHeight();

				// If any of the values are 0, bail out
				if ((natW <= 0) || (natH <= 0))
				{
					super.onMeasure(origWidthMeasureSpec,  origHeightMeasureSpec);
					return;
				}

				// Use the smallest ratio of available width:image width and available height:image height 
				// so that the image always fits
				double widthRatio = Math.abs(max_width_no_padding / natW);
				double heightRatio = Math.abs(max_height_no_padding / natH);
				double resizeRatio = Math.min(widthRatio, heightRatio); 					

				// Resize the image and add back any padding
				int 	width_with_padding = (int)(natW * resizeRatio + 0.5) + padding_w;
				int		height_with_padding = (int)(natH * resizeRatio + 0.5) + padding_h;
				// EXACTLY specs make super use these sizes whatever the incoming modes were.
				super.onMeasure(MeasureSpec.makeMeasureSpec(width_with_padding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height_with_padding, MeasureSpec.EXACTLY));
			}
			else if (this.keepWidthRatio)	// only keep width ratio
			{
				// Get the width and height of the raw drawable so we can calculate the aspect ratio
				double natW = drawable.getIntrinsicWidth();
				double natH = drawable.getIntrinsicHeight();

				// If any of the values are 0, bail out
				if (natW <= 0)
				{
					super.onMeasure(origWidthMeasureSpec,  origHeightMeasureSpec);
					return;
				}

				// Adjust the height to be a proportional fit
				double newH = max_width_no_padding * natH / natW;
				int newH_with_padding = (int)(newH + 0.5) + padding_h;
				super.onMeasure(origWidthMeasureSpec, MeasureSpec.makeMeasureSpec(newH_with_padding, MeasureSpec.EXACTLY));
			}
			else if (this.keepHeightRatio)	// only keep height ratio
			{
				// Get the width and height of the raw drawable so we can calculate the aspect ratio
				double natW = drawable.getIntrinsicWidth();
				double natH = drawable.getIntrinsicHeight();

				// If any of the values are 0, bail out
				if (natH <= 0)
				{
					super.onMeasure(origWidthMeasureSpec,  origHeightMeasureSpec);
					return;
				}

				// Adjust the width to be a proportional fit
				double newW = max_height_no_padding * natW / natH;
				int newW_with_padding = (int)(newW + 0.5) + padding_w;
				super.onMeasure(MeasureSpec.makeMeasureSpec(newW_with_padding, MeasureSpec.EXACTLY), origHeightMeasureSpec);
			}
			else
			{
				// Not resizing based on aspect ratio - use default measurement
				super.onMeasure(origWidthMeasureSpec, origHeightMeasureSpec);
			}
		}
	}
}
