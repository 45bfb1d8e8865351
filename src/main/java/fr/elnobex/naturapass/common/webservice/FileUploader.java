/*
 * Builds a multipart/form-data HTTP request and sends it with the user's session cookie. The
 * constructor opens the connection and its body stream at once. The addFormField and addFilePart
 * methods then append parts in call order. Text goes through writer, and file bytes go straight to
 * outputStream, which is the same underlying body. connect() must be the last call: it writes the
 * closing boundary, closes the writer, reads the body only on status 200, and lets parseData map
 * the status to a normalized code.
 */
package fr.elnobex.naturapass.common.webservice;

import android.util.Log;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileUploader {
    public static final String PUT_METHOD = "PUT";
    public static final String POST_METHOD = "POST";
    /**
     * Six minutes in milliseconds (6 * 60 * 1000 = 360000), used for both the connect and read
     * timeouts.
     */
    private static final int TIME_OUT = 6 * 60 * 1000;
    /**
     * Delimiter between parts, made from the millisecond clock wrapped in "===". It is fixed per
     * instance because both the Content-Type header and every part marker must carry the same
     * value.
     */
    private final String boundary;
    private static final String LINE_FEED = "\r\n";
    private HttpURLConnection httpConn;
    /**
     * Wraps outputStream, so any text still buffered here must be flushed before raw bytes are
     * written to outputStream, or the two would land out of order.
     */
    private PrintWriter writer;
    private OutputStream outputStream;

    public FileUploader(String requestURL, String charset, String method) throws IOException {
        // The boundary is assigned before the Content-Type header below, because that header
        // embeds it.
        boundary = "===" + System.currentTimeMillis() + "===";
        URL url = new URL(requestURL);
        httpConn = (HttpURLConnection) url.openConnection();
        httpConn.setUseCaches(false);
        httpConn.setDoOutput(true);
        httpConn.setDoInput(true);
        httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // Sends the stored session id as a cookie so the server ties the upload to the logged-in
        // user.
        httpConn.setRequestProperty("Cookie", "PHPSESSID=" + PreferenceManager.getSessionID(NaturapassApplication.getContext()));
        httpConn.setRequestProperty("Connection", "Keep-Alive");
        httpConn.setRequestMethod(method);
        httpConn.setConnectTimeout(TIME_OUT);
        httpConn.setConnectTimeout(TIME_OUT);
        httpConn.setReadTimeout(TIME_OUT);
        // Getting the output stream connects the request, so every request property and the method
        // must already be set by this point; setting them afterwards is rejected by
        // HttpURLConnection.
        outputStream = httpConn.getOutputStream();
        // Auto-flush on a PrintWriter only acts on println, printf and format, not append, which
        // is why each method below flushes explicitly.
        writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);
    }

    /**
     * Adds a form field to the request
     *
     * @param name  field name
     * @param value field value
     */
    public void addFormField(String name, String value) {
        // Each part opens with "--" plus the boundary on its own line, followed by its headers.
        writer.append("--" + boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"" + name + "\"");
        // An empty line (two CRLFs in total) separates the part headers from the value.
        writer.append(LINE_FEED).append(LINE_FEED);
        writer.append(value).append(LINE_FEED);
        writer.flush();
    }

    /**
     * Adds a upload file section to the request
     *
     * @param fieldName  name attribute in <input type="file" name="..." />
     * @param uploadFile a File to be uploaded
     * @throws IOException
     */
    public void addFilePart(String fieldName, File uploadFile) throws IOException {
        // Only the last path element is sent as the filename, not the full path.
        String fileName = uploadFile.getName();
        writer.append("--" + boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"");
        writer.append(LINE_FEED).append(LINE_FEED);
        // Flushes the header text first so it reaches the stream before the raw file bytes written
        // below.
        writer.flush();
        FileInputStream inputStream = new FileInputStream(uploadFile);
        byte[] buffer = new byte[4096];
        int bytesRead;
        // Copies the file in chunks of up to 4096 bytes; read returns -1 at end of file, and an
        // empty file writes no bytes.
        while ((bytesRead = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, bytesRead);
        }
        outputStream.flush();
        inputStream.close();
        // The CRLF ends the file content so the next boundary starts on a new line.
        writer.append(LINE_FEED);
        writer.flush();
    }

    /**
     * Adds a header field to the request.
     *
     * @param name  - name of the header field
     * @param value - value of the header field
     */
    public void addHeaderField(String name, String value) {
        // Writes "name: value" plus CRLF into the request body through the shared writer. For
        // example, name "X" and value "y" give "X: y\r\n".
        writer.append(name + ": " + value).append(LINE_FEED);
        writer.flush();
    }

    /**
     * Completes the request and receives response from the server.
     *
     * @return the parsed server response; its content is null when the
     * status is not OK or the body could not be read.
     * @throws IOException
     */
    public WebResponse connect() throws IOException {
        // These defaults survive any failure: if getResponseCode throws, parseData receives code 0
        // and a null body.
        String response = null;
        StringBuffer content = new StringBuffer();
        int responseCode = 0;
        writer.append(LINE_FEED).flush();
        // The boundary with a trailing "--" marks the end of the multipart body.
        writer.append("--" + boundary + "--").append(LINE_FEED);
        // Closing the writer also closes the request body stream, so no parts can be added after
        // this call.
        writer.close();
        InputStream inputStream = null;

        // checks server's status code first
        try {
            // Reading the status code completes the upload and waits for the server's reply.
            responseCode = httpConn.getResponseCode();

            // The body is read only for 200; every other status, including 201 and 204, reaches
            // parseData with a null body.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                inputStream = new BufferedInputStream(httpConn.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                String line = null;
                try {
                    // readLine drops line terminators, so a multi-line body is joined into one
                    // string without newlines.
                    while ((line = reader.readLine()) != null) {
                        content.append(line);
                    }
                    response = content.toString();
                    httpConn.disconnect();
                } catch (Exception e) {
                    Log.i(this.getClass().getName(), "Error reading InputStream");
                    response = null;
                }
            }
        } catch (Exception e) {
            Log.i(this.getClass().getName(), "Error reading InputStream");
            response = null;
        } finally {
            // Runs on every path, so the input stream opened for a 200 reply is closed even when
            // reading it fails.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.i(this.getClass().getName(), "Error closing InputStream");
                }
            }
        }
        return parseData(responseCode, response);
    }

    /**
     * parse server response
     *
     * @param responseCode HTTP status code returned by the server
     * @param response     response body, or null
     * @return the response with a normalized code
     * @throws IOException
     */
    private WebResponse parseData(int responseCode, String response) throws IOException {
        WebResponse webResponse = new WebResponse();
        // A 204 reply is reported as 200; its content is null because the body is read only for
        // 200.
        if (responseCode == 204) {
            webResponse.code = 200;
            webResponse.content = response;
        } else
            switch (responseCode) {
                case HttpURLConnection.HTTP_OK:
                case HttpURLConnection.HTTP_CREATED:
                case HttpURLConnection.HTTP_ACCEPTED:
                    // Statuses 200, 201 and 202 all collapse to 200, but only 200 carries a
                    // non-null body.
                    webResponse.code = 200;
                    webResponse.content = response;
                    break;
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    webResponse.code = 401;
                    webResponse.content = response;
                    break;
                case HttpURLConnection.HTTP_FORBIDDEN:
                    webResponse.code = 403;
                    webResponse.content = response;
                    break;
                case HttpURLConnection.HTTP_INTERNAL_ERROR:
                    // A 500 reply becomes 400, and the server body is replaced by a localized
                    // message from resources.
                    webResponse.code = 400;
                    webResponse.content = NaturapassApplication.getContext().getString(R.string.internal_server_error);
                    break;
                case HttpURLConnection.HTTP_NOT_FOUND:
                    webResponse.code = 404;
                    webResponse.content = response;
                    break;
                case HttpURLConnection.HTTP_PARTIAL:
                    webResponse.code = 206;
                    webResponse.content = response;
                    break;
                case 503:
                    webResponse.code = 503;
                    webResponse.content = response;
                    break;
                // Any other status becomes 400, including the code 0 left when the request itself
                // failed.
                default:
                    webResponse.code = 400;
                    webResponse.content = response;
                    break;
            }

        // Logs the raw status next to the content being returned, so a remapped code can still be
        // traced.
        Logger.i(this.getClass().getName(), "Response Code:" + responseCode + ", Response body:" + webResponse.content);
        return webResponse;
    }
}
