/*
 * Checks numeric text input with whole-string regex matches. A null or empty string returns false
 * before any pattern is compiled.
 */
package com.tencent.mps.clientsdkdemo.utils;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CheckUtils {

    /**
     * 是否全部由数字组成（非负整数）
     */
    public static boolean isPositiveInteger(String str) {
        if(TextUtils.isEmpty(str)){
            return false;
        }
        // matches() needs the whole string to be digits, so "0" and "007" pass, while "-1", "1.5"
        // and " 12" fail.
        Pattern pattern = Pattern.compile("\\d+");
        Matcher isNum = pattern.matcher(str);
        return isNum.matches();
    }

    /**
     * 是否是非负数字，整数或浮点数都可以
     */
    public static boolean isPositiveNumber(String str) {
        if(TextUtils.isEmpty(str)){
            return false;
        }
        // "3" and "3.25" pass, while "3.", ".5" and "-1" fail, because a dot needs digits on both
        // sides.
        Pattern pattern = Pattern.compile("^\\d+(\\.\\d+)?$");
        Matcher isNum = pattern.matcher(str);
        return isNum.matches();
    }
}
