/*
 * Stand-in for the board's "SMARTBoardService" system service (a host): its messenger logs and
 * keeps the messages it is sent, such as 53, wake up.
 */
package android.os;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SMARTBoardService extends ISMARTBoardService.Stub {
    public final List<Integer> received = new CopyOnWriteArrayList<>();
    private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Log.i("SMARTBoardService", "message " + msg.what);
            received.add(msg.what);
        }
    });

    @Override
    public Messenger getMessenger() {
        return mMessenger;
    }
}
