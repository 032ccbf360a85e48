/*
 * Binds the break overview layout to a BreakOverviewController: FragmentBase takes the layout id
 * and the created controller, then onAttachController hands the controller widgets found by id.
 * Each widget is cast to one of the controller's view interfaces, so a layout element that does
 * not implement it fails with a ClassCastException. The rest-type choice runs through an inner
 * wrapper that keeps the option list and current selection, shows a SelectOptionDialogFragment,
 * and maps the clicked index back to an Option for the controller's listener. onDetachController
 * leaves the controller's references in place.
 */
package se.galvilor.stoneridge.dds.android.fragment;

import android.content.DialogInterface;
import android.view.View;

import java.util.Collections;
import java.util.List;

import se.galvilor.stoneridge.dds.android.R;
import se.galvilor.stoneridge.dds.android.controllers.BreakOverviewController;
import se.galvilor.stoneridge.dds.android.controllers.ControllerParameters;
import se.galvilor.stoneridge.dds.android.view.IDurationView;
import se.galvilor.stoneridge.dds.android.view.IOptionsSelectorDialog;
import se.galvilor.stoneridge.dds.android.view.IRestDurationButton;
import se.galvilor.stoneridge.dds.android.view.ITimeView;
import se.galvilor.stoneridge.dds.android.view.IViewSwitcher;
import se.galvilor.stoneridge.dds.android.view.IViewable;

public final class BreakOverviewFragment extends FragmentBase<BreakOverviewController>  {

    /**
     * One wrapper per fragment instance, so options and selection set by the controller persist
     * between dialog shows.
     */
    private final OptionsSelectorDialogWrapper dialogWrapper =
            new OptionsSelectorDialogWrapper();

    @Override
    protected int getLayoutResourceID() {
        return R.layout.dds_fragment_break_overview;
    }

    @Override
    protected BreakOverviewController onCreateController(
            ControllerParameters controllerParameters) {
        return new BreakOverviewController(controllerParameters);
    }

    @Override
    protected void onAttachController(View view) {
        BreakOverviewController breakOverviewController = getController();

        breakOverviewController.setOptionsSelectorDialog(dialogWrapper);
        breakOverviewController
                .setStaticInteractiveViewSwitcher(
                        (IViewSwitcher) view.findViewById(R.id.dds_static_interactive_switcher));
        breakOverviewController
                .setBreakDurationView((IDurationView) view.findViewById(R.id.dds_break_duration));
        breakOverviewController
                .setBreakTimeView((ITimeView) view.findViewById(R.id.dds_break_time));
        breakOverviewController.setDailyRestDurationView(
                (IDurationView) view.findViewById(R.id.dds_daily_rest_duration));
        breakOverviewController
                .setDailyRestTimeView((ITimeView) view.findViewById(R.id.dds_daily_rest_time));
        breakOverviewController.setWeeklyRestDurationView(
                (IDurationView) view.findViewById(R.id.dds_weekly_rest_duration));
        breakOverviewController
                .setWeeklyRestTimeView((ITimeView) view.findViewById(R.id.dds_weekly_rest_time));
        breakOverviewController
                .setWeeklyRestDateView((ITimeView) view.findViewById(R.id.dds_weekly_rest_date));
        // The weekly rest time wrapper is a plain View and needs ViewableWrapper, while the weekly
        // rest date widget is passed as both an ITimeView and an IViewable.
        breakOverviewController.setWeeklyRestTimeViewable(
                new ViewableWrapper(view.findViewById(R.id.dds_weekly_rest_time_wrapper)));
        breakOverviewController
                .setWeeklyRestDateViewable((IViewable) view.findViewById(R.id.dds_weekly_rest_date));
        breakOverviewController
                .setBreakTimeButton((IRestDurationButton) view.findViewById(R.id.dds_break_button));
        breakOverviewController
                .setDailyRestTimeButton((IRestDurationButton) view.findViewById(R.id.dds_daily_rest_button));
        breakOverviewController
                .setWeeklyRestTimeButton((IRestDurationButton) view.findViewById(R.id.dds_weekly_rest_button));
    }

    @Override
    protected void onDetachController() {

    }

    /**
     * Hidden maps to GONE rather than INVISIBLE, so the hidden view takes no layout space.
     */
    private static final class ViewableWrapper implements IViewable {

        private final View realView;

        public ViewableWrapper(View realView) {
            this.realView = realView;
        }

        @Override public void setVisible(boolean isVisible) {
            realView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    /** Wraps a {@link SelectOptionDialogFragment} and provides the
     * {@link IOptionsSelectorDialog} interface for it. */
    private class OptionsSelectorDialogWrapper implements IOptionsSelectorDialog, DialogInterface.OnClickListener {

        /**
         * Tag under which the dialog fragment is added to the fragment manager.
         */
        public static final String FRAGMENT_TAG = "SelectOptionDialogFragment";

        private OnOptionSelectedListener mOnOptionSelectedListener;
        private List<Option> mOptions;
        private Option mSelectedOption;

        /**
         * Titles are taken in list order so dialog index i matches mOptions.get(i) in onClick.
         */
        @Override
        public void show() {
            List<Option> options = getOptions();
            String[] listItems = new String[options.size()];

            int i = 0;
            int selectedItemIndex = 0;
            for (Option option : options) {
                listItems[i] = option.getTitle();
                // Matches by identity, so only an Option object from the same list is found; with
                // options A, B, C and B selected, index 1 is preselected, otherwise index 0.
                if (mSelectedOption == option) {
                    selectedItemIndex = i;
                }
                i++;
            }

            SelectOptionDialogFragment fragment = SelectOptionDialogFragment.newInstance(
                    listItems, getString(R.string.prompt_choose_type_of_rest),
                    selectedItemIndex);
            fragment.setOnClickListener(this);
            fragment.show(getFragmentManager(), FRAGMENT_TAG);
        }

        @Override
        public void setOptions(List<Option> listItems) {
            mOptions = listItems;
        }

        @Override
        public List<Option> getOptions() {
            // A null list reads as empty, so show then opens a dialog with no items.
            return mOptions == null ? Collections.<Option>emptyList() : mOptions;
        }

        @Override
        public void setSelectedOption(Option listItem) {
            mSelectedOption = listItem;
        }

        @Override
        public Option getSelectedOption() {
            return mSelectedOption;
        }

        @Override
        public void setOnOptionSelectedListener(OnOptionSelectedListener listener) {
            mOnOptionSelectedListener = listener;
        }

        /**
         * The which index maps to mOptions in the order show used; mSelectedOption is not changed
         * here, and the dialog is dismissed even when no listener is set.
         */
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (mOnOptionSelectedListener != null) {
                Option selectedOption = mOptions.get(which);
                mOnOptionSelectedListener.onOptionSelected(this, selectedOption);
            }
            dialog.dismiss();
        }

    }

}
