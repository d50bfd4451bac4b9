// Stand-in for the headset link library (a device, not rebuilt here). It keeps the two handlers
// that the app registers; the device side (a run or a test playing a headset) posts its Messages
// to them. close() drops both, so nothing reaches the app after it.
package devin.com.linkmanager;

import android.content.Context;
import android.os.Handler;

public class LinkManager {
    private static final LinkManager INSTANCE = new LinkManager();

    private Context context;
    private Handler deviceFirst;
    private Handler deviceSecond;

    public static LinkManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context;
    }

    public void setConnectiDeviceFirst(Handler handler) {
        deviceFirst = handler;
    }

    public void setConnectiDeviceSecond(Handler handler) {
        deviceSecond = handler;
    }

    /** The handler the first headset's data goes to, or null when none is registered. */
    public Handler getDeviceFirst() {
        return context == null ? null : deviceFirst;
    }

    /** The handler the second headset's data goes to, or null when none is registered. */
    public Handler getDeviceSecond() {
        return context == null ? null : deviceSecond;
    }

    public void close() {
        context = null;
        deviceFirst = null;
        deviceSecond = null;
    }
}
