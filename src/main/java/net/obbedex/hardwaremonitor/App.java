/*
 * Runs once per process at application start, initializing app utilities, the ad manager, hardware
 * helpers and Flurry analytics in that order before any activity starts.
 */
package net.obbedex.hardwaremonitor;

import android.app.Application;

import com.flurry.android.FlurryAgent;

import net.obbedex.hardwaremonitor.utils.AdsMgr;
import net.obbedex.hardwaremonitor.utils.HwUtils;
import net.obbedex.hardwaremonitor.utils.Utils;

public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Utils.onAppCreated(this);
        AdsMgr.init(this);
        HwUtils.onAppCreated();
        FlurryAgent.init(this, "YOUR_FLURRY_API_KEY");
    }
}
