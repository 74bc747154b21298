package resources;

/**
 * Build settings. BASE_URL is the backend's scheme and host (no trailing slash); it is read when
 * the application first builds its HTTP service, so tests and the start command set it to the
 * stub server's URL before the app starts. A non-empty PROXY_HOST sends all requests through
 * that HTTP proxy on PROXY_PORT.
 */
public final class BuildConfig {
    public static String BASE_URL = "http://127.0.0.1:8080";
    public static final String PROXY_HOST = "";
    public static final int PROXY_PORT = 8888;
}
