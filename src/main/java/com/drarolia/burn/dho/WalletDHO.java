/*
 * Parses wallet-related server replies and stores the results in static holders: coin logs, wallet
 * balances, news messages, transaction details, system settings and app version data. Each method
 * first clears WalletService.errorMessage, so the caller only reads a message from the current
 * reply. The return value gives the outcome: 0 for success, the server's nonzero "code" when it
 * reports an error, and -1 when expected data is absent or, in the news and version parsers, when
 * the JSON cannot be parsed. Fields are filled by name through ReflactHelper.
 */
package com.drarolia.burn.dho;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.drarolia.burn.config.SystemConfig;
import com.drarolia.burn.entity.MetroCoinLog;
import com.drarolia.burn.entity.MetroWallet;
import com.drarolia.burn.entity.SysApp;
import com.drarolia.burn.entity.TransactionInfoDto;
import com.drarolia.burn.entity.WalletMessage;
import com.drarolia.burn.service.WalletService;
import com.drarolia.burn.tool.DBHelper;
import com.drarolia.burn.tool.ReflactHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WalletDHO {
	/**
	 * A missing "code" returns 0 and stores no list. With code 0, each array element becomes a
	 * MetroCoinLog, and the whole list replaces the one on the shared instance.
	 */
	public static int parseUserPointJson(String json) throws JSONException {
		try {
			WalletService.errorMessage = "";
			JSONObject jsonObject = new JSONObject(json);
			if (!jsonObject.isNull("code")) {
				if (jsonObject.getInt("code") == 0) {
					if (!jsonObject.isNull("data")) {
						JSONArray array = jsonObject.getJSONArray("data");
						if (array == null) {
						} else {
							ArrayList<MetroCoinLog> metroCoinLogList = new ArrayList<MetroCoinLog>();
							for (int i = 0; i < array.length(); i++) {
								// The outer object is no longer needed once the array is read, so
								// the variable is reused for each element.
								jsonObject = array.getJSONObject(i);
								MetroCoinLog metroCoinLog = new MetroCoinLog();
								ReflactHelper rh = new ReflactHelper(
										metroCoinLog);
								String[] fieldName = rh.getFields();
								for (int j = 0; j < fieldName.length; j++) {
									// Keys that are absent or JSON null are skipped, so the field
									// keeps the value it had when the new object was built.
									if (!jsonObject.isNull(fieldName[j])) {
										rh.setFieldValue(fieldName[j],
												jsonObject.get(fieldName[j]));
									}
								}
								metroCoinLogList.add(metroCoinLog);
							}
							MetroCoinLog.getInstance().setMetroCoinLogList(
									metroCoinLogList);
						}
					}
				} else {
					if (!jsonObject.isNull("msg")) {
						WalletService.errorMessage = jsonObject
								.getString("msg");
					}
					return jsonObject.getInt("code");
				}
			}
			return 0;
		} catch (JSONException e) {
			throw e;
		}
	}

	public static int parseUserBanlanceJson(String json) throws JSONException {
		try {
			WalletService.errorMessage = "";
			JSONObject jsonObject = new JSONObject(json);
			if (!jsonObject.isNull("code")) {
				if (jsonObject.getInt("code") == 0) {
					if (!jsonObject.isNull("data")) {
						// Unlike the other parsers, Gson deserialises the balance list as a whole
						// rather than field by field. The type token carries the generic
						// ArrayList<MetroWallet> type.
						String metroWallet = jsonObject.getString("data");
						if (metroWallet == null) {
						} else {
							Gson gson = new Gson();
							ArrayList<MetroWallet> metroWalletList = gson
									.fromJson(
											metroWallet,
											new TypeToken<ArrayList<MetroWallet>>() {
											}.getType());
									
							MetroWallet.setMetroWalletList(metroWalletList);
						}
					}
				} else {
					if (!jsonObject.isNull("msg")) {
						WalletService.errorMessage = jsonObject
								.getString("msg");
					}
					return jsonObject.getInt("code");
				}
			}
			return 0;
		} catch (JSONException e) {
			throw e;
		}
	}
	
	/**
	 * Errors here are not thrown. A JSONException is printed and turned into -1, and a reply
	 * without "data" also gives -1, while a missing "code" is treated as success.
	 */
	public static int parseNewsJson(String json, Context context){
		try {
			WalletService.errorMessage = "";
			JSONObject jsonObject = new JSONObject(json);
			if (!jsonObject.isNull("code")) {
				if(jsonObject.getInt("code")!=0){
					if (!jsonObject.isNull("msg")) {
						WalletService.errorMessage = jsonObject.getString("msg");
					}
					return jsonObject.getInt("code");
				}
			}
			if (!jsonObject.isNull("data")) {
				JSONArray array = jsonObject.getJSONArray("data");
				if(array==null){
					
				}else{
					ArrayList<WalletMessage> walletMessageList = new ArrayList<WalletMessage>();
					// The helper is built before the loop and used only after it, so all parsed
					// messages reach the database in one call.
					DBHelper db = new DBHelper(context);
					for (int i = 0; i < array.length(); i++) {
						jsonObject = array.getJSONObject(i);
						WalletMessage message = new WalletMessage();
						ReflactHelper rh = new ReflactHelper(message);
						String[] fieldName = rh.getFields();
						for (int j = 0; j < fieldName.length; j++) {
							if(!jsonObject.isNull(fieldName[j])){
							rh.setFieldValue(fieldName[j],
									jsonObject.get(fieldName[j]));
							}
							
						}

						walletMessageList.add(message);
					}
					
					// The in-memory list is published first, then the same list is passed to
					// newsAddSql.
					WalletMessage.setWalletMessageArrayList(walletMessageList);
					db.newsAddSql(walletMessageList);
				}
			} else {
				return -1;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return -1;
		}
		return 0;

	}
	
	/**
	 * Each successful reply builds a fresh TransactionInfoDto rather than updating the old one, so
	 * fields missing from this reply stay at their defaults.
	 */
	public static int parseTransactionInfoJson(String json) throws JSONException {
		try {
			WalletService.errorMessage = "";
			JSONObject jsonObject = new JSONObject(json);

			if (!jsonObject.isNull("code")) {
				if (jsonObject.getInt("code") == 0) {
					if (!jsonObject.isNull("data")) {
						jsonObject = jsonObject.getJSONObject("data");
						if (jsonObject != null) {
							TransactionInfoDto dto = new TransactionInfoDto();
							ReflactHelper rh = new ReflactHelper(dto);
							String[] fieldName = rh.getFields();

							for (int i = 0; i < fieldName.length; i++) {
								if (!jsonObject.isNull(fieldName[i])) {
									rh.setFieldValue(fieldName[i],
											jsonObject.get(fieldName[i]));
								}
							}
							TransactionInfoDto.setTransactionInfoDto(dto);
						}
					}
				} else {
					if (!jsonObject.isNull("msg")) {
						WalletService.errorMessage = jsonObject
								.getString("msg");
					}
					return jsonObject.getInt("code");
				}
			}
			return 0;
		} catch (JSONException e) {
			throw e;
		}
	}
	
	public static int parseSysParamJson(String json) throws JSONException {
		try {
			WalletService.errorMessage = "";
			JSONObject jsonObject = new JSONObject(json);
			if (!jsonObject.isNull("code")) {
				if (jsonObject.getInt("code") == 0) {
					if (!jsonObject.isNull("data")) {
						JSONArray array = jsonObject.getJSONArray("data");
						// Each element is a configKey/configValue pair. If a key repeats, the
						// value from its last occurrence is kept.
						Map<String, String> itemMap=new HashMap<String, String>();
						for (int i = 0; i < array.length(); i++) {
							jsonObject = array.getJSONObject(i);
							itemMap.put(jsonObject.getString("configKey"), jsonObject.getString("configValue"));
						}
						// Only the two known keys are applied, and a missing key leaves its
						// SystemConfig value unchanged. For example,
						// [{"configKey":"exchangeRate","configValue":"0.5"}] sets exchangeRate to
						// 0.5 and keeps transferAgainDate.
						if(itemMap.get("transferAgainDate")!=null){
						// A non-numeric value throws NumberFormatException, which the
						// JSONException handler does not catch, so it reaches the caller.
						SystemConfig.transferAgainDate=Integer.parseInt(itemMap.get("transferAgainDate"));
						}
						if(itemMap.get("exchangeRate")!=null){
							SystemConfig.exchangeRate=Double.parseDouble(itemMap.get("exchangeRate"));
							}
					}else{
						return -1;
					}
				} else {
					if (!jsonObject.isNull("msg")) {
						WalletService.errorMessage = jsonObject
								.getString("msg");
					}
					return jsonObject.getInt("code");
				}
			}
			
			return 0;
		} catch (JSONException e) {
			throw e;
		}
	}
	
	/**
	 * Error handling matches parseNewsJson, but the "data" object updates the shared SysApp
	 * instance in place, so fields absent from the reply keep their previous values.
	 */
	public static int parseAppVersion(String json){
		try {
			WalletService.errorMessage = "";
			JSONObject jsonObject = new JSONObject(json);
			if (!jsonObject.isNull("code")) {
				if(jsonObject.getInt("code")!=0){
					if (!jsonObject.isNull("msg")) {
						WalletService.errorMessage = jsonObject.getString("msg");
					}
					return jsonObject.getInt("code");
				}
			}
			if (!jsonObject.isNull("data")) {
				 JSONObject data = jsonObject.getJSONObject("data");
				 SysApp sysApp = SysApp.getInstance();
				 ReflactHelper rh = new ReflactHelper(sysApp);
				 String[] fieldName = rh.getFields();
				 for (int j = 0; j < fieldName.length; j++) {
					 if(!data.isNull(fieldName[j])){
					 rh.setFieldValue(fieldName[j],
							 data.get(fieldName[j]));
					 }
				 }
			} else {
				return -1;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return -1;
		}
		return 0;

	}
	
	
}
