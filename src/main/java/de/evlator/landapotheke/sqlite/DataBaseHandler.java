/*
 * Runs database updates off the main thread by posting messages to a handler bound to a dedicated
 * `HandlerThread`. The public start methods only enqueue a message and return at once. The
 * background handler then calls the matching private method on the worker thread, and that method
 * delegates to the `ApoSQLiteHelper` singleton. Messages run one at a time in the order they were
 * posted, so a second request waits until the first update finishes. The foreground handler on the
 * main looper currently handles no messages.
 */
package de.evlator.landapotheke.sqlite;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import de.evlator.util.Log;

public class DataBaseHandler {

	/**
	 * Message codes shared by both handlers; only `LAST_CHANGES` and `BEGIN` are dispatched by the
	 * background handler.
	 */
	public static final int MSG_UPDATE_DATABASE_BEGIN = 1;
	public static final int MSG_UPDATE_DATABASE_SUCCESS = 2;
	public static final int MSG_UPDATE_DATABASE_FAILED = 3;
	public static final int MSG_UPDATE_DATABASE_LAST_CHANGES = 4;
	
    private DataBaseHandler.BackgroundHandler aBackgroundHandler;
    private DataBaseHandler.ForegroundHandler aForegroundHandler;
    private Context aContext;

	public DataBaseHandler(Context pContext) {
        HandlerThread aThread;
        Looper aSessionLooper;
 
        aThread = new HandlerThread("DataBaseHandler");
        aThread.start();
        
        // `getLooper()` blocks until the started thread has prepared its looper, and it returns
        // null if the thread is not alive.
        aSessionLooper = aThread.getLooper();
        
        if (aSessionLooper == null) {
            throw new RuntimeException("failed to create session handler");
        }
        
        // The background handler runs on the worker looper, so its `handleMessage` and the
        // database calls it triggers run off the UI thread.
        aBackgroundHandler = new BackgroundHandler(aSessionLooper, this);
        // Bound to the main looper so that, once it handles messages, results can be delivered on
        // the UI thread.
        aForegroundHandler = new ForegroundHandler(pContext.getMainLooper(), this);
        aContext = pContext;
    }
	
    /**
     * Safe to call from any thread; the work happens later on the worker thread.
     */
    public void startDataBaseUpdateLastChanges()
    {
    	Message.obtain(aBackgroundHandler, MSG_UPDATE_DATABASE_LAST_CHANGES).sendToTarget();
    }
    
    public void startDataBaseUpdateData()
    {
    	Message.obtain(aBackgroundHandler, MSG_UPDATE_DATABASE_BEGIN).sendToTarget();
    }
    
    /**
     * Called only from `BackgroundHandler`, so it runs on the worker thread.
     */
    private void handleDataBaseUpdateLastChanges(Message msg) {
    	Log.d(this, ".handleDataBaseUpdateLastChanges(...)");
    	
    	ApoSQLiteHelper.GetInstance().startDataBaseUpdateLastChanges();
    }
    
    private void handleDataBaseUpdateData(Message msg) {
    	Log.d(this, ".handleDataBaseUpdateData(...)");
    	
    	ApoSQLiteHelper.GetInstance().startDataBaseUpdateData();
        
    }

	// Handler
    
    private static class ForegroundHandler extends Handler
    {
        private DataBaseHandler aDataBaseHandler;
        
        ForegroundHandler(Looper pLooper, DataBaseHandler pDataBaseHandler)
        {
            super(pLooper);
            aDataBaseHandler = pDataBaseHandler;
        }
        
        @Override
		public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
            	default:
            		// nothing at the moment
            }
        }
    }
    
    /**
     * Static nested class holding an explicit back-reference, rather than an inner class, so it
     * reaches the outer instance only through `aDataBaseHandler`.
     */
    private static class BackgroundHandler extends Handler
    {
        private DataBaseHandler aDataBaseHandler;
        
        BackgroundHandler(Looper pLooper, DataBaseHandler pDataBaseHandler)
        {
            super(pLooper);
            aDataBaseHandler = pDataBaseHandler;
        }
        
        @Override
		public void handleMessage(Message msg)
        {
        	// Codes without a case are silently ignored.
        	switch (msg.what)
            {
        		case MSG_UPDATE_DATABASE_LAST_CHANGES:
        			aDataBaseHandler.handleDataBaseUpdateLastChanges(msg);
        			break;
        		case MSG_UPDATE_DATABASE_BEGIN:
        			aDataBaseHandler.handleDataBaseUpdateData(msg);
        			break;
                default:
                	// nothing at the moment
            }
        }
    }
}
