/*
 * Immutable bundle of the four dependencies that every controller shares: context, domain model,
 * processing handler and UI command queue. The constructor rejects a null for any of them with
 * IllegalArgumentException, so the getters never return null.
 */
package se.galvilor.stoneridge.dds.android.controllers;

import android.content.Context;
import android.os.Handler;

import se.galvilor.stoneridge.dds.android.model.DomainModel;

public class ControllerParameters {

	private final Context context;
	private final DomainModel domainModel;
	private final Handler processingHandler;
	private final CommandsQueue uiCommandsQueue;
	
	public ControllerParameters(Context context, DomainModel model, Handler processingHandler, CommandsQueue uiCommandsQueue) {
		if(context == null) {
			throw new IllegalArgumentException("context cannot be null.");
		}
		if(model == null) {
			throw new IllegalArgumentException("domainModel cannot be null.");
		}
		if(processingHandler == null) {
			throw new IllegalArgumentException("processingHandler cannot be null.");
		}
		if(uiCommandsQueue == null) {
			throw new IllegalArgumentException("uiCommandsQueue cannot be null.");
		}
		
		this.context = context;
		this.domainModel = model;
		this.processingHandler = processingHandler;
		this.uiCommandsQueue = uiCommandsQueue;
	}
	
	public Context getContext() {
		return context;
	}
	
	public DomainModel getDomainModel() {
		return domainModel;
	}
	
	public Handler getProcessingHandler() {
		return processingHandler;
	}
	
	public CommandsQueue getUiCommandsQueue() {
		return uiCommandsQueue;
	}
}
