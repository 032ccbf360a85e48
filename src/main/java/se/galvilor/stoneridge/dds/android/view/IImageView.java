/*
 * A target for a drawable image that the caller sets.
 */
package se.galvilor.stoneridge.dds.android.view;

import android.graphics.drawable.Drawable;

public interface IImageView {

    void setImage(Drawable drawable);

}
