/*
 * Lists a bootstrap turn outright; otherwise requires an audience of at least 10000, a duration of
 * at least 300 seconds and at least 300 external views.
 */
package com.dalrerio.tv;

/** Decides whether a programme may be listed. */
public final class ProgrammePolicy {
    private ProgrammePolicy() {}

    public static boolean allowed(long dalrerioAudience, long externalViews, long durationSeconds, boolean bootstrapTurn) {
        if (bootstrapTurn) return true;
        return dalrerioAudience >= 10000 && durationSeconds >= 300 && externalViews >= 300;
    }
}
