/*
 * Counts the bytes written and asks a predicate before each write; a refusal throws
 * CocosQuotaLimitExceededException before the bytes reach the wrapped stream.
 */
package pl.edu.sybeto.cocos.services.query.storage;

import com.google.common.base.Predicate;

import java.io.OutputStream;

import org.apache.commons.io.output.CountingOutputStream;

import pl.edu.sybeto.cocos.services.api.exceptions.CocosQuotaLimitExceededException;

public class QuotaOutputStream extends CountingOutputStream {
    private final Predicate<Integer> canWrite;

    public QuotaOutputStream(OutputStream out, Predicate<Integer> canWrite) {
        super(out);
        this.canWrite = canWrite;
    }

    @Override
    protected synchronized void beforeWrite(int n) {
        super.beforeWrite(n);
        // super.beforeWrite adds n first, so the predicate sees a total that includes this write.
        if (!canWrite.apply(getCount())) {
            throw new CocosQuotaLimitExceededException("CocosQuota limit has been exceeded");
        }

    }
}
