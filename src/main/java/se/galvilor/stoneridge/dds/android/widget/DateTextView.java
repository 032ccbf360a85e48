/*
 * A text view that shows a date as abbreviated weekday, day and month, or a constant placeholder
 * string when given null or cleared. Each instance keeps its own formatter and buffer and reuses
 * them on every update.
 */
package se.galvilor.stoneridge.dds.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;

import se.galvilor.stoneridge.dds.android.R;
import se.galvilor.stoneridge.dds.android.view.ITimeView;
import se.galvilor.stoneridge.dds.android.view.IViewable;

public class DateTextView extends TextView implements ITimeView, IViewable {

    /**
     * Pattern letters: E is the short weekday, dd the two-digit day and MM the two-digit month;
     * names come from the default locale at construction.
     */
    private static final String DATE_FORMAT = "E dd/MM";

    private final SimpleDateFormat simpleDateFormat;
    /**
     * Only a starting capacity is set below; the buffer grows if a locale yields longer text.
     */
    private final StringBuffer stringBuffer;

    public DateTextView(final Context context) {
        super(context);

        this.simpleDateFormat = new SimpleDateFormat(DATE_FORMAT);
        this.stringBuffer = new StringBuffer(9); // "sö 08/08" == 8 chars + one added in case of changes in format
    }

    public DateTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        this.simpleDateFormat = new SimpleDateFormat(DATE_FORMAT);
        this.stringBuffer = new StringBuffer(9); // "sö 08/08" == 8 chars + one added in case of changes in format
    }

    public DateTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        this.simpleDateFormat = new SimpleDateFormat(DATE_FORMAT);
        this.stringBuffer = new StringBuffer(9); // "sö 08/08" == 8 chars + one added in case of changes in format
    }

    @Override
    public void update(final Date time) {

        if (time == null) {
            this.clear();
        } else {
            // The buffer is reused, so it is emptied first; otherwise the new date would be
            // appended to the previous one.
            this.stringBuffer.setLength(0);
            // The FieldPosition is required by this format overload, but its result is not used.
            this.simpleDateFormat.format(time, this.stringBuffer, new FieldPosition(0));
            this.setText(this.stringBuffer.toString());
        }
    }

    @Override
    public void clear() {
        this.setText(R.string.constant_empty_time);
    }

    @Override
    public void setVisible(boolean isVisible) {
        // Hidden means GONE here, so the view also gives up its layout space.
        this.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }
}
