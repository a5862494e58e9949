/*
 * A user's file storage figures in bytes: what is left, what is used and the whole quota.
 */
package pl.edu.sybeto.cocos.services.api.model;

import java.io.Serializable;

public class CocosQuota implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long available;

    private final long used;

    private final long total;

    public CocosQuota(long available, long used, long total) {
        this.available = available;
        this.used = used;
        this.total = total;
    }

    public long getAvailable() {
        return available;
    }

    public long getUsed() {
        return used;
    }

    public long getTotal() {
        return total;
    }
}
