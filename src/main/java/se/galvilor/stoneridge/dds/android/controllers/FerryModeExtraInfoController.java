/*
 * Shows a title and a countdown for the current activity when it is one of the ferry types.
 * FERRY_REST and FERRY_AVAILABLE show the ferry interruption remaining under the interruption
 * title. FERRY_WORK and FERRY_DRIVE show the ferry rest remaining under the rest countdown title.
 * The controller observes both the domain model, for countdown values, and the current DDSActivity
 * captured at construction, for type changes. For any other type the countdown keeps its last
 * value and the title is set to null.
 */
package se.galvilor.stoneridge.dds.android.controllers;

import se.galvilor.stoneridge.dds.android.R;
import se.galvilor.stoneridge.dds.android.model.DDSActivity;
import se.galvilor.stoneridge.dds.android.model.DDSActivityType;
import se.galvilor.stoneridge.dds.android.model.DomainModel;
import se.galvilor.stoneridge.dds.android.model.IObserver;
import se.galvilor.stoneridge.dds.android.view.IDurationView;
import se.galvilor.stoneridge.dds.android.view.ITextView;

public class FerryModeExtraInfoController extends Controller implements IObserver<DomainModel> {

    private ITextView mTitle;
    private IDurationView mDurationView;
    /**
     * Captured once in the constructor. This same object is observed and later unregistered in
     * dispose, so every type lookup here reads it.
     */
    private DDSActivity mCurrentDdsActivity;
    private final IObserver<DDSActivity> mCurrentActivityObserver = new IObserver<DDSActivity>() {
        @Override
        public void update(DDSActivity observable, int changeSet) {
            // A type change refreshes the title, then picks the countdown that matches the
            // activity's new type.
            if (IObserver.ObserverUtility.changeSetContainsFlags(changeSet, DDSActivity.CHANGE_FLAG_ACTIVITY_TYPE)) {
                safelyUpdateTitleView();
            }

            if (IObserver.ObserverUtility.changeSetContainsFlags(changeSet, DDSActivity.CHANGE_FLAG_ACTIVITY_TYPE)) {
                // Other activity types fall through, and the duration view keeps whatever it
                // showed last.
                if (mCurrentDdsActivity.getDDSActivityType() == DDSActivityType.FERRY_REST
                        || mCurrentDdsActivity.getDDSActivityType() == DDSActivityType.FERRY_AVAILABLE) {
                    safelyUpdateIterruptionTimeLeft();
                } else if (mCurrentDdsActivity.getDDSActivityType() == DDSActivityType.FERRY_WORK
                        || mCurrentDdsActivity.getDDSActivityType() == DDSActivityType.FERRY_DRIVE) {
                    safelyUpdateRestCountdown();
                }
            }
        }
    };

    public FerryModeExtraInfoController(ControllerParameters controllerParameters) {
        super(controllerParameters);

        // Fetched before any registration, because the observers below read its type.
        mCurrentDdsActivity = getDomainModel().getCurrentDDSActivity();

        getDomainModel().registerObserver(this);
        // Type changes come only through this observer; the domain model flags carry just the
        // countdown values.
        mCurrentDdsActivity.registerObserver(mCurrentActivityObserver);
    }

    public void setTitle(final ITextView title) {
        postControllerCommand(new Runnable() {
            @Override
            public void run() {
                mTitle = title;
                // Setting the title pushes the text for the current type at once.
                safelyUpdateTitleView();
            }
        });
    }

    public void setDurationView(final IDurationView durationView) {
        postControllerCommand(new Runnable() {
            @Override
            public void run() {
                mDurationView = durationView;
                // Setting the view pushes the countdown for the current type at once.
                safelyUpdateDurationView();
            }
        });
    }

    @Override
    public void dispose() {
        super.dispose();

        getDomainModel().unregisterObserver(this);
        // The same captured activity is unregistered that was registered, so the pairing holds
        // even if the model's current activity has changed since.
        mCurrentDdsActivity.unregisterObserver(mCurrentActivityObserver);

        mTitle = null;
        mDurationView = null;
    }

    @Override
    public void update(DomainModel observable, int changeSet) {
        // In a ferry rest or available context, send the new interruption time countdown; in a ferry work or
        // drive context, send the new rest time countdown.
        if (IObserver.ObserverUtility.changeSetContainsFlags(changeSet, DomainModel.CHANGE_FLAG_FERRY_INTERRUPTION_REMAINING)
                && (mCurrentDdsActivity.getDDSActivityType() == DDSActivityType.FERRY_REST
                || mCurrentDdsActivity.getDDSActivityType() == DDSActivityType.FERRY_AVAILABLE)) {
            safelyUpdateIterruptionTimeLeft();
        } else if (IObserver.ObserverUtility.changeSetContainsFlags(changeSet, DomainModel.CHANGE_FLAG_FERRY_REST_REMAINING)
                && (mCurrentDdsActivity.getDDSActivityType() == DDSActivityType.FERRY_WORK
                || mCurrentDdsActivity.getDDSActivityType() == DDSActivityType.FERRY_DRIVE)) {
            // The ferry rest flag acts only during ferry work or drive; the two type groups never
            // overlap, so at most one branch runs.
            safelyUpdateRestCountdown();
        }
    }

    private void safelyUpdateRestCountdown() {
        final IDurationView durationView = mDurationView;

        if (durationView != null) {
            // Read before posting, so the UI shows the value at refresh time, not when the task
            // runs.
            final int ferryRestRemaining = getDomainModel().getFerryRestRemaining();

            postUICommand(new Runnable() {
                @Override
                public void run() {
                    durationView.update(ferryRestRemaining);
                }
            });
        }
    }

    private void safelyUpdateIterruptionTimeLeft() {
        final IDurationView durationView = mDurationView;

        if (durationView != null) {
            // Same pattern as the rest countdown, but it reads the interruption value for the rest
            // and available types.
            final int interruptionRemaining = getDomainModel().getFerryInterruptionRemaining();

            postUICommand(new Runnable() {
                @Override
                public void run() {
                    durationView.update(interruptionRemaining);
                }
            });
        }
    }

    private void safelyUpdateDurationView() {
        // The same type split as the activity observer uses, applied when the view is first set.
        final DDSActivityType ddsActivityType = mCurrentDdsActivity.getDDSActivityType();
        if (ddsActivityType == DDSActivityType.FERRY_REST || ddsActivityType == DDSActivityType.FERRY_AVAILABLE) {
            safelyUpdateIterruptionTimeLeft();
        } else if (ddsActivityType == DDSActivityType.FERRY_WORK || ddsActivityType == DDSActivityType.FERRY_DRIVE) {
            safelyUpdateRestCountdown();
        }
    }

    private void safelyUpdateTitleView() {
        final ITextView titleView = mTitle;

        if (titleView != null) {
            DDSActivityType ddsActivityType = mCurrentDdsActivity.getDDSActivityType();
            // Stays null for non-ferry types, so the view is given null text.
            String title = null;

            if (ddsActivityType == DDSActivityType.FERRY_WORK || ddsActivityType == DDSActivityType.FERRY_DRIVE) {
                title = getContext().getString(R.string.current_activity_rest_countdown);
            } else if (ddsActivityType == DDSActivityType.FERRY_AVAILABLE
                    || ddsActivityType == DDSActivityType.FERRY_REST) {
                title = getContext().getString(R.string.interruption_time_left);
            }

            // Copied into a final local because title is reassigned above and the anonymous
            // Runnable can only capture a final variable.
            final String s = title;
            postUICommand(new Runnable() {
                @Override
                public void run() {
                    titleView.setText(s);
                }
            });
        }
    }
}
