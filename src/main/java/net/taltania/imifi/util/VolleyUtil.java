package net.taltania.imifi.util;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON request of the app's web service. It sends the session cookie given by setSendCookie in
 * the "Cookie" header, and adds the server's Set-Cookie value to the JSON it delivers under the
 * key "Cookie", where the callers pick it up and store it.
 */
public class VolleyUtil extends Request<JSONObject> {
	private Response.Listener<JSONObject> mListener;
	private Map<String, String> mMap;
	private String sendCookie = null;

	public VolleyUtil(String url, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener, Map<String, String> map,
			int methodType) {
		super(methodType, url, errorListener);
		mListener = listener;
		mMap = map;
	}

	public void setSendCookie(String cookie) {
		sendCookie = cookie;
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		Map<String, String> headers = new HashMap<String, String>();
		if (sendCookie != null && !sendCookie.equals("")) {
			headers.put("Cookie", sendCookie);
		}
		return headers;
	}

	@Override
	protected Map<String, String> getParams() throws AuthFailureError {
		return mMap;
	}

	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		Response<JSONObject> result;
		try {
			String jsonString = new String(response.data,
					HttpHeaderParser.parseCharset(response.headers));
			JSONObject json = new JSONObject(jsonString);
			String cookie = response.headers.get("Set-Cookie");
			if (cookie != null) {
				json.put("Cookie", cookie);
			}
			result = Response.success(json,
					HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			result = Response.error(new ParseError(e));
		} catch (JSONException je) {
			result = Response.error(new ParseError(je));
		}
		return result;
	}

	@Override
	protected void deliverResponse(JSONObject response) {
		mListener.onResponse(response);
	}
}
