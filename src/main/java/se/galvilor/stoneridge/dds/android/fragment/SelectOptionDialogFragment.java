/*
 * Shows a single-choice list dialog. The title, options and preselected index travel in the
 * fragment arguments, so the framework keeps them across recreation. The click listener is held
 * only in a field set by the caller.
 */
package se.galvilor.stoneridge.dds.android.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class SelectOptionDialogFragment extends DialogFragment {
    private final static String ARG_TITLE = "ARG_TITLE";
    private final static String ARG_OPTIONS = "ARG_OPTIONS";
    private final static String ARG_SELECTED_INDEX = "ARG_SELECTED_INDEX";

    private DialogInterface.OnClickListener mOnClickListener;

    /**
     * Packs everything into a Bundle; for example, options {"A","B"} with index 1 preselect B, and
     * an index of -1 preselects nothing.
     */
    public static SelectOptionDialogFragment newInstance(String[] options, String title, int selectedOptionIndex) {
        SelectOptionDialogFragment self = new SelectOptionDialogFragment();

        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putStringArray(ARG_OPTIONS, options);
        args.putInt(ARG_SELECTED_INDEX, selectedOptionIndex);

        self.setArguments(args);

        return self;
    }

    /**
     * Must be called before the dialog is built, because onCreateDialog passes the field's current
     * value to the builder.
     */
    public void setOnClickListener(DialogInterface.OnClickListener listener) {
        mOnClickListener = listener;
    }

    @Override
    public synchronized Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reads the arguments written by newInstance, so an instance created any other way has no
        // arguments to read.
        int selectedItemIndex = getArguments().getInt(ARG_SELECTED_INDEX);
        String[] optionTitles = getArguments().getStringArray(ARG_OPTIONS);
        String title = getArguments().getString(ARG_TITLE);

        // Setup a dialog with a radio button choice with the specified options
        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setSingleChoiceItems(optionTitles, selectedItemIndex, mOnClickListener)
                .setCancelable(true)
                .create();
    }
}
