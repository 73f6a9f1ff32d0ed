// Stand-in for the app's backend: sport records (upload, monthly lists, period sums, detail,
// delete) and the points each record earns, which go to the user's totalCoin and coin log.
package com.drarolia.burn.server;

import com.drarolia.burn.server.BackendServer.Call;
import com.drarolia.burn.server.BackendServer.Fail;
import com.drarolia.burn.server.BackendServer.State;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.drarolia.burn.server.BackendServer.FAIL;
import static com.drarolia.burn.server.BackendServer.map;

public final class SportApi {
    /** Optional upload fields that are kept and shown in the detail as sent. */
    private static final String[] EXTRA = {"staticMap", "maxCadence", "avgCadence", "stepLength", "maxSpeed", "maxHr",
            "avgHr", "maxElevation", "acsent", "descent", "location", "device"};

    /** One uploaded workout. */
    public static final class Sport {
        public String id, userId, runType, activityDistance, calories, avgPace, mapDataList;
        public long time;
        public int movingTime;
        public BigDecimal coin;
        public final Map<String, String> extra = new LinkedHashMap<String, String>();

        double km() {
            return Double.parseDouble(activityDistance);
        }

        /** The record as a row of the monthly list. */
        Map<String, Object> row() {
            Calendar cal = calendar(time);
            // 1 = Monday ... 7 = Sunday
            int weekday = (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
            return map("id", id, "createTime", time, "eventWeekday", weekday, "activityDistance", activityDistance,
                    "movingTime", movingTime, "avgPace", avgPace, "calories", calories, "runType", runType,
                    "source", "burn", "coin", coin.toPlainString(),
                    "staticMap", extra.containsKey("staticMap") ? extra.get("staticMap") : "");
        }
    }

    /** One change of a user's points: earned by a workout or spent on an exchange. */
    public static final class CoinLog {
        public String userId, distance, coin, action;
        public long createTime;
    }

    private SportApi() {
    }

    static void register(BackendServer s) {
        final State st = s.state();

        s.route("POST", "api/sport", c -> {
            Sport sp = new Sport();
            sp.id = BackendServer.hex(12);
            sp.userId = c.user.userId;
            sp.runType = c.need("runType");
            sp.activityDistance = c.number("activityDistance").setScale(2, RoundingMode.HALF_UP).toPlainString();
            sp.time = c.p("time") == null ? st.now() : c.number("time").longValue();
            sp.movingTime = c.p("movingTime") == null ? 0 : c.number("movingTime").intValue();
            sp.calories = c.p("calories") == null ? "0" : c.p("calories");
            sp.avgPace = c.p("avgPace") == null ? "" : c.p("avgPace");
            sp.mapDataList = c.p("mapDataList") == null ? "" : c.p("mapDataList");
            for (String k : EXTRA) {
                if (c.p(k) != null) {
                    sp.extra.put(k, c.p(k));
                }
            }
            if (!sp.mapDataList.isEmpty()) {
                try {
                    BackendServer.fromJson(sp.mapDataList, String[][].class);
                } catch (RuntimeException e) {
                    throw new Fail(FAIL, "轨迹数据格式错误");
                }
            }
            // Points: per kilometre by sport.
            sp.coin = c.number("activityDistance").multiply(BigDecimal.valueOf(rate(sp.runType)))
                    .setScale(2, RoundingMode.DOWN);
            st.sports.add(sp);
            c.user.totalCoin = c.user.totalCoin.add(sp.coin);
            CoinLog log = new CoinLog();
            log.userId = c.user.userId;
            log.distance = sp.activityDistance;
            log.coin = sp.coin.toPlainString();
            log.action = sp.runType.equals("indoor") ? "RUN" : sp.runType.toUpperCase();
            log.createTime = st.now();
            st.coinLogs.add(log);
            return map("planId", sp.id, "coin", log.coin);
        });

        s.route("GET", "api/sport/data", c -> {
            Calendar now = calendar(System.currentTimeMillis());
            int year = c.p("year") == null ? now.get(Calendar.YEAR) : c.number("year").intValue();
            int month = c.p("month") == null ? now.get(Calendar.MONTH) + 1 : c.number("month").intValue();
            Calendar from = Calendar.getInstance(BackendServer.ZONE);
            from.clear();
            from.set(year, month - 1, 1);
            Calendar to = (Calendar) from.clone();
            to.add(Calendar.MONTH, 1);
            List<Object> rows = new ArrayList<Object>();
            double km = 0;
            for (Sport sp : mine(st, c, from.getTimeInMillis(), to.getTimeInMillis())) {
                rows.add(sp.row());
                km += sp.km();
            }
            return map("year", String.valueOf(year), "month", String.valueOf(month), "sportCount",
                    String.valueOf(rows.size()), "sportDistance", String.format("%.2f", km), "sportData", rows);
        });

        s.route("GET", "api/sport/card", c -> {
            Calendar from = calendar(System.currentTimeMillis());
            from.set(Calendar.HOUR_OF_DAY, 0);
            from.set(Calendar.MINUTE, 0);
            from.set(Calendar.SECOND, 0);
            from.set(Calendar.MILLISECOND, 0);
            Calendar to = (Calendar) from.clone();
            to.add(Calendar.DAY_OF_MONTH, 1);
            String period = c.need("timetype");
            if (period.equals("yesterday")) {
                from.add(Calendar.DAY_OF_MONTH, -1);
                to.add(Calendar.DAY_OF_MONTH, -1);
            } else if (period.equals("week")) {
                from.add(Calendar.DAY_OF_MONTH, -((from.get(Calendar.DAY_OF_WEEK) + 5) % 7));
            } else if (period.equals("month")) {
                from.set(Calendar.DAY_OF_MONTH, 1);
            } else if (period.equals("year")) {
                from.set(Calendar.DAY_OF_YEAR, 1);
            } else if (period.equals("all")) {
                from.setTimeInMillis(0);
            } else if (!period.equals("today")) {
                throw new Fail(FAIL, "未知的时间范围");
            }
            Map<String, Double> km = new LinkedHashMap<String, Double>();
            for (String type : new String[]{"run", "walk", "bike", "swim"}) {
                km.put(type, 0.0);
            }
            int num = 0;
            long seconds = 0;
            for (Sport sp : mine(st, c, from.getTimeInMillis(), to.getTimeInMillis())) {
                String type = sp.runType.equals("indoor") ? "run" : sp.runType;
                if (km.containsKey(type)) {
                    km.put(type, km.get(type) + sp.km());
                }
                num++;
                seconds += sp.movingTime;
            }
            Map<String, Object> card = new LinkedHashMap<String, Object>();
            for (Map.Entry<String, Double> e : km.entrySet()) {
                card.put(e.getKey(), Math.round(e.getValue() * 100) / 100.0);
            }
            card.put("num", num);
            card.put("time", String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60));
            return card;
        });

        s.route("GET", "api/sport/info", c -> {
            Sport sp = find(st, c);
            Map<String, Object> m = map("planId", sp.id, "runType", sp.runType, "source", "burn", "time", sp.time,
                    "activityDistance", sp.activityDistance, "movingTime", sp.movingTime, "calories", sp.calories,
                    "avgPace", sp.avgPace, "mapDataList", sp.mapDataList, "coin", sp.coin.toPlainString());
            Calendar at = calendar(sp.time);
            m.put("eventYear", at.get(Calendar.YEAR));
            m.put("eventMonth", at.get(Calendar.MONTH) + 1);
            m.put("eventDay", at.get(Calendar.DAY_OF_MONTH));
            m.put("eventHour", at.get(Calendar.HOUR_OF_DAY));
            m.put("eventWeekday", sp.row().get("eventWeekday"));
            m.putAll(sp.extra);
            return m;
        });

        s.route("GET", "api/del/sport", c -> {
            st.sports.remove(find(st, c));
            return null;
        });
    }

    private static int rate(String runType) {
        if (runType.equals("run") || runType.equals("indoor")) {
            return 10;
        }
        if (runType.equals("walk")) {
            return 5;
        }
        if (runType.equals("bike")) {
            return 3;
        }
        if (runType.equals("swim")) {
            return 20;
        }
        throw new Fail(FAIL, "未知的运动类型");
    }

    /** The caller's records in [from, to) of the runtype filter ("" = all), newest first. */
    private static List<Sport> mine(State st, Call c, long from, long to) {
        String type = c.p("runtype");
        List<Sport> list = new ArrayList<Sport>();
        for (Sport sp : st.sports) {
            boolean ofType = type == null || type.equals(sp.runType) || (type.equals("run") && sp.runType.equals("indoor"));
            if (sp.userId.equals(c.user.userId) && ofType && sp.time >= from && sp.time < to) {
                list.add(sp);
            }
        }
        list.sort((a, b) -> Long.compare(b.time, a.time));
        return list;
    }

    private static Sport find(State st, Call c) {
        String id = c.need("planid");
        for (Sport sp : st.sports) {
            if (sp.id.equals(id) && sp.userId.equals(c.user.userId)) {
                return sp;
            }
        }
        throw new Fail(FAIL, "运动记录不存在");
    }

    private static Calendar calendar(long millis) {
        Calendar cal = Calendar.getInstance(BackendServer.ZONE);
        cal.setTimeInMillis(millis);
        return cal;
    }
}
