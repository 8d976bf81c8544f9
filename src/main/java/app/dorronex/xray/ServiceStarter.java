/*
 * Runs one step of starting the Xray core; the constructor's argument order picks the step. Mode 0
 * sends a startService request with the given config, classifies any failure into an error kind,
 * and posts a mode 1 instance to the main thread. That mode 1 instance hands the kind, or null on
 * success, to the ServiceResultHandler.
 */
package app.dorronex.xray;

import java.util.Locale;

import libXray.LibXray;

import org.json.JSONObject;

public final class ServiceStarter implements Runnable {
    public final int mode;
    public final ServiceResultHandler callback;
    public final String config;

    /**
     * Config first builds the mode 0 worker; the second constructor, with callback first, builds
     * the mode 1 delivery step.
     */
    public ServiceStarter(String config, ServiceResultHandler callback) {
        this.mode = 0;
        this.config = config;
        this.callback = callback;
    }

    @Override
    public final void run() {
        String errorKind;
        switch (this.mode) {
            case 0:
                String config = this.config;
                ServiceResultHandler callback = this.callback;
                CoreServiceHolder.state = 0;
                try {
                    JSONObject payload = new JSONObject().put("xrayJson", config);
                    JSONObject request = new JSONObject().put("apiVersion", 3).put("method", "startService").put("payload", payload);
                    JSONObject response = new JSONObject(LibXray.invoke(request.toString()));
                    if (response.optBoolean("success")) {
                        errorKind = null;
                    } else {
                        String message = response.optString("error");
                        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(message, "optString(...)");
                        String normalized = message.toLowerCase(Locale.ROOT);
                        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(normalized, "toLowerCase(...)");
                        // "address already in use" is checked before the other words, so a message
                        // containing both maps to "port". Matching runs on the lowercased text, so
                        // "Address Already In Use" matches too.
                        if (!normalized.contains("address already in use")) {
                            if (normalized.contains("unknown") || normalized.contains("unsupported")) {
                                errorKind = "unsupported";
                            } else {
                                errorKind = "core";
                            }
                        } else {
                            errorKind = "port";
                        }
                    }
                } catch (Exception e) {
                    errorKind = "core";
                } catch (LinkageError e) {
                    errorKind = "unsupported";
                }
                // The result goes back through mainHandler, so the Flutter reply is made on the
                // main looper.
                CoreServiceHolder.mainHandler.post(new ServiceStarter(callback, errorKind));
                return;
            default:
                this.callback.invoke(this.config);
                return;
        }
    }

    public ServiceStarter(ServiceResultHandler callback, String config) {
        this.mode = 1;
        this.callback = callback;
        this.config = config;
    }
}
