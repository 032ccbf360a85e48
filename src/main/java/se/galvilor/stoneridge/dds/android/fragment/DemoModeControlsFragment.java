/*
 * Shows the demo controls layout and adds a demo-controls item to the action bar, wiring both to a
 * DemoControlsController. The controller reaches the menu item only through MenuItemAdapter.
 * setVisible stores a flag and rebuilds the options menu, and onCreateOptionsMenu adds the item
 * only while that flag is set. A tap on the item goes back through the adapter to whatever click
 * listener the controller registered.
 */
package se.galvilor.stoneridge.dds.android.fragment;

import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import se.galvilor.stoneridge.dds.android.R;
import se.galvilor.stoneridge.dds.android.controllers.ControllerParameters;
import se.galvilor.stoneridge.dds.android.controllers.DemoControlsController;
import se.galvilor.stoneridge.dds.android.view.IActionButton;
import se.galvilor.stoneridge.dds.android.view.IDemoControlsView;

/**
 * This fragment controls the demo mode.
 */
public class DemoModeControlsFragment extends FragmentBase<DemoControlsController> {

	/**
	 * Tag under which create adds the fragment, so it can be found again through the fragment
	 * manager.
	 */
	public static final String TAG = "DemoModeControlsFragment";
	
	/**
	 * Item ID matched in onOptionsItemSelected; it must not clash with other items in the same
	 * menu.
	 */
	private static final int MENU_ITEM_DEMO_CONTROLS = 172;
	
	public static void create(FragmentTransaction fragmentTransaction) {
		final DemoModeControlsFragment fragment = new DemoModeControlsFragment();
		// This only adds the fragment to the transaction; the caller still has to commit it.
		fragmentTransaction.add(R.id.dds_demo_controls_holder, fragment, TAG);
	}
	
	private MenuItemAdapter mActionButtonAdapter;
	/**
	 * Starts true, so the item shows until the controller hides it; the adapter writes this flag
	 * and onCreateOptionsMenu reads it.
	 */
	private boolean mMenuItemIsVisible = true;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // Without this call the framework does not call onCreateOptionsMenu or
	    // onOptionsItemSelected on this fragment.
	    setHasOptionsMenu(true);
    }

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		if (mMenuItemIsVisible) {
			final MenuItem menuItem = menu.add(Menu.NONE,
											   MENU_ITEM_DEMO_CONTROLS,
											   Menu.NONE,
											   R.string.menu_item_demo_controls)
										  .setIcon(R.drawable.ic_action_controls);
			MenuItemCompat.setShowAsAction(menuItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_ITEM_DEMO_CONTROLS:
			// Returning true marks the selection as handled; any other ID is passed to the
			// superclass.
			mActionButtonAdapter.onMenuItemClick();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
    protected int getLayoutResourceID() {
	    return R.layout.dds_fragment_demo_controls;
    }

	@Override
    protected DemoControlsController onCreateController(ControllerParameters controllerParameters) {
		return new DemoControlsController(controllerParameters);
    }

	@Override
    protected void onAttachController(View rootView) {
		final DemoControlsController controller = getController();
		// A new adapter is made on each attach and replaces the previous one, so clicks reach only
		// the listener registered on this instance.
		mActionButtonAdapter = new MenuItemAdapter();
		controller.setContolsActionButton(mActionButtonAdapter);
		controller.setDemoControlsView((IDemoControlsView) rootView.findViewById(R.id.dds_demo_controls));
	}

	@Override
    protected void onDetachController() {
		final DemoControlsController controller = getController();
		controller.setContolsActionButton(null);
		controller.setDemoControlsView(null);
	}
	
	/**
	 *  Adapter class for the actionbar menu that implements the 
	 * IActionButton interface. 
	 * 
	 */
	public final class MenuItemAdapter implements IActionButton {
		
		IActionButton.OnActionButtonClickListener mActionButtonClickListener;
		
		@Override
		public void setVisible(boolean visible) {
			mMenuItemIsVisible = visible;
			// Rebuilding the menu makes onCreateOptionsMenu run again, which adds or leaves out
			// the item according to the new flag.
			ActivityCompat.invalidateOptionsMenu(getActivity());
		}

		@Override
        public void setOnActionButtonClickListener(OnActionButtonClickListener listener) {
			mActionButtonClickListener = listener;
        }
		
		public void onMenuItemClick() {
			// A click that arrives before any listener is set is ignored.
			if (mActionButtonClickListener != null) {
				mActionButtonClickListener.onActionButtonClick(this);
			}
		}
	}

}
