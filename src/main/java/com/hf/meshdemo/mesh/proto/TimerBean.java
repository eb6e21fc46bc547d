/*
 * Serializable timer entry holding a slot index, hour, minute, action code and the repeat and
 * enabled flags. It is built from address-control replies or from JSON with short keys, and toJson
 * writes back those same keys so that jsonParse can read them again.
 */
package com.hf.meshdemo.mesh.proto;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class TimerBean implements Serializable{
    private int idx,hour,min,act;
    private boolean repeat, endabled;

    public TimerBean(int idx, int hour, int min, boolean repeat, int act, boolean endabled) {
        this.idx = idx;
        this.hour = hour;
        this.min = min;
        this.repeat = repeat;
        this.act = act;
        this.endabled = endabled;
    }

    /**
     * Every key must be present and hold an integer, otherwise the exception is printed and null
     * is returned. The flag keys count as true only when their value is exactly 1.
     */
    public static TimerBean jsonParse(JSONObject jsn) {
        try {
            int idx = jsn.getInt("i");
            int hour = jsn.getInt("h");
            int min = jsn.getInt("m");
            boolean repeat = jsn.getInt("lp") == 1;
            int act = jsn.getInt("a");
            boolean endabled = jsn.getInt("e") == 1;
            return new TimerBean(idx, hour, min, repeat, act, endabled);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String toString() {
        // Minutes are not zero-padded. For example, slot 1 enabled at 7:05 with action 2 and no
        // repeat prints "Idx:1,true,7:5,2,false".
        return "Idx:"+idx+","+endabled+","+hour+":"+min+","+act+","+repeat;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("i", idx);
            json.put("h", hour);
            json.put("m", min);
            // Booleans are written as 1 or 0, matching the "== 1" tests in jsonParse.
            json.put("lp", repeat?1:0);
            json.put("a", act);
            json.put("e", endabled?1:0);
            return json;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only when a put fails, so callers must handle a null result.
        return null;
    }

    /**
     * Overwrites all six fields from src, which must not be null.
     */
    public void copy(TimerBean src) {
        idx = src.idx;
        hour = src.hour;
        min = src.min;
        repeat = src.repeat;
        act = src.act;
        endabled = src.endabled;
    }

    public int getIdx() {
        return idx;
    }

    public void setIdx(int idx) {
        this.idx = idx;
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMin() {
        return min;
    }

    public void setMin(int min) {
        this.min = min;
    }

    public boolean isRepeat() {
        return repeat;
    }

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    public int getAct() {
        return act;
    }

    public void setAct(int act) {
        this.act = act;
    }

    public boolean isEndabled() {
        return endabled;
    }

    public void setEndabled(boolean endabled) {
        this.endabled = endabled;
    }
}
