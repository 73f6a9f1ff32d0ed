/*
 * Fetches, updates and uploads user profile data through HttpService and parses the replies with
 * UserDHO. doUserInfo and doUpdateUserInfo share parseUserJson, which returns UserDHO's code and,
 * on 0 with a non-null map, caches the raw JSON through NativeDataService.saveUserInfo. Null or
 * blank bodies and parse exceptions give -2.
 */
package com.drarolia.burn.service;

import android.app.Application;
import android.content.Context;

import com.drarolia.burn.dho.UserDHO;
import com.drarolia.burn.entity.Login;

import java.io.InputStream;
import java.util.Map;

public class UserService {

	private static UserService service = null;

	public static String errorMessage = "";
	
	private UserService(){
		
	}
	
	public  static UserService getInstance(){
		if(null == service){
			service = new UserService();
		}
		return service;
	}
	

	/**
	 * 获取用户信息
	 * 
	 * @param headers
	 * @param context
	 * @param application
	 * @return
	 */
	public int doUserInfo(Map<String, Object> headers, Context context, Application application){
		
		String json = HttpService.getGetJson(headers, context, application, "api/user/info");
		return parseUserJson(json,headers,context);
	}
	
	
	/**
	 * 修改个人信息
	 * @param headers
	 * @param context
	 * @param application
	 * @return
	 */
	public int doUpdateUserInfo(Map<String, Object> headers, Context context, Application application){
		String json = HttpService.getPostJson(headers, context, application, "api/user/info");
		return parseUserJson(json,headers,context);
	}
	  
	/**
	 * 修改用户头像
	 * @param headers
	 * @param context
	 * @param application
	 * @param fileList
	 * @return
	 */
	public int doUpdateUserFace(Map<String, Object> headers, Context context,Application application,  Map<String, InputStream> fileList){
		// The token comes from the Login singleton and is appended to the query; a null token
		// becomes the text "null" through string concatenation.
		String json = HttpService.getPostForMultipartJson(headers, context, application,"api/user/avatar?access_token="+Login.getInstance().getAccess_token(), fileList);
		return parseUserFaceJson(json);
	}
	
	public int parseUserJson(String json, Map<String, Object> informationMap, Context context){
		if (null==json||"".equals(json.trim())) {
			return -2;//网络异常
		}
		try {
			int res = UserDHO.parseInfoJson(json.trim());
			// The raw untrimmed JSON is saved. With a map but a null context, the save throws, is
			// caught below and yields -2 even though parsing succeeded.
			if(res == 0) {
				if(informationMap != null) {
					//登录用户信息保存到sharereference
					NativeDataService.getInstance().saveUserInfo(context, json);
				}

			}
			return res;
		}catch (Exception e) {
			e.printStackTrace();
		}
		return -2;//解析失败
	}
	
	
	public int parseUserFaceJson(String json) {
		if (null==json||"".equals(json.trim())) {
			return -2;//网络异常
		}
		try {
			// Avatar replies have their own parser and are never cached.
			return UserDHO.parseUserFaceJson(json.trim());
		}catch (Exception e) {
			e.printStackTrace();
		}
		return -2;//解析失败
	}

}
