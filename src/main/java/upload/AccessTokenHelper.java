package upload;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;

/**
 * Builds the Dropbox client for the access token that the Dropbox login stored.
 */
public class AccessTokenHelper {

    public static DbxClientV2 fromToken(String token) {
        // This is the client identifier sent with each request. A new client is built on every
        // call.
        DbxRequestConfig config = DbxRequestConfig.newBuilder("screenshot-trial").build();
        return new DbxClientV2(config, token);
    }
}
