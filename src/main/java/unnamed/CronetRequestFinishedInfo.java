/*
 * Holds the details of a finished Cronet network request: URL, annotations, metrics, finished
 * reason, response info and exception. Each value is set once in the constructor and returned by
 * the matching RequestFinishedInfo getter. The one exception is annotations, which are never
 * handed back as null.
 */
package unnamed;

import java.util.Collection;
import java.util.Collections;

import org.chromium.net.CronetException;
import org.chromium.net.RequestFinishedInfo;
import org.chromium.net.UrlResponseInfo;

public abstract class CronetRequestFinishedInfo extends RequestFinishedInfo {
    public final String url;
    public final Collection annotations;
    public final MetricsData metrics;
    /**
     * Returned unchanged by getFinishedReason.
     */
    public final int finishedReason;
    /**
     * May be null. It is returned as given, with no substitution.
     */
    public final UrlResponseInfo responseInfo;
    /**
     * Returned as given, so it is null whenever the constructor received null.
     */
    public final CronetException exception;

    public CronetRequestFinishedInfo(String url, Collection annotations, MetricsData metrics, int finishedReason, UrlResponseInfo responseInfo, CronetException exception) {
        this.url = url;
        this.annotations = annotations;
        this.metrics = metrics;
        this.finishedReason = finishedReason;
        this.responseInfo = responseInfo;
        this.exception = exception;
    }

    @Override
    public final Collection getAnnotations() {
        Collection annotations = this.annotations;
        return annotations == null ? Collections.EMPTY_LIST : annotations;
    }

    @Override
    public final CronetException getException() {
        return exception;
    }

    @Override
    public final int getFinishedReason() {
        return finishedReason;
    }

    @Override
    public final UrlResponseInfo getResponseInfo() {
        return responseInfo;
    }

    @Override
    public final String getUrl() {
        return url;
    }
}
