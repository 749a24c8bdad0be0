// Stand-in for the OpenVPN service's binder interface: O7 stops the tunnel, d0 pauses (ignored).
package de.blinkt.openvpn.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

public interface d_2 {
    void O7(boolean replaceConnection) throws RemoteException;

    void d0(boolean pause) throws RemoteException;

    abstract class a_2 extends Binder implements d_2 {
        public static d_2 h0(IBinder binder) {
            return binder instanceof d_2 ? (d_2) binder : null;
        }
    }
}
