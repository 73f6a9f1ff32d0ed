// Stand-in for the app's backend: realtime weather and the next hours for the seeded place
// nearest to a coordinate. The places come from weather.json beside this file.
package com.drarolia.burn.server;

import com.drarolia.burn.server.BackendServer.Call;
import com.drarolia.burn.server.BackendServer.Fail;
import com.drarolia.burn.server.BackendServer.State;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static com.drarolia.burn.server.BackendServer.FAIL;
import static com.drarolia.burn.server.BackendServer.map;

final class WeatherApi {
    /** Where the seed lies when it is not on the class path (a test source root copies no resources). */
    private static final String SEED = "stubs/server/com/drarolia/burn/server/weather.json";
    private static final int FORECAST_HOURS = 12;

    /** A seeded place: [temperature, aqi, skycon] for each hour of the day, Asia/Shanghai. */
    public static final class Place {
        public String name;
        public double lng, lat;
        public String[][] hours;
    }

    private static final class Seed {
        List<Place> places;
    }

    private WeatherApi() {
    }

    static void register(BackendServer s) throws IOException {
        final State st = s.state();
        InputStream in = WeatherApi.class.getResourceAsStream("weather.json");
        byte[] seed = in != null ? BackendServer.readAll(in) : BackendServer.readFile(new File(SEED));
        st.places.addAll(BackendServer.fromJson(new String(seed, StandardCharsets.UTF_8), Seed.class).places);

        s.route("GET", "weather/realtime", c -> {
            Calendar now = Calendar.getInstance(BackendServer.ZONE);
            return entry(nearest(st, c), now, now.getTimeInMillis() / 1000);
        });

        s.route("GET", "weather/forecast", c -> {
            Place place = nearest(st, c);
            Calendar hour = Calendar.getInstance(BackendServer.ZONE);
            hour.set(Calendar.MINUTE, 0);
            hour.set(Calendar.SECOND, 0);
            hour.set(Calendar.MILLISECOND, 0);
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < FORECAST_HOURS; i++) {
                hour.add(Calendar.HOUR_OF_DAY, 1);
                list.add(entry(place, hour, hour.getTimeInMillis() / 1000));
            }
            return list;
        });
    }

    private static Object entry(Place p, Calendar at, long seconds) {
        String[] h = p.hours[at.get(Calendar.HOUR_OF_DAY)];
        return map("temperature", h[0], "aqi", h[1], "skycon", h[2], "time", String.valueOf(seconds), "place", p.name);
    }

    /** The place nearest to `coordinate` = "longitude,latitude". */
    private static Place nearest(State st, Call c) {
        String[] lngLat = c.need("coordinate").split(",");
        double lng, lat;
        try {
            lng = Double.parseDouble(lngLat[0].trim());
            lat = Double.parseDouble(lngLat[1].trim());
        } catch (RuntimeException e) {
            throw new Fail(FAIL, "坐标格式错误");
        }
        Place best = null;
        double bestD = Double.MAX_VALUE;
        for (Place p : st.places) {
            double dx = (p.lng - lng) * Math.cos(Math.toRadians(lat));
            double d = dx * dx + (p.lat - lat) * (p.lat - lat);
            if (d < bestD) {
                bestD = d;
                best = p;
            }
        }
        return best;
    }
}
