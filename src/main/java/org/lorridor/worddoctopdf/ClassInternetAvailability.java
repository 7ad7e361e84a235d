/*
 * Reports whether the active network is connected through ConnectivityManager; any connected
 * network type counts, not only Wi-Fi.
 */
package org.lorridor.worddoctopdf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

class ClassInternetAvailability {

    private Context actContext;

    ClassInternetAvailability(Context act) {
        actContext = act;
    }


    boolean haveNetworkConnection() {
        boolean haveConnectedWifi = false;
        ConnectivityManager cm = (ConnectivityManager) actContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns false when the connectivity service is unavailable, the same answer as having no
        // connection.
        if (cm == null){
            return false;
        }
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {// connected to the internet
            haveConnectedWifi = true;
        }

        return haveConnectedWifi;
    }


}
