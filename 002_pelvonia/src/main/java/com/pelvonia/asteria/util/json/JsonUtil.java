package com.pelvonia.asteria.util.json;

import com.google.gson.Gson;
import com.pelvonia.asteria.util.jsonpath.JsonPathUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtil {

  private static final Gson GSON = new Gson();

  private JsonUtil() {}

  /**
   * JSONObject and JSONArray are copied deeply by parsing their JSON text again. Any other value is
   * returned as the same reference.
   */
  public static Object reproduce(Object jsonValue) {
    Object valueCopy;
    if (jsonValue instanceof JSONObject) {
      valueCopy = new JSONObject(jsonValue.toString());
    } else if (jsonValue instanceof JSONArray) {
      valueCopy = new JSONArray(jsonValue.toString());
    } else {
      valueCopy = jsonValue;
    }
    return valueCopy;
  }

  public static <T> T fromJson(String json, Class<T> clazz) {
    return GSON.fromJson(json, clazz);
  }

  public static String toJsonString(Object object) {
    return GSON.toJson(object);
  }

  /**
   * JSONpath で指定された要素を取り出します。
   *
   * @param json JSON文字列
   * @param jsonPath JSONpath
   * @param suppressException 例外を抑制するかどうか
   * @return 指定されたjsonPathで見つかった最初の要素
   * @throws JSONException 指定されたjsonPathで何も見つからないなどの何らかの例外を抑制しない場合
   */
  public static String evaluateJsonPath(String json, String jsonPath, boolean suppressException)
      throws JSONException {
    try {
      var result = JsonPathUtil.read(json, jsonPath);
      // The read always returns a list, so this yields the first match as a string.
      return result.getString(0);
    } catch (JSONException e) {
      // Only JSONException is suppressed, and the result is an empty string, not null. Other
      // exceptions still propagate.
      if (suppressException) {
        return "";
      } else {
        throw e;
      }
    }
  }

  /**
   * JSONpath で指定された要素を取り出します。
   *
   * @param json JSON文字列
   * @param jsonPath JSONpath
   * @return 指定されたjsonPathで見つかった最初の要素
   */
  public static String evaluateJsonPath(String json, String jsonPath) {
    return evaluateJsonPath(json, jsonPath, false);
  }
}
