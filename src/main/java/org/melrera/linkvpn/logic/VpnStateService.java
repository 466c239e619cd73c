package org.melrera.linkvpn.logic;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;
import java.util.List;

import org.melrera.linkvpn.R;
import org.melrera.linkvpn.activity.MainActivity;
import org.melrera.linkvpn.activity.ReportActivity;
import org.melrera.linkvpn.activity.VpnDialogActivity;
import org.melrera.linkvpn.data.VpnProfile;
import org.melrera.linkvpn.logic.imc.ImcState;
import org.melrera.linkvpn.logic.imc.RemediationInstruction;

/**
 * Holds the VPN state that CharonVpnService reports and every screen binds to. Changes are stored
 * at once and announced to the listeners on the main thread. Once INIT_SHOW_NOTIFY has been
 * received, a notification follows the state; its actions open VpnDialogActivity.
 */
public class VpnStateService extends Service
{
    public static final String  INIT_SHOW_NOTIFY        = "INIT_SHOW_NOTIFY";
    private static final String NOTIFY_CHANNEL          = "vpn_state";
    private static final int    NOTIFY_ID               = 1;

    private final List<VpnStateListener>    mListeners              = new ArrayList<>();
    private final IBinder                   mBinder                 = new LocalBinder();
    private final Handler                   mHandler                = new Handler(Looper.getMainLooper());
    private volatile State                  mState                  = State.DISABLED;
    private volatile ErrorState             mError                  = ErrorState.NO_ERROR;
    private CharonVpnService                mVpnService;
    private volatile long                   mLastConnectionTime;
    private boolean                         mShowNotification;

    public enum State
    {
        DISABLED,
        CONNECTING,
        CONNECTED,
        DISCONNECTING,
        DISCONNECTING_SHOW_REPORT,
    }

    public enum ErrorState
    {
        NO_ERROR,
        AUTH_FAILED,
        PEER_AUTH_FAILED,
        LOOKUP_FAILED,
        UNREACHABLE,
        CERTIFICATE_UNAVAILABLE,
        GENERIC_ERROR,
        ACQUIRE_FAIL,
        VIP_EXPIRED,
        PURCHASE_REQUIRED,
        CHARON_START_ERROR,
        TCP_CONNECT_ERROR,
        JNI_LOADED_ERROR,
    }

    /**
     * Called on the main thread after each change of state or error.
     */
    public interface VpnStateListener
    {
        void stateChanged();
    }

    public class LocalBinder extends Binder
    {
        public VpnStateService getService()
        {
            return VpnStateService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && intent.getBooleanExtra(INIT_SHOW_NOTIFY, false))
        {
            mShowNotification = true;
            showNotification();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        if (mShowNotification)
        {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFY_ID);
        }
        super.onDestroy();
    }

    public void registerListener(VpnStateListener listener)
    {
        synchronized (mListeners)
        {
            if (!mListeners.contains(listener))
            {
                mListeners.add(listener);
            }
        }
    }

    public void unregisterListener(VpnStateListener listener)
    {
        synchronized (mListeners)
        {
            mListeners.remove(listener);
        }
    }

    public State getState()
    {
        return mState;
    }

    public ErrorState getErrorState()
    {
        return mError;
    }

    public void setLastConnectionTime(long time)
    {
        mLastConnectionTime = time;
    }

    /**
     * Asks the service that reported the state last; false before any report.
     */
    public boolean isUsingSmartRoute()
    {
        CharonVpnService vpnService = mVpnService;
        return vpnService != null && vpnService.isUsingSmartRoute();
    }

    /**
     * Drops a shown VIP_EXPIRED so the next update does not report it again. Listeners are not
     * told: the caller is the one that showed it.
     */
    public void clearVipExpiredState()
    {
        if (mError == ErrorState.VIP_EXPIRED)
        {
            mError = ErrorState.NO_ERROR;
        }
    }

    /**
     * CharonVpnService stops the connection. With no error shown it is the user's disconnect,
     * passing through DISCONNECTING_SHOW_REPORT; the one that follows a shown error keeps the error
     * until the next connect and opens no report.
     */
    public void disconnect()
    {
        Intent intent = new Intent(this, CharonVpnService.class);
        intent.putExtra(CharonVpnService.KEY_DISCONNECT_FROM_USER, mError == ErrorState.NO_ERROR);
        startService(intent);
    }

    /**
     * A new profile starts connecting: the error of the previous one is dropped.
     */
    public void startConnection(VpnProfile profile)
    {
        mError          = ErrorState.NO_ERROR;
        setState(State.CONNECTING, null);
    }

    /**
     * A user disconnect (DISCONNECTING_SHOW_REPORT) opens the report with the session's duration;
     * reaching CONNECTED from CONNECTING opens it as connected. CONNECTING starts a new attempt,
     * which drops the previous attempt's error.
     */
    public void setState(State state, CharonVpnService vpnService)
    {
        if (vpnService != null)
        {
            mVpnService = vpnService;
        }
        State previous  = mState;
        if (previous == state)
        {
            return;
        }
        mState          = state;
        if (state == State.CONNECTING)
        {
            mError      = ErrorState.NO_ERROR;
        }
        if (state == State.DISCONNECTING_SHOW_REPORT)
        {
            long duration = mLastConnectionTime > 0 ? System.currentTimeMillis() - mLastConnectionTime : 0;
            showReport(false, duration);
        } else if (state == State.CONNECTED && previous == State.CONNECTING)
        {
            showReport(true, 0);
        }
        notifyListeners();
    }

    public void setError(ErrorState error)
    {
        if (mError != error)
        {
            mError      = error;
            notifyListeners();
        }
    }

    /**
     * IMC results come only from charon's IKEv2 path, and no screen shows them: they are dropped.
     */
    public void setImcState(ImcState state)
    {
    }

    public void addRemediationInstruction(RemediationInstruction instruction)
    {
    }

    private void showReport(boolean connected, long duration)
    {
        Intent intent = new Intent(this, ReportActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("connected", connected);
        intent.putExtra("duration", duration);
        startActivity(intent);
    }

    private void notifyListeners()
    {
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                List<VpnStateListener> listeners;
                synchronized (mListeners)
                {
                    listeners = new ArrayList<>(mListeners);
                }
                for (VpnStateListener listener : listeners)
                {
                    listener.stateChanged();
                }
                if (mShowNotification)
                {
                    showNotification();
                }
            }
        });
    }

    /**
     * The button connects or disconnects (NOTIFY_ACTION_CONNECT_BTN), the second action reconnects
     * (NOTIFY_ACTION_CONNECT_ICON); a tap on the notification opens the main screen.
     */
    private void showNotification()
    {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            manager.createNotificationChannel(new NotificationChannel(NOTIFY_CHANNEL,
                    getString(R.string.notify_channel), NotificationManager.IMPORTANCE_LOW));
        }
        int text;
        switch (mState)
        {
            case CONNECTED:
                text = R.string.notify_connected;
                break;
            case CONNECTING:
                text = R.string.notify_connecting;
                break;
            case DISCONNECTING:
            case DISCONNECTING_SHOW_REPORT:
                text = R.string.notify_disconnecting;
                break;
            default:
                text = mError != ErrorState.NO_ERROR ? R.string.notify_error : R.string.notify_disconnected;
                break;
        }
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent content = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), flags);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFY_CHANNEL)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(text))
                .setContentIntent(content)
                .setOngoing(mState == State.CONNECTED)
                .setOnlyAlertOnce(true)
                .addAction(0, getString(mState == State.CONNECTED ? R.string.notify_action_disconnect : R.string.notify_action_connect),
                        dialogIntent(1, "NOTIFY_ACTION_CONNECT_BTN", flags))
                .addAction(0, getString(R.string.notify_action_reconnect),
                        dialogIntent(2, "NOTIFY_ACTION_CONNECT_ICON", flags));
        manager.notify(NOTIFY_ID, builder.build());
    }

    private PendingIntent dialogIntent(int requestCode, String action, int flags)
    {
        Intent intent = new Intent(this, VpnDialogActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("NOTIFY_ACTION_KEY", action);
        return PendingIntent.getActivity(this, requestCode, intent, flags);
    }
}
