/*
 * Stops the Xray core in two steps chosen by mode. Mode 0 sends stopService and then posts a mode
 * 1 instance to the main looper, which invokes the ServiceStopHandler.
 */
package app.dorronex.xray;

import libXray.LibXray;

import org.json.JSONObject;

public final class ServiceStopper implements Runnable {
    public final ServiceStopHandler callback;
    public final int mode;

    public ServiceStopper(ServiceStopHandler callback, int mode) {
        this.mode = mode;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                ServiceStopHandler callback = this.callback;
                CoreServiceHolder.state = 0;
                try {
                    // The core's reply is ignored, and exceptions and linkage errors are
                    // swallowed.
                    JSONObject request = new JSONObject().put("apiVersion", 3).put("method", "stopService");
                    LibXray.invoke(request.toString());
                } catch (Exception | LinkageError e) {
                }
                // The completion is posted even when stopping failed, so the Flutter call always
                // receives success.
                CoreServiceHolder.mainHandler.post(new ServiceStopper(callback, 1));
                return;
            default:
                this.callback.invoke();
                return;
        }
    }
}
