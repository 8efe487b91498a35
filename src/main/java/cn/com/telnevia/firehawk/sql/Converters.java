package cn.com.telnevia.firehawk.sql;

import androidx.room.TypeConverter;
import java.util.ArrayList;
import java.util.Date;
import org.json.JSONArray;
import org.json.JSONException;

/** Stores lists as JSON arrays and dates as epoch milliseconds. */
public class Converters {
    @TypeConverter
    public static String fromIntegers(ArrayList<Integer> list) {
        return new JSONArray(list).toString();
    }

    @TypeConverter
    public static ArrayList<Integer> toIntegers(String json) {
        ArrayList<Integer> list = new ArrayList<>();
        JSONArray array = parse(json);
        for (int i = 0; i < array.length(); i++) list.add(array.optInt(i));
        return list;
    }

    @TypeConverter
    public static String fromDoubles(ArrayList<Double> list) {
        return new JSONArray(list).toString();
    }

    @TypeConverter
    public static ArrayList<Double> toDoubles(String json) {
        ArrayList<Double> list = new ArrayList<>();
        JSONArray array = parse(json);
        for (int i = 0; i < array.length(); i++) list.add(array.optDouble(i));
        return list;
    }

    @TypeConverter
    public static String fromStrings(ArrayList<String> list) {
        return new JSONArray(list).toString();
    }

    @TypeConverter
    public static ArrayList<String> toStrings(String json) {
        ArrayList<String> list = new ArrayList<>();
        JSONArray array = parse(json);
        for (int i = 0; i < array.length(); i++) list.add(array.optString(i));
        return list;
    }

    @TypeConverter
    public static String fromPoint(double[] point) {
        JSONArray array = new JSONArray();
        for (double value : point) array.put(String.valueOf(value));
        return array.toString();
    }

    @TypeConverter
    public static double[] toPoint(String json) {
        JSONArray array = parse(json);
        double[] point = new double[array.length()];
        for (int i = 0; i < point.length; i++) point[i] = array.optDouble(i);
        return point;
    }

    @TypeConverter
    public static String fromPoints(ArrayList<double[]> points) {
        JSONArray array = new JSONArray();
        for (double[] point : points) array.put(fromPoint(point));
        return array.toString();
    }

    @TypeConverter
    public static ArrayList<double[]> toPoints(String json) {
        ArrayList<double[]> points = new ArrayList<>();
        JSONArray array = parse(json);
        for (int i = 0; i < array.length(); i++) points.add(toPoint(array.optString(i)));
        return points;
    }

    @TypeConverter
    public static Long fromDate(Date date) {
        return date == null ? null : date.getTime();
    }

    @TypeConverter
    public static Date toDate(Long time) {
        return time == null ? null : new Date(time);
    }

    private static JSONArray parse(String json) {
        try {
            return json == null ? new JSONArray() : new JSONArray(json);
        } catch (JSONException e) {
            throw new IllegalArgumentException("not a JSON array: " + json, e);
        }
    }
}
