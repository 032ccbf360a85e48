/*
 * Shows the activity type of one DDS activity in a type view. The controller observes the activity
 * from construction until dispose. It refreshes the view when the activity type or data
 * availability changes, or when a new view is set, posting either the type or a clear to the UI.
 */
package se.galvilor.stoneridge.dds.android.controllers;

import se.galvilor.stoneridge.dds.android.model.DDSActivity;
import se.galvilor.stoneridge.dds.android.model.DDSActivityType;
import se.galvilor.stoneridge.dds.android.model.IObserver;
import se.galvilor.stoneridge.dds.android.view.IDDSActivityTypeView;

/**
 * Presents the type of a DDS activity in an activity type view.
 */

public class DDSActivityTypeController extends Controller implements IObserver<DDSActivity> {

    /**
     * The activity model presented by this controller.
     */
    private final DDSActivity mDdsActivity;

    /**
     * Written by the setView command and set to null by dispose; a null view turns every refresh
     * into a no-op.
     */
    private IDDSActivityTypeView mView;



    /**
     * Create a new instance of the DDSActivityTypeController class
     * @param parameters The parameters used to create the controller instance
     * @param ddsActivity The {@link se.galvilor.stoneridge.dds.android.model.DDSActivity} model for which this controller will present an activity.
     */
    public DDSActivityTypeController(final ControllerParameters parameters, final DDSActivity ddsActivity) {
        super(parameters);

        if (ddsActivity == null) {
            throw new IllegalArgumentException("ddsActivity cannot be null.");
        }

        mDdsActivity = ddsActivity;

        mDdsActivity.registerObserver(this);
    }

    @Override
    public void dispose() {
        super.dispose();

        mDdsActivity.unregisterObserver(this);

        mView = null;
    }

    @Override
    public void update(DDSActivity observable, int changeSet) {
        // Other flags, such as start or end time, leave the view untouched.
        if (ObserverUtility.changeSetContainsFlags(changeSet, DDSActivity.CHANGE_FLAG_ACTIVITY_TYPE) ||
            ObserverUtility.changeSetContainsFlags(changeSet, DDSActivity.CHANGE_FLAG_IS_DATA_AVAILABLE)) {
            safelyUpdateView();
        }
    }

    public void setView(final IDDSActivityTypeView view) {
        postControllerCommand(new Runnable() {
            @Override
            public void run() {
                mView = view;

                safelyUpdateView();
            }
        });
    }

    /**
     * Protected in a non-final class, so a subclass can change which type is shown;
     * safelyUpdateView reads the type only through this method.
     */
    protected DDSActivityType getCurrentActivityType() {
        return mDdsActivity.getDDSActivityType();
    }

    private void safelyUpdateView() {
        final IDDSActivityTypeView view = mView;
        if (view != null) {
            // Unlike DDSActivityDurationController, no activity type is excluded here, so
            // WAIT_FOR_UTC_WEEK is shown like any other type.
            if (mDdsActivity.isDataAvailable()) {
                // Read before posting, so the UI command shows the type seen at the availability
                // check.
                final DDSActivityType ddsActivityType = getCurrentActivityType();
                postUICommand(new Runnable() {
                    @Override
                    public void run() {
                        view.update(ddsActivityType);
                    }
                });
            }
            else {
                postUICommand(new Runnable() {
                    @Override
                    public void run() {
                        view.clear();
                    }
                });
            }
        }
    }
}
