package cookie;

import java.util.Collection;

import context.ExecutionContext;
import cookiespec.CookieSpecification;
import cookiespec.CookieSpecificationFactory;
import cookiespec.CookieSpecificationProvider;
import params.ProtocolParams;

/**
 * {@link CookieSpecificationFactory} that creates a {@link BrowserCookieSpec}.
 */
@Deprecated
public class BrowserCookieSpecFactory implements CookieSpecificationFactory, CookieSpecificationProvider {

    /**
     * Shared by every create call, so all execution contexts get this one instance rather than a
     * new spec each time.
     */
    private final CookieSpecification delegate;

    public BrowserCookieSpecFactory() {
        this(null, false);
    }

    public BrowserCookieSpecFactory(final String[] datepatterns, final boolean oneHeader) {
        this.delegate = new BrowserCookieSpec(datepatterns, oneHeader);
    }

    @Override
    public CookieSpecification newInstance(final ProtocolParams params) {
        if (params != null) {
            // The date patterns arrive as a collection and are copied into an array; when the
            // parameter is absent the array stays null.
            final Collection<?> patterns = (Collection<?>) params.getParameter("http.protocol.cookie-datepatterns");
            final String[] datepatterns = patterns != null ? patterns.toArray(new String[patterns.size()]) : null;
            // Defaults to false when the parameter is unset, giving one header per cookie.
            final boolean oneHeader = params.getBooleanParameter(
                    "http.protocol.single-cookie-header", false);
            return new BrowserCookieSpec(datepatterns, oneHeader);
        } else {
            // With no params the spec is built with its no-argument defaults.
            return new BrowserCookieSpec();
        }
    }

    @Override
    public CookieSpecification create(final ExecutionContext context) {
        return this.delegate;
    }

}
