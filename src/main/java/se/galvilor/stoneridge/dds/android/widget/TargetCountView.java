/*
 * Draws a row of circles, one for each target, and crosses out the first N reached. The target
 * count and fill color come from XML at construction. All geometry is derived from the
 * target_radius dimension in onMeasure, and onDraw relies on those fields. update clamps the value
 * and switches the circles to the value color; clear resets the count to zero and the default
 * color.
 */
package se.galvilor.stoneridge.dds.android.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import se.galvilor.stoneridge.dds.android.R;
import se.galvilor.stoneridge.dds.android.view.INumberView;

/**
 * View displaying a count based on number of targets reached,
 * e.g. 3 of 5 ticked off e.g. [x][x][x][ ][ ]
 */
public class TargetCountView extends View implements INumberView {
	
	/**
	 * Lowest allowed count, and the fallback when the attribute is missing.
	 */
	private static final int DEFAULT_TARGET_COUNT = 1;
	
	/**
	 * Fixed at construction and always at least 1.
	 */
	private final int mTargetsCount;
	private int mTargetsReached = 0;
	
	private final int mValueColor;
	private final int mDefaultColor;
	
	private Paint mCirclePaint;
	private Paint mCrossPaint;
	
	private float mTargetRadius;
	private float mTargetDiameter;
	private float mBoxSize;
	private float mCrossSize;
	private float mCircleOffset;
	private float mCrossOffset;
	private float mSpacing;
	private float mWidth;
	
	public TargetCountView(Context context) {
		this(context, null);
	}
	
	public TargetCountView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		int attrTargetsCount = DEFAULT_TARGET_COUNT; // In case that 0 is passed in = invalid -> use default here
		int attrValueColor = getResources().getColor(R.color.controls_background);
		
		if (attrs != null) {
			final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.dds_target_count_view);
			
			// Clamps invalid counts, so 0 or -3 both become 1.
			attrTargetsCount = Math.max(DEFAULT_TARGET_COUNT, typedArray.getInt(R.styleable.dds_target_count_view_dds_targetCount, DEFAULT_TARGET_COUNT));
			attrValueColor = typedArray.getColor(R.styleable.dds_target_count_view_dds_targetColor, getResources().getColor(R.color.controls_background));

			typedArray.recycle();
		}
		
		mTargetsCount = attrTargetsCount;
		mValueColor = attrValueColor;
		
		// The circle color is set later by clear or update, and the cross color is set in
		// onMeasure.
		mCirclePaint = new Paint();
		mCirclePaint.setAntiAlias(true);
		
		mCrossPaint = new Paint();
		mCrossPaint.setAntiAlias(true);
		
		mDefaultColor = getResources().getColor(R.color.controls_background);
		
		clear();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Resources resources = getResources();
		
		mTargetRadius = resources.getDimension(R.dimen.target_radius);
		// For example, radius 10 gives diameter 20, box 30, cross 28, cross offset 1, circle
		// offset 15 and spacing 36; with 3 targets the width is 10 + 108 - 17 = 101.
		mTargetDiameter = mTargetRadius * 2;
		mBoxSize = mTargetDiameter * 1.5f;
		mCrossSize = mTargetDiameter * 1.4f;
		mCrossOffset = (mBoxSize - mCrossSize) / 2;
		mCircleOffset = mBoxSize / 2;
		mSpacing = mBoxSize * 1.2f;
		mWidth = mTargetRadius +  (mSpacing * mTargetsCount) - (mTargetRadius * 1.7f);
		
		mCrossPaint.setColor(resources.getColor(R.color.foreground_color));
		mCrossPaint.setStrokeWidth(resources.getDimension(R.dimen.target_cross_width));
		
		// resolveSize lets the parent's measure spec override the wanted size, rounded up to whole
		// pixels.
		setMeasuredDimension(
				resolveSize((int)Math.ceil(mWidth), widthMeasureSpec),
				resolveSize((int)Math.ceil(mBoxSize), heightMeasureSpec)
		);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Draw all circles
		for (int i = 0; i < mTargetsCount; ++i) {
			// Circle centers sit one spacing apart; with the numbers above they fall at x = 15, 51
			// and 87, with y = 15.
			canvas.drawCircle(mCircleOffset + (mSpacing * i), mCircleOffset, mTargetRadius, mCirclePaint);
		}
		
		// Draw all crosses
		for (int i = 0; i < mTargetsReached; ++i) {
			// Two diagonals form each cross, inside a square from offset to cross size shifted by
			// spacing times i; the first cross runs from (1,1) to (28,28) and from (1,28) to
			// (28,1).
			canvas.drawLine(mCrossOffset + (mSpacing * i), mCrossOffset, mCrossSize + (mSpacing * i), mCrossSize, mCrossPaint);
			canvas.drawLine(mCrossOffset + (mSpacing * i), mCrossSize, mCrossSize + (mSpacing * i), mCrossOffset, mCrossPaint);
		}
	}
	
	@Override
	public void update(int value) {
		// Clamps to 0 through the target count; with 5 targets, 7 becomes 5 and -2 becomes 0. The
		// value color is used even when the result is 0.
		mTargetsReached = Math.min(Math.max(0, value), mTargetsCount);
		
		mCirclePaint.setColor(mValueColor);
		// postInvalidate asks for a redraw and can be called from any thread.
		postInvalidate();
	}

	@Override
	public void clear() {
		mTargetsReached = 0;
		
		mCirclePaint.setColor(mDefaultColor);
		postInvalidate();
	}
}
