/*
 * Picks which of two break-overview panels is shown, a static one or an interactive one, from the
 * type of the current activity, and hands every other view setter on to one of two
 * sub-controllers. The controller observes the current DDSActivity and picks the panel again when
 * its type or data-available flag changes, or when a new switcher is set. The switcher and its two
 * views are stored on the processing thread, while the switch itself is posted to the UI thread.
 * dispose unregisters the observer and drops the views, so later updates do nothing.
 */
package se.galvilor.stoneridge.dds.android.controllers;

import java.util.List;

import se.galvilor.stoneridge.dds.android.model.DDSActivity;
import se.galvilor.stoneridge.dds.android.model.DDSActivityType;
import se.galvilor.stoneridge.dds.android.model.IObserver;
import se.galvilor.stoneridge.dds.android.view.IDurationView;
import se.galvilor.stoneridge.dds.android.view.IOptionsSelectorDialog;
import se.galvilor.stoneridge.dds.android.view.IRestDurationButton;
import se.galvilor.stoneridge.dds.android.view.ITimeView;
import se.galvilor.stoneridge.dds.android.view.IView;
import se.galvilor.stoneridge.dds.android.view.IViewSwitcher;
import se.galvilor.stoneridge.dds.android.view.IViewable;

public final class BreakOverviewController extends Controller implements IObserver<DDSActivity> {

	private final StaticBreakOverviewController mStaticBreakOverviewController;
	private final InteractiveBreakOverviewController mInteractiveBreakOverviewController;

	/**
	 * Initialized after the super constructor has stored the parameters, which is why
	 * getDomainModel can be called in a field initializer; the same activity object is observed
	 * for the controller's whole lifetime.
	 */
	private final DDSActivity mCurrentActivity = getDomainModel().getCurrentDDSActivity();

	private IViewSwitcher mStaticInteractiveViewSwitcher;
	private IView mStaticView;
	private IView mInteractiveView;

	public BreakOverviewController(ControllerParameters controllerParameters) {
		super(controllerParameters);

		mCurrentActivity.registerObserver(this);

		// Both sub-controllers are registered so that pause, resume and dispose reach them through
		// the base class.
		mStaticBreakOverviewController = registerSubController(new StaticBreakOverviewController(controllerParameters));
		mInteractiveBreakOverviewController = registerSubController(new InteractiveBreakOverviewController(controllerParameters));
	}

	// Interactive view

	public void setOptionsSelectorDialog(IOptionsSelectorDialog optionsSelectorDialog) {
		// The interactive sub-controller takes the dialog and the three rest buttons; the static
		// one below takes the time, date, duration and visibility views.
		mInteractiveBreakOverviewController.setOptionsSelectorDialog(optionsSelectorDialog);
	}

	public void setBreakTimeButton(IRestDurationButton restTimeButton) {
		mInteractiveBreakOverviewController.setBreakTimeButton(restTimeButton);
	}

	public void setDailyRestTimeButton(IRestDurationButton restTimeButton) {
		mInteractiveBreakOverviewController.setDailyRestTimeView(restTimeButton);
	}

	public void setWeeklyRestTimeButton(IRestDurationButton restTimeButton) {
		mInteractiveBreakOverviewController.setWeeklyRestTimeView(restTimeButton);
	}

	// Static UI elements

	public void setBreakTimeView(ITimeView breakTimeView) {
		mStaticBreakOverviewController.setBreakTimeView(breakTimeView);
	}

	public void setDailyRestTimeView(ITimeView dailyRestTimeView) {
		mStaticBreakOverviewController.setDailyRestTimeView(dailyRestTimeView);
	}

	public void setWeeklyRestTimeView(ITimeView weeklyRestTimeView) {
		mStaticBreakOverviewController.setWeeklyRestTimeView(weeklyRestTimeView);
	}

	public void setWeeklyRestDateView(ITimeView weeklyRestDateView) {
		mStaticBreakOverviewController.setWeeklyRestDateView(weeklyRestDateView);
	}

	public void setWeeklyRestTimeViewable(IViewable weeklyRestVisibilityHandler) {
		mStaticBreakOverviewController.setWeeklyRestTimeViewable(weeklyRestVisibilityHandler);
	}

	public void setWeeklyRestDateViewable(IViewable weeklyRestDateVisibilityHandler) {
		mStaticBreakOverviewController.setWeeklyRestDateViewable(weeklyRestDateVisibilityHandler);
	}

	public void setBreakDurationView(IDurationView breakDurationView) {
		mStaticBreakOverviewController.setBreakDurationView(breakDurationView);
	}

	public void setDailyRestDurationView(IDurationView dailyRestDurationView) {
		mStaticBreakOverviewController.setDailyRestDurationView(dailyRestDurationView);
	}

	public void setWeeklyRestDurationView(IDurationView weeklyRestDurationView) {
		mStaticBreakOverviewController.setWeeklyRestDurationView(weeklyRestDurationView);
	}

	public void setStaticInteractiveViewSwitcher(final IViewSwitcher staticInteractiveViewSwitcher) {
		// Runs inline when already on the processing thread and is queued there otherwise, so the
		// three fields change on one thread.
		postControllerCommand(new Runnable() {

			@Override
			public void run() {
				if(staticInteractiveViewSwitcher != null) {
					List<IView> views = staticInteractiveViewSwitcher.getViews();
					// The switcher must hold at least two views, static first and interactive
					// second; a shorter list makes List.get throw.
					mStaticView = views.get(0);
					mInteractiveView = views.get(1);
				}
				else {
					mStaticView = null;
					mInteractiveView = null;
				}

				mStaticInteractiveViewSwitcher = staticInteractiveViewSwitcher;

				// Shows the panel matching the current activity at once rather than waiting for
				// the next activity change.
				updateViewSwitcher();
			}
		});
	}

	// Controller

	@Override
	public void dispose() {
		super.dispose();

		// Unregistering stops update calls, and the nulled switcher makes any later
		// updateViewSwitcher do nothing.
		mCurrentActivity.unregisterObserver(this);
		mStaticInteractiveViewSwitcher = null;
		mStaticView = null;
		mInteractiveView = null;
	}

	@Override
	public void update(DDSActivity observable, int changeSet) {
		// Only the activity type and data available flags pick the view again; others are ignored.
		if(ObserverUtility.changeSetContainsFlags(changeSet, DDSActivity.CHANGE_FLAG_ACTIVITY_TYPE)
				|| ObserverUtility.changeSetContainsFlags(changeSet, DDSActivity.CHANGE_FLAG_IS_DATA_AVAILABLE)) {
			updateViewSwitcher();
		}
	}

	// Private

	private void updateViewSwitcher() {
		// The switcher is read once into a local so the posted UI command acts on the one seen
		// here, even if the field is replaced or cleared before it runs.
		final IViewSwitcher switcher = mStaticInteractiveViewSwitcher;

		if(switcher != null) {
			final IView viewToDisplay;
			final DDSActivityType type = mCurrentActivity.getDDSActivityType();

			// Rest-like types such as DAILY_REST or AVAILABLE_BREAK show the interactive panel,
			// and any other type, such as DRIVE, shows the static one; a null type would make this
			// switch throw NullPointerException.
			switch(type) {
			case BREAK:
			case DAILY_REST:
			case WEEKLY_REST:
			case AVAILABLE_BREAK:
				viewToDisplay = mInteractiveView;
				break;
			default:
				viewToDisplay = mStaticView;
				break;
			}

			postUICommand(new Runnable() {

				@Override
				public void run() {
					switcher.switchView(viewToDisplay);
				}
			});
		}
	}

	@SuppressWarnings("unused")
	private void switchToStaticView() {
		final IViewSwitcher switcher = mStaticInteractiveViewSwitcher;

		if(switcher != null) {
			postUICommand(new Runnable() {

				@Override
				public void run() {
					switcher.switchView(mStaticView);
				}
			});
		}
	}
}
