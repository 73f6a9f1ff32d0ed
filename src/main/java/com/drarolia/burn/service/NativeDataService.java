/*
 * Persists app state in four private SharedPreferences files through a lazily created singleton:
 * system info (page version, news time and read flag), wallet, user-private data (language,
 * currency, tokens, credentials, user and config JSON, transfer time) and sport data. Most saves
 * get an editor, write keys and return the synchronous commit result, or false when no preferences
 * object is obtained. Several loaders also write static fields in SystemConfig, so code reading
 * those fields needs the matching loader called first. loadUserInfo and loadLoginInfo hand off to
 * UserService and AccountService: the first reparses stored JSON, the second starts a background
 * login when no access token is held in memory.
 */
package com.drarolia.burn.service;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.drarolia.burn.config.SystemConfig;
import com.drarolia.burn.entity.Login;
import com.drarolia.burn.entity.SysParam;
import com.drarolia.burn.entity.UserInfo;
import com.drarolia.burn.languagelib.LanguageType;
import com.drarolia.burn.tool.Waiter;

import java.util.HashMap;
import java.util.Map;

public class NativeDataService {

	/**
	 * Shared instance, created on the first getInstance call and reused afterwards.
	 */
	private static NativeDataService nativeDataService = null;
	
	/**
	 * Private so that instances come only from getInstance.
	 */
	private NativeDataService() {
		
	}
	
	public static NativeDataService getInstance() {
		
		if(nativeDataService == null) {
			nativeDataService = new NativeDataService(); 
		}
			
		return nativeDataService;
	}
	
		
	/**
	 * 加载页面版本号
	 */
	public int loadNativeVersion(Context context) {
		// 0 is returned both when the key is absent and when no preferences object is obtained.
		SharedPreferences sp = context.getSharedPreferences("native_info_app_system", Activity.MODE_PRIVATE);
		if(sp != null) {
			return sp.getInt("versionCode", 0);
		}
		return 0;
	}
	
	/**
	 * 保存页面版本号
	 */
	public boolean saveNativeVersion(Context context, Integer versionCode) {
		SharedPreferences sp = context.getSharedPreferences("native_info_app_system", Activity.MODE_PRIVATE);
		if(sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if(editor != null) {
				// versionCode is an Integer, so auto-unboxing throws NullPointerException when
				// null is passed.
				editor.putInt("versionCode", versionCode);
				return editor.commit();
			}
		}
		return false;
		
	}
	
	/**
	 * 保存钱包信息
	 * @param context
	 * @param walletMap
	 * @return
	 */
	public boolean saveWallet(Context context, Map<String, String> walletMap) {
		SharedPreferences sp = context.getSharedPreferences("native_info_wallet", Activity.MODE_PRIVATE);
		if(sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			// Only keys whose values are non-null are written; other wallet keys keep their stored
			// values, so a partial map updates just those fields.
			if(walletMap.get("address") != null) {
				editor.putString("address", walletMap.get("address"));
			}
			if(walletMap.get("walletname") != null) {
				editor.putString("walletname", walletMap.get("walletname"));
			}
			if(walletMap.get("walletpwd") != null) {
				editor.putString("walletpwd", walletMap.get("walletpwd"));
			}
			if(walletMap.get("pwdnote") != null) {
				editor.putString("pwdnote", walletMap.get("pwdnote"));
			}
			if(walletMap.get("mnemonic") != null) {
				editor.putString("mnemonic", walletMap.get("mnemonic"));
			}
			
			return editor.commit();
		}
		return false;
	}
	
	public boolean deleteWallet(Context context) {
		SharedPreferences sp = context.getSharedPreferences("native_info_wallet", Activity.MODE_PRIVATE);
		if(sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			// Removes the five wallet keys but not openFinger, which lives in the same file, so
			// the fingerprint setting survives wallet deletion.
			editor.remove("address");
			editor.remove("walletname");
			editor.remove("walletpwd");
			editor.remove("pwdnote");
			editor.remove("mnemonic");
			return editor.commit();
		}
		return false;
	}
	
	public Map<String, String> loadWallet(Context context) {
		SharedPreferences sp = context.getSharedPreferences("native_info_wallet", Activity.MODE_PRIVATE);
		// With no preferences object the map is empty; otherwise all four keys are present,
		// holding an empty string when nothing was saved.
		Map<String, String> walletMap = new HashMap<String, String>();
		if(sp != null) {
			walletMap.put("address", sp.getString("address", ""));
			walletMap.put("walletname", sp.getString("walletname", ""));
			walletMap.put("pwdnote", sp.getString("pwdnote", ""));
			walletMap.put("mnemonic", sp.getString("mnemonic", ""));
			// The password is kept out of the returned map and goes to
			// SystemConfig.walletPassword, so callers read it there after loadWallet.
			SystemConfig.walletPassword = sp.getString("walletpwd", "");
			// Fingerprint verification counts as enabled until saveFingerVerify stores false.
			SystemConfig.openedFinger = sp.getBoolean("openFinger",true);
		}
		return walletMap;
	}
	
	
	public boolean saveFingerVerify(Context context,boolean openFinger) {
		SharedPreferences sp = context.getSharedPreferences("native_info_wallet", Activity.MODE_PRIVATE);
		if(sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean("openFinger", openFinger);
			return editor.commit();
		}
		return false;
	}
	
	/**
	 * 保存设置
	 * @param context
	 * @param language
	 * @return
	 */
	public boolean saveLanguage(Context context, int language) {
		SharedPreferences sp = context.getSharedPreferences("native_info_user_private", Activity.MODE_PRIVATE);
		if(sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			editor.putInt("language", language);
			return editor.commit();
		}
		return false;
	}
	
	/**
	 * 读取设置
	 * @param context
	 * @return
	 */
	public int loadLanguage(Context context) {
		SharedPreferences sp = context.getSharedPreferences("native_info_user_private", Activity.MODE_PRIVATE);
		if(sp != null) {
			// Falls back to LANGUAGE_FOLLOW_SYSTEM when no language has been saved.
			return sp.getInt("language", LanguageType.LANGUAGE_FOLLOW_SYSTEM);
		}
		return LanguageType.LANGUAGE_FOLLOW_SYSTEM;
	}
	
	/**
	 * 保存设置
	 * @param context
	 * @return
	 */
	public boolean saveCurrencyUnit(Context context) {
		SharedPreferences sp = context.getSharedPreferences("native_info_user_private", Activity.MODE_PRIVATE);
		if(sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			// Takes no value: it saves whatever SystemConfig.currencyUnit holds, so set that field
			// before calling.
			editor.putString("currencyUnit", SystemConfig.currencyUnit);
			return editor.commit();
		}
		return false;
	}
	
	/**
	 * 读取设置
	 * @param context
	 * @return
	 */
	public String loadCurrencyUnit(Context context) {
		SharedPreferences sp = context.getSharedPreferences("native_info_user_private", Activity.MODE_PRIVATE);
		if(sp != null) {
			// Loading also overwrites SystemConfig.currencyUnit, using the same default as the
			// fallback below when nothing is stored; the fallback returns that default without
			// touching the field.
			SystemConfig.currencyUnit = sp.getString("currencyUnit", "CNY");
			return SystemConfig.currencyUnit;
		}
		return "CNY";
	}
	
	/**
	 * 加载页面更新时间
	 */
	public Long loadNativeNewsTime(Context context) {
		SharedPreferences sp = context.getSharedPreferences("native_info_app_system", Activity.MODE_PRIVATE);
		if(sp != null) {
			// With no saved time, the default is a fixed timestamp that
			// Waiter.StringForDate2timestamp parses from the constant string.
			return sp.getLong("news_send_time", Waiter.StringForDate2timestamp("2018-04-01 12:00"));
		}
		return Waiter.StringForDate2timestamp("2018-04-01 12:00");
	}
	
	/**
	 * 保存页面更新时间
	 */
	public boolean saveNativeNewsTime(Context context) {
		SharedPreferences sp = context.getSharedPreferences("native_info_app_system", Activity.MODE_PRIVATE);
		if(sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if(editor != null) {
				// Stores the current clock time, not a time taken from any news item.
				editor.putLong("news_send_time", System.currentTimeMillis());
				return editor.commit();
			}
		}
		return false;
		
	}
	/**
	 * 加载已读状态
	 */
	public int loadNativeNewsRead(Context context) {
		SharedPreferences sp = context.getSharedPreferences("native_info_app_system", Activity.MODE_PRIVATE);
		if(sp != null) {
			// 0 when no read state has been saved.
			return sp.getInt("news_send_read", 0);
		}
		return 0;
	}
	/**
	 * 保存已读状态
	 */
	public boolean saveNativeNewsRead(Context context,int newsRead) {
		SharedPreferences sp = context.getSharedPreferences("native_info_app_system", Activity.MODE_PRIVATE);
		if(sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if(editor != null) {
				editor.putInt("news_send_read", newsRead);
				return editor.commit();
			}
		}
		return false;
		
	}
	
	
	/**
	 * 保存转账时间
	 * @param context
	 * @return
	 */
	public boolean saveTransferTime(Context context) {
		SharedPreferences sp = context.getSharedPreferences("native_info_user_private", Activity.MODE_PRIVATE);
		if(sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			editor.putLong("transfertime", System.currentTimeMillis());
			return editor.commit();
		}
		return false;
	}
	
	/**
	 * 读取转账时间
	 * @param context
	 * @return
	 */
	public boolean loadTransferTime(Context context) {
		SharedPreferences sp = context.getSharedPreferences("native_info_user_private", Activity.MODE_PRIVATE);
		if(sp != null) {
			long transferTime = sp.getLong("transfertime", 0);
			// Returns false within 30000 ms of the last saveTransferTime, true otherwise; e.g.
			// saved at t and checked at t+12000 gives 12000 < 30000, so false. With nothing stored
			// the default 0 makes the gap the whole epoch time, so true; a missing preferences
			// object also gives true.
			if(System.currentTimeMillis()-transferTime < 30000) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * 保存登录返回信息 并且保存账号密码信息
	 * @param context
	 * @param login
	 * @param map
	 * @return
	 */
	public boolean saveLoginInfo(Context context, Login login, Map<String, Object> map) {
		SharedPreferences sp = context.getSharedPreferences("native_info_user_private", Activity.MODE_PRIVATE);
		if(sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("access_token", login.getAccess_token());
			editor.putString("refresh_token", login.getRefresh_token());
			// The expiry is saved as text through toString, so a null expiry throws
			// NullPointerException before anything is committed.
			editor.putString("expires_in", login.getExpires_in().toString());
			editor.putLong("logintime", System.currentTimeMillis());
			
			// Credentials are written only when a username is present, and then password must be
			// present too, since toString on a null value throws.
			if(map.get("username") != null) {
				editor.putString("username", map.get("username").toString());
				editor.putString("password", map.get("password").toString());
				editor.putString("client_id", "mobile_1");
				editor.putString("grant_type", "1");
				editor.putString("client_secret", "password");
			}
			
			// openid is written only when supplied; otherwise any previously stored openid stays.
			if(map.get("openid") != null) {
				editor.putString("openid", map.get("openid").toString());
				
			}
			return editor.commit();
		}
		return false;
	}
	
	/**
	 * 保存注册返回信息
	 * @param context
	 * @param registerMap
	 * @return
	 */
	public boolean saveRegisterInfo(Context context, Map<String, Object> registerMap) {
		SharedPreferences sp = context.getSharedPreferences("native_info_user_private", Activity.MODE_PRIVATE);
		if(sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			// Both keys are required; a missing one throws NullPointerException and nothing is
			// committed.
			editor.putString("username", registerMap.get("username").toString());
			editor.putString("password", registerMap.get("password").toString());
			
			return editor.commit();
		}
		return false;
	}
	
	/**
	 * 保存用户信息
	 * @param context
	 * @param userJSON
	 * @return
	 */
	public boolean saveUserInfo(Context context, String userJSON) {
		SharedPreferences sp = context.getSharedPreferences("native_info_user_private", Activity.MODE_PRIVATE);
		if(sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("userinfojson", userJSON);
			return editor.commit();
		}
		return false;
	}
	
	/**
	 * 读取存储用户信息
	 * @param context
	 * @return
	 */
	public boolean loadUserInfo(Context context) {
		SharedPreferences sp = context.getSharedPreferences("native_info_user_private", Activity.MODE_PRIVATE);
		if(sp != null) {
			// Empty or absent JSON skips parsing; otherwise parseUserJson is given a null map and
			// context, so it fills in-memory user data without writing the JSON back.
			String userJson = sp.getString("userinfojson", "");
			if(userJson != null && userJson.length()>0) {
				//解析存储的用户信息
				UserService.getInstance().parseUserJson(userJson,null,null);
			}
		}
		// Config parameters are reloaded from storage only while SysParam's map is still null.
		if(SysParam.getSysmap() == null){
			loadSysParams(context);
		}
		
		
		return false;
	}
	
	/**
	 * 保存配置文件信息
	 * @param context
	 * @param sysParams
	 * @return
	 */
	public boolean saveSysParams(Context context, String sysParams) {
		SharedPreferences sp = context.getSharedPreferences("native_info_user_private", Activity.MODE_PRIVATE);
		if(sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("sysParamjson", sysParams);
			return editor.commit();
		}
		return false;
	}
	
	/**
	 * 读取存储配置文件信息
	 * @param context
	 * @return
	 */
	public boolean loadSysParams(Context context) {
		SharedPreferences sp = context.getSharedPreferences("native_info_user_private", Activity.MODE_PRIVATE);
		if(sp != null) {
			// Stored config JSON is parsed by AccountService.parseSysParamJson; empty or absent
			// JSON leaves config untouched.
			String SysParamsJson = sp.getString("sysParamjson", "");
			if(SysParamsJson != null && SysParamsJson.length()>0) {
				//解析存储的配置信息
				AccountService.getInstance().parseSysParamJson(SysParamsJson, null);
			}
		}
		return false;
	}
	
	
	/**
	 *登出，删除登录信息
	 * @param context
	 * @return
	 */
	public boolean deleteRegisterInfo(Context context) {
		SharedPreferences sp = context.getSharedPreferences("native_info_user_private", Activity.MODE_PRIVATE);
		if(sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			// Logout blanks password, openid, user JSON and check-in fields but keeps username and
			// refresh_token; with password and openid empty, a later loadLoginInfo starts no
			// automatic login.
			editor.putString("password", "");
			editor.putString("openid", "");
			editor.putString("userinfojson", "");
			editor.putInt("checkindays",0);
			editor.putInt("checkinScore",0);
			editor.putInt("fanpaiScore",0);
			editor.putBoolean("isCheckIn", false);
			// A null value makes the editor remove this key.
			editor.putString("checkindate", null);
			
			
			
			// In-memory user fields and the access token are cleared before the commit and
			// whatever its result.
			UserInfo.getInstance().setUserId("");
			UserInfo.getInstance().setNickName("");
			UserInfo.getInstance().setAvatar("");
			
			//登出，清除部分token信息
			Login.getInstance().setAccess_token(null);
			
			return editor.commit();
		}
		return false;
	}
	
	/**
	 * 每次调起，检查网络是否有链接
	 * 如果内存中没有access_token，用本地保存的用户名和密码重新登录，
	 * 没有用户名和密码时用openid自动登录
	 * 返回当前的access_token
	 * 
	 * @param context
	 * @return
	 */
	public String loadLoginInfo(Context context, Application application) {
		//没网
		if(!Waiter.netWorkAvailable(context)) {
			// No network returns an empty string without reading storage, unlike the null returned
			// when no preferences object is obtained.
			return "";
		}
		
		SharedPreferences sp = context.getSharedPreferences("native_info_user_private", Activity.MODE_PRIVATE);
		if(sp != null) {
            String username = sp.getString("username", "");
			String password = sp.getString("password", "");
			String openid = sp.getString("openid", "");
			String refreshtoken = sp.getString("refresh_token", "");
			// A login is started only when the in-memory token is null or empty; a stored username
			// and password take precedence over openid.
			if(Login.getInstance().getAccess_token() == null || Login.getInstance().getAccess_token().length() == 0) {
				
				if(!"".equals(username) && !"".equals(password)) {
					relogin(username, password, context, application);
				}else if(!"".equals(openid)){
					reloginauto(openid, context, application);
				}
			}
			
			// relogin and reloginauto run asynchronously, so this returns the token as it is now
			// without waiting for them.
			return Login.getInstance().getAccess_token();
		} 
		return null;
	}
	
	
	
	/**
	 * Runs AccountService.doLogin on an AsyncTask background thread with a password-grant map
	 * built from the stored credentials.
	 */
	public void relogin(final String username, final String password, final Context context, final Application application) {
		
		new AsyncTask<Void, Void, Integer>() {
			
			
			@Override
			protected Integer doInBackground(Void... params) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("username", username);
				map.put("password", password);
				map.put("client_id", "mobile_1");
				map.put("client_secret", "1");
				map.put("grant_type", "password");
				
				return AccountService.getInstance().doLogin(map, context, application);
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				if(result != null) {
					result.intValue();
				}
			}
			
		}.execute();
		
	}
	
	/**
	 * Same pattern as relogin, but logs in with only the stored openid through
	 * AccountService.doLoginAuto.
	 */
	public void reloginauto(final String openid, final Context context, final Application application) {

		new AsyncTask<Void, Void, Integer>() {

			@Override
			protected Integer doInBackground(Void... params) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("openid", openid);


				return AccountService.getInstance().doLoginAuto(map, context, application);
			}

			@Override
			protected void onPostExecute(Integer result) {
				if(result != null) {
					result.intValue();
				}
			}

		}.execute();

	}
	
	/**
	 * 加载是否登陆标识
	 * @param context
	 * @return
	 */
	public boolean loadLoginid(Context context) {
		SharedPreferences sp = context.getSharedPreferences("native_info_user_private", Activity.MODE_PRIVATE);
		if(sp != null) {
			// false when the flag is absent.
			return sp.getBoolean("islogin", false);
		} 
		return false;
	}
	
	/**
	 * 登录时，保存用户密码 为修改登录密码使用
	 */
	public boolean saveOldpwd(Context context, String oldpwd) {
		SharedPreferences sp = context.getSharedPreferences("native_info_user_private", Activity.MODE_PRIVATE);
		if(sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			
			// Uses the same password key as saveLoginInfo and relogin, so it replaces the stored
			// login password.
			editor.putString("password", oldpwd);
			return editor.commit();
		}
		return false;
	}
	
	/**
	 * 获取老密码 为修改登录密码使用
	 */
	public String loadoldpwd(Context context) {
		SharedPreferences sp = context.getSharedPreferences("native_info_user_private", Activity.MODE_PRIVATE);
		if(sp != null) {
			// Empty string when nothing is saved; null only when no preferences object is
			// obtained.
			return sp.getString("password", "");
		} 
		return null;
	}
	
	/**
	 *保存 运动数据
	 * @param context
	 * @param SportInfoMap
	 * @return
	 */
	public boolean saveSportInfo(Context context, Map<String, Object> SportInfoMap) {
		SharedPreferences sp = context.getSharedPreferences("native_info_sport", Activity.MODE_PRIVATE);
		if(sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			// The timestamp is the save time. All five values must be in the map, since toString
			// on a missing one throws before the commit.
			editor.putLong("time", System.currentTimeMillis());
			editor.putString("calories", SportInfoMap.get("calories").toString());
			editor.putString("movingTime", SportInfoMap.get("movingTime").toString());
			editor.putString("avgPace", SportInfoMap.get("avgPace").toString());
			editor.putString("activityDistance", SportInfoMap.get("activityDistance").toString());
			editor.putString("runType", SportInfoMap.get("runType").toString());
			
			return editor.commit();
		}
		return false;
	}	

	/**
	 *清除 运动数据
	 * @param context
	 * @return
	 */
	public boolean clearSportInfo(Context context) {
		SharedPreferences sp = context.getSharedPreferences("native_info_sport", Activity.MODE_PRIVATE);
		if(sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			// Clears the whole sport file, firstSport flag included, and reports true even if the
			// commit fails.
			editor.clear();
			editor.commit();
			return true;
		}
		return false;
	}	

	/**
	 *标记已完成首次运动
	 * @param context
	 * @return
	 */
	public boolean saveSportFirst(Context context) {
		SharedPreferences sp = context.getSharedPreferences("native_info_sport", Activity.MODE_PRIVATE);
		if(sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean("firstSport", true);
			return editor.commit();
		}
		return false;
	}	


	/**
	 * 读取存储运动数据
	 * @param context
	 * @return
	 */
	public Map<String, Object> loadSportInfo(Context context) {
		SharedPreferences sp = context.getSharedPreferences("native_info_sport", Activity.MODE_PRIVATE);
		if(sp != null) {
			String distance = sp.getString("activityDistance", "");
			// activityDistance marks whether a run is saved: when empty the method returns null;
			// otherwise time defaults to now if missing.
			if (distance.equals("")) return null;
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("time",sp.getLong("time", System.currentTimeMillis()));
			map.put("calories",sp.getString("calories", ""));
			map.put("movingTime",sp.getString("movingTime", ""));
			map.put("avgPace",sp.getString("avgPace", ""));
			map.put("activityDistance",sp.getString("activityDistance", ""));
			map.put("runType",sp.getString("runType", ""));
			return map;
		} 
		return null;
	}
	
	/**
	 * 第一次恢复
	 * @return
	 */
	public boolean loadSportFirst(Context context) {
		return true;
	}
	
}
