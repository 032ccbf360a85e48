/*
 * Inflates five buttons and a seek bar into a vertical layout and passes button clicks and user
 * seek bar moves to one optional listener. A paused flag sets the play/pause icon and decides
 * which callback the toggle button fires. The host sets state from outside through setPaused,
 * setVisibilityMode and updateSeekBar. Events that arrive before a listener is set are dropped.
 */
package se.galvilor.stoneridge.dds.android.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import se.galvilor.stoneridge.dds.android.R;
import se.galvilor.stoneridge.dds.android.view.IDemoControlsView;

/**
 * View allowing for controlling demo flow in demo mode.
 * 
 * The controls available include:
 *  1. Start
 *  2. Previous
 *  3. Play/Pause
 *  4. Next
 *  5. End
 */
public class DemoControlsView extends LinearLayout implements IDemoControlsView, View.OnClickListener, SeekBar.OnSeekBarChangeListener {
	
	/**
	 * Null until setDemoControlsViewListener is called; both onClick and onProgressChanged check
	 * it first, so events are dropped silently.
	 */
	private IDemoControlsView.DemoControlsViewListener mListener = null;
	/**
	 * True means paused, so the button shows the play icon, which is the action the user can take
	 * next.
	 */
	private boolean mIsPaused = false;
	private final SeekBar mSeekBar;

	public DemoControlsView(Context context) {
		this(context, null);
	}
	
	public DemoControlsView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Inflating with this view as root attaches the layout's children directly, so the
		// findViewById calls below depend on this step coming first.
		LayoutInflater.from(context).inflate(R.layout.dds_demo_controls, this);
		
		setOrientation(LinearLayout.VERTICAL);
		
		findViewById(R.id.dds_button_end).setOnClickListener(this);
		findViewById(R.id.dds_button_next).setOnClickListener(this);
		findViewById(R.id.dds_button_play_pause).setOnClickListener(this);
		findViewById(R.id.dds_button_prev).setOnClickListener(this);
		findViewById(R.id.dds_button_start).setOnClickListener(this);
		
		mSeekBar = findViewById(R.id.dds_seek_bar);
		mSeekBar.setOnSeekBarChangeListener(this);
		
		// Sets the starting icon to pause so it matches mIsPaused being false.
		setPaused(false);
	}
	
	@Override
	public void setDemoControlsViewListener(IDemoControlsView.DemoControlsViewListener listener) {
		mListener = listener;
	}
	
	@Override
	public void setPaused(boolean isPaused) {
		mIsPaused = isPaused;
		
		ImageButton button = findViewById(R.id.dds_button_play_pause);
		
		Resources resources = getResources();
		
		if (mIsPaused) {
			button.setImageDrawable(resources.getDrawable(R.drawable.ic_media_play));
		}
		else {
			button.setImageDrawable(resources.getDrawable(R.drawable.ic_media_pause));
		}
	}
	
	@Override
	public void setVisibilityMode(int mode) {
		// Any mode other than the two named ones hides the whole view and leaves the seek bar's
		// own visibility as it was.
		switch(mode) {
			// Controls only
			case VISIBILITY_MODE_VISIBLE_BUTTONS_ONLY:
				setVisibility(View.VISIBLE);
				mSeekBar.setVisibility(View.GONE);
			break;
			
			// Controls and seek bar
			case VISIBILITY_MODE_VISIBLE_FULL:
				setVisibility(View.VISIBLE);
				mSeekBar.setVisibility(View.VISIBLE);
			break;
			
			default:
				setVisibility(View.GONE);
		}
	}
	
	@Override
	public void updateSeekBar(int max, int progress) {
		// Max is set before progress because SeekBar clamps progress to the current max; setting
		// progress 80 while max is still 50 would leave it at 50.
		mSeekBar.setMax(max);
		mSeekBar.setProgress(progress);
	}
	
	@Override
	public void onClick(View v) {
		// With no listener, even the play/pause press returns here, so the icon does not toggle.
		if (mListener == null) {
			return;
		}
		
		switch(v.getId()) {
			case R.id.dds_button_end:
				mListener.onEndButtonPressed(this);
			break;
			
			case R.id.dds_button_next:
				mListener.onNextButtonPressed(this);
			break;
			
			case R.id.dds_button_play_pause:
				// Toggles first and then reports the new state: going from playing (false) to
				// paused (true) fires onPauseButtonPressed.
				setPaused(!mIsPaused);
				
				if (mIsPaused) {
					mListener.onPauseButtonPressed(this);
				}
				else {
					mListener.onPlayButtonPressed(this);
				}
			break;
			
			case R.id.dds_button_prev:
				mListener.onPrevButtonPressed(this);
			break;
			
			case R.id.dds_button_start:
				mListener.onStartButtonPressed(this);
			break;
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// fromUser filters out changes made by updateSeekBar, so progress set in code is not
		// echoed back to the listener.
		if (fromUser && mListener != null) {
			mListener.onSeekBarProgressChanged(progress);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Not of concern
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Not of concern
	}
}
