package com.drarolia.burn.dho;

import com.drarolia.burn.config.SystemConfig;
import com.drarolia.burn.entity.Article;
import com.drarolia.burn.entity.Login;
import com.drarolia.burn.entity.SysApp;
import com.drarolia.burn.entity.SysParam;
import com.drarolia.burn.entity.UserInfo;
import com.drarolia.burn.service.AccountService;
import com.drarolia.burn.tool.ReflactHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parsers for the account replies. Same envelope as UserDHO and WalletDHO:
 * {"code":0,"msg":"...","data":...}; a nonzero code leaves "msg" in AccountService.errorMessage
 * and is returned as is.
 */
public class AccountDHO {

	/**
	 * Copies every key of json that names a field of obj and is not JSON null.
	 */
	private static void fill(Object obj, JSONObject json) throws JSONException {
		ReflactHelper rh = new ReflactHelper(obj);
		String[] fieldName = rh.getFields();
		for (int i = 0; i < fieldName.length; i++) {
			// A missing key or a JSON null leaves the field as it was. Filling a singleton
			// therefore merges into old values rather than resetting them.
			if (!json.isNull(fieldName[i])) {
				rh.setFieldValue(fieldName[i], json.get(fieldName[i]));
			}
		}
	}

	/**
	 * Fills the Login singleton from "data" (access_token, refresh_token, expires_in) and records
	 * the login time. A missing "code" counts as success; a missing "data" throws.
	 */
	public static int parseLogin(String json) throws JSONException {
		int code = parseDefaultJson(json);
		if (code != 0) {
			return code;
		}
		// The text is parsed again because parseDefaultJson takes a String.
		JSONObject jsonObject = new JSONObject(json);
		Login login = Login.getInstance();
		fill(login, jsonObject.getJSONObject("data"));
		// Reached only when fill did not throw, so the time moves only on a parsed login.
		login.setLoginTime(System.currentTimeMillis());
		return 0;
	}

	/**
	 * Third-party login, autologin and bind answer like oauth/token; 40006 (account not bound) and
	 * 40005 (bind needs a password) come back as the code.
	 */
	public static int parseThirdLogin(String json) throws JSONException {
		return parseLogin(json);
	}

	/**
	 * Returns the server code of user/check: 0 = phone not registered, 2 = registered.
	 */
	public static int parseUserCheckJson(String json) throws JSONException {
		return parseDefaultJson(json);
	}

	/**
	 * "data" is a list of configKey/configValue pairs kept in SysParam; like
	 * WalletDHO.parseSysParamJson it also applies transferAgainDate and exchangeRate.
	 */
	public static int parseSysParamJson(String json) throws JSONException {
		// Cleared first so a message from an earlier call never outlives it.
		AccountService.errorMessage = "";
		JSONObject jsonObject = new JSONObject(json);
		if (!jsonObject.isNull("code")) {
			if (jsonObject.getInt("code") == 0) {
				if (!jsonObject.isNull("data")) {
					JSONArray array = jsonObject.getJSONArray("data");
					Map<String, String> itemMap = new HashMap<String, String>();
					for (int i = 0; i < array.length(); i++) {
						JSONObject item = array.getJSONObject(i);
						// getString throws when either key is missing; a repeated configKey keeps
						// the later value.
						itemMap.put(item.getString("configKey"), item.getString("configValue"));
					}
					// The whole map is replaced, so keys absent from this reply disappear.
					SysParam.setSysmap(itemMap);
					if (itemMap.get("transferAgainDate") != null) {
						// Non-integer text such as "30.5" throws NumberFormatException, which is
						// not a JSONException and passes straight to the caller.
						SystemConfig.transferAgainDate = Integer.parseInt(itemMap.get("transferAgainDate"));
					}
					if (itemMap.get("exchangeRate") != null) {
						SystemConfig.exchangeRate = Double.parseDouble(itemMap.get("exchangeRate"));
					}
				} else {
					// code 0 with a null "data" gives -1. A reply without "code" returns 0 and
					// leaves SysParam untouched.
					return -1;
				}
			} else {
				if (!jsonObject.isNull("msg")) {
					AccountService.errorMessage = jsonObject.getString("msg");
				}
				return jsonObject.getInt("code");
			}
		}
		return 0;
	}

	/**
	 * "data" is the URL of an uploaded image, kept as the avatar like
	 * UserDHO.parseUserFaceJson; -1 when "data" is null.
	 */
	public static int parseImgUrlJson(String json) throws JSONException {
		AccountService.errorMessage = "";
		JSONObject jsonObject = new JSONObject(json);
		if (!jsonObject.isNull("code")) {
			if (jsonObject.getInt("code") == 0) {
				if (jsonObject.isNull("data")) {
					return -1;
				}
				// getString also turns a numeric value into text.
				UserInfo.getInstance().setAvatar(jsonObject.getString("data"));
			} else {
				if (!jsonObject.isNull("msg")) {
					AccountService.errorMessage = jsonObject.getString("msg");
				}
				return jsonObject.getInt("code");
			}
		}
		return 0;
	}

	/**
	 * The WeChat token reply is a plain object (access_token, openid, ...), not the envelope.
	 * An "errcode" reply puts "errmsg" into errorMessage and gives null.
	 */
	public static Map<String, Object> parseAccessTokenJson(String json) throws JSONException {
		AccountService.errorMessage = "";
		JSONObject jsonObject = new JSONObject(json);
		// An errcode of 0 counts as success and is copied into the map with the other keys.
		if (!jsonObject.isNull("errcode") && jsonObject.getInt("errcode") != 0) {
			AccountService.errorMessage = jsonObject.optString("errmsg");
			return null;
		}
		Map<String, Object> map = new HashMap<String, Object>();
		Iterator<String> keys = jsonObject.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			// Values keep their JSON types (String, Integer, Long, Double, Boolean, nested
			// JSONObject or JSONArray, JSONObject.NULL).
			map.put(key, jsonObject.get(key));
		}
		return map;
	}

	/**
	 * Copies "data" onto the SysApp singleton in place, as WalletDHO.parseAppVersion does.
	 * Returns -1 on missing "data" or bad JSON.
	 */
	public static Integer parseAppVersion(String json) {
		// Only JSONException is caught and turned into -1.
		try {
			int code = parseDefaultJson(json);
			if (code != 0) {
				return code;
			}
			JSONObject jsonObject = new JSONObject(json);
			if (jsonObject.isNull("data")) {
				return -1;
			}
			// In place, so version fields missing from the reply keep the values of the last
			// check.
			fill(SysApp.getInstance(), jsonObject.getJSONObject("data"));
		} catch (JSONException e) {
			e.printStackTrace();
			return -1;
		}
		return 0;
	}

	/**
	 * Rebuilds Article's list from "data" ([{"id":..,"title":..}]); an empty array clears it.
	 */
	public static Integer parseArticleType(String json) throws JSONException {
		int code = parseDefaultJson(json);
		if (code != 0) {
			return code;
		}
		JSONObject jsonObject = new JSONObject(json);
		// Throws when "data" is missing or not an array.
		JSONArray array = jsonObject.getJSONArray("data");
		ArrayList<Article> list = new ArrayList<Article>();
		for (int i = 0; i < array.length(); i++) {
			Article article = new Article();
			fill(article, array.getJSONObject(i));
			list.add(article);
		}
		// Published only after every item has been filled, so a throw partway through keeps the
		// previous list.
		Article.setList(list);
		return 0;
	}

	/**
	 * For replies that only carry a status: returns "code" (0 when absent) and leaves "msg" in
	 * AccountService.errorMessage on failure.
	 */
	public static int parseDefaultJson(String json) throws JSONException {
		AccountService.errorMessage = "";
		JSONObject jsonObject = new JSONObject(json);
		// A missing "code" and "code":0 both return 0.
		if (!jsonObject.isNull("code") && jsonObject.getInt("code") != 0) {
			if (!jsonObject.isNull("msg")) {
				AccountService.errorMessage = jsonObject.getString("msg");
			}
			return jsonObject.getInt("code");
		}
		return 0;
	}
}
