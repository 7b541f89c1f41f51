/*
 * Sends one blocking HTTP request and returns the response body as text, or null when the request
 * fails. The method, the request URL and, when asked, the body are written to the debug log before
 * the request, and the response is logged after. The connection is disconnected on every path out.
 */
package com.pelrifen.echoupload.networking;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

public class NetworkCall {

    /**
     * Must be called off the main thread, since it blocks until the response is read or a timeout
     * fires; logPostData lets callers keep sensitive bodies out of the log.
     */
    public String ApiRequest(String method, String contentType, String resourceUri, String postData, Boolean logPostData) {
        HttpURLConnection urlConnection = null;

        try {
            String message = null;

            Log.d("NetworkCall", "##################################################################");
            Log.d("NetworkCall", "API Request: ");
            Log.d("NetworkCall", "*** Method: " + method);
            Log.d("NetworkCall", "*** Content Type: " + contentType);
            Log.d("NetworkCall", "*** Resource Uri: " + resourceUri);
            if (logPostData)
                Log.d("NetworkCall", "*** Post Data: " + postData);

            try {
                URL url = new URL(resourceUri);
                urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setRequestMethod(method);
                // Connecting and each read are both limited to 5 seconds; hitting either one ends
                // in the timeout branch, which returns null.
                urlConnection.setConnectTimeout(5000);
                urlConnection.setReadTimeout(5000);
                urlConnection.setRequestProperty("Content-Type", contentType);

                // A request body is only sent when postData is not null; setDoOutput must be set
                // before getOutputStream is called.
                if (postData != null) {
                    urlConnection.setDoOutput(true);
                    DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                    wr.write(postData.getBytes("UTF-8"));
                    wr.close();
                }

                // HttpURLConnection throws here for error status codes, so 4xx and 5xx responses
                // end in the generic catch and return null.
                InputStream in = urlConnection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder textBuilder = new StringBuilder();
                for (String line = null; (line = reader.readLine()) != null; ) {
                    // Line breaks are normalised to a trailing '\r' after every line, e.g. a body
                    // "a\nb\n" comes back as "a\rb\r".
                    textBuilder.append(line).append('\r');
                }
                reader.close();
                message = textBuilder.toString();

                Log.d("NetworkCall", "^^^^^^^^^^^^^^^^^^^^^^^^^^^^^Response^^^^^^^^^^^^^^^^^^^^^^^^^^^^^");
                Log.d("NetworkCall", message);
                Log.d("NetworkCall", "^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^");

                return message;
            } catch (SocketTimeoutException e1) {
                Log.d("NetworkCall", "Request Timed Out: " + e1.getMessage());
                return null;
            } catch (Exception e) {
                Log.d("NetworkCall", "Exception: " + e.getMessage() + " -- " + (urlConnection != null ? urlConnection.getErrorStream() : null));
                return null;
            }

        } finally {
            // Runs after every return, including the successful one, so the connection is always
            // released.
            if (urlConnection != null)
                urlConnection.disconnect();
        }
    }
}
