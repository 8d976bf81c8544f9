package app.dorronex.xray;

/**
 * kind 0: target is a profile string, and a and c both store it in TunnelController.currentProfile
 * while b does nothing. Any other kind: target is a u1.a_2, invoked from a and c, and from b
 * depending on the Boolean.TRUE check.
 */
public final class ForwardingCallback implements a1.n_2 {
    public final int kind;
    public final Object target;

    public ForwardingCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void a(String code, String message, Object details) {
        int kind = this.kind;
        // code must be non-null for either kind.
        v1.g_2.e(code, "code");
        switch (kind) {
            case 0: {
                z1.d_2 holder = TunnelController.holder;
                TunnelController.currentProfile = (String) this.target;
                return;
            }
            default:
                ((u1.a_2) this.target).b();
                return;
        }
    }

    @Override
    public final void b(Object obj) {
        switch (this.kind) {
            case 0:
                return;
            default:
                if (!v1.g_2.a(obj, Boolean.TRUE)) {
                    ((u1.a_2) this.target).b();
                }
                return;
        }
    }

    @Override
    public final void c() {
        switch (this.kind) {
            case 0: {
                z1.d_2 holder = TunnelController.holder;
                TunnelController.currentProfile = (String) this.target;
                return;
            }
            default:
                ((u1.a_2) this.target).b();
                return;
        }
    }
}
