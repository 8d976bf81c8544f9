/*
 * Wraps a non-null string as a key whose equality, hash and text come only from that string, so
 * two instances with the same text match as map keys.
 */
package keys;

import kotlin.jvm.internal.Intrinsics;

public final class HeaderName {
    public final String key;

    public HeaderName(String str) {
        Intrinsics.checkNotNullParameter(str, "name");
        this.key = str;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof HeaderName) {
            return Intrinsics.areEqual(this.key, ((HeaderName) obj).key);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return this.key.hashCode();
    }

    @Override
    public final String toString() {
        return this.key;
    }
}
