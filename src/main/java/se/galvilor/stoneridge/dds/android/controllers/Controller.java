/*
 * Base for controllers. It holds the shared parameters and keeps a list of sub-controllers that
 * get onPause, onResume and dispose in the order they were registered. It also offers helpers that
 * run a command on the processing thread or on the UI thread. Each helper runs the command inline
 * when the caller is already on the target thread and queues it otherwise, so code on that thread
 * sees the effect at once.
 */
package se.galvilor.stoneridge.dds.android.controllers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import se.galvilor.stoneridge.dds.android.model.DomainModel;

public abstract class Controller {
	
	/**
	 * Created on the first registerSubController call; it stays null while there are none, which
	 * the lifecycle loops check for.
	 */
	private List<Controller> mSubControllers;
	
	private final ControllerParameters mControllerParameters;

	public Controller(ControllerParameters controllerParameters) {
		if(controllerParameters == null) {
			throw new IllegalArgumentException("controllerParameters cannot be null.");
		}
		
		mControllerParameters = controllerParameters;
	}
	
	public DomainModel getDomainModel() {
		return mControllerParameters.getDomainModel();
	}
	
	public Context getContext() {
		return mControllerParameters.getContext();
	}
	
	public Handler getProcessingHandler() {
		return mControllerParameters.getProcessingHandler();
	}
	
	public CommandsQueue getUICommandsQueue() {
		return mControllerParameters.getUiCommandsQueue();
	}
	
	public void onPause() {
		if(mSubControllers != null) {
			for(Controller controller : mSubControllers) {
				controller.onPause();
			}
		}
	}
	
	public void onResume() {
		if(mSubControllers != null) {
			for(Controller controller : mSubControllers) {
				controller.onResume();
			}
		}
	}

	public void dispose() {
		if(mSubControllers != null) {
			for(Controller controller : mSubControllers) {
				controller.dispose();
			}
		}
	}
	
	// Protected

	protected boolean postControllerCommand(Runnable runnable) {
		Handler handler = mControllerParameters.getProcessingHandler();
		
		boolean result;
		
		// On the processing looper's thread the command runs before this returns; elsewhere the
		// result is what Handler.post returns, which is false when the message could not be
		// queued.
		if(Thread.currentThread() == handler.getLooper().getThread()) {
			runnable.run();
			result = true;
		}
		else {
			result = handler.post(runnable);
		}
		
		return result;
	}
	
	/**
	 * Unlike postControllerCommand, this always goes through the handler, even when called on its
	 * thread.
	 */
	protected boolean postControllerCommandDelayed(Runnable runnable, long delayMillies) {
		Handler handler = mControllerParameters.getProcessingHandler();
		return handler.postDelayed(runnable, delayMillies);
	}
	
	protected void postUICommand(Runnable runnable) {
		if(Thread.currentThread() == Looper.getMainLooper().getThread()) {
			runnable.run();
		}
		else {
			mControllerParameters.getUiCommandsQueue().enqueue(runnable);
		}
	}
	
	/**
	 * Returns its argument so a subclass can register a sub-controller and assign a final field in
	 * one expression.
	 */
	protected <T extends Controller> T registerSubController(T controller) {
		if (controller == null) {
            throw new NullPointerException();
        }
		
		if(mSubControllers == null) {
			mSubControllers = new ArrayList<Controller>();
		}
		
		mSubControllers.add(controller);
		
		return controller;
	}
}
