/*
 * A Volley POST request that sends the given map as form parameters and returns the response body
 * as a string. A body of exactly true or false is rewritten into an object with a result field
 * before delivery. parseNetworkResponse runs on a Volley worker thread, and deliverResponse passes
 * the string to the listener on the main thread.
 */
package net.taltania.imifi.util;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class VolleyStringUtil extends Request<String> {
    private Response.Listener<String> mListener;
    private Map<String, String> mMap;

    public VolleyStringUtil(String url,
            Response.Listener<String> listener,
            Response.ErrorListener errorListener,
            Map<String, String> map) {
        // The method is fixed to POST, so the map from getParams always goes into the request
        // body.
        super(Method.POST, url, errorListener);
        mListener = listener;
        mMap = map;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return mMap;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        Response<String> result;
        try {
            String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));
            // Only an exact match is rewritten: "true" becomes {result:"true"}, while " true" or
            // "TRUE" pass through unchanged. org.json's JSONObject accepts the unquoted key.
            if (jsonString.equals("true")) {
                jsonString = "{result:\"true\"}";
            } else if (jsonString.equals("false")) {
                jsonString = "{result:\"false\"}";
            }
            // Prints every body to standard output, which Android routes to logcat.
            System.out.println("jsonString:" + jsonString);
            result = Response.success(jsonString,
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            // Only an unknown charset fails here; any other body is passed through as a success.
            result = Response.error(new ParseError(e));
        }
        return result;
    }

    @Override
    protected void deliverResponse(String response) {
        mListener.onResponse(response);
    }
}
