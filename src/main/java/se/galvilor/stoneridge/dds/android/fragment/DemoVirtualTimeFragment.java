/*
 * Shows the demo's virtual time as the action bar subtitle. The fragment has no layout of its own;
 * it only carries a DemoVirtualTimeController and gives it a TimeViewAdapter. The adapter formats
 * each time passed to update and writes it to the host activity's support action bar, and clear
 * removes the subtitle.
 */
package se.galvilor.stoneridge.dds.android.fragment;

import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;

import se.galvilor.stoneridge.dds.android.controllers.ControllerParameters;
import se.galvilor.stoneridge.dds.android.controllers.DemoVirtualTimeController;
import se.galvilor.stoneridge.dds.android.view.ITimeView;

public class DemoVirtualTimeFragment extends FragmentBase<DemoVirtualTimeController> {
	
	public static final String TAG = "DemoVirtualTimeFragment";
	
	public static void create(FragmentTransaction fragmentTransaction) {
		final DemoVirtualTimeFragment fragment = new DemoVirtualTimeFragment();
		// Added with a tag but no container ID, so the fragment takes no place in the view
		// hierarchy.
		fragmentTransaction.add(fragment, TAG);
	}

	@Override
    protected DemoVirtualTimeController onCreateController(ControllerParameters controllerParameters) {
	    return new DemoVirtualTimeController(controllerParameters);
    }

	@Override
    protected void onAttachController(View rootView) {
		final DemoVirtualTimeController controller = getController();
		controller.setTimeView(new TimeViewAdapter());
    }

	@Override
    protected void onDetachController() {
		getController().setTimeView(null);
    }
	
	/**
	 * The adapter that maps all functionality to the action bar.
	 *
	 */
	private final class TimeViewAdapter implements ITimeView {
		
		/**
		 * HH counts hours from 0 to 23, so midnight shows as 00:00.
		 */
		private static final String FORMAT = "MM/dd HH:mm";
		/**
		 * Uses the default locale and time zone; for example, 5 March at 14:07 is shown as "03/05
		 * 14:07".
		 */
		private final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(FORMAT);

		/**
		 * The cast requires the host to be an AppCompatActivity that has a support action bar.
		 */
		@Override
        public void update(Date time) {
			((AppCompatActivity)getActivity()).getSupportActionBar().setSubtitle(simpleDateFormat.format(time));
        }

		@Override
        public void clear() {
			((AppCompatActivity)getActivity()).getSupportActionBar().setSubtitle(null);
        }
		
	}

}
