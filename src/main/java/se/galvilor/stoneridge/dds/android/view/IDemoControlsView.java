/*
 * Demo playback controls: a seek bar plus start, play, pause, end, next and previous buttons, all
 * reporting to one listener. The controls also have a paused state and three visibility levels.
 */
package se.galvilor.stoneridge.dds.android.view;

public interface IDemoControlsView {

    /**
     * Values for setVisibilityMode: 0 hides the controls, 1 shows only the buttons, and 2 shows
     * everything.
     */
    public static final int VISIBILITY_MODE_VISIBLE_FULL = 2;
    public static final int VISIBILITY_MODE_VISIBLE_BUTTONS_ONLY = 1;
    public static final int VISIBILITY_MODE_GONE = 0;

    /**
     * Each button callback passes the controls view as its source, while a seek bar change passes
     * only the new progress.
     */
    public interface DemoControlsViewListener {
        public void onSeekBarProgressChanged(int progress);
        public void onStartButtonPressed(IDemoControlsView source);
        public void onPlayButtonPressed(IDemoControlsView source);
        public void onPauseButtonPressed(IDemoControlsView source);
        public void onEndButtonPressed(IDemoControlsView source);
        public void onNextButtonPressed(IDemoControlsView source);
        public void onPrevButtonPressed(IDemoControlsView source);
    }

    public void setDemoControlsViewListener(DemoControlsViewListener l);

    public abstract void setPaused(boolean paused);

    public abstract void setVisibilityMode(int visibilityMode);

    /**
     * Sets the seek bar's range to max and its position to progress.
     */
    public abstract void updateSeekBar(int max, int progress);

}
