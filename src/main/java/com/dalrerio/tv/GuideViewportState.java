/*
 * Records a guide scroll position as the channel row at the top plus a pixel offset into that row,
 * so the position can be restored after rows move.
 */
package com.dalrerio.tv;

import java.util.List;

public final class GuideViewportState {
    public final String channelId;
    public final int offset;

    private GuideViewportState(String channelId, int offset) {
        this.channelId = channelId;
        this.offset = offset;
    }

    /**
     * With top 100, slot 50 and scroll 260, index is (260−100)/50 = 3 and offset is 10. A scroll
     * above top stores no channel and keeps the raw scroll.
     */
    public static GuideViewportState capture(List<String> ids, int scroll, int top, int slot) {
        if (ids.isEmpty() || scroll < top) return new GuideViewportState("", scroll);
        int index = Math.min(ids.size() - 1, Math.max(0, (scroll - top) / slot));
        return new GuideViewportState(ids.get(index), scroll - top - index * slot);
    }

    /**
     * When the saved channel is gone, the result falls back to ceiling. All results are clamped at
     * zero.
     */
    public int restore(List<String> ids, int ceiling, int top, int slot) {
        if (channelId.isEmpty()) return Math.max(0, offset);
        int index = ids.indexOf(channelId);
        return Math.max(0, index >= 0 ? top + index * slot + offset : ceiling);
    }
}
