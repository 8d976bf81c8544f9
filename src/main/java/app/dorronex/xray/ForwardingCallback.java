package app.dorronex.xray;

/**
 * kind 0: target is a profile string, and error and notImplemented both store it in
 * TunnelController.currentProfile while success does nothing. Any other kind: target is a
 * kotlin.jvm.functions.Function0, invoked from error and notImplemented, and from success
 * depending on the Boolean.TRUE check.
 */
public final class ForwardingCallback implements io.flutter.plugin.common.MethodChannel.Result {
    public final int kind;
    public final Object target;

    public ForwardingCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void error(String code, String message, Object details) {
        int kind = this.kind;
        // code must be non-null for either kind.
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(code, "code");
        switch (kind) {
            case 0: {
                kotlin.text.Regex holder = TunnelController.holder;
                TunnelController.currentProfile = (String) this.target;
                return;
            }
            default:
                ((kotlin.jvm.functions.Function0) this.target).invoke();
                return;
        }
    }

    @Override
    public final void success(Object obj) {
        switch (this.kind) {
            case 0:
                return;
            default:
                if (!kotlin.jvm.internal.Intrinsics.areEqual(obj, Boolean.TRUE)) {
                    ((kotlin.jvm.functions.Function0) this.target).invoke();
                }
                return;
        }
    }

    @Override
    public final void notImplemented() {
        switch (this.kind) {
            case 0: {
                kotlin.text.Regex holder = TunnelController.holder;
                TunnelController.currentProfile = (String) this.target;
                return;
            }
            default:
                ((kotlin.jvm.functions.Function0) this.target).invoke();
                return;
        }
    }
}
