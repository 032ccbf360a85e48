/*
 * The base view contract, made up of a single clear method.
 */
package se.galvilor.stoneridge.dds.android.view;

public interface IView {

    void clear();

}
