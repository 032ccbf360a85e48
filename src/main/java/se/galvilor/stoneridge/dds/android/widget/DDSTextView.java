/*
 * A text view that also implements the app's text, visibility and image interfaces by delegating
 * to TextView, so callers can drive it through those interfaces alone.
 */
package se.galvilor.stoneridge.dds.android.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import se.galvilor.stoneridge.dds.android.view.IImageView;
import se.galvilor.stoneridge.dds.android.view.ITextView;
import se.galvilor.stoneridge.dds.android.view.IViewable;

public final class DDSTextView extends TextView implements ITextView, IViewable, IImageView {

    public DDSTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    public DDSTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public DDSTextView(final Context context) {
        super(context);
    }

    @Override
    public void setText(final String text) {
        super.setText(text);
    }

    @Override
    public void setVisible(final boolean isVisible) {
        // Hidden means INVISIBLE, so the view keeps its space in the layout.
        super.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void setImage(final Drawable image) {
        // The image goes in the left compound drawable at its intrinsic size; passing null removes
        // it.
        this.setCompoundDrawablesWithIntrinsicBounds(image, null, null, null);
    }
}
