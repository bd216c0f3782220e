/*
 * Extends the browser-compatible cookie spec so that, when oneHeader is false, cookies are
 * formatted one at a time and each gets its own header. When oneHeader is true, the parent's
 * formatting is used unchanged.
 */
package cookie;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BrowserCompatSpec;

/**
 * Browser-compatible cookie spec that can send all cookies in one Cookie header or one header per
 * cookie.
 */
@Deprecated
public class BrowserCookieSpec extends BrowserCompatSpec {

    private final boolean oneHeader;

    /**
     * Defaults to the parent's date patterns and one header per cookie.
     */
    public BrowserCookieSpec() {
        this(null, false);
    }

    public BrowserCookieSpec(final String[] datepatterns, final boolean oneHeader) {
        super(datepatterns);
        this.oneHeader = oneHeader;
    }

    @Override
    public List<Header> formatCookies(final List<Cookie> cookies) {
        if (oneHeader) {
            return super.formatCookies(cookies);
        }
        // Each single-cookie list passes through the parent, so a list of cookies a=1 and b=2
        // gives two headers in input order. An empty list adds nothing and returns an empty list.
        final List<Header> headers = new ArrayList<Header>(cookies.size());
        for (final Cookie cookie : cookies) {
            headers.addAll(super.formatCookies(Collections.singletonList(cookie)));
        }
        return headers;
    }
}
