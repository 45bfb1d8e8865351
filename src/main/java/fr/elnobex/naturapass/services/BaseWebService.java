package fr.elnobex.naturapass.services;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

/**
 * Requests to the app's web server. Paths are relative to getBaseUrl(); the session id is sent as
 * the PHPSESSID cookie, except by the *WithoutSession methods. Every answer is normalised into a
 * Response: 200/201/202/204 become 200 with the body, 206 is kept with the body, 500 carries the
 * internal_server_error text, 401/403/404/503 keep their code and any other code becomes 400, both
 * with the server's message. A request that cannot reach the server gives code 1000 with the
 * network_error text.
 */
public class BaseWebService {

    private static final int DEFAULT_TIMEOUT = 30;
    private static final int CODE_NETWORK_ERROR = 1000;
    private static final String COOKIE_KEY = "PHPSESSID";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final MediaType OCTET_STREAM = MediaType.parse("application/octet-stream");
    /** Separates the upload file name from the local path in a postFile value. */
    private static final String FILE_SEPARATOR = "--";

    /**
     * Every instance builds on this client through newBuilder, so they share its connection pool
     * and threads and differ only in their timeouts.
     */
    private static final OkHttpClient BASE_CLIENT = new OkHttpClient();

    private final OkHttpClient client;

    /** What every request method returns; callers read it as a WebResponse. */
    public static class Response extends WebResponse {
    }

    private BaseWebService(int timeoutSeconds) {
        client = BASE_CLIENT.newBuilder()
                .connectTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .readTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .writeTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .build();
    }

    public static BaseWebService getInstance() {
        // Each call gives a new instance. It is cheap because the client is derived from
        // BASE_CLIENT.
        return new BaseWebService(DEFAULT_TIMEOUT);
    }

    public static BaseWebService getInstance(int timeoutSeconds) {
        return new BaseWebService(timeoutSeconds);
    }

    /** Root of the API, ending with '/': setting base_url. */
    public static String getBaseUrl() {
        return setting("base_url", R.string.base_url);
    }

    /** Root of the web site and its media, without a trailing '/': setting base_image_url. */
    public static String getBaseImageUrl() {
        return setting("base_image_url", R.string.base_image_url);
    }

    /** The socket.io chat server: setting base_chat_url. */
    public static String getBaseChatUrl() {
        return setting("base_chat_url", R.string.base_chat_url);
    }

    /**
     * A setting is the string resource of that name, unless the system property
     * "naturapass.<name>" is set.
     */
    private static String setting(String name, int resId) {
        // A system property overrides the resource: naturapass.base_url replaces
        // R.string.base_url.
        String value = System.getProperty("naturapass." + name);
        if (value != null) {
            return value;
        }
        return NaturapassApplication.getContext().getString(resId);
    }

    /** The "message" of a JSON error body, or the body itself when it has none. */
    public static String getResponseMessage(String body) {
        try {
            // Throws for bodies that are not a JSON object, such as arrays, HTML or empty text.
            // The catch then returns the body as it is.
            JSONObject object = new JSONObject(body);
            if (object.has("message")) {
                return object.getString("message");
            }
        } catch (Exception e) {
            // not a JSON object: the body is the message
        }
        return body;
    }

    public Response get(String path) {
        return execute(request(path, true).get());
    }

    public Response post(String path, String json) {
        return execute(request(path, true).post(jsonBody(json)));
    }

    public Response put(String path, String json) {
        return execute(request(path, true).put(jsonBody(json)));
    }

    public Response delete(String path) {
        return execute(request(path, true).delete());
    }

    /**
     * Posts the fields as multipart/form-data. A value "<uploadFileName>--<localPath>" naming an
     * existing file is sent as that file, under uploadFileName.
     */
    public Response postFile(String path, Map<String, String> fields) {
        return execute(request(path, true).post(multipartBody(fields)));
    }

    public Response getWithoutSession(String path) {
        return execute(request(path, false).get());
    }

    public Response putWithoutSession(String path, String json) {
        return execute(request(path, false).put(jsonBody(json)));
    }

    public Response postFileWithoutSession(String path, Map<String, String> fields) {
        return execute(request(path, false).post(multipartBody(fields)));
    }

    /** GET of an absolute URL of another server, without the session. */
    public Response getOtherServer(String url) {
        return execute(new Request.Builder().url(url).get());
    }

    private Request.Builder request(String path, boolean withSession) {
        // This is plain concatenation. With the base ending in '/', a path "users/1" is appended
        // as it is, and a leading '/' would give two of them.
        Request.Builder builder = new Request.Builder().url(getBaseUrl() + path);
        if (withSession) {
            // The session id is read for every request, so a new login applies from the next call.
            builder.header("Cookie", COOKIE_KEY + "=" + PreferenceManager.getSessionID(NaturapassApplication.getContext()));
        }
        return builder;
    }

    private static RequestBody jsonBody(String json) {
        // A null json is sent as an empty body, because OkHttp's post and put need a body.
        return RequestBody.create(JSON, json == null ? "" : json);
    }

    private static RequestBody multipartBody(Map<String, String> fields) {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<String, String> field : fields.entrySet()) {
            String value = field.getValue() == null ? "" : field.getValue();
            // The first "--" splits the value: "a.jpg--/tmp/b.jpg" sends the file /tmp/b.jpg named
            // a.jpg. A value starting with "--" or without one stays text.
            int separator = value.indexOf(FILE_SEPARATOR);
            File file = separator > 0 ? new File(value.substring(separator + FILE_SEPARATOR.length())) : null;
            // If the path does not name an existing file, the whole value, separator included, is
            // sent as text.
            if (file != null && file.isFile()) {
                // The type is guessed from the file's extension, and application/octet-stream is
                // used when it is unknown.
                String type = URLConnection.guessContentTypeFromName(file.getName());
                MediaType mediaType = type == null ? OCTET_STREAM : MediaType.parse(type);
                builder.addFormDataPart(field.getKey(), value.substring(0, separator), RequestBody.create(mediaType, file));
            } else {
                builder.addFormDataPart(field.getKey(), value);
            }
        }
        return builder.build();
    }

    private Response execute(Request.Builder builder) {
        Request request = builder.build();
        Response response = new Response();
        try {
            okhttp3.Response answer = client.newCall(request).execute();
            int statusCode = answer.code();
            // string() reads the whole body and closes the response.
            String body = answer.body().string();
            switch (statusCode) {
                case 200:
                case 201:
                case 202:
                case 204:
                    // All the success codes are reported as 200, so callers test just 200. A 204
                    // gives empty content.
                    response.code = 200;
                    response.content = body;
                    break;
                case 206:
                    response.code = 206;
                    response.content = body;
                    break;
                case 500:
                    response.code = 500;
                    // The server's 500 body is dropped in favour of the fixed text.
                    response.content = NaturapassApplication.getContext().getString(R.string.internal_server_error);
                    break;
                case 401:
                case 403:
                case 404:
                case 503:
                    response.code = statusCode;
                    response.content = getResponseMessage(body);
                    break;
                default:
                    // Any other code, for example 409 or 422, is reported as 400 with the server's
                    // message.
                    response.code = 400;
                    response.content = getResponseMessage(body);
                    break;
            }
            Logger.i("BaseWebService", request.method() + " " + request.url().encodedPath() + " Response Code:" + statusCode
                    + ", Response body:" + response.content);
        } catch (IOException e) {
            Logger.e("BaseWebService", request.method() + " " + request.url().encodedPath(), e);
            response.code = CODE_NETWORK_ERROR;
            response.content = NaturapassApplication.getContext().getString(R.string.network_error);
        }
        return response;
    }
}
