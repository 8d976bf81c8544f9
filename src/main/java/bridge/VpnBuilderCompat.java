package bridge;

import android.net.VpnService;

/**
 * VpnService.Builder settings that exist from API 29 on.
 */
public final class VpnBuilderCompat {

    public static void applyApi29(VpnService.Builder builder) {
        builder.setMetered(false);
    }
}
