/*
 * Shows an AlertDialog whose title and message string resource ids travel in the fragment's
 * arguments bundle, while the button labels come from setters or fall back to the platform OK and
 * Cancel strings. One caller-supplied click listener receives both button presses, and cancelling
 * the dialog is forwarded to that same listener. The listener and button titles are plain fields,
 * not arguments, so they must be set before onCreateDialog runs.
 */
package se.galvilor.stoneridge.dds.android.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class AlertDialogFragment extends DialogFragment {

    private static final String ARG_TITLE = "ARG_TITLE";
    private static final String ARG_MESSAGE = "ARG_MESSAGE";

    /**
     * Stores the ids in the arguments rather than in fields so onCreateDialog can read them back
     * from getArguments.
     */
    public static AlertDialogFragment newInstance(int title, int message) {
        AlertDialogFragment fragment = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE, title);
        args.putInt(ARG_MESSAGE, message);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reads onClickListener when a cancel happens, not when the dialog is built, so a listener set
     * after the dialog exists still receives cancels.
     */
    private final DialogInterface.OnCancelListener onCancelListener =
            new DialogInterface.OnCancelListener() {

                @Override public void onCancel(DialogInterface dialog) {
                    // Cancelling is reported as a click on the negative button
                    if (onClickListener != null) {
                        onClickListener.onClick(dialog, AlertDialog.BUTTON_NEGATIVE);
                    }
                }
            };
    /**
     * Null means button presses only close the dialog and cancels reach no listener.
     */
    private DialogInterface.OnClickListener onClickListener;

    /**
     * The fragment takes the dialog's cancel listener for itself, so cancelling reaches the
     * listener above through here.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        onCancelListener.onCancel(dialog);
    }

    public void setOnClickListener(DialogInterface.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    /**
     * Null selects the platform default label in onCreateDialog.
     */
    private String positiveButtonTitle;
    private String negativeButtonTitle;

    public String getPositiveButtonTitle() {
        return positiveButtonTitle;
    }

    public void setPositiveButtonTitle(String positiveButtonTitle) {
        this.positiveButtonTitle = positiveButtonTitle;
    }

    public String getNegativeButtonTitle() {
        return negativeButtonTitle;
    }

    public void setNegativeButtonTitle(String negativeButtonTitle) {
        this.negativeButtonTitle = negativeButtonTitle;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // With no setter call the positive label is the text of android.R.string.ok; the negative
        // label falls back to android.R.string.cancel in the same way.
        final String yesTitle;
        if (positiveButtonTitle == null) {
            yesTitle = getString(android.R.string.ok);
        } else {
            yesTitle = positiveButtonTitle;
        }

        final String noTitle;
        if (negativeButtonTitle == null) {
            noTitle = getString(android.R.string.cancel);
        } else {
            noTitle = negativeButtonTitle;
        }

        int title;
        int message;

        Bundle args = getArguments();
        // A missing key leaves the id as 0.
        if (args.containsKey(ARG_TITLE)) {
            title = args.getInt(ARG_TITLE);
        } else {
            title = 0;
        }

        if (args.containsKey(ARG_MESSAGE)) {
            message = args.getInt(ARG_MESSAGE);
        } else {
            message = 0;
        }

        // Both buttons share one listener, which tells them apart by the which argument
        // (BUTTON_POSITIVE or BUTTON_NEGATIVE); the buttons keep the listener held at this moment,
        // so a later setOnClickListener only changes cancel forwarding.
        return new AlertDialog.Builder(getActivity()).setTitle(title)
                                                     .setMessage(message)
                                                     .setPositiveButton(yesTitle, onClickListener)
                                                     .setNegativeButton(noTitle, onClickListener)
                                                     .setOnCancelListener(onCancelListener)
                                                     .create();
    }

}
