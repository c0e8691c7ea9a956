package core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import app.auth.AppComponent
import com.garvira.android.flux.actions.UIActions

/**
 * Registered for CONNECTIVITY_ACTION while the app is in the foreground: tells the store whether
 * the device is offline and whether it is on Wi-Fi.
 */
class ConnectivityReceiver : BroadcastReceiver(), AppComponent {
    override fun onReceive(context: Context, intent: Intent) {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val info = connectivityManager.activeNetworkInfo
        val isOffline = info?.isConnected != true
        store.dispatch(UIActions.SetConnectedOnWifi(isOffline, !isOffline && info?.type == ConnectivityManager.TYPE_WIFI))
    }
}
