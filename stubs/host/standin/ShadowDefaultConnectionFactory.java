/*
 * Sends the requests of every Google HTTP client that the app builds to the Drive stand-in
 * (DriveServer on 127.0.0.1) instead of the network. Tests register it with
 * @Config(shadows = ..., instrumentedPackages = "com.google.api.client.http.javanet").
 */
package standin;

import com.google.api.client.http.javanet.DefaultConnectionFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

@Implements(value = DefaultConnectionFactory.class, isInAndroidSdk = false)
public class ShadowDefaultConnectionFactory {

    @Implementation
    protected HttpURLConnection openConnection(URL url) throws IOException {
        URL local = new URL("http", "127.0.0.1", DriveServer.INSTANCE.port(), url.getFile());
        // Ignores any proxy the factory was given.
        return (HttpURLConnection) local.openConnection(Proxy.NO_PROXY);
    }
}
