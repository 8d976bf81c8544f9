package app.dorronex.xray;

import kotlin.text.Regex;

/**
 * The profile ForwardingCallback kind 0 records.
 */
public final class TunnelController {
    public static String currentProfile;
    public static Regex holder;
}
