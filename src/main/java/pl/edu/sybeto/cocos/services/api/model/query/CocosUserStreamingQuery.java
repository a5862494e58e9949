/*
 * A user's query whose result is streamed as CSV through the stream registered under its handle.
 */
package pl.edu.sybeto.cocos.services.api.model.query;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

@Entity
@DiscriminatorValue("CocosUserStreamingQuery")
public class CocosUserStreamingQuery extends CocosUserQueryBase {

    private static final long serialVersionUID = 1L;

    private String streamHandle;

    public String getStreamHandle() {
        return streamHandle;
    }

    public void setStreamHandle(String streamHandle) {
        this.streamHandle = streamHandle;
    }
}
