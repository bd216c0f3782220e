/*
 * Checks BrowserCookieSpecFactory from the outside: that parameters supply the date patterns and
 * the one-header flag, that without parameters each cookie is sent in its own header, and that
 * create returns the same spec for different contexts. The two-cookie list is shared by the
 * formatting checks.
 */
package cookie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Arrays;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieOrigin;
import org.apache.http.cookie.CookieSpec;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.junit.Test;

@SuppressWarnings("deprecation")
public class BrowserCookieSpecFactoryTest {
    private final List<Cookie> cookies = Arrays.<Cookie>asList(new BasicClientCookie("a", "1"), new BasicClientCookie("b", "2"));

    @Test
    public void paramsGiveTheDatePatternsAndTheOneHeaderFlag() throws Exception {
        HttpParams params = new BasicHttpParams();
        // A custom pattern that the default browser patterns would not read, so a correct expiry
        // proves the parameter reached the spec.
        params.setParameter("http.protocol.cookie-datepatterns", Arrays.asList("yyyy/MM/dd HH:mm:ss zzz"));
        params.setBooleanParameter("http.protocol.single-cookie-header", true);
        CookieSpec spec = new BrowserCookieSpecFactory().newInstance(params);
        List<Cookie> parsed = spec.parse(new BasicHeader("Set-Cookie", "id=7; expires=2030/01/02 03:04:05 GMT"),
                new CookieOrigin("example.com", 80, "/", false));
        // The expected value is the header's expires value in epoch milliseconds, read with the
        // given pattern as GMT.
        assertEquals(1893553445000L, parsed.get(0).getExpiryDate().getTime());
        // The single-cookie-header flag gives one header for both cookies.
        assertEquals(1, spec.formatCookies(cookies).size());
    }

    @Test
    public void withoutParamsEachCookieGetsItsOwnHeader() {
        // A null parameter set still yields a spec, one that formats a header per cookie.
        List<Header> headers = new BrowserCookieSpecFactory().newInstance(null).formatCookies(cookies);
        assertEquals(2, headers.size());
        // Headers follow list order, so the second is "b=2".
        assertEquals("b=2", headers.get(1).getValue());
    }

    @Test
    public void everyContextSharesTheOneSpec() {
        BrowserCookieSpecFactory factory = new BrowserCookieSpecFactory();
        // assertSame needs the identical object from both calls, not just equal specs.
        assertSame(factory.create(new BasicHttpContext()), factory.create(new BasicHttpContext()));
    }
}
