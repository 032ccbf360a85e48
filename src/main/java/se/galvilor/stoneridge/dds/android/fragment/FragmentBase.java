/*
 * Gives each screen fragment one controller and ties it to the fragment lifecycle. onCreate builds
 * the controller from the application controller's domain model, processing handler and UI command
 * queue. onCreateView inflates the subclass layout once and keeps it. onActivityCreated hands that
 * view to onAttachController, and onDestroyView calls onDetachController before releasing it.
 * Pause and resume are forwarded to the controller, and onDestroy disposes of it.
 */
package se.galvilor.stoneridge.dds.android.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import se.galvilor.stoneridge.dds.android.controllers.Controller;
import se.galvilor.stoneridge.dds.android.controllers.ControllerParameters;
import se.galvilor.stoneridge.dds.android.controllers.DDSAppliationController;

public abstract class FragmentBase<T extends Controller> extends Fragment {

	private static final String LOG_TAG = "FragmentBase";
	
	private T mController;
	private View mFragmentView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    if(Log.isLoggable(LOG_TAG, Log.DEBUG))
	    	Log.d(LOG_TAG, "onCreate on thread " + Thread.currentThread().getName());
	    
	    final DDSAppliationController appController = DDSAppliationController.getInstance(getActivity());
	    final ControllerParameters parameters = new ControllerParameters(getActivity(),
	    		                                                         appController.getDomainModel(),
	    		                                                         appController.getProcessingHandler(),
	    		                                                         appController.getUICommandsQueue());
	    // The controller exists before any view does, so subclasses can call getController in
	    // onAttachController and in later callbacks.
	    mController = onCreateController(parameters);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		if(Log.isLoggable(LOG_TAG, Log.DEBUG))
			Log.d(LOG_TAG, "onCreateView");
		
		final View view;
		int layoutID = getLayoutResourceID();
		// A layout ID of 0 means there is no layout: the base Fragment's view is used and
		// mFragmentView stays null, so onAttachController receives null.
		if (layoutID == 0) {
			view = super.onCreateView(inflater, container, savedInstanceState);
		} else {
			// Reuses the kept view if onCreateView runs again before onDestroyView has cleared it.
			if(mFragmentView==null)
				mFragmentView = inflater.inflate(layoutID, container, false);
			view = mFragmentView;
		}
		
		return view;
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    
	    if(Log.isLoggable(LOG_TAG, Log.DEBUG))
	    	Log.d(LOG_TAG, "onActivityCreated");

	    // Runs after onCreateView, so mFragmentView is already set when the subclass has a layout.
	    onAttachController(mFragmentView);
    }
	
	@Override
    public void onDestroyView() {
	    super.onDestroyView();
	    
	    if(Log.isLoggable(LOG_TAG, Log.DEBUG))
	    	Log.d(LOG_TAG, "onDestroyView");

	    // Subclasses clear their view references here, before the kept view is released below.
	    onDetachController();
	    
	    if(mFragmentView!=null) {
	    	// Detaching the kept view from its container and clearing the field makes the next
	    	// onCreateView inflate a fresh view.
	    	ViewGroup parent = (ViewGroup)mFragmentView.getParent();
	    	parent.removeView(mFragmentView);
	    	mFragmentView = null;
	    }
    }
	
	@Override
	public void onPause() {
		super.onPause();
		
		if(Log.isLoggable(LOG_TAG, Log.DEBUG))
			Log.d(LOG_TAG, "onPause");
		
		mController.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		if(Log.isLoggable(LOG_TAG, Log.DEBUG))
			Log.d(LOG_TAG, "onResume");
		
		mController.onResume();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if(Log.isLoggable(LOG_TAG, Log.DEBUG))
			Log.d(LOG_TAG, "onDestroy");
		
		mController.dispose();
		// After onDestroy, getController returns null.
		mController = null;
	}

	protected T getController() {
		return mController;
	}
	
	/**
	 * Subclasses override this to supply a layout; the default of 0 selects the no-layout path in
	 * onCreateView.
	 */
	protected int getLayoutResourceID() {
		return 0;
	}

	protected abstract T onCreateController(ControllerParameters controllerParameters);

	protected abstract void onAttachController(View rootView);

	protected abstract void onDetachController();
	
}
