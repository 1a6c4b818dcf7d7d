package de.bratano.prolern.plugin;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

import de.bratano.prolern.plugin.mindstormsev3plugin.R;

public class ProlernPluginService extends Service {
	
	NotificationManager mNM;
	
	MindstormsEV3Plugin plugin = null;
	
	/**
	 * Binds only when the last dotted segment of the action equals that of the interface name,
	 * e.g. action "x.IProlernPlugin". Other actions get null. One plugin instance is created
	 * lazily and shared by all binds.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		IBinder rc = null;
		String S1 = IProlernPlugin.class.getName();
		String S2 = intent.getAction();
		int p1=S1.lastIndexOf('.');
		int p2=S2.lastIndexOf('.');
		if((p1>0) && (p2>0)) {
			if(S1.substring(p1).equals(S2.substring(p2))) {
				if(plugin == null)
					plugin = new MindstormsEV3Plugin(this);
				rc = plugin;
			}
		}
		return rc;
	}
	
   /**
    * Keeps the service running after it has been started.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
	   return(START_STICKY);
   }
	
	@Override
	public void onCreate() {
	    // Das Objekt mit dem Notification Manager holen.
	    mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
	    Toast.makeText(this, "Mindstorms EV3 Plugin gestartet", Toast.LENGTH_SHORT).show();
	}
	
    @Override
    public void onDestroy() {
        // Notification Manager anweisen, die Notification zu beenden.
        // Wird nur erreicht, wenn der Dienst nicht mehr laeuft.
        mNM.cancel(R.string.app_name);
        
	    Toast.makeText(this, "Beende Mindstorms EV3 Plugin",
	    		       Toast.LENGTH_SHORT).show();
	    // Errors while closing the connection are ignored so the rest of shutdown is not cut off.
	    try{
	    	EV3Communication.stopConnection();
	    } catch(Exception exc) {
	    	/* ignorieren */
	    }
    }
	

}
