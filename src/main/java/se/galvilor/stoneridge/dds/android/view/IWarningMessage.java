/*
 * A showable warning whose text can be set and whose visibility can be queried.
 */
package se.galvilor.stoneridge.dds.android.view;

public interface IWarningMessage extends IViewable {

    void setWarningMessage(String message);

    boolean isVisible();

}
