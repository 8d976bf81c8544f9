/*
 * Pairs a profile string with the Flutter result that is answered once a start finishes. Equality
 * compares both fields. StartResultTask compares against AutoVpnService.pendingConnection by
 * reference, so only the exact pending instance gets an answer.
 */
package app.dorronex.xray;

import kotlin.jvm.internal.Intrinsics;

public final class StartResult {

    public final String profile;
    public final io.flutter.plugin.common.MethodChannel.Result result;

    public StartResult(io.flutter.plugin.common.MethodChannel.Result result, String profile) {
        Intrinsics.checkNotNullParameter(profile, "profile");
        this.profile = profile;
        this.result = result;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof StartResult)) return false;
        StartResult that = (StartResult) other;
        if (!Intrinsics.areEqual(profile, that.profile)) return false;
        if (!Intrinsics.areEqual(result, that.result)) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        int result2 = this.profile.hashCode();
        // Standard 31-based combination: the profile hash times 31 plus the result's hash.
        return result.hashCode() + result2 * 31;
    }

    @Override
    public final String toString() {
        return "Start(profile=" + this.profile + ", result=" + result + ")";
    }
}
