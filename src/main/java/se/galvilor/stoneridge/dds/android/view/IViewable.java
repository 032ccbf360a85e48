/*
 * Anything that can be shown or hidden on request.
 */
package se.galvilor.stoneridge.dds.android.view;

public interface IViewable {

    void setVisible(boolean visible);

}
