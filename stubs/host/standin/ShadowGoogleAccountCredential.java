/*
 * Stand-in for Google sign-in's token service (a sign-in service, not rebuilt): the signed-in
 * account's OAuth token is a fixed placeholder. Tests register it with @Config(shadows = ...,
 * instrumentedPackages = "com.google.api.client.googleapis.extensions.android.gms.auth").
 */
package standin;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = GoogleAccountCredential.class, isInAndroidSdk = false)
public class ShadowGoogleAccountCredential {

    @Implementation
    protected String getToken() {
        // Never fetches a token or throws.
        return "stand-in-token";
    }
}
