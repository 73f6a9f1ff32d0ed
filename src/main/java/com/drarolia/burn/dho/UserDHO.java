/*
 * Turns server JSON replies into updates of the shared UserInfo object. Each method clears
 * UserService.errorMessage, then either returns a nonzero "code" from the reply after copying its
 * "msg" there, or applies "data" and returns 0.
 */
package com.drarolia.burn.dho;

import com.drarolia.burn.entity.UserInfo;
import com.drarolia.burn.service.UserService;
import com.drarolia.burn.tool.ReflactHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class UserDHO { 
	
	/**
	 * A missing "code" counts as success. Only data fields that are present and not JSON null
	 * overwrite the matching UserInfo fields, so the other fields keep their earlier values.
	 */
	public static int parseInfoJson(String json) throws JSONException{
		try {
			UserService.errorMessage="";
			JSONObject jsonObject=new JSONObject(json);
		
			if(!jsonObject.isNull("code")&&jsonObject.getInt("code")!=0){
				if(!jsonObject.isNull("msg")){
					UserService.errorMessage=jsonObject.getString("msg");
				}
				return jsonObject.getInt("code");
			}
			UserInfo user=UserInfo.getInstance();
			jsonObject=jsonObject.getJSONObject("data");
			if(jsonObject!=null){
				ReflactHelper rh = new ReflactHelper(user);
				String[] fieldName = rh.getFields();
				
				for (int i = 0; i < fieldName.length; i++) {
					if(!jsonObject.isNull(fieldName[i])){
					rh.setFieldValue(fieldName[i],
							jsonObject.get(fieldName[i]));
					}
				}
			}
			return 0;
		} catch (JSONException e) {
			throw e;
		}
	}
	public static int parseUserFaceJson(String json) throws JSONException {
		try {
			UserService.errorMessage = "";
			JSONObject jsonObject = new JSONObject(json);

			// Without a "code" the avatar is left untouched and 0 is returned. Code 0 with no
			// "data" gives -1.
			if (!jsonObject.isNull("code")) {
				if(jsonObject.getInt("code")==0){
					if(jsonObject.isNull("data")){
						return -1;
					}
					UserInfo.getInstance().setAvatar(jsonObject.getString("data"));
				}else{
					if (!jsonObject.isNull("msg")) {
						UserService.errorMessage = jsonObject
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
}
