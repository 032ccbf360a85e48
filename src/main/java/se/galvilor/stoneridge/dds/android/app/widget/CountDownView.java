/*
 * Draws a pie countdown: a full disc in the spent colour, overlaid by a wedge in the remaining
 * colour that ends at twelve o'clock, plus a text label. The label is centred on the disc, or
 * placed to its right when it is wider than the disc. Callers set total and remaining minutes and
 * the text; the setters clamp their values but do not request a redraw themselves.
 */
package se.galvilor.stoneridge.dds.android.app.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import se.galvilor.stoneridge.dds.android.R;

public class CountDownView extends View {

	private static final Typeface TYPEFACE = Typeface.create("sans-serif-condensed-light", Typeface.NORMAL);
	
	private static final float DEG_90 = 90F;
	private static final float DEG_360 = 360F;

	/**
	 * Starts at 1 and setTotalTime keeps it at least 1, so the degrees-per-minute division in
	 * onDraw never divides by zero.
	 */
	private int totalTime = 1;
	private int remainingTime = 1;
	private String text = "";

	private Rect textBounds = new Rect();

	private final Paint paintTimeSpent;
	private final Paint paintTimeRemaining;

	private final Paint paintText;

	public CountDownView(final Context context) {
		this(context, null);
	}

	public CountDownView(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		this.paintTimeSpent = new Paint();
		this.paintTimeSpent.setAntiAlias(true);

		this.paintTimeRemaining = new Paint();
		this.paintTimeRemaining.setAntiAlias(true);

		this.paintText = new Paint();
		this.paintText.setTypeface(TYPEFACE);
		this.paintText.setAntiAlias(true);
		this.paintText.setColor(Color.BLACK);

		if (null != attrs) {
			// Colours, text size and text colour come from the styleable attributes, with the same
			// defaults as the no-attributes branch; recycle releases the TypedArray.
			final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.dds_count_down_view);

			this.setSpentColor(attributes.getColor(R.styleable.dds_count_down_view_spentColour, Color.LTGRAY));
			this.setRemainingColor(attributes.getColor(R.styleable.dds_count_down_view_remainingColour, Color.GRAY));

			this.paintText.setTextSize(attributes.getDimension(R.styleable.dds_count_down_view_textSize, 30F));
			this.paintText.setColor(attributes.getColor(R.styleable.dds_count_down_view_textColour, Color.BLACK));

			attributes.recycle();

		} else {

			this.setSpentColor(Color.LTGRAY);
			this.setRemainingColor(Color.GRAY);

			this.paintText.setTextSize(30F);
			this.paintText.setColor(Color.BLACK);

		}

	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		// Takes whatever size the parent offers; the disc radius then adapts to the smaller
		// half-dimension.
		final int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);
		final int desiredHeight = MeasureSpec.getSize(heightMeasureSpec);
		this.setMeasuredDimension(this.resolveSize(desiredWidth, widthMeasureSpec), this.resolveSize(desiredHeight, heightMeasureSpec));
	}

	@Override
	protected void onDraw(final Canvas canvas) {

		final float halfWidth = this.getWidth() / 2F;
		final float halfHeight = this.getHeight() / 2F;

		final float radius = Math.min(halfWidth, halfHeight);

		this.paintText.getTextBounds(this.text, 0, this.text.length(), this.textBounds);

		// Example: total 60, remaining 15 gives 6° per minute and 45 spent, so the remaining wedge
		// starts at 45·6−90 = 180° (nine o'clock) and sweeps 90° clockwise back to the top.
		final float oneMinute = CountDownView.DEG_360 / this.totalTime;
		final int minutesSpent = this.totalTime - this.remainingTime;

		final float x;
		final float y;
		final float overlayX;
		final float overlayY;

		// If the text does not fit inside the circle, place it beside the circle
		if (radius < (this.textBounds.width() / 2)) {

			final float spaceBetween = radius * 0.3F;
			final float totalWidth = (radius * 2) + spaceBetween + this.textBounds.width();

			final float margin = (this.getWidth() - totalWidth) / 2F;

			x = (margin + radius);
			y = halfHeight;

			overlayX = radius + spaceBetween + (this.textBounds.width() / 2);
			overlayY = 0;
			
		} else {
			
			x = halfWidth;
			y = halfHeight;

			overlayX = 0;
			overlayY = 0;
		
		}

		canvas.translate(x, y);

		// The first arc paints the whole disc as spent, and the second paints the remaining wedge
		// over it.
		canvas.drawArc(-radius, -radius, radius, radius, -CountDownView.DEG_90, CountDownView.DEG_360, true, this.paintTimeSpent);
		canvas.drawArc(-radius, -radius, radius, radius, (minutesSpent * oneMinute) - CountDownView.DEG_90, this.remainingTime * oneMinute, true, this.paintTimeRemaining);

		canvas.translate(overlayX, overlayY);

		// Offsets by half the measured bounds so the text is roughly centred on the current
		// origin; the halves use integer division.
		canvas.drawText(this.text, -this.textBounds.width() / 2, this.textBounds.height() / 2, this.paintText);
	}

	public void setSpentColor(final int color) {
		this.paintTimeSpent.setColor(color);
	}
	
	public void setRemainingColor(final int color) {
		this.paintTimeRemaining.setColor(color);
	}
	
	public String getText() {
		return this.text;
	}

	public void setText(final String text) {
		
		// Null becomes an empty string, so getTextBounds and length in onDraw always get a string.
		if (null == text) {
			this.text = "";
		} else {
			this.text = text;
		}
		
	}

	public int getTotalTime() {
		return this.totalTime;
	}

	public void setTotalTime(final int totalTimeInMinutes) {
		// Zero or negative totals become 1.
		this.totalTime = (totalTimeInMinutes <= 0 ? 1 : totalTimeInMinutes);
	}

	public int getRemainingTime() {
		return this.remainingTime;
	}

	public void setRemainingTime(final int remainingTimeInMinutes) {
		// Negative remaining minutes become 0, which draws no remaining wedge.
		this.remainingTime = (remainingTimeInMinutes < 0 ? 0 : remainingTimeInMinutes);
	}

}
