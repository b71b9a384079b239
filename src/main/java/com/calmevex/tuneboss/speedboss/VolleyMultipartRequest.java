/*
 * Builds a Volley request whose body is multipart/form-data: one part for each text field from
 * getParams(), then one part for each file from getByteData(), then a closing delimiter. One
 * per-instance boundary links getBodyContentType() and getBody(). Subclasses override the two map
 * hooks to supply content. The response is not parsed: it is wrapped with its cache headers and
 * handed unchanged to the listener given at construction.
 */
package com.calmevex.tuneboss.speedboss;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * A Volley request that sends getParams() and getByteData() as multipart/form-data, with the
 * headers the caller gives in getHeaders(), and hands back the raw response.
 */
public class VolleyMultipartRequest extends Request<NetworkResponse> {

    /**
     * Fixed once per instance, so the Content-Type header and every delimiter written in getBody()
     * carry the same value, which the receiver needs to split the parts.
     */
    private final String boundary = "tuneboss-" + System.currentTimeMillis();
    private final Response.Listener<NetworkResponse> mListener;

    public VolleyMultipartRequest(int method, String url, Response.Listener<NetworkResponse> listener,
                                  Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mListener = listener;
    }

    /** File parts of the request, by form field name. */
    protected Map<String, DataPart> getByteData() throws AuthFailureError {
        // Null means no file parts, so getBody() writes only the text fields and the closing
        // delimiter.
        return null;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data;boundary=" + boundary;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            // A null map adds no text parts.
            Map<String, String> params = getParams();
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    // Each part is a delimiter line, its headers, a blank line, the value and
                    // CRLF; for example field "a" with value "1" becomes "--B",
                    // "Content-Disposition: form-data; name=\"a\"", "", "1", each ended by CRLF.
                    body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
                            + "\"\r\n\r\n" + entry.getValue() + "\r\n").getBytes(StandardCharsets.UTF_8));
                }
            }
            Map<String, DataPart> data = getByteData();
            if (data != null) {
                for (Map.Entry<String, DataPart> entry : data.entrySet()) {
                    // File parts also carry the DataPart's file name and are always declared
                    // application/octet-stream.
                    body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
                            + "\"; filename=\"" + entry.getValue().fileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n")
                            .getBytes(StandardCharsets.UTF_8));
                    // The raw bytes go in unchanged; the CRLF after them ends the part before the
                    // next delimiter.
                    body.write(entry.getValue().content);
                    body.write("\r\n".getBytes(StandardCharsets.UTF_8));
                }
            }
            // The two trailing dashes mark the last delimiter, and it is written even when both
            // maps are null.
            body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // Rewraps the stream's checked IOException as AuthFailureError, the exception
            // getBody() is allowed to throw.
            throw new AuthFailureError("Multipart body not built", e);
        }
        return body.toByteArray();
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        // The whole NetworkResponse, with status, headers and bytes, is the parsed result.
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        mListener.onResponse(response);
    }

    /**
     * Pairs a file name with its bytes; getBody() reads both private fields directly.
     */
    public static class DataPart {
        private final String fileName;
        private final byte[] content;

        public DataPart(String fileName, byte[] content) {
            this.fileName = fileName;
            this.content = content;
        }
    }
}
