/*
 * Provides a Handler bound to the main Looper, so work posted to it runs on the main thread.
 */
package app.network;

import android.os.Handler;
import android.os.Looper;

public interface MainThreadProvider {
    final class HandlerBased implements MainThreadProvider {
        public final Handler handler = new Handler(Looper.getMainLooper());
    }
}
