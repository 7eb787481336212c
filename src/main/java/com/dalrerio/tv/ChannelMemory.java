/*
 * Static helpers that decide which channel id to remember and restore; null, empty, "pending" and
 * "offair" never count as real.
 */
package com.dalrerio.tv;

import java.util.List;

public final class ChannelMemory {
    private ChannelMemory() {}

    public static boolean real(String channelId) {
        return channelId != null && !channelId.isEmpty() && !channelId.equals("pending") && !channelId.equals("offair");
    }

    public static String saved(String mode, String liveId, String oldId, String savedFor) {
        if (real(liveId)) return liveId;
        // A live id wins; for example, live "pending", old "c7", saved for "news" in mode "music"
        // returns "".
        return (savedFor == null || savedFor.isEmpty() || mode.equals(savedFor)) && real(oldId) ? oldId : "";
    }

    public static int index(List<String> ids, String channelId, int oldCount) {
        int found = ids.indexOf(channelId);
        // Falls back to oldCount clamped into range; an empty list yields 0.
        return found >= 0 ? found : Math.max(0, Math.min(oldCount, ids.size() - 1));
    }

    public static boolean canRemember(String current, boolean active, String owner) {
        return active && real(current) && (owner == null || owner.isEmpty() || owner.equals(current));
    }
}
