/*
 * Draws a round twelve-hour activity clock, in which the activities of the coming twelve hours
 * fill pie wedges around the dial, starting from an hour hand set to the current time. Callers
 * pass schedules through update(), which clips and sorts them into internal entries and hands them
 * to the two schedule circles, while clear() hides the data again. Every visual piece implements
 * GraphicalComponent: each is sized in onSizeChanged and drawn in onDraw on a canvas whose origin
 * is the view center. The ClockHand is shared: both circles and the shadow read its angle while
 * drawing, and it posts further redraws while it animates to a new time.
 */
package se.galvilor.stoneridge.dds.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import se.galvilor.stoneridge.dds.android.Constants;
import se.galvilor.stoneridge.dds.android.R;
import se.galvilor.stoneridge.dds.android.model.DDSActivity;
import se.galvilor.stoneridge.dds.android.model.DDSActivityType;
import se.galvilor.stoneridge.dds.android.view.IDDSActivityScheduleView;

/**
 * Custom widget which represents the complete DDS activity schedule.
 */
public final class DDSScheduleView extends View implements IDDSActivityScheduleView {

    private static final float MINUTES_TO_DEG = 0.5f; // 1 minute = 0.5 degrees
    private static final float DEG_90 = 90f;
    private static final float DEG_180 = 180f;
    private static final float DEG_360 = 360f;
    /**
     * At MINUTES_TO_DEG the 1440 minutes of a day span 720 degrees, so ClockHand wraps its angles
     * every two turns, one turn per half day.
     */
    private static final float DEG_720 = 720f;
    private static final float DEG_TO_RAD = 0.017453292f; // TWO_PI / 360f
    private static final float RAD_30 = 0.5235988f; // TWO_PI / 12f
    private static final float RAD_90 = 1.5707964f; // TWO_PI / 4f

    /**
     * Center of the view.
     */
    private int mOffsetX;
    private int mOffsetY;

    /**
     * Reusable lists with internal DDS activities.
     */
    private final List<DDSActivityInternal> reusableMainActivities = new ArrayList<DDSActivityInternal>(10);
    /**
     * The main circle draws the first list and the WTD circle the second. Each circle keeps a
     * reference to its list, so refilling a list in getInternalActivities changes what that circle
     * draws.
     */
    private final List<DDSActivityInternal> reusableWtdActivities = new ArrayList<DDSActivityInternal>(10);

    /**
     * Visual elements of the DDSScheduleView widget.
     */
    private final ClockFace mClockFace;
    private final ShadowOfThePresent mShadowOfThePresent;
    private final ClockHand mClockHand;
    private final MainScheduleCircle mMainScheduleCircle;
    private final WorkScheduleCircle mWorkScheduleCircle;
    private final CurrentActivityIcon mCurrentActivityIcon;

    /**
     * State variables.
     */
    private boolean mIsDataAvailable = false;
    private boolean mShowLastActivityWhenEmpty = false;
    private boolean mIsWtdEnabled = false;

    /**
     * Helper variables.
     */
    private final Calendar mCalendar = Calendar.getInstance();

    public DDSScheduleView(final Context context) {
        this(context, null);
    }

    public DDSScheduleView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // Setup all Widget graphic components.
        mClockFace = new ClockFace(context);
        // The hand gets the view so that it can post redraws while it animates, and it is created
        // first because the shadow and both circles keep a reference to it and read its angle when
        // they draw.
        mClockHand = new ClockHand(this, context);
        mShadowOfThePresent = new ShadowOfThePresent(mClockHand, context);
        mMainScheduleCircle = new MainScheduleCircle(mClockHand, context);
        mWorkScheduleCircle = new WorkScheduleCircle(mClockHand, context);
        mCurrentActivityIcon = new CurrentActivityIcon(context);
    }

    @Override
    public void setWtdEnabled(final boolean enabled) {
        mIsWtdEnabled = enabled;
    }

    @Override
    public void clear(final boolean showLastActivity) {
        // Only the flags change; the lists, the hand angle and the icon's last activity type are
        // kept, so with showLastActivity true onDraw still draws that last icon on the bare face.
        mIsDataAvailable = false;
        mShowLastActivityWhenEmpty = showLastActivity;
        // invalidate, unlike the postInvalidate used by update, is the View call meant for the UI
        // thread.
        invalidate();
    }

    @Override
    public void clear() {
        clear(false);
    }

    @Override
    public void update(final List<DDSActivity> schedule, final List<DDSActivity> wdtSchedule,
                       final DDSActivityType currentActivityType, final Date currentTime) {
        if (schedule == null) {
            throw new IllegalArgumentException("schedule cannot be null");
        }
        if (wdtSchedule == null) {
            throw new IllegalArgumentException("wdtSchedule cannot be null");
        }
        if (currentTime == null) {
            throw new IllegalArgumentException("currentTime cannot be null");
        }
        // Both lists and currentTime are checked before any state changes, so a rejected call
        // leaves the previous drawing untouched.
        mIsDataAvailable = true;
        // A null type leaves the icon without a type, so CurrentActivityIcon.draw draws nothing
        // for it.
        if (currentActivityType != null) {
            mCurrentActivityIcon.update(currentActivityType);
        } else {
            mCurrentActivityIcon.update(null);
        }
        // The hand target is minutes since local midnight, so 13:30 gives 810 minutes, which
        // ClockHand turns into 405 degrees.
        mClockHand.update(convertTimeToMinutes(currentTime));

        // The member list is cleared and refilled here rather than replaced, so the circle keeps
        // drawing the same list object.
        final List<DDSActivityInternal> selectedActivities = getInternalActivities(reusableMainActivities, schedule, currentTime);
        mMainScheduleCircle.update(selectedActivities);
        // When WTD is off, mWorkScheduleCircle is not updated, and onDraw leaves it out.
        if (mIsWtdEnabled) {
            final List<DDSActivityInternal> wdtSelectedActivities = getInternalActivities(reusableWtdActivities, wdtSchedule, currentTime);
            mWorkScheduleCircle.update(wdtSelectedActivities);
        }
        // postInvalidate also works when update is called from a thread other than the UI thread.
        postInvalidate();
    }

    /**
     * Build list of DDS activities represented by internal data structure. Only activities which
     * overlap the interval from current_time to current_time + 12*60*60*1000 are included, and
     * their start_time and end_time are fitted in that interval. Zero length activities are skipped.
     *
     * @return List of DDS activities represented by internal data structure, sorted
     */
    private List<DDSActivityInternal> getInternalActivities(final List<DDSActivityInternal> selectedActivities, final List<DDSActivity> schedule, final Date currentTime) {
        // Entries from the previous update are dropped first, since the list is shared between
        // calls.
        selectedActivities.clear();
        final long currentTimeMills = currentTime.getTime();
        // 43200000 ms is 12 * 60 * 60 * 1000, the half day the dial shows.
        final long currentTimePlus12HoursMills = currentTimeMills + 43200000L;
        // The loop holds the schedule list's monitor, so code that changes the list under the same
        // lock cannot interleave with this pass.
        synchronized (schedule) {
            for (final DDSActivity ddsActivity : schedule) {
                final long activityStartTimeMills = ddsActivity.getStartTime().getTime();
                final long activityEndTimeMills = ddsActivity.getEndTime().getTime();
                // Example with the current time at 10:00: an activity 08:00-11:00 is kept and
                // clipped to 10:00-11:00; one ending at 09:59 or starting at 22:01 is dropped; one
                // 20:00-23:00 is clipped to 20:00-22:00.
                if (activityStartTimeMills != activityEndTimeMills && // exclude zero length activities
                        activityEndTimeMills >= currentTimeMills && // exclude activities which ended before current time
                        activityStartTimeMills <= currentTimePlus12HoursMills // exclude activities which starts after the next 12 hour current time
                        ) {
                    final long startTime = Math.max(currentTimeMills, activityStartTimeMills);
                    final long endTime = Math.min(currentTimePlus12HoursMills, activityEndTimeMills);
                    // Clipping can close the range: an activity ending exactly at the current time
                    // passes the filter, but its start moves up to equal its end, so it is skipped
                    // here.
                    if (startTime != endTime) {
                        final DDSActivityInternal activityInternal = new DDSActivityInternal();
                        activityInternal.activityType = ddsActivity.getDDSActivityType();
                        activityInternal.startTime = startTime;
                        activityInternal.endTime = endTime;
                        selectedActivities.add(activityInternal);
                    }
                }
            }
        }
        // Both circles take the first entry as the start of their timeline and fill the gap before
        // it, so the list must be sorted with compareTo before it is handed over.
        Collections.sort(selectedActivities);
        return selectedActivities;
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // The view takes the whole size offered by the parent, passed through resolveSize for each
        // mode.
        final int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(resolveSize(parentWidth, widthMeasureSpec), resolveSize(parentHeight, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // ClockFace and ShadowOfThePresent build their bitmaps here and the others set their radii
        // here, so their draw methods depend on this having run once.
        mClockFace.resize(w, h);
        mClockHand.resize(w, h);
        mShadowOfThePresent.resize(w, h);
        mMainScheduleCircle.resize(w, h);
        mWorkScheduleCircle.resize(w, h);
        mCurrentActivityIcon.resize(w, h);

        // store the center of the field
        mOffsetX = w / 2;
        mOffsetY = h / 2;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // Each component draws relative to this translated origin, in the order below, with later
        // ones painted over earlier ones.
        canvas.translate(mOffsetX, mOffsetY); // origin is now the center of the canvas
        // The hand angle is advanced before anything else is drawn because the circles and the
        // shadow read it. Wedges are drawn from the center outward: the main wedges reach 0.42 of
        // the smaller side, the WTD wedges, drawn on top, 0.3, and the clock face, drawn after
        // them, about 0.278, so only outer rings of each stay visible.
        if (mIsDataAvailable) {
            // 1. draw main work schedule time line.
            mClockHand.calculateClockHandPosition();
            mMainScheduleCircle.draw(canvas);

            // 2. draw auxiliary work schedule time line. The time line starts from the hour hand angle
            if (mIsWtdEnabled) {
                mWorkScheduleCircle.draw(canvas);
            }

            // 3. draw shadow of the present
            mShadowOfThePresent.draw(canvas);
        }

        // 4. draw clock face
        mClockFace.draw(canvas);

        // 5. draw hour hand
        if (mIsDataAvailable) {
            // The hand is drawn after the face so that its line stays visible across the dial.
            mClockHand.draw(canvas);
        }

        // 6. draw current DDS activity icon
        if (mIsDataAvailable || mShowLastActivityWhenEmpty) {
            // The icon is drawn last, over the center of the face, and also while cleared when the
            // last activity was to be kept.
            mCurrentActivityIcon.draw(canvas);
        }
    }

    /**
     * Convert time to minutes.
     */
    private int convertTimeToMinutes(final Date time) {
        return convertTimeToMinutes(time.getTime());
    }

    /**
     * Convert time to minutes.
     */
    private int convertTimeToMinutes(final long time) {
        // mCalendar is shared by every call from update and from drawing, and uses the default
        // time zone; seconds are dropped, so 14:35:50 gives hours 14 and minutes 35.
        mCalendar.setTimeInMillis(time);
        final int minutes = mCalendar.get(Calendar.MINUTE);
        final int hours = mCalendar.get(Calendar.HOUR_OF_DAY);
        return hours * Constants.MINUTES_IN_HOUR + minutes;
    }

    /**
     * Internal data structure which represent a DDS activity with start and end time expressed in milliseconds.
     */
    private static class DDSActivityInternal implements Comparable<DDSActivityInternal> {

        /**
         * The three fields are filled directly by getInternalActivities, with start and end
         * already clipped to the twelve-hour window.
         */
        public DDSActivityType activityType;
        public long startTime;
        public long endTime;

        /**
         * Natural ordering of the internal DDS activities. By comparing the start and end times.
         */
        @Override
        public int compareTo(final DDSActivityInternal another) {
            int result;
            // Earlier start comes first; at the same start the longer activity comes first, so at
            // 10:00 an entry ending 12:00 sorts before one ending 11:00.
            if (this.startTime < another.startTime) {
                result = -1;
            } else if (this.startTime > another.startTime) {
                result = 1;
            } else {
                if (this.endTime > another.endTime) {
                    result = -1;
                } else if (this.endTime < another.endTime) {
                    result = 1;
                } else {
                    // With equal times the enum's declaration order decides, so the sort order is
                    // fully fixed.
                    result = this.activityType.compareTo(another.activityType);
                }
            }
            return result;
        }

        @Override
        public String toString() {
            // The argument indexes 2$ and 3$ let each Date be formatted twice, once for hours and
            // once for minutes, giving a form such as "[DRIVE] 10:00-11:00".
            return String.format("[%s] %2$tH:%2$tM-%3$tH:%3$tM", activityType, new Date(startTime), new Date(endTime));
        }
    }

    /**
     * Graphic component interface.
     */
    private static interface GraphicalComponent {

        /**
         * Draws the component on the specified canvas.
         */
        public void draw(Canvas canvas);

        /**
         * Resize the component according to the specified width and height.
         */
        public void resize(int width, int height);
    }

    /**
     * Clock face of the widget. A dial with the numbers 3, 6, 9 and 12 and dots at the other hours,
     * rendered once to a bitmap on resize.
     */
    private static class ClockFace implements GraphicalComponent {

        /**
         * The face is drawn only from this bitmap; it is rebuilt on every resize.
         */
        private Bitmap mClockFaceBitmap;
        private float mClockFaceRadius;
        private final Context mContext;
        private final Paint mClockFacePaint;

        public ClockFace(final Context context) {
            mContext = context;
            mClockFacePaint = new Paint();
            mClockFacePaint.setAntiAlias(true);
        }

        public void resize(final int w, final int h) {
            // initialize all measurements
            final int dim = Math.min(w, h);
            // Example for a smaller side of 500: radius 250, background 130, number size 28.6,
            // numbers on a circle of 113.75, dots of radius 3.9 and a face radius of 139.1.
            final float radius = dim * 0.5f;
            final float clockBackgroundRadius = radius * 0.52f;
            final float numberSize = clockBackgroundRadius * 0.22f;
            final float offsetY = numberSize * 0.3f;
            final float centralCircleRadius = clockBackgroundRadius * 0.875f;
            final float pointRadius = clockBackgroundRadius * 0.03f;
            final float clockFaceRadius = clockBackgroundRadius * 1.07f;

            // draw clock face on a bitmap
            final int clockFaceDiameterWithIndents = (int) ((clockFaceRadius + 2.0f) * 2.0f); // 2.0f necessary for reliable anti-aliasing of pixelated edges
            // For a face radius of 139.1 the bitmap is (139.1 + 2) * 2 = 282.2, truncated to 282
            // pixels square.
            final Bitmap bitmap = Bitmap.createBitmap(clockFaceDiameterWithIndents, clockFaceDiameterWithIndents, Bitmap.Config.ARGB_8888);
            final Canvas bitmapCanvas = new Canvas(bitmap);
            // The bitmap's top-left corner is then at minus the face radius, so circles drawn at
            // 0,0 are centered in the bitmap.
            bitmapCanvas.translate(clockFaceRadius, clockFaceRadius); // origin is now the center of the bitmap canvas
            final Paint paint = new Paint();
            paint.setAntiAlias(true);

            // draw background
            paint.setColor(mContext.getResources().getColor(R.color.activity_background));
            bitmapCanvas.drawCircle(0, 0, clockFaceRadius, paint);

            paint.setColor(mContext.getResources().getColor(R.color.clock_background));
            bitmapCanvas.drawCircle(0, 0, clockBackgroundRadius, paint);

            // draw clock numbers and labels
            paint.setColor(mContext.getResources().getColor(R.color.clock_foreground));
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(numberSize);
            for (int i = 1; i <= 12; i++) {
                // Each hour is 30 degrees, shifted back by 90 so that hour 12 points up: i = 3
                // gives angle 0 and a point to the right, i = 12 gives 270 degrees, where sin is
                // -1 and y points up on screen.
                final float pa = (float) (i * RAD_30 - RAD_90);
                final float px = (float) (centralCircleRadius * Math.cos(pa));
                final float py = (float) (centralCircleRadius * Math.sin(pa));
                if (i == 3 || i == 6 || i == 9 || i == 12) {
                    // Text is drawn on its baseline, so moving it down by 0.3 of the text size
                    // brings the digits nearer to the center of the hour position.
                    bitmapCanvas.drawText(Integer.toString(i), px, py + offsetY, paint);
                } else {
                    bitmapCanvas.drawCircle(px, py, pointRadius, paint);
                }
            }
            mClockFaceBitmap = bitmap;
            mClockFaceRadius = clockFaceRadius;
        }

        @Override
        public void draw(final Canvas canvas) {
            canvas.save();
            // Moving back by the face radius puts the bitmap's center on the view center, since
            // resize drew around that point.
            canvas.translate(-mClockFaceRadius, -mClockFaceRadius);
            canvas.drawBitmap(mClockFaceBitmap, 0, 0, mClockFacePaint);
            canvas.restore();
        }
    }

    /**
     * The Clock Hand class. Represents the moving hour hand of the widget. The Hand class has the
     * capability to animate when it's going to the new position. The animation always takes the
     * same duration regardless of the distance between the current position and the new position.
     */
    private static class ClockHand implements GraphicalComponent {

        private static final long ANIMATION_DURATION = 200L; // in milliseconds

        private final DDSScheduleView mWidget;
        private final Context mContext;
        private final Paint mClockHandPaint;
        private Path mArrowPath;
        private float mTimelineRadius;
        private float mClockHandLength;
        /**
         * Angles here are degrees clockwise from twelve o'clock; mClockHandAngle is what is drawn,
         * From and To bound the running animation.
         */
        private float mClockHandAngle;
        private float mClockHandAngleFrom;
        private float mClockHandAngleTo;
        private long mAnimationStart;
        private long mAnimationEnd;
        /**
         * While true, update starts a new animation run; while false, update only changes the
         * target and rate of the run in progress.
         */
        private boolean mAnimationFinished = true;
        private float mDegPerMillisecond;
        private boolean mIsClockHandVisible = false;

        public ClockHand(final DDSScheduleView widget, final Context context) {
            mWidget = widget;
            mContext = context;
            mClockHandPaint = new Paint();
            mClockHandPaint.setColor(mContext.getResources().getColor(R.color.clock_hand));
            mClockHandPaint.setAntiAlias(true);
            mClockHandPaint.setStyle(Paint.Style.FILL);
        }

        public void resize(final int w, final int h) {
            final int dim = Math.min(w, h);
            final float halfSize = dim * 0.5f;
            final float step = halfSize * 0.04f;
            // Example for a smaller side of 500: step 10, timeline radius 250 - 40 = 210, the same
            // 0.42 of the side that MainScheduleCircle uses, and a hand length of 220; the arrow
            // adds four steps, reaching 250.
            mTimelineRadius = halfSize - step * 4f;
            mClockHandLength = mTimelineRadius + step;
            mClockHandPaint.setStrokeWidth(step * 0.25f);
            mArrowPath = createArrowPath(step);
        }

        public void draw(final Canvas canvas) {
            if (mIsClockHandVisible) {
                canvas.save();
                // After rotating by the hand angle the line runs up from the center; turning
                // another 180 degrees makes +y point out along the hand, so the translation puts
                // the arrow tip at the timeline radius, with its body pointing outward.
                canvas.rotate(mClockHandAngle);
                canvas.drawLine(0, 0, 0, -mClockHandLength, mClockHandPaint);
                canvas.rotate(DEG_180);
                canvas.translate(0, mTimelineRadius);
                canvas.drawPath(mArrowPath, mClockHandPaint);
                canvas.restore();
            }
        }

        public float getCurrentClockHandAngle() {
            return mClockHandAngle;
        }

        public void update(final int timeInMinutes) {
            // Minutes 0 to 1439 give targets from 0 to 719.5 degrees, so a full day spans two
            // turns of the canvas rotation.
            mClockHandAngleTo = timeInMinutes * MINUTES_TO_DEG;
            // The first update after construction jumps straight to the target without an
            // animation.
            if (!mIsClockHandVisible) {
                mClockHandAngleFrom = mClockHandAngleTo;
                mClockHandAngle = mClockHandAngleFrom;
                mIsClockHandVisible = true;
            } else {
                // normalize the angles of the start and the end position.
                mClockHandAngleFrom = normalizeAngle(mClockHandAngleFrom);
                mClockHandAngleTo = normalizeAngle(mClockHandAngleTo);
                // unwrap the angles when the start and the end position are more than a full turn apart.
                if (mClockHandAngleFrom - mClockHandAngleTo > DEG_360) {
                    while (mClockHandAngleFrom > mClockHandAngleTo) {
                        mClockHandAngleTo += DEG_360;
                    }
                } else if (mClockHandAngleTo - mClockHandAngleFrom > DEG_360) {
                    while (mClockHandAngleFrom < mClockHandAngleTo) {
                        mClockHandAngleFrom = mClockHandAngleFrom + DEG_360;
                    }
                }

                // calculate the speed of the animation.
                mDegPerMillisecond = (mClockHandAngleTo - mClockHandAngleFrom) / ANIMATION_DURATION;

                // start the transition if it was not already started.
                if (mAnimationFinished) {
                    mAnimationFinished = false;
                    mAnimationStart = SystemClock.elapsedRealtime();
                    mAnimationEnd = mAnimationStart + ANIMATION_DURATION;
                }
            }
        }

        public void calculateClockHandPosition() {
            // update the clock hand angle
            if (mAnimationEnd <= SystemClock.elapsedRealtime()) {
                mClockHandAngle = mClockHandAngleTo;
            } else {
                // Continuing the example, 100 ms into the run the angle is 100 + 0.15 * 100 = 115
                // degrees.
                final long animationDeltaTime = SystemClock.elapsedRealtime() - mAnimationStart;
                mClockHandAngle = mClockHandAngleFrom + mDegPerMillisecond * animationDeltaTime;
            }

            // schedule the next redraw if we are still not at the final position.
            if (mClockHandAngle != mClockHandAngleTo) {
                mWidget.postInvalidate();
            } else {
                // Normalizing after each run keeps the angles from growing across repeated
                // updates, while the canvas rotation looks the same for angles 360 apart.
                mClockHandAngleTo = normalizeAngle(mClockHandAngleTo);
                mClockHandAngleFrom = mClockHandAngleTo;
                mAnimationFinished = true;
            }
        }

        private static float normalizeAngle(float angle) {
            // The result lies in 0 up to 720: -10 gives -10 + 720 = 710, and 1000 gives 280.
            return angle - ((float) Math.floor(angle / DEG_720)) * DEG_720;
        }

        private static Path createArrowPath(final float step) {
            final Path path = new Path();
            // The arrow points along -y with its tip at the origin: a head four steps wide from y
            // = 2 steps up to the tip, and a stem two steps wide from 2 to 4 steps.
            path.moveTo(-step, step * 4f);
            path.lineTo(step, step * 4f);
            path.lineTo(step, step * 2f);
            path.lineTo(step * 2f, step * 2f);
            path.lineTo(0F, 0F);
            path.lineTo(-step * 2f, step * 2f);
            path.lineTo(-step, step * 2f);
            path.close();
            return path;
        }
    }

    /**
     * Shadow of the present class. Created using a dynamically generated bitmap with a shaded
     * circle sector. The shadow movement is done by rotating the bitmap with the clock hand.
     */
    private static class ShadowOfThePresent implements GraphicalComponent {

        private static final float SHADOW_VOID_ANGLE = 20F;

        private final ClockHand mClockHand;
        private Bitmap mShadowBitmap;
        private final Context mContext;
        private final Paint mPaint;

        public ShadowOfThePresent(final ClockHand clockHand, final Context context) {
            mClockHand = clockHand;
            mContext = context;
            mPaint = new Paint();
            mPaint.setAntiAlias(true);
        }

        @Override
        public void resize(final int w, final int h) {
            renderClockHandShadow(w, h);
        }

        public void draw(final Canvas canvas) {
            canvas.save();
            // Rotating the canvas puts the sector's pivot, the bitmap's top-left corner, at the
            // view center, with the quarter sector turned to end at the hand and trail it by 90
            // degrees, three hours of the dial.
            canvas.rotate(mClockHand.getCurrentClockHandAngle() - DEG_180);
            canvas.drawBitmap(mShadowBitmap, 0, 0, mPaint);
            canvas.restore();
        }

        private void renderClockHandShadow(final int w, final int h) {
            final int dim = Math.min(w, h);
            // For a smaller side of 500 the bitmap is 2 * 212 = 424 pixels square, and its
            // top-left corner is the pivot of the sector.
            final int bitmapDim = (int) (dim * 0.425f);
            final int bitmapSize = bitmapDim * 2;
            final RectF shadowArcRect = new RectF(-bitmapDim, -bitmapDim, bitmapDim, bitmapDim);
            mShadowBitmap = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888);
            final Canvas shadowCanvas = new Canvas(mShadowBitmap);
            // After the -20 degree turn, the arc from 0 to 110 degrees covers -20 to 90 degrees of
            // the bitmap, but only the part from 0 to 90, with positive x and y, falls inside the
            // bitmap.
            shadowCanvas.rotate(-SHADOW_VOID_ANGLE);

            // draw base - simple circle sector
            final Paint maskPaint = new Paint();
            maskPaint.setColor(mContext.getResources().getColor(R.color.activity_background));
            maskPaint.setAntiAlias(true);
            shadowCanvas.drawArc(shadowArcRect, 0, DEG_90 + SHADOW_VOID_ANGLE, true, maskPaint);

            // make base shade with large bitmap
            maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            final Bitmap largeShadow = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.clock_shadow);
            shadowCanvas.drawBitmap(largeShadow, 0, 0, maskPaint);

            // recycle bitmap
            largeShadow.recycle();
            maskPaint.setXfermode(null);
        }
    }

    /**
     * Main work schedule circle. Draws the activities of the next 12 hours as colored sectors,
     * with an icon on the sectors which are big enough.
     */
    private class MainScheduleCircle implements GraphicalComponent {

        /**
         * At 0.5 degrees per minute, 22 degrees is 44 minutes, the shortest wedge that gets an
         * icon.
         */
        private static final float MIN_ARC_ANGLE_FOR_ICON = 22F;

        private final ClockHand mClockHand;
        private final Context mContext;
        private final Paint mIconPaint;
        private final Paint mDrivePaint;
        private final Paint mRestPaint;
        private final Paint mBreakPaint;
        private final Paint mWorkPaint;
        private final Paint mIdlePaint;
        private final RectF mTimeLineOval;
        private final Bitmap mBreakIcon;
        private final Bitmap mRestIcon;
        private final Bitmap mDriveIcon;
        private final Bitmap mWorkIcon;
        private final RectF mBitmapScale;
        private float mSectorIconPositionRadius;
        private float mMeasuredIconHalfSize;
        private boolean mIsFirstSegment;
        /**
         * mSchedule is the view's reusable main list itself, so it changes whenever update refills
         * that list.
         */
        private List<DDSActivityInternal> mSchedule;
        /**
         * The start of the first activity in minutes since midnight; together with HALF_DAY it
         * bounds where any wedge may end.
         */
        private int mScheduleStartTime;

        public MainScheduleCircle(final ClockHand clockHand, final Context context) {
            mClockHand = clockHand;
            mContext = context;
            mIconPaint = new Paint();
            mIconPaint.setAntiAlias(true);        // set anti alias so it smooths
            mIconPaint.setFilterBitmap(true);     // filter scaled bitmaps
            mIconPaint.setDither(true);
            mDrivePaint = new Paint();
            mDrivePaint.setColor(context.getResources().getColor(R.color.drive_color));
            mDrivePaint.setAntiAlias(true);
            mRestPaint = new Paint();
            mRestPaint.setColor(context.getResources().getColor(R.color.rest_color));
            mRestPaint.setAntiAlias(true);
            mBreakPaint = new Paint();
            mBreakPaint.setColor(context.getResources().getColor(R.color.break_color));
            mBreakPaint.setAntiAlias(true);
            mWorkPaint = new Paint();
            mWorkPaint.setColor(context.getResources().getColor(R.color.work_color));
            mWorkPaint.setAntiAlias(true);
            mIdlePaint = new Paint();
            mIdlePaint.setColor(context.getResources().getColor(R.color.idle));
            mIdlePaint.setAntiAlias(true);
            mBreakIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_break_forecast);
            mRestIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_rest_forecast);
            mDriveIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_drive_forecast);
            mWorkIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_work_forecast);
            mBitmapScale = new RectF();
            mTimeLineOval = new RectF();
        }

        public void update(final List<DDSActivityInternal> schedule) {
            if (schedule == null || schedule.size() == 0) {
                mScheduleStartTime = 0;
                mSchedule = null;
            } else {
                // As an inner class this uses the view's convertTimeToMinutes and its shared
                // calendar; the sorted list's first entry is the earliest.
                mScheduleStartTime = convertTimeToMinutes(schedule.get(0).startTime);
                mSchedule = schedule;
            }
        }

        @Override
        public void resize(final int w, final int h) {
            final int dim = Math.min(w, h);

            // initialize all measurements
            final float centralCircleRadius = dim * 0.353f;
            final float timelineRadius = dim * 0.42f;
            final float measuredIconHalfSize = dim * 0.073f;

            // update all measurements
            mSectorIconPositionRadius = centralCircleRadius;
            mTimeLineOval.set(-timelineRadius, -timelineRadius, timelineRadius, timelineRadius);
            mMeasuredIconHalfSize = measuredIconHalfSize;
            // Icons are scaled into a square whose side is mMeasuredIconHalfSize.
            mBitmapScale.set(0, 0, measuredIconHalfSize, measuredIconHalfSize);
        }

        @Override
        public void draw(final Canvas canvas) {
            if (mSchedule != null && mSchedule.size() != 0) {
                // Only the first wedge of each pass may fill the gap between the hand and the
                // first activity.
                mIsFirstSegment = true;
                for (final DDSActivityInternal ddsActivity : mSchedule) {
                    drawDDSActivitySector(canvas, ddsActivity);
                    mIsFirstSegment = false;
                }
            }
        }

        private void drawDDSActivitySector(final Canvas canvas, final DDSActivityInternal ddsActivity) {
            final int startTime = convertTimeToMinutes(ddsActivity.startTime);
            // Minutes since midnight fall back at midnight, so an end at or before the start, as
            // for an activity crossing midnight, is raised by HALF_DAY until it lies after the
            // start; the end is also capped at the timeline's start plus HALF_DAY.
            final int timelineEnd = mScheduleStartTime + Constants.HALF_DAY;
            int endTime = Math.min(convertTimeToMinutes(ddsActivity.endTime), timelineEnd);

            while (startTime >= endTime) {
                endTime = endTime + Constants.HALF_DAY;
            }

            final float clockHandAngle = mClockHand.getCurrentClockHandAngle();
            final float angleStart = startTime * MINUTES_TO_DEG;
            // The end is capped one full turn past the hand: with the hand at 300 degrees no wedge
            // ends beyond 660, so wedges never wrap over themselves.
            final float angleEnd = Math.min(endTime * MINUTES_TO_DEG, DEG_360 + clockHandAngle);
            final Paint paint;
            // Types not listed here get the idle color.
            switch (ddsActivity.activityType) {
                case DRIVE:
                case AVAILABLE_OTHER_WORK:
                case FERRY_DRIVE:
                    paint = mDrivePaint;
                    break;
                case BREAK:
                case AVAILABLE_BREAK:
                    paint = mBreakPaint;
                    break;
                case OTHER_WORK:
                case FERRY_WORK:
                    paint = mWorkPaint;
                    break;
                case DAILY_REST:
                case WEEKLY_REST:
                case FERRY_REST:
                case FERRY_AVAILABLE:
                    paint = mRestPaint;
                    break;
                default:
                    paint = mIdlePaint;
            }
            // When the first activity starts after the hand, for example an activity at 11:00 with
            // the hand at 10:00, the gap is filled in that activity's color; the extra degree
            // makes it overlap the activity's wedge rather than meet it at an edge.
            if (mIsFirstSegment && angleStart > clockHandAngle) {
                canvas.drawArc(mTimeLineOval, clockHandAngle - DEG_90, angleStart - clockHandAngle + 1f, true, paint);
            }
            final float sweepAngle = angleEnd - angleStart;
            // Canvas angles start at three o'clock, so 90 is subtracted to make 0 mean twelve
            // o'clock; angles above 360 are drawn as wrapped.
            canvas.drawArc(mTimeLineOval, angleStart - DEG_90, sweepAngle, true, paint);

            // draw the icon, but only if the arc angle is big enough
            if (sweepAngle >= MIN_ARC_ANGLE_FOR_ICON) {
                // The wedge's middle angle, turned to radians for cos and sin: from 30 to 60
                // degrees this gives (45 - 90) degrees.
                final float sectorCenterAngle = (angleEnd - sweepAngle / 2f - DEG_90) * DEG_TO_RAD;
                drawSectorIcon(canvas, sectorCenterAngle, ddsActivity.activityType);
            }
        }

        private void drawSectorIcon(final Canvas canvas, final float sectorAngle, final DDSActivityType iconType) {
            final float x = (float) (mSectorIconPositionRadius * Math.cos(sectorAngle));
            final float y = (float) (mSectorIconPositionRadius * Math.sin(sectorAngle));
            canvas.save();
            // Moving by half the square's side centers the icon on the point at the icon radius.
            canvas.translate(x - mMeasuredIconHalfSize / 2f, y - mMeasuredIconHalfSize / 2f);
            final Bitmap bmp;
            switch (iconType) {
                case DRIVE:
                case AVAILABLE_OTHER_WORK:
                case FERRY_DRIVE:
                    bmp = mDriveIcon;
                    break;
                case BREAK:
                case AVAILABLE_BREAK:
                    bmp = mBreakIcon;
                    break;
                case OTHER_WORK:
                case FERRY_WORK:
                    bmp = mWorkIcon;
                    break;
                case DAILY_REST:
                case WEEKLY_REST:
                case FERRY_REST:
                case FERRY_AVAILABLE:
                    bmp = mRestIcon;
                    break;
                default:
                    bmp = null;
            }
            // Types without a forecast icon leave the wedge without one.
            if (bmp != null) {
                canvas.drawBitmap(bmp, null, mBitmapScale, mIconPaint);
            }
            canvas.restore();
        }
    }

    /**
     * Draws the WTD activities as wedges of radius 0.3 of the smaller side, with the same timing
     * rules as MainScheduleCircle but its own colors and no icons.
     */
    private class WorkScheduleCircle implements GraphicalComponent {

        private final ClockHand mClockHand;
        private final Context mContext;
        private final Paint mBreakPaint;
        private final Paint mWorkPaint;
        private final Paint mRestPaint;
        private final Paint mIdlePaint;
        private final RectF mTimeLineOval;
        private boolean mIsFirstSegment;
        private List<DDSActivityInternal> mSchedule;
        private int mScheduleStartTime;

        public WorkScheduleCircle(final ClockHand clockHand, final Context context) {
            mClockHand = clockHand;
            mContext = context;
            mBreakPaint = new Paint();
            mBreakPaint.setColor(context.getResources().getColor(R.color.break_color));
            mBreakPaint.setAntiAlias(true);
            mWorkPaint = new Paint();
            mWorkPaint.setColor(context.getResources().getColor(R.color.work_color));
            mWorkPaint.setAntiAlias(true);
            mRestPaint = new Paint();
            mRestPaint.setColor(context.getResources().getColor(R.color.rest_color));
            mRestPaint.setAntiAlias(true);
            mIdlePaint = new Paint();
            mIdlePaint.setColor(context.getResources().getColor(R.color.idle));
            mIdlePaint.setAntiAlias(true);
            mTimeLineOval = new RectF();
        }

        @Override
        public void resize(final int w, final int h) {
            final int dim = Math.min(w, h);
            // For a smaller side of 500 the wedges have radius 150; the face drawn later covers up
            // to about 139 of that.
            final float timelineRadius = dim * 0.3f;
            mTimeLineOval.set(-timelineRadius, -timelineRadius, timelineRadius, timelineRadius);
        }

        @Override
        public void draw(final Canvas canvas) {
            if (mSchedule != null && !mSchedule.isEmpty()) {
                mIsFirstSegment = true;
                for (final DDSActivityInternal ddsActivity : mSchedule) {
                    drawWTDActivitySector(canvas, ddsActivity);
                    mIsFirstSegment = false;
                }
            }
        }

        /**
         * @see DDSScheduleView.MainScheduleCircle#drawDDSActivitySector(Canvas, DDSActivityInternal)
         */
        private void drawWTDActivitySector(final Canvas canvas, final DDSActivityInternal ddsActivity) {
            final int startTime = convertTimeToMinutes(ddsActivity.startTime);
            final int timelineEnd = mScheduleStartTime + Constants.HALF_DAY;
            int endTime = Math.min(convertTimeToMinutes(ddsActivity.endTime), timelineEnd);

            while (startTime >= endTime) {
                endTime = endTime + Constants.HALF_DAY;
            }

            final float clockHandAngle = mClockHand.getCurrentClockHandAngle();
            final float angleStart = startTime * MINUTES_TO_DEG;
            final float angleEnd = Math.min(endTime * MINUTES_TO_DEG, DEG_360 + clockHandAngle);
            final Paint paint;
            // Types not listed here get the idle color.
            switch (ddsActivity.activityType) {
                case WTD_BREAK:
                    paint = mBreakPaint;
                    break;
                case WTD_WORK:
                case FERRY_DRIVE:
                case FERRY_WORK:
                    paint = mWorkPaint;
                    break;
                case WTD_REST:
                case FERRY_AVAILABLE:
                case FERRY_REST:
                    paint = mRestPaint;
                    break;
                default:
                    paint = mIdlePaint;
            }
            // The gap between the hand and a later first activity is filled as in the main circle,
            // with the same one-degree overlap.
            if (mIsFirstSegment && angleStart > clockHandAngle) {
                canvas.drawArc(mTimeLineOval, clockHandAngle - DEG_90, angleStart - clockHandAngle + 1f, true, paint);
            }
            final float sweepAngle = angleEnd - angleStart;
            canvas.drawArc(mTimeLineOval, angleStart - DEG_90, sweepAngle, true, paint);
        }

        public void update(final List<DDSActivityInternal> schedule) {
            if (schedule == null || schedule.isEmpty()) {
                mScheduleStartTime = 0;
                mSchedule = null;
            } else {
                // mSchedule becomes the view's reusable WTD list itself; an empty list clears it,
                // so draw skips the circle.
                mScheduleStartTime = convertTimeToMinutes(schedule.get(0).startTime);
                mSchedule = schedule;
            }
        }
    }

    /**
     * Draws the icon of the current activity in the center of the dial, on a round background that
     * fades from transparent to opaque at its rim.
     */
    private static class CurrentActivityIcon implements GraphicalComponent {

        private static final float CURRENT_ACTIVITY_ICON_SIZE = 48f;
        private static final float CURRENT_ACTIVITY_FERRY_ICON_SIZE = 64f;
        private final Context mContext;
        private final Paint mPaint;
        private final RectF mBitmapScale;
        private final Bitmap mCurrentActionBreakIcon;
        private final Bitmap mCurrentActionRestIcon;
        private final Bitmap mCurrentActionDriveIcon;
        private final Bitmap mCurrentActionWorkIcon;
        private final Bitmap mCurrentActionAvailableIcon;
        private final Bitmap mCurrentActionFerryDriveIcon;
        private final Bitmap mCurrentActionFerryAvailableIcon;
        private final Bitmap mCurrentActionFerryRestIcon;
        private final Bitmap mCurrentActionFerryWorkIcon;
        private final float mMeasuredCurrentActivityIconHalfSize;
        private final float mMeasuredCurrentActivityFerryIconHalfSize;
        private DDSActivityType mDDSActivityType;
        private RadialGradient mGradientBackground;
        private float mCentralIconBackgroundRadius;

        public CurrentActivityIcon(final Context context) {
            mContext = context;
            mPaint = new Paint();
            mPaint.setAntiAlias(true);        // set anti alias so it smooths
            mPaint.setFilterBitmap(true);     // filter scaled bitmaps
            mPaint.setDither(true);
            mBitmapScale = new RectF();
            mCurrentActionBreakIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_break_clock_face);
            mCurrentActionRestIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_daily_rest_clock_face);
            mCurrentActionDriveIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_drive_clock_face);
            mCurrentActionWorkIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_other_work_clock_face);
            mCurrentActionAvailableIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_available_day_clock_face);
            mCurrentActionFerryDriveIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_ferry_drive_clock_face);
            mCurrentActionFerryAvailableIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_ferry_available_clock_face);
            mCurrentActionFerryRestIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_ferry_rest_clock_face);
            mCurrentActionFerryWorkIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_ferry_work_clock_face);
            // Sizes are in density-independent units, turned into pixels and halved: at a density
            // of 2 this gives 48 pixels for normal icons and 64 for ferry icons.
            mMeasuredCurrentActivityIconHalfSize = CURRENT_ACTIVITY_ICON_SIZE * context.getResources().getDisplayMetrics().density / 2f;
            mMeasuredCurrentActivityFerryIconHalfSize = CURRENT_ACTIVITY_FERRY_ICON_SIZE * context.getResources().getDisplayMetrics().density / 2f;
        }

        public void update(final DDSActivityType activityType) {
            mDDSActivityType = activityType;
        }

        @Override
        public void resize(final int w, final int h) {
            final int dim = Math.min(w, h);
            final int opaqueGradientBackground = mContext.getResources().getColor(R.color.clock_background_opaque);
            final int transparentGradientBackground = mContext.getResources().getColor(R.color.clock_background);
            // For a smaller side of 500 the background radius is 84.5; the gradient keeps the
            // transparent color up to 75% of it and then runs to the opaque color at the rim.
            mCentralIconBackgroundRadius = dim * 0.169f;
            mGradientBackground = new RadialGradient(0, 0, mCentralIconBackgroundRadius, new int[]{
                    transparentGradientBackground,
                    transparentGradientBackground,
                    opaqueGradientBackground}, new float[]{
                    0.0f,
                    0.75f,
                    1.0f
            }, Shader.TileMode.CLAMP);
        }

        @Override
        public void draw(final Canvas canvas) {
            if (mDDSActivityType != null) {
                final Bitmap bmp;
                final float iconSize;
                switch (mDDSActivityType) {
                    case DRIVE:
                        bmp = mCurrentActionDriveIcon;
                        iconSize = mMeasuredCurrentActivityIconHalfSize;
                        break;
                    case AVAILABLE_OTHER_WORK:
                    case AVAILABLE_BREAK:
                        bmp = mCurrentActionAvailableIcon;
                        iconSize = mMeasuredCurrentActivityIconHalfSize;
                        break;
                    case OTHER_WORK:
                        bmp = mCurrentActionWorkIcon;
                        iconSize = mMeasuredCurrentActivityIconHalfSize;
                        break;
                    case BREAK:
                        bmp = mCurrentActionBreakIcon;
                        iconSize = mMeasuredCurrentActivityIconHalfSize;
                        break;
                    case DAILY_REST:
                    case WEEKLY_REST:
                        bmp = mCurrentActionRestIcon;
                        iconSize = mMeasuredCurrentActivityIconHalfSize;
                        break;
                    case FERRY_DRIVE:
                        bmp = mCurrentActionFerryDriveIcon;
                        iconSize = mMeasuredCurrentActivityFerryIconHalfSize;
                        break;
                    case FERRY_AVAILABLE:
                        bmp = mCurrentActionFerryAvailableIcon;
                        iconSize = mMeasuredCurrentActivityFerryIconHalfSize;
                        break;
                    case FERRY_REST:
                        bmp = mCurrentActionFerryRestIcon;
                        iconSize = mMeasuredCurrentActivityFerryIconHalfSize;
                        break;
                    case FERRY_WORK:
                        bmp = mCurrentActionFerryWorkIcon;
                        iconSize = mMeasuredCurrentActivityFerryIconHalfSize;
                        break;
                    // A type without an icon here returns before the background is drawn, so
                    // nothing appears.
                    default:
                        return;
                }
                // The shader is removed again after the circle so that the bitmap below is not
                // painted through the gradient.
                mPaint.setShader(mGradientBackground);
                canvas.drawCircle(0, 0, mCentralIconBackgroundRadius, mPaint);
                mPaint.setShader(null);

                canvas.save();
                // Example for a smaller side of 500 at density 2: 84.5 + 48 / 2 = 108.5 pixels,
                // shifted by half that so the icon is centered on the origin.
                final float bitmapSize = mCentralIconBackgroundRadius + iconSize / 2f;
                mBitmapScale.set(0, 0, bitmapSize, bitmapSize);
                canvas.translate(-bitmapSize / 2f, -bitmapSize / 2f);
                canvas.drawBitmap(bmp, null, mBitmapScale, mPaint);
                canvas.restore();
            }
        }
    }
}
