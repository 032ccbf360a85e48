/*
 * Anything whose displayed text can be replaced with a string.
 */
package se.galvilor.stoneridge.dds.android.view;

public interface ITextView {

    void setText(String text);

}
