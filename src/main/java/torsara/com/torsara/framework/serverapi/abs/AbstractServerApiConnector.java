package torsara.com.torsara.framework.serverapi.abs;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import torsara.com.torsara.R;
import torsara.com.torsara.framework.managers.UserManager;
import torsara.com.torsara.framework.serverapi.abs.params.ParamBuilder;

/**
 * Base of the server calls. Requests to the app's own server take a path under the base URL
 * setting and carry the in-app token; the outer web APIs keep their literal URL, which is sent to
 * the host the outer API setting names. execute and submit run the work on one background thread,
 * one request and its callbacks after another, so callbacks that share state never run at the
 * same time. The perform methods block, and never return null: an I/O error gives an unsuccessful
 * response carrying the error text.
 */
public abstract class AbstractServerApiConnector {

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;

    private final Context context;

    public AbstractServerApiConnector(Context context) {
        this.context = context;
    }

    protected Context getContext() {
        return context;
    }

    protected void execute(Runnable runnable) {
        EXECUTOR.execute(runnable);
    }

    protected Future<?> submit(Runnable runnable) {
        return EXECUTOR.submit(runnable);
    }

    protected RemoteResponseString performHTTPGet(String path, ParamBuilder params) {
        return performHTTPGet(path, params, true);
    }

    /**
     * isOwnServer false means an outer web API: url is absolute and no token is sent.
     */
    protected RemoteResponseString performHTTPGet(String url, ParamBuilder params, boolean isOwnServer) {
        String query = params == null ? "" : params.toQueryString();
        if (!query.isEmpty()) {
            url += (url.contains("?") ? "&" : "?") + query;
        }
        return perform("GET", url, null, isOwnServer);
    }

    protected RemoteResponseString performHTTPPost(String path, ParamBuilder params) {
        return perform("POST", path, params == null ? "" : params.toFormBody(), true);
    }

    protected RemoteResponseString performHTTPDelete(String path) {
        return perform("DELETE", path, null, true);
    }

    /**
     * The own server's path goes under its base URL; an outer API's scheme://host/path?query
     * becomes outer_api_base/host/path?query.
     */
    private String resolve(String pathOrUrl, boolean isOwnServer) throws IOException {
        if (isOwnServer) {
            return context.getString(R.string.server_base_url) + pathOrUrl;
        }
        int pathStart = pathOrUrl.indexOf('/', pathOrUrl.indexOf("://") + 3);
        return context.getString(R.string.outer_api_base) + "/" + new URL(pathOrUrl).getHost()
                + (pathStart < 0 ? "" : pathOrUrl.substring(pathStart));
    }

    private RemoteResponseString perform(String method, String pathOrUrl, String formBody, boolean isOwnServer) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(resolve(pathOrUrl, isOwnServer)).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            if (isOwnServer) {
                String token = UserManager.getInstance().getInAppToken();
                if (token != null) {
                    connection.setRequestProperty("Authorization", "Token " + token);
                }
            }
            if (formBody != null) {
                byte[] body = formBody.getBytes("UTF-8");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return new RemoteResponseString(status >= 200 && status < 300, readAll(in));
        } catch (IOException e) {
            return new RemoteResponseString(false, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readAll(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toString("UTF-8");
    }
}
