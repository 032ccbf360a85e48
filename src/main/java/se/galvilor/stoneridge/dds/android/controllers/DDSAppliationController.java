package se.galvilor.stoneridge.dds.android.controllers;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import se.galvilor.stoneridge.dds.android.model.DDSDomainModel;
import se.galvilor.stoneridge.dds.android.model.DomainModel;

/**
 * The root controller of the DDS application
 */



public final class DDSAppliationController extends Controller implements DDSDomainModel.DomainModelListener {

    private static DDSAppliationController singleton;
    
    
    
    /**
     * Creates the controller on first use; later calls return the same instance until
     * disposeSingleton.
     */
    public static DDSAppliationController getInstance(Context context) {
        if (singleton == null) {
            initializeSingleton(context);
        }
        return singleton;
    }



    /**
     * Does nothing if the singleton already exists, so the processing thread and domain model are
     * created only once.
     */
    public static void initializeSingleton(Context context) {
        if (singleton == null) {
            // Let's create a handler that will process controller messages on a background thread
            HandlerThread handlerThread = new HandlerThread("Controller thread");
            handlerThread.start();
            Handler processingHandler = new Handler(handlerThread.getLooper());

            // Let's create the parameters for the controller
            final ControllerParameters parameters = new ControllerParameters(context,
                                                                             new DDSDomainModel(),
                                                                             processingHandler,
                                                                             new CommandsQueue(new Handler(Looper.getMainLooper())));

            // Let's allocate the singleton
            singleton = new DDSAppliationController(parameters);
        }
    }



    public static void disposeSingleton() {
        // Stops the background looper, so commands still queued on the processing handler will not
        // run.
        singleton.getProcessingHandler().getLooper().quit();
        singleton.dispose();
        // Cleared so the next getInstance builds a new controller with its own thread and domain
        // model.
        singleton = null;
    }



    /**
     * Create a new instance of the DDSAppliationController class
     * @param controllerParameters The parameters used to create the controller instance
     */
    private DDSAppliationController(ControllerParameters controllerParameters) {
        super(controllerParameters);
        ((DDSDomainModel)getDomainModel()).setDomainModelListener(this);
        
        // The data source controller shares these parameters, and so the same domain model and
        // handlers.
        DDSDataSourceController dataSourceController = new DDSDataSourceController(controllerParameters);
        registerSubController(dataSourceController);
    }

    @Override
    public void dispose() {
        super.dispose();

        // Clear listener
        ((DDSDomainModel)getDomainModel()).setDomainModelListener(null);
    }

    @Override
    public void onObserversNotified(DomainModel model) {
    }

}
