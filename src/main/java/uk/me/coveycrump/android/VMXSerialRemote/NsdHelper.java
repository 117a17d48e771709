/*
 * Uses Android's NsdManager to find a "_telnet._tcp." network service whose name contains
 * mServiceName. The most recently resolved match is kept in mService for getChosenServiceInfo.
 * initializeNsd must run before discoverServices so the discovery listener exists. Found services
 * that match are resolved, a lost service clears mService if it is the chosen one, and
 * stopDiscovery stops the search and clears the choice.
 */
package uk.me.coveycrump.android.VMXSerialRemote;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

public class NsdHelper {
    Context mContext;

    NsdManager mNsdManager;
    NsdManager.ResolveListener mResolveListener;
    NsdManager.DiscoveryListener mDiscoveryListener;
    NsdManager.RegistrationListener mRegistrationListener;

    NsdServiceInfo mService;
    
    public static final String SERVICE_TYPE = "_telnet._tcp.";
    /**
     * Matched as a substring, so a service named "vmxproxy-2" also qualifies.
     */
    public String mServiceName = "vmxproxy";

    public static final String TAG = "NsdHelper";
    
	private static final boolean D = false;	


    public NsdHelper(Context context) {
        mContext = context;
        mNsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
    }

    public void initializeNsd() {
        initializeResolveListener();
        initializeDiscoveryListener();
    }

    public void initializeDiscoveryListener() {
        mDiscoveryListener = new NsdManager.DiscoveryListener() {

            @Override
            public void onDiscoveryStarted(String regType) {
            }

            @Override
            public void onServiceFound(NsdServiceInfo service) {
                // Discovery can report other services, so both the type and the name are checked
                // before resolving.
                if (service.getServiceType().equals(SERVICE_TYPE)
                        && service.getServiceName().contains(mServiceName)) {
                    // Each match gets a resolve listener of its own, as the platform takes a
                    // listener for one resolve at a time; the latest resolved service replaces any
                    // earlier one.
                    initializeResolveListener();
                    mNsdManager.resolveService(service, mResolveListener);
                }
            }

            @Override
            public void onServiceLost(NsdServiceInfo service) {
                // Clears the choice only when the service that disappeared is the one currently
                // chosen.
                if (mService != null && mService.getServiceName().equals(service.getServiceName())) {
                    mService = null;
                }
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
            }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
            }
        };
    }

    public void initializeResolveListener() {
        mResolveListener = new NsdManager.ResolveListener() {

            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
            }

            @Override
            public void onServiceResolved(NsdServiceInfo serviceInfo) {
                // The latest successful resolve replaces any earlier choice.
                mService = serviceInfo;
            }
        };
    }

    public void discoverServices() {
        mNsdManager.discoverServices(
                SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, mDiscoveryListener);
    }

    public void stopDiscovery() {
        mNsdManager.stopServiceDiscovery(mDiscoveryListener);
        // Clears the result so no stale service is returned after discovery stops.
        mService = null;
    }

    /**
     * Returns null until a matching service has been resolved, and again after it is lost or
     * discovery stops.
     */
    public NsdServiceInfo getChosenServiceInfo() {
        return mService;
    }

    public void tearDown() {
    }
}
