/*
 * Static helpers that check URL text and map numeric results from recognition and network calls to
 * display text, mostly read from string resources through the CrashApplication instance. The
 * mappers take result codes, emotion indices, ages and status values. getMaxValue picks the
 * strongest emotion from a JSON score object, and getNum returns a random number.
 */
package com.app.cmcross.util;

import com.alibaba.fastjson.JSONObject;
import com.app.cmcross.CrashApplication;
import com.app.cmcross.R;

import java.util.Random;

public class UtilHelper {

    /**
     * 检测URL是否合法
     */
    public static boolean isHttpUrl(String url) {
        String pattern = "(((https|http)?://)?([a-z0-9]+[.])|(www.))"
                + "\\w+[.|\\/]([a-z0-9]{0,})?[[.]([a-z0-9]{0,})]+((/[\\S&&[^,;\u4E00-\u9FA5]]+)+)?([.][a-z0-9]{0,}+|/?)";//设置正则表达式
        // String.matches must match the whole trimmed string, not a part of it, and a null url
        // throws.
        return url.trim().matches(pattern);
    }

    /**
     * 返回与scode相对应的文字消息
     */
    public static String toMsg(int scode) {
        String info = "";
        String code = "" + scode;

        // Unlike the table in ModelUtils, this one has codes 9 and 1009 and lacks 5001 to 5009.
        // Code 0 returns an empty string, and any unlisted code returns its decimal text, e.g. 42
        // gives "42".
        switch (scode) {
            case 0:
                break;
            case 1:
                info = CrashApplication.getInstance().getString(R.string.initialization_error);
                break;
            case 2:
                info = "输入参数有误";
                break;
            case 3:
                info = "许可证错误";
                break;
            case 4:
                info = "配置文件错误";
                break;
            case 5:
                info = CrashApplication.getInstance().getString(R.string.model_loading_failed);
                break;
            case 6:
                info = "消息格式错误";
                break;
            case 200:
                info = "网络连接正常";
                break;
            case 100:
                info = CrashApplication.getInstance().getString(R.string.network_connection_failed);
                break;
            case 103:
                info = CrashApplication.getInstance().getString(R.string.network_disconnected);
                break;
            case 504:
                info = CrashApplication.getInstance().getString(R.string.request_timed_out);
                break;
            case 1000:
                info = CrashApplication.getInstance().getString(R.string.http_msg_1000);
                break;
            case 1001:
                info = CrashApplication.getInstance().getString(R.string.parameter_error);
                break;
            case 1002:
                info = CrashApplication.getInstance().getString(R.string.signature_error);
                break;
            case 1003:
                info = CrashApplication.getInstance().getString(R.string.concurrency_limit);
                break;
            case 1004:
                info = CrashApplication.getInstance().getString(R.string.authorization_failed);
                break;
            case 1005:
                info = CrashApplication.getInstance().getString(R.string.sign_verification_failed);
                break;
            case 1006:
                info = CrashApplication.getInstance().getString(R.string.server_error);
                break;
            case 9:
                info = "人脸晃动过大";
                break;
            case 1009:
                info = "算法版本不存在";
                break;
            default:
                info = code;
                break;
        }
        return info;
    }

    /**
     * Returns a value from 0 to end - 1 when end is positive, e.g. end 5 gives 0 to 4; an end of 0
     * or less returns 0. A new Random is made on each call.
     */
    public static int getNum(int start,int end){
        Random random = new Random();
        if(end > 0){
            return random.nextInt(end);
        }
        return 0;
    }

    /**
     * Statuses 0 to 6 each map to one emotion label, and any other value returns an empty string.
     */
    public static String cMEmotionLevel(int status){
        String string = "";
        switch (status){
            case 0:
                string = CrashApplication.getInstance().getString(R.string.angry);
                break;
            case 1:
                string = CrashApplication.getInstance().getString(R.string.disgust);
                break;
            case 2:
                string = CrashApplication.getInstance().getString(R.string.fear);
                break;
            case 3:
                string = CrashApplication.getInstance().getString(R.string.happy);
                break;
            case 4:
                string = CrashApplication.getInstance().getString(R.string.sad);
                break;
            case 5:
                string = CrashApplication.getInstance().getString(R.string.surprise);
                break;
            case 6:
                string = CrashApplication.getInstance().getString(R.string.calm);
                break;
        }
        return string;
    }



    /**
     * Each band includes its upper bound: 18 or less, 19 to 30, 31 to 45, 46 to 70, above 70. For
     * example, 30 maps to the youth string and 31 to young_middle_aged. Together the checks cover
     * every int, so the result is never empty.
     */
    public static String toAge(int age){
        String string = "";
        if(age <= 18){
            string = CrashApplication.getInstance().getString(R.string.teenager);
        }else if(age <= 30 && age > 18){
            string = CrashApplication.getInstance().getString(R.string.youth);
        }else if(age <= 45 && age > 30){
            string = CrashApplication.getInstance().getString(R.string.young_middle_aged);
        }else if(age <= 70 && age > 45){
            string = CrashApplication.getInstance().getString(R.string.middle_aged);
        }else if(age > 70){
            string = CrashApplication.getInstance().getString(R.string.elderly);
        }
        return string;
    }

    /**
     * Scans seven scores in a fixed order and keeps the first highest one, since only a strictly
     * greater score moves the index. Example: anger 0.2, happiness 0.5 and neutral 0.5 give 3. The
     * index follows this scan order: anger 0, disgust 1, fear 2, happiness 3, neutral 4, sadness
     * 5, surprise 6.
     */
    public static int getMaxValue(JSONObject emotion){
        int index = 0;
        float max = emotion.getFloat("anger");
        if (max < emotion.getFloat("anger")){
            max = emotion.getFloat("anger");
            index = 0;
        }
        if(max < emotion.getFloat("disgust")){
            max = emotion.getFloat("disgust");
            index = 1;
        }

        if(max < emotion.getFloat("fear")){
            max = emotion.getFloat("fear");
            index = 2;
        }

        if(max < emotion.getFloat("happiness")){
            max = emotion.getFloat("happiness");
            index = 3;
        }

        if(max < emotion.getFloat("neutral")){
            max = emotion.getFloat("neutral");
            index = 4;
        }

        if(max < emotion.getFloat("sadness")){
            max = emotion.getFloat("sadness");
            index = 5;
        }

        if(max < emotion.getFloat("surprise")){
            max = emotion.getFloat("surprise");
            index = 6;
        }
        return index;
    }

    public static String getInstantStatus(int status){
        // Because the label starts as normal, a status outside 0 to 3 also returns it.
        String string = CrashApplication.getInstance().getString(R.string.normal);
        switch (status){
            case 0:
                string = CrashApplication.getInstance().getString(R.string.normal);
                break;
            case 1:
                string = CrashApplication.getInstance().getString(R.string.nervous);
                break;
            case 2:
                string = CrashApplication.getInstance().getString(R.string.physical_fatigue);
                break;
            case 3:
                string = CrashApplication.getInstance().getString(R.string.sleepy);
                break;
        }
        return string;
    }
}
