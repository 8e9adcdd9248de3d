/*
 * Resolves each redirect Location against the request's target host, which is taken from the
 * HttpContext. If the standard parse fails, or RedirectUtils deems its result invalid, it falls
 * back to resolving the raw header through RedirectUtils. The resolved URI is stored as a string
 * in the context, and for a 301 also under a second attribute, where later code can read it.
 */
package app.privacy.common.util.http;

import java.net.URI;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.protocol.HttpContext;

import app.reader.core.util.Strings;

class ResolvingRedirectHandler extends DefaultRedirectHandler {

    @Override
    public URI getLocationURI(HttpResponse response, HttpContext context) throws ProtocolException {
        HttpHost target = (HttpHost) context.getAttribute(Strings.get(""));
        assert (target != null);
        URI result = null;
        try {
            // A malformed header makes the base class throw; the exception is printed and
            // swallowed so the fallback below runs.
            URI attempt = super.getLocationURI(response, context);
            result = URIUtils.resolve(new URI(target.toURI()), attempt);
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
        if (result == null || RedirectUtils.isInvalidLocation(result.toString())) {
            // Fall back to the raw header value, resolved against the target host
            try {
                // A missing header throws a NullPointerException here, which is caught below and
                // leaves result null.
                String headerValue = response.getFirstHeader(Strings.get("")).getValue();
                if (headerValue == null) {
                    return null;
                }
                String location = RedirectUtils.resolveLocation(response, headerValue);
                URI attempt = new URI(location);
                result = URIUtils.resolve(new URI(target.toURI()), attempt);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (result != null) {
            context.setAttribute (Strings.get(""), result.toString ());
            assert (response.getStatusLine() != null);
            // Only permanent redirects also record the target under the second attribute.
            if (response.getStatusLine().getStatusCode() == 301) {
                context.setAttribute (Strings.get(""), result.toString ());
            }

        }
        return result;
    }

    @Override
    public boolean isRedirectRequested(HttpResponse response, HttpContext context) {
        return super.isRedirectRequested (response, context);
    }

}
