/*
 * A compound button that inflates an icon, a label and a duration view. The rest type read from
 * XML picks the icon and the label color once, at construction. Clicks and long clicks go to one
 * ClickListener. Selection and enabled state are shown by swapping the background and changing
 * alpha, and update and clear are handed on to the child duration view.
 */
package se.galvilor.stoneridge.dds.android.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import se.galvilor.stoneridge.dds.android.R;
import se.galvilor.stoneridge.dds.android.view.IDurationView;
import se.galvilor.stoneridge.dds.android.view.IRestDurationButton;

/**
 * Button used as a break/rest option.
 */
public class RestDurationSelectorButton extends RelativeLayout implements View.OnLongClickListener, View.OnClickListener, IRestDurationButton {

	private static final float ALPHA_DISABLED = 0.5f;
	private static final float ALPHA_ENABLED = 1f;
	/**
	 * Codes for the dds_restType attribute; daily and weekly rest share a color and differ only by
	 * icon.
	 */
	private static final int REST_TYPE_BREAK = 0;
	private static final int REST_TYPE_DEFAULT = REST_TYPE_BREAK;
	private static final int REST_TYPE_DAILY_REST = 1;
	private static final int REST_TYPE_WEEKLY_REST = 2;
	
	private final TextView mSelectedDurationOptionTextView;
	private final IDurationView mDurationValueView;
	
	private ClickListener mClickListener;

	public RestDurationSelectorButton(final Context context) {
		this(context, null);
	}
	
	public RestDurationSelectorButton(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		
		int restType = REST_TYPE_DEFAULT;
		
		if (attrs != null) {
			final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.dds_rest_duration_button);
			
			// Math.max only raises negative values to break (0). Values above 2 pass through and
			// reach the default case in setupStyleBasedOnRestType, so they are also styled as a
			// break.
			restType = Math.max(REST_TYPE_DEFAULT, typedArray.getInt(R.styleable.dds_rest_duration_button_dds_restType, REST_TYPE_DEFAULT));
			
			// TypedArray must be recycled after use; the value was already read out on the line
			// above.
			typedArray.recycle();
		}
		
		LayoutInflater.from(context).inflate(R.layout.dds_break_duration_button, this);
		
		mSelectedDurationOptionTextView = findViewById(R.id.dds_selected_duration_type);
		// The layout's dds_duration_value view must implement IDurationView; otherwise this cast
		// throws at construction.
		mDurationValueView = (IDurationView)findViewById(R.id.dds_duration_value);
		
		setupStyleBasedOnRestType(restType);
		
		setOnLongClickListener(this);
		setOnClickListener(this);
		// Starts with an empty label and the duration view's placeholder.
		clear();
	}
	
	@Override
	public void setSelected(final boolean isSelected) {
		// Only the background is swapped; super.setSelected is not called, so View's own selected
		// state is left as it was.
		if (isSelected) {
			setBackgroundResource(R.drawable.btn_break_option_pressed);
		}
		else {
			setBackgroundResource(R.drawable.btn_break_option);
		}
	}

	@Override
	public void setEnabled(final boolean isEnabled) {
		// Calling super keeps the view's enabled state, which controls click handling; the alpha
		// change then dims the button to half opacity.
		super.setEnabled(isEnabled);
		
		if (isEnabled) {
			setButtonAlpha(ALPHA_ENABLED);
		}
		else {
			setButtonAlpha(ALPHA_DISABLED);
		}
	}

	@Override
	public void setSelectedDurationTypeLabel(final String label) {
		mSelectedDurationOptionTextView.setText(label);
	}

	@Override
	public void update(final int durationInMinutes) {
		mDurationValueView.update(durationInMinutes);
	}

	@Override
	public void clear() {
		mSelectedDurationOptionTextView.setText(null);
		mDurationValueView.clear();
	}
	
	@Override
	public void setClickListener(final ClickListener listener) {
		mClickListener = listener;
	}
	
	@Override
	public boolean onLongClick(final View v) {
		// Returns true only when a listener took the event. With no listener it returns false, so
		// the press can still go on to be handled as a normal click.
		boolean isEventConsumed = false;
		
		if (mClickListener != null) {
			mClickListener.onLongClick(this);
			isEventConsumed = true;
		}
		
		return isEventConsumed;
	}
	
	@Override
	public void onClick(final View v) {
		if (mClickListener != null) {
			mClickListener.onClick(this);
		}
	}
	
	/**
	 * Runs once from the constructor, after the label view has been looked up.
	 */
	private void setupStyleBasedOnRestType(final int restType) {
		final int iconResourceID;
		final int textColor;
		
		Resources resources = getResources();
		
		switch(restType) {
			case REST_TYPE_DAILY_REST:
				iconResourceID = R.drawable.ic_daily_rest_large;
				textColor = resources.getColor(R.color.rest_color);
			break;
			
			case REST_TYPE_WEEKLY_REST:
				iconResourceID = R.drawable.ic_weekly_rest_large;
				textColor = resources.getColor(R.color.rest_color);
			break;
			
			case REST_TYPE_BREAK:
			default:
				iconResourceID = R.drawable.ic_break_large;
				textColor = resources.getColor(R.color.break_color);
			break;
		}
		
		((ImageView)findViewById(R.id.dds_icon)).setImageResource(iconResourceID);
		mSelectedDurationOptionTextView.setTextColor(textColor);
	}
	
	/**
	 * Sets the alpha of the whole layout, so the icon, label and duration are dimmed together.
	 */
	private void setButtonAlpha(final float alpha) {
		setAlpha(alpha);
	}
}
