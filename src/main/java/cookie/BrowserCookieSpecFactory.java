/*
 * Builds BrowserCookieSpec instances for the HttpClient cookie framework in two ways. newInstance
 * reads date patterns and a single-header flag from HttpParams and builds a fresh spec on each
 * call. create hands back the one spec built in the constructor, so every context shares it.
 */
package cookie;

import java.util.Collection;

import org.apache.http.cookie.CookieSpec;
import org.apache.http.cookie.CookieSpecFactory;
import org.apache.http.cookie.CookieSpecProvider;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

/**
 * {@link CookieSpecFactory} that creates a {@link BrowserCookieSpec}.
 */
@Deprecated
public class BrowserCookieSpecFactory implements CookieSpecFactory, CookieSpecProvider {

    private final CookieSpec delegate;

    public BrowserCookieSpecFactory() {
        this(null, false);
    }

    public BrowserCookieSpecFactory(final String[] datepatterns, final boolean oneHeader) {
        this.delegate = new BrowserCookieSpec(datepatterns, oneHeader);
    }

    @Override
    public CookieSpec newInstance(final HttpParams params) {
        if (params != null) {
            final Collection<?> patterns = (Collection<?>) params.getParameter("http.protocol.cookie-datepatterns");
            // A missing patterns parameter gives null, the same value the no-argument constructor
            // passes.
            final String[] datepatterns = patterns != null ? patterns.toArray(new String[patterns.size()]) : null;
            final boolean oneHeader = params.getBooleanParameter(
                    "http.protocol.single-cookie-header", false);
            return new BrowserCookieSpec(datepatterns, oneHeader);
        } else {
            return new BrowserCookieSpec();
        }
    }

    @Override
    public CookieSpec create(final HttpContext context) {
        // The context is ignored; every call returns the same instance.
        return this.delegate;
    }

}
