package com.selreno.sdk;

/**
 * Stand-in for the tracker SDK's native entry points. Only the dongle licence check is used,
 * and this stand-in always refuses it.
 */
public class ASeeTracker {
    /** Result of a refused licence check (negative = refused). */
    private static final int CHECK_REFUSED = -1;

    /**
     * Checks a dongle id. The native check is not available here, so every id is refused.
     */
    public static int nativeCheckDeviceHidString(String hidString) {
        return CHECK_REFUSED;
    }
}
