/*
 * Keeps three rest-duration buttons (break, daily rest, weekly rest) and an options dialog in step
 * with the domain model. It observes the model and four of its activities (nearest break, nearest
 * daily rest, nearest weekly rest and the current one), and each change flag it receives triggers
 * an update method that reads the model and posts the view change through postUICommand. A click
 * marks one button as selected and posts a controller command that stores that rest type in the
 * model and in preferences, then notifies observers so the change flows back to the buttons. A
 * long click opens the dialog with that button's duration list; the chosen option is posted as a
 * duration command and then runs through the click path for the same button. The view setters swap
 * click listeners and refresh the new view at once, and dispose undoes all registrations.
 */
package se.galvilor.stoneridge.dds.android.controllers;

import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import se.galvilor.stoneridge.dds.android.Constants;
import se.galvilor.stoneridge.dds.android.Preferences;
import se.galvilor.stoneridge.dds.android.R;
import se.galvilor.stoneridge.dds.android.model.DDSActivity;
import se.galvilor.stoneridge.dds.android.model.DDSActivityType;
import se.galvilor.stoneridge.dds.android.model.DomainModel;
import se.galvilor.stoneridge.dds.android.model.IObserver;
import se.galvilor.stoneridge.dds.android.view.IOptionsSelectorDialog;
import se.galvilor.stoneridge.dds.android.view.IRestDurationButton;
import se.galvilor.stoneridge.dds.android.view.IView;

/**
 * Fully interactive controller for all non-drive related viable DDS activities.<br/>
 * Display:
 * <ul>
 *     <li>Remaining time for each activity available at the moment</li>
 *     <li>
 *         Allows selection of only that activity that's compatible with drivers current state.<br/>
 *         Allows selection of durations of all the rest time activities.
 *     </li>
 * </ul>
 */
public final class InteractiveBreakOverviewController extends Controller implements
        IObserver<DomainModel>, IRestDurationButton.ClickListener,
        IOptionsSelectorDialog.OnOptionSelectedListener {

    /**
     * Only the initial capacity of mDialogOptions; the list still grows if the model supplies more
     * durations.
     */
    private static final int EXPECTED_DIALOG_OPTIONS_COUNT = 2;

    /**
     * One list object reused for every dialog: it is cleared and refilled on each long click, then
     * handed to the dialog.
     */
    private final List<IOptionsSelectorDialog.Option> mDialogOptions =
            new ArrayList<>(EXPECTED_DIALOG_OPTIONS_COUNT);

    /**
     * The two full templates label dialog options, and the two short templates label the duration
     * shown on a button; all four are loaded once in the constructor.
     */
    private final String mMinutesStringTpl;
    private final String mHoursStringTpl;
    private final String mMinutesShortStringTpl;
    private final String mHoursShortStringTpl;

    /**
     * One observer is shared by all four activities, so it routes each update by comparing
     * references with what the model's getters return now. An activity object the getters no
     * longer return matches no branch and its update is dropped; if two getters return the same
     * object, only the first matching branch runs.
     */
    private final IObserver<DDSActivity> mActivitiesObserver = new IObserver<DDSActivity>() {
        @Override
        public void update(DDSActivity observable, int changeSet) {
            if (observable == mDomainModel.getNearestBreakActivity()) {
                InteractiveBreakOverviewController.this
                        .onNearestBreakActivityUpdate(changeSet);
            } else if (observable == mDomainModel.getNearestDailyRestActivity()) {
                InteractiveBreakOverviewController.this
                        .onNearestDailyRestActivityUpdate(changeSet);
            } else if (observable == mDomainModel.getNearestWeeklyRestActivity()) {
                InteractiveBreakOverviewController.this
                        .onNearestWeeklyRestActivityUpdate(changeSet);
            } else if (observable == mDomainModel.getCurrentDDSActivity()) {
                InteractiveBreakOverviewController.this
                        .onCurrentActivityUpdate(changeSet);
            }
        }
    };

    /**
     * Cached in the constructor so that dispose unregisters from the same model it registered
     * with.
     */
    private final DomainModel mDomainModel;

    private IRestDurationButton mBreakDurationButton;

    private IRestDurationButton mDailyRestDurationButton;

    private IRestDurationButton mWeeklyRestDurationButton;

    /**
     * Set by onLongClick and read by onOptionSelected to tell which rest type the picked duration
     * belongs to; it is not cleared afterwards.
     */
    private IRestDurationButton mDurationDialogTrigger;

    private IOptionsSelectorDialog mOptionsSelectorDialog;

    /**
     * Constructor.
     *
     * @param controllerParameters controller parameters.
     */
    public InteractiveBreakOverviewController(ControllerParameters controllerParameters) {
        super(controllerParameters);

        mDomainModel = getDomainModel();
        // Registers for model-level flags (availability, selected durations, selected rest type);
        // the four activity registrations below feed mActivitiesObserver instead.
        mDomainModel.registerObserver(this);
        mDomainModel.getNearestBreakActivity().registerObserver(mActivitiesObserver);
        mDomainModel.getNearestDailyRestActivity().registerObserver(mActivitiesObserver);
        mDomainModel.getNearestWeeklyRestActivity().registerObserver(mActivitiesObserver);
        mDomainModel.getCurrentDDSActivity().registerObserver(mActivitiesObserver);

        mMinutesStringTpl = getContext().getString(R.string.duration_in_minutes_full_tpl);
        mHoursStringTpl = getContext().getString(R.string.duration_in_hours_full_tpl);
        mMinutesShortStringTpl = getContext().getString(R.string.duration_in_minutes_short_tpl);
        mHoursShortStringTpl = getContext().getString(R.string.duration_in_hours_short_tpl);
    }

    /**
     * Sets view used to select duration of rest activities.
     *
     * @param dialog view to use.
     */
    public void setOptionsSelectorDialog(IOptionsSelectorDialog dialog) {
        // Detaches the previous dialog first so its selections stop reaching this controller.
        if (mOptionsSelectorDialog != null) {
            mOptionsSelectorDialog.setOnOptionSelectedListener(null);
        }

        mOptionsSelectorDialog = dialog;
        dialog.setOnOptionSelectedListener(this);
    }

    /**
     * Sets view used to display break time info.
     *
     * @param button view to use.
     */
    public void setBreakTimeButton(IRestDurationButton button) {
        // The old button must drop this listener, or its clicks would still select rest types
        // after it is replaced.
        if (mBreakDurationButton != null) {
            mBreakDurationButton.setClickListener(null);
        }
        // A null button is allowed; every later view update goes through a null-checked helper.
        if (button != null) {
            button.setClickListener(this);
        }
        mBreakDurationButton = button;

        // The new button may have missed earlier updates, so it is refreshed at once; the
        // visibility step runs last because it either refreshes the other three again and enables
        // the button, or disables and clears it.
        updateBreakSelectedDuration();
        updateBreakSelectedState();
        updateBreakTimeRemaining();
        updateBreakViewsVisibility();
    }

    /**
     * Sets view used to display daily rest duration info.
     *
     * @param button view to use.
     */
    public void setDailyRestTimeView(IRestDurationButton button) {
        if (mDailyRestDurationButton != null) {
            mDailyRestDurationButton.setClickListener(null);
        }
        if (button != null) {
            button.setClickListener(this);
        }

        mDailyRestDurationButton = button;

        updateDailyRestSelectedDuration();
        updateDailyRestSelectedState();
        updateDailyRestTimeRemaining();
        updateDailyRestViewsVisibility();
    }

    /**
     * Sets view used to display weekly rest duration info.
     *
     * @param button view to use.
     */
    public void setWeeklyRestTimeView(IRestDurationButton button) {
        if (mWeeklyRestDurationButton != null) {
            mWeeklyRestDurationButton.setClickListener(null);
        }
        if (button != null) {
            button.setClickListener(this);
        }

        mWeeklyRestDurationButton = button;

        updateWeeklyRestSelectedDuration();
        updateWeeklyRestSelectedState();
        updateWeeklyRestTimeRemaining();
        updateWeeklyRestViewsVisibility();
    }

    @Override
    public void onOptionSelected(
            IOptionsSelectorDialog source,
            IOptionsSelectorDialog.Option selectedOption) {

        // Captured now because the command runs later, when another long click may have changed
        // the field; the field itself is then passed to onClick below, so picking a duration also
        // makes that rest type the selected one, with the duration command posted first.
        final IRestDurationButton durationDialogTrigger = mDurationDialogTrigger;
        // The option value is always minutes, also for the hours dialog, which divides only for
        // the label.
        final int durationInMinutes = selectedOption.getValue();

        //
        // Setting selected duration in model.
        //
        postControllerCommand(new Runnable() {
            @Override
            public void run() {
                // Compared at run time with the current button fields; if a button was replaced or
                // disposed in between, no setter runs, but the preference below is still written.
                if (durationDialogTrigger == mBreakDurationButton) {
                    mDomainModel.setBreakDurationSelected(durationInMinutes);
                } else if (durationDialogTrigger == mDailyRestDurationButton) {
                    mDomainModel.setDailyRestDurationSelected(durationInMinutes);
                } else if (durationDialogTrigger == mWeeklyRestDurationButton) {
                    mDomainModel.setWeeklyRestDurationSelected(durationInMinutes);
                }

                // A single preference holds the duration whatever the rest type.
                Preferences.setUserSelectedRestDuration(
                        PreferenceManager.getDefaultSharedPreferences(getContext()),
                        durationInMinutes);

                // Notifying makes the model report CHANGE_FLAG_*_DURATION_SELECTED, which
                // refreshes the button label through onDomainModelUpdate.
                mDomainModel.notifyObservers();
            }
        });

        // Setting selected rest type.
        onClick(mDurationDialogTrigger);

    }

    @SuppressWarnings({"LawOfDemeter", "TooBroadScope"})
    @Override
    public void dispose() {
        // The base class is disposed first, then the registrations made in the constructor are
        // undone in the same order.
        super.dispose();

        mDomainModel.unregisterObserver(this);
        mDomainModel.getNearestBreakActivity().unregisterObserver(mActivitiesObserver);
        mDomainModel.getNearestDailyRestActivity().unregisterObserver(mActivitiesObserver);
        mDomainModel.getNearestWeeklyRestActivity().unregisterObserver(mActivitiesObserver);
        mDomainModel.getCurrentDDSActivity().unregisterObserver(mActivitiesObserver);

        if (mBreakDurationButton != null) {
            mBreakDurationButton.setClickListener(null);
        }
        if (mDailyRestDurationButton != null) {
            mDailyRestDurationButton.setClickListener(null);
        }
        if (mWeeklyRestDurationButton != null) {
            mWeeklyRestDurationButton.setClickListener(null);
        }
        if (mOptionsSelectorDialog != null) {
            mOptionsSelectorDialog.setOnOptionSelectedListener(null);
        }

        // Clearing the fields makes the safely* helpers skip these views if a late update arrives.
        mBreakDurationButton = null;
        mDailyRestDurationButton = null;
        mWeeklyRestDurationButton = null;
    }

    /**
     * The selected state is changed directly on all three buttons here, outside postUICommand, so
     * the click shows at once; the model update later reapplies the same state through posted
     * commands. All three buttons must be set before clicks arrive.
     */
    @Override
    public void onClick(final IRestDurationButton source) {
        // Deselecting all rest activity types.
        mBreakDurationButton.setSelected(false);
        mDailyRestDurationButton.setSelected(false);
        mWeeklyRestDurationButton.setSelected(false);

        // Setting highlighted activity as selected rest activity.
        source.setSelected(true);

        //
        // Setting selected rest type in model.
        //
        postControllerCommand(new Runnable() {
            @Override
            public void run() {
                // Identity is checked when the command runs, not at click time, so a button
                // swapped in the meantime matches nothing.
                if (source == mBreakDurationButton) {
                    mDomainModel.setRestTypeSelected(DDSActivityType.BREAK);
                } else if (source == mDailyRestDurationButton) {
                    mDomainModel.setRestTypeSelected(DDSActivityType.DAILY_REST);
                } else if (source == mWeeklyRestDurationButton) {
                    mDomainModel.setRestTypeSelected(DDSActivityType.WEEKLY_REST);
                } else {
                    // Thrown inside the posted command, so it surfaces wherever controller
                    // commands run rather than in the click handler.
                    throw new IllegalArgumentException();
                }

                // Stores the value read back from the model rather than the local type, so
                // preferences hold whatever the model kept.
                Preferences.setUserSelectedRestType(
                        PreferenceManager.getDefaultSharedPreferences(getContext()),
                        mDomainModel.getRestTypeSelected());

                mDomainModel.notifyObservers();
            }
        });
    }

    /**
     * Breaks are offered in minutes, while daily and weekly rests are offered in whole hours; an
     * unknown source still becomes the trigger but opens no dialog.
     */
    @Override
    public void onLongClick(IRestDurationButton source) {
        //
        // Getting dialog options and currently selected duration depending on the source button.
        // Displaying minutes or hours dialog depending on the rest type.
        //

        mDurationDialogTrigger = source;

        if (source == mBreakDurationButton) {
            displayMinutesDurationOptionsDialog(
                    mDomainModel.getBreakDurations(),
                    mDomainModel.getBreakDurationSelected());

        } else if (source == mDailyRestDurationButton) {
            displayHoursDurationOptionsDialog(
                    mDomainModel.getDailyRestDurations(),
                    mDomainModel.getDailyRestDurationSelected());

        } else if (source == mWeeklyRestDurationButton) {
            displayHoursDurationOptionsDialog(
                    mDomainModel.getWeeklyRestDurations(),
                    mDomainModel.getWeeklyRestDurationSelected());

        }
    }

    /**
     * The model passes itself as the source, so only the changeSet flags matter here.
     */
    @Override
    public void update(DomainModel observable, int changeSet) {
        onDomainModelUpdate(changeSet);
    }

    /**
     * Each flag is tested on its own, so one changeSet with several flags runs several updates; an
     * availability update also refreshes duration and selection, so a button can get repeated
     * posted commands in one pass.
     */
    private void onDomainModelUpdate(int changeSet) {
        // DDS activity availability and selected durations.
        if (ObserverUtility.changeSetContainsFlags(changeSet, DomainModel.CHANGE_FLAG_IS_BREAK_AVAILABLE)) {
            updateBreakViewsVisibility();
        }
        if (ObserverUtility.changeSetContainsFlags(changeSet, DomainModel.CHANGE_FLAG_BREAK_DURATION_SELECTED)) {
            updateBreakSelectedDuration();
        }

        if (ObserverUtility.changeSetContainsFlags(
                changeSet, DomainModel.CHANGE_FLAG_IS_DAILY_REST_AVAILABLE)) {

            updateDailyRestViewsVisibility();
        }
        if (ObserverUtility.changeSetContainsFlags(
                changeSet, DomainModel.CHANGE_FLAG_DAILY_REST_DURATION_SELECTED)) {
            updateDailyRestSelectedDuration();
        }

        if (ObserverUtility.changeSetContainsFlags(
                changeSet, DomainModel.CHANGE_FLAG_IS_WEEKLY_REST_AVAILABLE)) {
            updateWeeklyRestViewsVisibility();
        }
        if (ObserverUtility.changeSetContainsFlags(
                changeSet, DomainModel.CHANGE_FLAG_WEEKLY_REST_DURATION_SELECTED)) {
            updateWeeklyRestSelectedDuration();
        }

        // Selected rest type.
        if (ObserverUtility.changeSetContainsFlags(changeSet, DomainModel.CHANGE_FLAG_SELECTED_REST_TYPE)) {
            updateBreakSelectedState();
            updateDailyRestSelectedState();
            updateWeeklyRestSelectedState();
        }
    }

    /**
     * Time remaining is shown only while the break is available; when unavailable the view stays
     * as the visibility update cleared it.
     */
    private void onNearestBreakActivityUpdate(int changeSet) {
        if (ObserverUtility.changeSetContainsFlags(changeSet,
                DDSActivity.CHANGE_FLAG_TIME_REMAINING) && getDomainModel().isBreakAvailable()) {
            updateBreakTimeRemaining();
        }
    }

    private void onNearestDailyRestActivityUpdate(int changeSet) {
        if (ObserverUtility.changeSetContainsFlags(changeSet,
                DDSActivity.CHANGE_FLAG_TIME_REMAINING) && getDomainModel().isDailyRestAvailable()) {
            updateDailyRestTimeRemaining();
        }
    }

    private void onNearestWeeklyRestActivityUpdate(int changeSet) {
        if (ObserverUtility.changeSetContainsFlags(changeSet,
                DDSActivity.CHANGE_FLAG_TIME_REMAINING) && getDomainModel().isWeeklyRestAvailable()) {
            updateWeeklyRestTimeRemaining();
        }
    }

    /**
     * Only daily and weekly rest depend on the current activity type (they are disabled during
     * AVAILABLE_BREAK); the break button's enabled state depends only on availability.
     */
    private void onCurrentActivityUpdate(int changeSet) {
        if (ObserverUtility.changeSetContainsFlags(changeSet, DDSActivity.CHANGE_FLAG_ACTIVITY_TYPE)) {
            updateDailyRestViewsVisibility();
            updateWeeklyRestViewsVisibility();
        }
    }

    /**
     * Example: durations {15, 30, 45} and selected 30 give three options built from the minutes
     * template with 15, 30 and 45, and the second is preselected. With no match null is
     * preselected; with duplicate values the last match wins.
     */
    private void displayMinutesDurationOptionsDialog(int[] durations, int selectedDuration) {
        mDialogOptions.clear();

        IOptionsSelectorDialog.Option selectedOption = null;
        for (int duration : durations) {
            String optionName = String.format(mMinutesStringTpl, duration);
            IOptionsSelectorDialog.Option option = new IOptionsSelectorDialog.Option(
                    optionName, duration);
            mDialogOptions.add(option);

            if (selectedDuration == duration) {
                selectedOption = option;
            }
        }

        // Displaying dialog.
        IOptionsSelectorDialog localOptionsSelectorDialog = mOptionsSelectorDialog;
        // Read into a local once; without a dialog the option list is still rebuilt but nothing is
        // shown.
        if (localOptionsSelectorDialog != null) {
            localOptionsSelectorDialog.setOptions(mDialogOptions);
            localOptionsSelectorDialog.setSelectedOption(selectedOption);
            localOptionsSelectorDialog.show();
        }
    }

    /**
     * The label uses integer division but the option value keeps full minutes: 630 minutes shows
     * as 10 hours yet stores 630 when chosen, and a value under 60 shows as 0.
     */
    private void displayHoursDurationOptionsDialog(int[] durations, int selectedDuration) {
        mDialogOptions.clear();

        IOptionsSelectorDialog.Option selectedOption = null;
        for (int duration : durations) {
            String optionName = String.format(mHoursStringTpl, duration / Constants.MINUTES_IN_HOUR);
            IOptionsSelectorDialog.Option option = new IOptionsSelectorDialog.Option(
                    optionName, duration);
            mDialogOptions.add(option);

            if (selectedDuration == duration) {
                selectedOption = option;
            }
        }

        // Displaying dialog.
        IOptionsSelectorDialog localOptionsSelectorDialog = mOptionsSelectorDialog;
        if (localOptionsSelectorDialog != null) {
            localOptionsSelectorDialog.setOptions(mDialogOptions);
            localOptionsSelectorDialog.setSelectedOption(selectedOption);
            localOptionsSelectorDialog.show();
        }
    }

    /**
     * Available: refresh selection, duration and time, then enable. Unavailable: disable, then
     * clear, posted in that order.
     */
    private void updateBreakViewsVisibility() {
        if (mDomainModel.isBreakAvailable()) {
            updateBreakSelectedState();
            updateBreakSelectedDuration();
            updateBreakTimeRemaining();

            safelySetButtonEnabled(mBreakDurationButton, true);
        } else {
            safelySetButtonEnabled(mBreakDurationButton, false);
            safelyClearView(mBreakDurationButton);
        }
    }

    /**
     * Without model data the button is cleared rather than just deselected.
     */
    private void updateBreakSelectedState() {
        if (mDomainModel.isDataAvailable()) {
            boolean isBreakSelected = mDomainModel.getRestTypeSelected()
                    == DDSActivityType.BREAK;
            safelyUpdateButtonSelectedState(mBreakDurationButton, isBreakSelected);
        } else {
            safelyClearView(mBreakDurationButton);
        }
    }

    private void updateBreakSelectedDuration() {
        if (mDomainModel.isDataAvailable()) {
            // Updating duration of selected break.
            int selectedDurationMinutes = mDomainModel.getBreakDurationSelected();
            String selectedDurationString = String.format(
                    mMinutesShortStringTpl, selectedDurationMinutes);
            safelyUpdateButtonSelectedDuration(mBreakDurationButton, selectedDurationString);
        } else {
            safelyClearView(mBreakDurationButton);
        }
    }

    private void updateBreakTimeRemaining() {
        if (mDomainModel.isDataAvailable()) {
            // The number is passed to the button unchanged; any formatting happens in the button.
            final int timeRemaining = mDomainModel.getNearestBreakActivity().getTimeRemainingUntilEnd();
            safelyUpdateButtonTimeRemaining(mBreakDurationButton, timeRemaining);
        } else {
            safelyClearView(mBreakDurationButton);
        }
    }

    private void updateDailyRestViewsVisibility() {
        if (mDomainModel.isDailyRestAvailable()) {
            updateDailyRestSelectedState();
            updateDailyRestSelectedDuration();
            updateDailyRestTimeRemaining();

            // Even when daily rest is available, its button stays disabled while the current
            // activity is AVAILABLE_BREAK, so the driver cannot pick it then.
            if (mDomainModel.getCurrentDDSActivity().getDDSActivityType()
                    == DDSActivityType.AVAILABLE_BREAK) {
                safelySetButtonEnabled(mDailyRestDurationButton, false);
            } else {
                safelySetButtonEnabled(mDailyRestDurationButton, true);
            }
        } else {
            safelySetButtonEnabled(mDailyRestDurationButton, false);
            safelyClearView(mDailyRestDurationButton);
        }
    }

    private void updateDailyRestSelectedState() {
        if (mDomainModel.isDataAvailable()) {
            boolean isDailyRestSelected = mDomainModel.getRestTypeSelected()
                    == DDSActivityType.DAILY_REST;
            safelyUpdateButtonSelectedState(mDailyRestDurationButton, isDailyRestSelected);
        } else {
            safelyClearView(mDailyRestDurationButton);
        }
    }

    private void updateDailyRestSelectedDuration() {
        if (mDomainModel.isDataAvailable()) {
            // Updating duration of selected daily rest.
            int selectedDurationMinutes = mDomainModel.getDailyRestDurationSelected();
            // Integer division, e.g. 660 minutes gives 11 and 690 minutes also gives 11.
            int selectedDurationHours = selectedDurationMinutes / Constants.MINUTES_IN_HOUR;
            String selectedDurationString = String.format(
                    mHoursShortStringTpl, selectedDurationHours);
            safelyUpdateButtonSelectedDuration(mDailyRestDurationButton, selectedDurationString);
        } else {
            safelyClearView(mDailyRestDurationButton);
        }
    }

    private void updateDailyRestTimeRemaining() {
        if (mDomainModel.isDataAvailable()) {
            final int timeRemaining = mDomainModel.getNearestDailyRestActivity().getTimeRemainingUntilEnd();
            safelyUpdateButtonTimeRemaining(mDailyRestDurationButton, timeRemaining);
        } else {
            safelyClearView(mDailyRestDurationButton);
        }
    }

    /**
     * Follows the daily rest rules, including disabling the button during AVAILABLE_BREAK.
     */
    private void updateWeeklyRestViewsVisibility() {
        if (mDomainModel.isWeeklyRestAvailable()) {
            updateWeeklyRestSelectedState();
            updateWeeklyRestSelectedDuration();
            updateWeeklyRestTimeRemaining();

            if (mDomainModel.getCurrentDDSActivity().getDDSActivityType()
                    == DDSActivityType.AVAILABLE_BREAK) {
                safelySetButtonEnabled(mWeeklyRestDurationButton, false);
            } else {
                safelySetButtonEnabled(mWeeklyRestDurationButton, true);
            }
        } else {
            safelySetButtonEnabled(mWeeklyRestDurationButton, false);
            safelyClearView(mWeeklyRestDurationButton);
        }
    }

    private void updateWeeklyRestSelectedState() {
        if (mDomainModel.isDataAvailable()) {
            boolean isWeeklyRestSelected = mDomainModel.getRestTypeSelected()
                    == DDSActivityType.WEEKLY_REST;
            safelyUpdateButtonSelectedState(mWeeklyRestDurationButton, isWeeklyRestSelected);
        } else {
            safelyClearView(mWeeklyRestDurationButton);
        }
    }

    private void updateWeeklyRestSelectedDuration() {
        if (mDomainModel.isDataAvailable()) {
            // Updating duration of selected weekly rest.
            int selectedDurationMinutes = mDomainModel.getWeeklyRestDurationSelected();
            // For example, 2700 minutes gives 45; any leftover minutes are dropped from the label.
            int selectedDurationHours = selectedDurationMinutes / Constants.MINUTES_IN_HOUR;
            String selectedDurationString = String.format(
                    mHoursShortStringTpl, selectedDurationHours);
            safelyUpdateButtonSelectedDuration(mWeeklyRestDurationButton, selectedDurationString);
        } else {
            safelyClearView(mWeeklyRestDurationButton);
        }
    }

    private void updateWeeklyRestTimeRemaining() {
        if (mDomainModel.isDataAvailable()) {
            final int timeRemaining = mDomainModel.getNearestWeeklyRestActivity().getTimeRemainingUntilEnd();
            safelyUpdateButtonTimeRemaining(mWeeklyRestDurationButton, timeRemaining);
        } else {
            safelyClearView(mWeeklyRestDurationButton);
        }
    }

    /**
     * Like each safely* helper, it checks for null when the command is posted, and the runnable
     * keeps that button reference, so it acts on that button even if the field is replaced before
     * it runs.
     */
    private void safelyUpdateButtonSelectedState(final IRestDurationButton button, final boolean isSelected) {
        if (button != null) {
            postUICommand(new Runnable() {
                @Override
                public void run() {
                    button.setSelected(isSelected);
                }
            });
        }
    }

    private void safelyUpdateButtonSelectedDuration(final IRestDurationButton button, final String selectedDurationLabel) {
        if (button != null) {
            postUICommand(new Runnable() {
                @Override
                public void run() {
                    button.setSelectedDurationTypeLabel(selectedDurationLabel);
                }
            });
        }
    }

    private void safelyUpdateButtonTimeRemaining(final IRestDurationButton button, final int timeRemaining) {
        if (button != null) {
            postUICommand(new Runnable() {
                @Override
                public void run() {
                    button.update(timeRemaining);
                }
            });
        }
    }

    private void safelySetButtonEnabled(final IRestDurationButton button, final boolean isEnabled) {
        if (button != null) {
            postUICommand(new Runnable() {
                @Override
                public void run() {
                    button.setEnabled(isEnabled);
                }
            });
        }
    }

    /**
     * Takes any IView, so it serves all three buttons; clear is used whenever availability or
     * model data is missing.
     */
    private void safelyClearView(final IView view) {
        if (view != null) {
            postUICommand(new Runnable() {
                @Override
                public void run() {
                    view.clear();
                }
            });
        }
    }

}
