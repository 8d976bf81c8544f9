/*
 * Formats one map entry keyed by HeaderName as an indented "key = value" line, joining byte array
 * values with ", " and no length limit, so an entry id mapped to bytes {1, 2} gives "  id = 1, 2".
 */
package keys;

import java.util.Map;

import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class HeaderFormatter extends kotlin.jvm.internal.Lambda implements Function1 {
    public static final HeaderFormatter FORMATTER = new HeaderFormatter(1);

    public HeaderFormatter(int i) {
        super(i);
    }

    @Override // Function1
    public final Object invoke(Object obj) {
        Map.Entry entry = (Map.Entry) obj;
        Intrinsics.checkNotNullParameter(entry, "entry");
        Object value = entry.getValue();
        return "  " + ((HeaderName) entry.getKey()).key + " = " + (value instanceof byte[] ? ArraysKt.joinToString((byte[]) value, ", ", "", "", -1, "...", null) : String.valueOf(entry.getValue()));
    }
}
