/*
 * A Volley request that sends the given map as form parameters and parses the whole response body
 * as a JSON array. parseNetworkResponse runs on a Volley worker thread and turns an unknown
 * charset, or a body that is not a JSON array, into a ParseError for the error listener. Otherwise
 * deliverResponse hands the parsed array to the success listener on the main thread.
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

import org.json.JSONArray;
import org.json.JSONException;

public class VolleyListUtil extends Request<JSONArray> {
    private Response.Listener<JSONArray> mListener;
    private Map<String, String> mMap;

    public VolleyListUtil(String url,
            Response.Listener<JSONArray> listener,
            Response.ErrorListener errorListener,
            Map<String, String> map, int methodType) {
        super(methodType, url, errorListener);
        mListener = listener;
        mMap = map;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // Volley encodes this map into the body only for methods that send one, such as POST or
        // PUT; for GET the map is not sent.
        return mMap;
    }

    @Override
    protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
        Response<JSONArray> result;
        try {
            // parseCharset reads the charset from Content-Type and falls back to ISO-8859-1 when
            // none is given.
            String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));
            // parseCacheHeaders derives from the Cache-Control and Expires headers how long Volley
            // may serve this response from its cache.
            result = Response.success(new JSONArray(jsonString),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            result = Response.error(new ParseError(e));
        } catch (JSONException je) {
            result = Response.error(new ParseError(je));
        }
        return result;
    }

    @Override
    protected void deliverResponse(JSONArray response) {
        mListener.onResponse(response);
    }
}
