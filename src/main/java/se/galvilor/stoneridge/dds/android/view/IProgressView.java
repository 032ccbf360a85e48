/*
 * A clearable view that shows progress against a maximum the caller can set.
 */
package se.galvilor.stoneridge.dds.android.view;

public interface IProgressView extends IView {

    void setMax(int max);
    void setProgress(int progress);

}
