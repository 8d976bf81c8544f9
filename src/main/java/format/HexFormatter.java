package format;

import kotlin.jvm.functions.Function1;

/**
 * A joinToString transform: a byte as two lowercase hex digits (kind 3, the only kind used).
 */
public final class HexFormatter implements Function1<Byte, CharSequence> {

    public final int kind;

    public HexFormatter(int kind) {
        this.kind = kind;
    }

    @Override // kotlin.jvm.functions.Function1
    public CharSequence invoke(Byte value) {
        return String.format("%02x", value & 0xff);
    }
}
