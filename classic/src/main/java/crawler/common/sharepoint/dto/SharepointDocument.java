/*
 * Holds a content type and a callable that supplies the document stream on demand.
 */
package crawler.common.sharepoint.dto;

import java.io.InputStream;
import java.util.concurrent.Callable;

import org.apache.commons.io.IOUtils;

public class SharepointDocument {

    private Callable<InputStream> inputStreamCallable;

    private String contentType;

    public SharepointDocument(Callable<InputStream> inputStream, String contentType) {
        this.inputStreamCallable = inputStream;
        this.contentType = contentType;
    }

    public Callable<InputStream> getInputStreamCallable() {
        return inputStreamCallable;
    }

    public String getContentType () {
        return contentType;
    }

    /**
     * Each call runs the callable again, reads the whole stream into memory and closes it; any
     * exception from the callable or the read propagates.
     */
    public byte [] getBytes () throws Exception {
        try(InputStream is = inputStreamCallable.call()) {
            return IOUtils.toByteArray(is);
        }
    }
}
