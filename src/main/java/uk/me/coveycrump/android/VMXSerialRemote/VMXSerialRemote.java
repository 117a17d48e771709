/*
 * Application subclass that creates the SharedResources singleton in onCreate, before any activity
 * starts, so getInstance returns an instance.
 */
package uk.me.coveycrump.android.VMXSerialRemote;

import android.app.Application;

public class VMXSerialRemote extends Application{

	public VMXSerialRemote() {
		super();
	}

	@Override
	public void onCreate() {
		super.onCreate();
        //Initialize the singleton
		initSingletons();
	}
	
	protected void initSingletons()
	{
       //initialize the singleton
       SharedResources.initInstance();
	}

}
