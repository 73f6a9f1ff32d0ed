/*
 * Wraps the sport, weather, third-party binding and sport-delete endpoints. Each method fetches
 * JSON through HttpService with the caller's map, passes the trimmed body to a parser in SportDHO,
 * AccountDHO or AccountService and returns that parser's integer code. Null or blank responses and
 * parser exceptions both become -2, so the code alone does not tell them apart. doDelSprot
 * differs: it returns -1 for an empty body and lets parser exceptions reach the caller.
 */
package com.drarolia.burn.service;

import android.app.Application;
import android.content.Context;

import com.drarolia.burn.dho.AccountDHO;
import com.drarolia.burn.dho.SportDHO;

import java.util.Map;

public class SportService {

	/**
	 * Shared instance, created on the first getInstance call.
	 */
	private static SportService service = null;

	public static String errorMessage;
	
	private SportService(){
		
	}
	
	public  static SportService getInstance(){
		if(null == service){
			service = new SportService();
		}
		return service;
	}
	

	/**
	 * 
	 * 1.获取运动数据列表
	 * 
	 * @param headers
	 * @param context
	 * @param application
	 * @return
	 */
	public Integer doGetSportDataList(Map<String, Object> headers, Context context, Application application){
		String json = HttpService.getGetJson(headers, context, application, "api/sport/data");
		// -2 covers both a null body and one that is only whitespace.
		if (null==json||"".equals(json.trim())) {
			return -2;//网络异常
		}
		try {
			// The parser's code is returned unchanged; any exception it throws is printed and
			// falls through to -2.
			return SportDHO.parseSportDataJson(json.trim());
		}catch (Exception e) {
			e.printStackTrace();
		}
		return -2;//解析失败
	}
	
	/**
	 * 
	 * 2.获取运动卡片列表
	 * 
	 * @param headers
	 * @param context
	 * @param application
	 * @return
	 */
	public Integer doGetSportCardList(Map<String, Object> headers, Context context, Application application){
		String json = HttpService.getGetJson(headers, context, application, "api/sport/card");
		if (null==json||"".equals(json.trim())) {
			return -2;//网络异常
		}
		try {
			// Card responses are parsed by SportDHO.parseSportCardJson.
			return SportDHO.parseSportCardJson(json.trim());
		}catch (Exception e) {
			e.printStackTrace();
		}
		return -2;//解析失败
	}

	
	/**
	 * 
	 * 3.运动信息
	 * 
	 * @param headers
	 * @param context
	 * @param application
	 * @return
	 */
	public Integer doGetSportinfo(Map<String, Object> headers, Context context, Application application){
		String json = HttpService.getGetJson(headers, context, application, "api/sport/info");
		if (null==json||"".equals(json.trim())) {
			return -2;//网络异常
		}
		try {
			// Info responses are parsed by SportDHO.parseSportInfoJson.
			return SportDHO.parseSportInfoJson(json.trim());
		}catch (Exception e) {
			e.printStackTrace();
		}
		return -2;//解析失败
	}
	
	/**
	 * 
	 * 4.第三方登录绑定信息
	 * 
	 * @param headers
	 * @param context
	 * @param application
	 * @return
	 */
	public Integer doGetSportThirdBind(Map<String, Object> headers, Context context, Application application){
		String json = HttpService.getGetJson(headers, context, application, "api/user/thridbind");
		if (null==json||"".equals(json.trim())) {
			return -2;//网络异常
		}
		try {
			// The path string is used exactly as the server expects it.
			return SportDHO.parseThirdBindJson(json.trim());
		}catch (Exception e) {
			e.printStackTrace();
		}
		return -2;//解析失败
	}
	
	/**
	 * 
	 * 5.解除第三方绑定请求
	 * 
	 * @param headers
	 * @param context
	 * @param application
	 * @return
	 */
	public Integer doGetSportThirdUnBind(Map<String, Object> headers, Context context, Application application){
		String json = HttpService.getGetJson(headers, context, application, "api/unbind");
		if (null==json||"".equals(json.trim())) {
			return -2;//网络异常
		}
		try {
			// Unbinding returns a plain result, so the shared AccountService default parser is
			// used instead of a SportDHO one.
			return AccountService.getInstance().parseBackDefalutJson(json.trim());
		}catch (Exception e) {
			e.printStackTrace();
		}
		return -2;//解析失败
	}
	
	public Integer doDelSprot(Map<String, Object> headers, Context context, Application application){
		String json = HttpService.getGetJson(headers, context, application, "api/del/sport");
		// Unlike the other methods, a whitespace-only body reaches the parser, an empty body gives
		// -1, and parser exceptions are not caught.
		if (null!=json&&json.length()>0) {
			return AccountService.getInstance().parseBackDefalutJson(json.trim());
		}
		return -1;
	}
	
	/**
	 * 6.实时天气
	 * @param headers
	 * @param context
	 * @param application
	 * @return
	 */
	public Integer doGetWeather(Map<String, Object> headers, Context context, Application application){
		// The weather paths have no api/ prefix, unlike the sport and user paths.
		String json = HttpService.getGetJson(headers, context, application, "weather/realtime");
		if (null==json||"".equals(json.trim())) {
			return -2;//网络异常
		}
		try {
			return SportDHO.parseWheaterJson(json.trim());
		}catch (Exception e) {
			e.printStackTrace();
		}
		return -2;//解析失败
	}
	
	
	/**
	 * 6.天气预报
	 * @param headers
	 * @param context
	 * @param application
	 * @return
	 */
	public Integer doGetWeatherForecast(Map<String, Object> headers, Context context, Application application){
		String json = HttpService.getGetJson(headers, context, application, "weather/forecast");
		if (null==json||"".equals(json.trim())) {
			return -2;//网络异常
		}
		try {
			// The forecast has its own parser, separate from the real-time weather one.
			return SportDHO.parseWheaterForecaseJson(json.trim());
		}catch (Exception e) {
			e.printStackTrace();
		}
		return -2;//解析失败
	}
	
	/**
	 * 7.保存运动数据
	 * 
	 * @param bodys
	 * @param context
	 * @param application
	 * @return
	 */
	public Integer doGetSaveSprotData(Map<String, Object> bodys, Context context, Application application){
		// The only POST here: the map is sent as the body and the reply is read with
		// AccountDHO.parseDefaultJson.
		String json = HttpService.getPostJson(bodys, context, application, "api/sport");
		if (null==json||"".equals(json.trim())) {
			return -2;//网络异常
		}
		try {
			return AccountDHO.parseDefaultJson(json.trim());
		}catch (Exception e) {
			e.printStackTrace();
		}
		return -2;//解析失败
	}
	
}
