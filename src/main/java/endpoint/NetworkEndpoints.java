package endpoint;

import app.dorronex.xray.ConnectionOpener;

import javax.net.ssl.HttpsURLConnection;

/**
 * The API base of the idle survey and the settings its requests share. The system property
 * "rvpn.api.base" points the base elsewhere (e.g. at a local stand-in).
 */
public final class NetworkEndpoints {

    private NetworkEndpoints() {
    }

    /** The base URL without a trailing slash; the survey appends "/v1/auto/quality/...". */
    public static String baseUrl(ConnectionOpener opener) {
        return System.getProperty("rvpn.api.base", "https://api.service.example");
    }

    public static void configure(HttpsURLConnection connection) {
        connection.setRequestProperty("User-Agent", "rvpn-android");
    }
}
