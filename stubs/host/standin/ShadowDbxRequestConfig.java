/*
 * Hands the Dropbox stand-in (DropboxServer) to every Dropbox client that the app builds, through
 * the request config's requestor, in place of the network. Tests register it with
 * @Config(shadows = ..., instrumentedPackages = "com.dropbox.core").
 */
package standin;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.HttpRequestor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = DbxRequestConfig.class, isInAndroidSdk = false)
public class ShadowDbxRequestConfig {

    @Implementation
    protected HttpRequestor getHttpRequestor() {
        // Ignores any requestor the app set.
        return DropboxServer.INSTANCE;
    }
}
