package net.taltania.imifi.util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/** Turns the web service's JSON text into the app's model beans. */
public class JsonUtil {
	private static final Gson gson = new Gson();

	public static <T> T createJsonBean(String json, Class<T> clazz) {
		return gson.fromJson(json, clazz);
	}

	@SuppressWarnings("unchecked")
	public static <T> List<T> createJsonToListBean(String json, Class<T> clazz) {
		return (List<T>) gson.fromJson(json,
				TypeToken.getParameterized(List.class, clazz).getType());
	}
}
