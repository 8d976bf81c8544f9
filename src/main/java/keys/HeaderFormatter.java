package keys;

import java.util.Map;

import l1.ByteArrays;
import u1.Function1;
import v1.Intrinsics;

/**
 * Formats one entry as an indented "key = value" line. Byte arrays are joined with ", ", and other
 * values use String.valueOf, so null prints as "null".
 */
public final class HeaderFormatter extends v1.Lambda implements Function1 {
    public static final HeaderFormatter FORMATTER = new HeaderFormatter(1);

    public HeaderFormatter(int i) {
        super(i);
    }

    @Override // u1.Function1
    public final Object invoke(Object obj) {
        Map.Entry entry = (Map.Entry) obj;
        Intrinsics.e(entry, "entry");
        Object value = entry.getValue();
        return "  " + ((HeaderName) entry.getKey()).key + " = " + (value instanceof byte[] ? ByteArrays.Z((byte[]) value, ", ", null, 56) : String.valueOf(entry.getValue()));
    }
}
