/*
 * Orders strategy entries by the size limits in their condition object, smallest first, so a
 * first-match scan picks the tightest entry that fits. The input's orientation decides which limit
 * is compared first.
 */
package com.tencent.mps.tie.hide;

import java.util.Comparator;

import org.json.JSONObject;

// 自定义比较器辅助类
public final class ConditionComparator implements Comparator<JSONObject> {

    public final boolean widthFirst;

    public ConditionComparator(int width, int height) {
        // Portrait or square input (width <= height) compares max_width first; landscape compares
        // max_height first. Example: a 360x640 input sorts the embedded table's widths as 360,
        // 640, 960, 1080, 1280, then unlimited.
        this.widthFirst = width <= height;
    }

    @Override
    public int compare(JSONObject a, JSONObject b) {
        // Entries tied on both limits compare as 0, so the stable Collections.sort keeps them in
        // their table order.
        JSONObject condA = a.optJSONObject("condition");
        JSONObject condB = b.optJSONObject("condition");

        // 获取比较值 (无限制视为 MAX_VALUE)
        int primaryA = widthFirst
            ? optLimit(condA, "max_width")
            : optLimit(condA, "max_height");

        int primaryB = widthFirst
            ? optLimit(condB, "max_width")
            : optLimit(condB, "max_height");

        int secondaryA = widthFirst
            ? optLimit(condA, "max_height")
            : optLimit(condA, "max_width");

        int secondaryB = widthFirst
            ? optLimit(condB, "max_height")
            : optLimit(condB, "max_width");

        // 先比较主维度
        if (primaryA != primaryB) {
            return Integer.compare(primaryA, primaryB);
        }
        // 主维度相同比较次维度
        return Integer.compare(secondaryA, secondaryB);
    }

    public static int optLimit(JSONObject condition, String key) {
        // A null condition, a missing key or a non-integer value all give Integer.MAX_VALUE, so an
        // unlimited side sorts after every bounded one.
        return (condition == null || !condition.has(key))
            ? Integer.MAX_VALUE
            : condition.optInt(key, Integer.MAX_VALUE);
    }
}
