package com.drarolia.burn.dho;

import com.drarolia.burn.entity.Plan;
import com.drarolia.burn.entity.PlanInfo;
import com.drarolia.burn.entity.SportCard;
import com.drarolia.burn.entity.Sports;
import com.drarolia.burn.entity.ThirdBind;
import com.drarolia.burn.entity.WeatherRealtimeDto;
import com.drarolia.burn.service.SportService;
import com.drarolia.burn.tool.ReflactHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Reply shapes, all in the envelope {"code":0,"msg":"...","data":...}; lists are arrays, never null.
 * Times in ms are numbers, "text" values may also come as numbers (they are kept as strings).
 *
 * GET api/sport/data?runtype=&year=&month=  data: {"year":"2018","month":"5","sportCount":"2",
 *     "sportDistance":"5.10","sportData":[Plan]}  (sportCount an integer text; sportData newest first)
 *     Plan: {"id":"P1","createTime":<ms>,"eventWeekday":<weekday number>,"activityDistance":"3.20",
 *     "movingTime":<s>,"avgPace":"6:15","calories":"250.00","staticMap":"<url or \"\">",
 *     "runType":"run|walk|bike|swim","source":"burn"}
 * GET api/sport/card?runtype=&timetype=today|yesterday|week|month|year|all
 *     data: {"run":3.2,"walk":0,"bike":10.5,"swim":0,"num":5,"time":"01:23:45"}  (km; num = count)
 * GET api/sport/info?planid=P1  data: PlanInfo fields by name: {"planId":"P1","source":"burn",
 *     "runType":"run","time":<ms>,"activityDistance":"3.20","movingTime":<s>,"calories":"250.00",
 *     "avgPace":"6:15","mapDataList":"<the uploaded mapDataList text, or \"\">","staticMap":"..",
 *     any other PlanInfo field as uploaded (avgCadence, maxSpeed, ..., device), eventYear.. as numbers}
 * GET api/user/thridbind  data: [{"source":"tulipsport"}]
 * GET weather/realtime?coordinate=lon,lat  data: {"temperature":"25","aqi":"50","skycon":"CLEAR_DAY",
 *     "time":"<epoch seconds>"}
 * GET weather/forecast?coordinate=lon,lat  data: [same object, hourly, at least 3]
 * POST api/sport, GET api/del/sport?planid=, GET api/unbind?source=  -> {"code":0,"msg":"ok"}
 *     (read by AccountDHO.parseDefaultJson)
 */

/**
 * Parsers for the sport replies. A missing "code" counts as success; a nonzero code leaves "msg"
 * in SportService.errorMessage and is returned. A missing "data" throws JSONException.
 */
public class SportDHO {

	/**
	 * Copies every key of json that names a field of obj and is not JSON null; the keys in skip
	 * are left to the caller.
	 */
	private static void fill(Object obj, JSONObject json, String... skip) throws JSONException {
		ReflactHelper rh = new ReflactHelper(obj);
		String[] fieldName = rh.getFields();
		for (int i = 0; i < fieldName.length; i++) {
			// Skipped names stay untouched, so the caller can build those fields itself.
			boolean skipped = false;
			for (String s : skip) {
				if (s.equals(fieldName[i])) {
					skipped = true;
				}
			}
			if (!skipped && !json.isNull(fieldName[i])) {
				rh.setFieldValue(fieldName[i], json.get(fieldName[i]));
			}
		}
	}

	/**
	 * Returns the nonzero code, with "msg" in SportService.errorMessage, or 0.
	 */
	private static int code(JSONObject jsonObject) throws JSONException {
		SportService.errorMessage = "";
		// Resets errorMessage on every call, so a success clears the last failure text.
		if (!jsonObject.isNull("code") && jsonObject.getInt("code") != 0) {
			if (!jsonObject.isNull("msg")) {
				SportService.errorMessage = jsonObject.getString("msg");
			}
			return jsonObject.getInt("code");
		}
		return 0;
	}

	/**
	 * One month of records becomes a new Sports object (HomeFragment keeps each one it gets),
	 * with sportData as a list of Plan.
	 */
	public static int parseSportDataJson(String json) throws JSONException {
		JSONObject jsonObject = new JSONObject(json);
		int code = code(jsonObject);
		if (code != 0) {
			return code;
		}
		JSONObject data = jsonObject.getJSONObject("data");
		Sports sports = new Sports();
		// sportData is skipped because a raw JSONArray cannot go into the Plan list field; the
		// list is built below.
		fill(sports, data, "sportData");
		JSONArray array = data.getJSONArray("sportData");
		ArrayList<Plan> planList = new ArrayList<Plan>();
		for (int i = 0; i < array.length(); i++) {
			Plan plan = new Plan();
			fill(plan, array.getJSONObject(i));
			planList.add(plan);
		}
		sports.setSportData(planList);
		// Published only after all plans have parsed, so a bad item leaves the previous Sports
		// unpublished.
		Sports.setSports(sports);
		return 0;
	}

	/**
	 * Copies "data" onto the SportCard singleton in place.
	 */
	public static int parseSportCardJson(String json) throws JSONException {
		JSONObject jsonObject = new JSONObject(json);
		int code = code(jsonObject);
		if (code != 0) {
			return code;
		}
		// In place: a key absent from this reply keeps the previous card's value, unlike the
		// records, which are always new objects.
		fill(SportCard.getInstance(), jsonObject.getJSONObject("data"));
		return 0;
	}

	/**
	 * One record becomes a fresh PlanInfo, so fields of an earlier record never carry over.
	 */
	public static int parseSportInfoJson(String json) throws JSONException {
		JSONObject jsonObject = new JSONObject(json);
		int code = code(jsonObject);
		if (code != 0) {
			return code;
		}
		// A new object, so fields missing from this reply are left at their defaults.
		PlanInfo planInfo = new PlanInfo();
		fill(planInfo, jsonObject.getJSONObject("data"));
		PlanInfo.setPlanInfo(planInfo);
		return 0;
	}

	/**
	 * The bound third-party sources; an empty array clears the list.
	 */
	public static int parseThirdBindJson(String json) throws JSONException {
		JSONObject jsonObject = new JSONObject(json);
		int code = code(jsonObject);
		if (code != 0) {
			return code;
		}
		JSONArray array = jsonObject.getJSONArray("data");
		ArrayList<ThirdBind> list = new ArrayList<ThirdBind>();
		for (int i = 0; i < array.length(); i++) {
			ThirdBind thirdBind = new ThirdBind();
			fill(thirdBind, array.getJSONObject(i));
			list.add(thirdBind);
		}
		// Replaced only after the whole array has parsed; a throw keeps the earlier list.
		ThirdBind.setThirdBindArrayList(list);
		return 0;
	}

	/**
	 * Realtime weather, read by the alarm receiver through WeatherRealtimeDto.getObj().
	 */
	public static int parseWheaterJson(String json) throws JSONException {
		JSONObject jsonObject = new JSONObject(json);
		int code = code(jsonObject);
		if (code != 0) {
			return code;
		}
		// A new dto per reply, so old readings never carry over.
		WeatherRealtimeDto dto = new WeatherRealtimeDto();
		fill(dto, jsonObject.getJSONObject("data"));
		WeatherRealtimeDto.setObj(dto);
		return 0;
	}

	/**
	 * The forecast list shown by the sport screens (the first three entries).
	 */
	public static int parseWheaterForecaseJson(String json) throws JSONException {
		JSONObject jsonObject = new JSONObject(json);
		int code = code(jsonObject);
		if (code != 0) {
			return code;
		}
		JSONArray array = jsonObject.getJSONArray("data");
		ArrayList<WeatherRealtimeDto> list = new ArrayList<WeatherRealtimeDto>();
		for (int i = 0; i < array.length(); i++) {
			WeatherRealtimeDto dto = new WeatherRealtimeDto();
			fill(dto, array.getJSONObject(i));
			list.add(dto);
		}
		// The whole list is stored; the screens take what they need from it.
		WeatherRealtimeDto.setList(list);
		return 0;
	}
}
