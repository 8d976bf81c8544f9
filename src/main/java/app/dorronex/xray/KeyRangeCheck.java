/*
 * Predicate over the keys of a JSON object. A key passes only if the regex matches the whole key
 * and its value reads as a long from 0 to maxValue inclusive.
 */
package app.dorronex.xray;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

import kotlin.text.Regex;

public final class KeyRangeCheck implements Function1 {

    public final Regex validator;
    public final JSONObject json;
    public final long maxValue;

    public KeyRangeCheck(Regex validator, JSONObject json, long maxValue) {
        this.validator = validator;
        this.json = json;
        this.maxValue = maxValue;
    }

    @Override
    public final Object invoke(Object key) {
        String name = (String) key;
        Intrinsics.checkNotNull(name);
        boolean validKey = validator.matches(name);
        if (!validKey) return false;
        // A missing or unparsable value gives -1, which fails the range test. With maxValue 100, a
        // value of 100 passes and 101 fails.
        long value = json.optLong(name, -1);
        return 0 <= value && value <= maxValue;
    }
}
