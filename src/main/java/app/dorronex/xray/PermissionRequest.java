/*
 * Immutable value pairing a profile with a long expiry and the Flutter Result to answer later.
 * equals compares all three fields, with result compared by its own equals. profile must be
 * non-null at construction, while a null result is accepted but makes hashCode throw.
 */
package app.dorronex.xray;

public final class PermissionRequest {
    public final long expiry;
    public final io.flutter.plugin.common.MethodChannel.Result result;
    public final String profile;

    public PermissionRequest(String profile, long expiry, io.flutter.plugin.common.MethodChannel.Result result) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(profile, "profile");
        this.profile = profile;
        this.expiry = expiry;
        this.result = result;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PermissionRequest)) {
            return false;
        }
        PermissionRequest permissionRequest = (PermissionRequest) obj;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.profile, permissionRequest.profile) || this.expiry != permissionRequest.expiry || !kotlin.jvm.internal.Intrinsics.areEqual(this.result, permissionRequest.result)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Computes (profile.hashCode*31 + Long.hashCode(expiry))*31 + result.hashCode, over the
        // same fields equals uses, so equal requests hash alike.
        return this.result.hashCode() + ((Long.hashCode(this.expiry) + (this.profile.hashCode() * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "PermissionRequest(profile=" + this.profile + ", expiry=" + this.expiry + ", result=" + this.result + ")";
    }
}
