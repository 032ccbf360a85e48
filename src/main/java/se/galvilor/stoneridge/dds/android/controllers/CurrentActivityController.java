/*
 * Drives the current-activity panel: the type, progress, remaining time or end time of the current
 * activity, the type and duration of the next one, a warning text and image once the current
 * activity has run out, and a ferry-mode section. Most display work is delegated to
 * sub-controllers bound to the current or the next DDSActivity. This class observes the current
 * activity to refresh the warning and observes the domain model to toggle the ferry content. Most
 * view setters store their views on the processing thread, and each visible change is posted to
 * the UI thread, where turning the duration switcher also turns the title switcher.
 */
package se.galvilor.stoneridge.dds.android.controllers;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import java.util.List;

import se.galvilor.stoneridge.dds.android.R;
import se.galvilor.stoneridge.dds.android.model.DDSActivity;
import se.galvilor.stoneridge.dds.android.model.DDSActivityType;
import se.galvilor.stoneridge.dds.android.model.DomainModel;
import se.galvilor.stoneridge.dds.android.model.IObserver;
import se.galvilor.stoneridge.dds.android.view.IDDSActivityTypeView;
import se.galvilor.stoneridge.dds.android.view.IDurationView;
import se.galvilor.stoneridge.dds.android.view.IImageView;
import se.galvilor.stoneridge.dds.android.view.IProgressView;
import se.galvilor.stoneridge.dds.android.view.ITextView;
import se.galvilor.stoneridge.dds.android.view.ITimeView;
import se.galvilor.stoneridge.dds.android.view.IView;
import se.galvilor.stoneridge.dds.android.view.IViewSwitcher;
import se.galvilor.stoneridge.dds.android.view.IViewable;

final public class CurrentActivityController extends Controller implements IObserver<DDSActivity> {

	// Nested types
	
	private static final class WorkInsteadOfDriveDDSActivityTypeController extends DDSActivityTypeController {
		
		public WorkInsteadOfDriveDDSActivityTypeController(ControllerParameters parameters, DDSActivity current) {
			super(parameters, current);
		}
	
		// Other work is presented as drive
		@Override
		protected DDSActivityType getCurrentActivityType() {
			// For example, OTHER_WORK comes back as DRIVE, and every other type passes through
			// unchanged.
			DDSActivityType type = super.getCurrentActivityType();
			
			if(type == DDSActivityType.OTHER_WORK) {
				type = DDSActivityType.DRIVE;
			}
			
			return type;
		}
	
	}
	
	// Members
	
	private final DDSActivityTypeController mNextActivityTypeController;
	/**
	 * The two next-activity controllers are bound to the domain model's next DDSActivity, and the
	 * others to the current one.
	 */
	private final DDSActivityDurationController mNextActivityDurationController;
	private final DDSActivityProgressController mCurrentActivityProgressController;
	private final WorkInsteadOfDriveDDSActivityTypeController mCurrentActivityTypeController;
	private final DDSActivityTimeRemainingUntilEndController mCurrentActivityTimeRemainingController;
	private final DDSActivityEndTimeController mCurrentActivityEndTimeController;

	private final FerryModeExtraInfoController mFerryModeExtraInfoController;
	
	/**
	 * Reacts only to the ferry mode flag of the domain model; other changes are ignored.
	 */
	private final IObserver<DomainModel> mDomainModelObserver = new IObserver<DomainModel>() {

		@Override
		public void update(DomainModel observable, int changeSet) {
			if(ObserverUtility.changeSetContainsFlags(changeSet, DomainModel.CHANGE_FLAG_FERRY_MODE)) {
				onFerryModeChanged(observable.inFerryMode());
			}
		}		
	};
	
	/**
	 * Shown one at a time by onFerryModeChanged: the ferry wrapper in ferry mode and the
	 * next-activity wrapper otherwise.
	 */
	private IViewable mFerryModeExtraWrapper;
	private IViewable mNextActivityWrapper;
	
	// UI elements
	
	private ITextView mCurrentActivityWarningView;
	private IViewSwitcher mCurrentActivityDurationSwitcherView;
	private IViewSwitcher mCurrentActivityTitleSwitcherView;
	
	private final DomainModel mDomainModel;

	private final DDSActivity mCurrentActivity;
	
	/**
	 * When the duration switcher changes view, moves the title switcher to the first of its views
	 * that is not shown, so with two titles the title flips in step with the duration/time view.
	 * Does nothing until a title switcher is set.
	 */
	private IViewSwitcher.OnViewSwitchedListener mOnCurrentActivityTimeDurationViewSwitchedListener = new IViewSwitcher.OnViewSwitchedListener() {

		@Override
		public void onViewSwitched(IView newView) {
			IViewSwitcher switcher = mCurrentActivityTitleSwitcherView;
			if(switcher != null) {
				List<IView> views = switcher.getViews();

				for (IView view : views) {
					if (view != switcher.getSwitchedView()) {
						switcher.switchView(view);
						break;
					}
				}
			}
		}
		
	};

	public CurrentActivityController(ControllerParameters controllerParameters) {
		super(controllerParameters);

		// Sub-controllers are registered in this order, which is the order in which they later
		// receive pause, resume and dispose.
		mFerryModeExtraInfoController = registerSubController(new FerryModeExtraInfoController(controllerParameters));
		mNextActivityDurationController = registerSubController(new DDSActivityDurationController(controllerParameters, getDomainModel().getNextDDSActivity()));
		mNextActivityTypeController = registerSubController(new DDSActivityTypeController(controllerParameters, getDomainModel().getNextDDSActivity()));
		mCurrentActivityTypeController = registerSubController(new WorkInsteadOfDriveDDSActivityTypeController(controllerParameters, getDomainModel().getCurrentDDSActivity()));
		mCurrentActivityProgressController = registerSubController(new DDSActivityProgressController(controllerParameters, getDomainModel().getCurrentDDSActivity()));
		mCurrentActivityTimeRemainingController = registerSubController(new DDSActivityTimeRemainingUntilEndController(controllerParameters, getDomainModel().getCurrentDDSActivity()));
		mCurrentActivityEndTimeController = registerSubController(new DDSActivityEndTimeController(controllerParameters, getDomainModel().getCurrentDDSActivity()));

		mDomainModel = getDomainModel();
		mDomainModel.registerObserver(mDomainModelObserver);
		mCurrentActivity = mDomainModel.getCurrentDDSActivity();
		mCurrentActivity.registerObserver(this);
	}

	public void setFerryExtraTitle(ITextView titleView) {
		mFerryModeExtraInfoController.setTitle(titleView);
	}
	
	public void setFerryExtraDurationView(IDurationView durationView) {
		mFerryModeExtraInfoController.setDurationView(durationView);
	}

	/**
	 * These two setters assign on the caller's thread without posting, and apply the current ferry
	 * state at once, so a view made anew (a turned screen) shows it before the next change.
	 */
	public void setFerryModeExtraWrapper(IViewable ferrySpecificContent) {
		mFerryModeExtraWrapper = ferrySpecificContent;
		onFerryModeChanged(getDomainModel().inFerryMode());
	}

	public void setNextActivityWrapper(IViewable nextActivityWrapper) {
		this.mNextActivityWrapper = nextActivityWrapper;
		onFerryModeChanged(getDomainModel().inFerryMode());
	}

	public void setCurrentActivityWarningView(final ITextView warningView) {
		// Runs on the processing thread, and the warning is refreshed right away so a newly set
		// view shows the current state.
		postControllerCommand(new Runnable() {

			@Override
			public void run() {
				mCurrentActivityWarningView = warningView;
				safelyUpdateWarningView();				
			}
		});
	}

	public void setCurrentActivityTitleSwitcher(final IViewSwitcher viewSwitcher) {
		postControllerCommand(new Runnable() {

			@Override
			public void run() {
				// Only stored here; the title switcher gets no listener of its own and is turned
				// by the duration switcher's listener.
				mCurrentActivityTitleSwitcherView = viewSwitcher;
			}
		});
	}

	// Controllers
	
	public void setNextActivityDurationView(IDurationView durationView) {
		mNextActivityDurationController.setView(durationView);
	}

	public void setNextActivityTypeView(IDDSActivityTypeView activityTypeView) {
		mNextActivityTypeController.setView(activityTypeView);
	}

	public void setCurrentActivityTypeView(IDDSActivityTypeView activityTypeView) {
		mCurrentActivityTypeController.setView(activityTypeView);
	}

	public void setCurrentActivityProgressView(IProgressView progressView) {
		mCurrentActivityProgressController.setView(progressView);
	}
	
	public void setCurrentActivityTimeDurationSwitcherView(final IViewSwitcher viewSwitcher) {
		postControllerCommand(new Runnable() {

			@Override
			public void run() {
				// The old switcher loses the listener so it no longer turns the title after being
				// replaced.
				IViewSwitcher oldView = mCurrentActivityDurationSwitcherView;
				if(oldView != null) {
					oldView.setOnViewSwitchedListener(null);
				}
				
				IDurationView durationView = null;
				ITimeView timeView = null;
				
				
				if(viewSwitcher != null) {
					List<IView> views = viewSwitcher.getViews();

					// The last IDurationView found feeds the remaining-time controller and the
					// last ITimeView feeds the end-time controller; a view that is both counts as
					// a duration view because of the else-if.
					for (IView view : views) {
						if (view instanceof IDurationView) {
							durationView = (IDurationView) view;
						} else if (view instanceof ITimeView) {
							timeView = (ITimeView) view;
						}
					}
					
					viewSwitcher.setOnViewSwitchedListener(mOnCurrentActivityTimeDurationViewSwitchedListener);
				}
				
				// With a null switcher, both sub-controllers get null views.
				mCurrentActivityDurationSwitcherView = viewSwitcher;
				mCurrentActivityTimeRemainingController.setView(durationView);
				mCurrentActivityEndTimeController.setView(timeView);
				
				// Refreshing here applies the visibility rule to the new switcher at once.
				safelyUpdateWarningView();
			}
		});
	}
	
	@Override
	public void dispose() {
		// Sub-controllers are disposed first through super, then both observers are removed and
		// the switchers lose their listeners.
		super.dispose();
		
		mCurrentActivity.unregisterObserver(this);
		getDomainModel().unregisterObserver(mDomainModelObserver);
		
		if(mCurrentActivityDurationSwitcherView != null) {
			mCurrentActivityDurationSwitcherView.setOnViewSwitchedListener(null);
			mCurrentActivityDurationSwitcherView = null;
		}
		
		if(mCurrentActivityTitleSwitcherView != null) {
			mCurrentActivityTitleSwitcherView.setOnViewSwitchedListener(null);
			mCurrentActivityTitleSwitcherView = null;
		}
	}

	@Override
	public void update(DDSActivity observable, int changeSet) {
		// Only the time remaining and data available flags refresh the warning and the duration switcher.
		if(ObserverUtility.changeSetContainsFlags(changeSet, DDSActivity.CHANGE_FLAG_TIME_REMAINING)
				|| ObserverUtility.changeSetContainsFlags(changeSet, DDSActivity.CHANGE_FLAG_IS_DATA_AVAILABLE)) {
			safelyUpdateWarningView();
		}
	}

	private void onFerryModeChanged(boolean inFerryMode) {
		// For example, inFerryMode true shows the ferry wrapper and hides the next-activity
		// wrapper, and false does the reverse. Each wrapper is read into a local so its posted
		// command uses the one seen now.
		final boolean visible = inFerryMode;
		
		final IViewable ferrySpecificContent = mFerryModeExtraWrapper;
		if(ferrySpecificContent != null) {
			postUICommand(new Runnable() {
				
				@Override
				public void run() {
					ferrySpecificContent.setVisible(visible);
				}
			});	
		}
		
		final IViewable regularContent = mNextActivityWrapper;
		if(regularContent != null) {
			postUICommand(new Runnable() {
				
				@Override
				public void run() {
					regularContent.setVisible(!visible);
				}
			});	
		}
	}
	
	private void safelyUpdateWarningView() {
		final ITextView warningView = mCurrentActivityWarningView;
		if(warningView != null) {
			postUICommand(new Runnable() {

				@Override
				public void run() {
					// The type and the remaining time are read when the UI command runs, not when
					// it is posted.
					String warningMessage = getWarningMessage();
					// Visible only when no time remains and the type has a message: a BREAK at 0
					// remaining shows the BREAK message, while the same BREAK at 120 hides it; a
					// type with no message gives null, which TextUtils.isEmpty treats as empty.
					boolean warningVisible = (mCurrentActivity.getTimeRemainingUntilEnd() <= 0 && !TextUtils.isEmpty(warningMessage));

					// Text is set only when the warning is shown, so a hidden view keeps its
					// previous text.
					if(warningVisible) {
						warningView.setText(warningMessage);
					}

					// Visibility and image are applied only if the view also implements those
					// interfaces.
					if(warningView instanceof IViewable) {
						((IViewable) warningView).setVisible(warningVisible);
					}

					if(warningView instanceof IImageView) {
						((IImageView) warningView).setImage(getWarningImage());
					}
				}
			});
		}

		final IViewSwitcher durationSwitcher = mCurrentActivityDurationSwitcherView;
		if(durationSwitcher != null && durationSwitcher instanceof IViewable) {
			postUICommand(new Runnable() {

				@Override
				public void run() {
					// The switcher hides whenever no time remains, whatever the message, so a type
					// without a message at 0 remaining hides both the warning and the switcher.
					boolean warningVisible = (mCurrentActivity.getTimeRemainingUntilEnd() <= 0);
					((IViewable) durationSwitcher).setVisible(!warningVisible);
				}
			});
		}
	}

	/**
	 * Loaded lazily on first use by getWarningImage, which runs inside a UI command, and then
	 * reused on every refresh.
	 */
	private Drawable mWarningCheckImage;
	private Drawable mWarningExclamationImage;

	/**
	 * Rest types, drive types, OTHER_WORK and the ferry work types each map to a different string
	 * resource, and FERRY_REST is grouped with the rest types. Any type not listed gives null,
	 * which hides the warning.
	 */
	private String getWarningMessage() {
		String message = null;

		switch (mCurrentActivity.getDDSActivityType()) {
		case BREAK:
		case DAILY_REST:
		case WEEKLY_REST:
		case AVAILABLE_BREAK:
		case FERRY_REST:
			message = getContext().getResources().getString(R.string.dds_warning_ready_to_drive);
			break;
		case DRIVE:
		case AVAILABLE_OTHER_WORK:
			message = getContext().getResources().getString(R.string.dds_warning_drivetime_limit_exceeded);
			break;
		case OTHER_WORK:
			message = getContext().getResources().getString(R.string.wtd_warning_worktime_limit_exceeded);
			break;
		case FERRY_WORK:
		case FERRY_DRIVE:
			message = getContext().getResources().getString(R.string.dds_warning_iterruption_limit_exceeded);
			break;
		default:
			break;
		}

		return message;
	}

	/**
	 * Rest types get the check image, the drive and work types get the exclamation image, and any
	 * other type gets null.
	 */
	private Drawable getWarningImage() {
		Drawable warningImage = null;

		switch (mCurrentActivity.getDDSActivityType()) {
		case BREAK:
		case DAILY_REST:
		case WEEKLY_REST:
		case AVAILABLE_BREAK:
		case FERRY_REST:
			if (mWarningCheckImage == null) {
				mWarningCheckImage = getContext().getResources().getDrawable(R.drawable.ic_warning_check_large);
			}
			warningImage = mWarningCheckImage;
			break;
		case DRIVE:
		case AVAILABLE_OTHER_WORK:
		case OTHER_WORK:
		case FERRY_WORK:
		case FERRY_DRIVE:
			if (mWarningExclamationImage == null) {
				mWarningExclamationImage = getContext().getResources().getDrawable(R.drawable.ic_warning_exclamation_large);
			}
			warningImage = mWarningExclamationImage;
			break;
		default:
			break;
		}

		return warningImage;
	}
}
