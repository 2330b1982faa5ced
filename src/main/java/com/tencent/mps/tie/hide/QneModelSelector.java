/*
 * Picks a model configuration for an input size from a JSON strategy table. The table is the
 * remote allowQne string when ShiplyHelper reports QNE as allowed, and the embedded table
 * otherwise; only the entries under strategy "1" are read. Entries are sorted with
 * ConditionComparator, and the first whose limits admit the input becomes a ModelConfig with scale
 * 1. A parse error or the lack of any match logs an error and returns null.
 */
package com.tencent.mps.tie.hide;

import android.util.Log;

import com.tencent.mps.tie.qnewrap.ModelConfig;
import com.tencent.rdelivery.RDelivery;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 模型选择器
public final class QneModelSelector {

    /**
     * @param width  输入宽度
     * @param height 输入高度
     * @return 匹配的模型配置或null
     */
    public static ModelConfig selectModel(int width, int height) {
        try {
            // 1. 获取模型配置数据
            String configData;
            // The remote value replaces the whole table, so it must have the same strategy/"1"
            // layout; anything else raises JSONException and ends in a null result.
            if (ShiplyHelper.isAllowQne()) {
                configData = "";
                RDelivery rDelivery = ShiplyHelper.instance.rDelivery;
                if (rDelivery != null) {
                    configData = rDelivery.getStringByKey("allowQne", "", true);
                }
            } else {
                configData = "{\"strategy\": {  \"1\": [    {\"condition\": {\"max_width\":640, \"max_height\":368}, \"model\": {\"id\":\"smdeblur_640x368\",\"input_width\":640,\"input_height\":368,\"channel\":3,\"inference_time\":0}},    {\"condition\": {\"max_width\":360, \"max_height\":640}, \"model\": {\"id\":\"smdeblur_360x640\",\"input_width\":360,\"input_height\":640,\"channel\":3,\"inference_time\":0}},    {\"condition\": {\"max_width\":960, \"max_height\":960}, \"model\": {\"id\":\"QuickCNN_960x960\",\"input_width\":960,\"input_height\":960,\"channel\":1,\"inference_time\":0}},    {\"condition\": {\"max_width\":1280, \"max_height\":1280}, \"model\": {\"id\":\"QuickCNN_1280x1280\",\"input_width\":1280,\"input_height\":1280,\"channel\":1,\"inference_time\":0}},    {\"condition\": {\"max_width\":1080, \"max_height\":1928}, \"model\": {\"id\":\"QuickCNN_1080x1928\",\"input_width\":1080,\"input_height\":1928,\"channel\":1,\"inference_time\":0}},    {\"condition\": {}, \"model\": {\"id\":\"QuickCNN_1920x1080\",\"input_width\":1920,\"input_height\":1080,\"channel\":1,\"inference_time\":0}}  ],  \"2\": [    {\"condition\": {}, \"model\": {\"id\":\"y5x2_960x960_2x\",\"input_width\":960,\"input_height\":960,\"channel\":1,\"inference_time\":0}}  ]}}";
            }

            // 2. 解析JSON
            JSONObject root = new JSONObject(configData);
            // getJSONObject and getJSONArray throw JSONException when a key is missing, which the
            // catch below handles; other strategy groups are ignored.
            JSONArray strategies = root.getJSONObject("strategy").getJSONArray("1");

            // 3. 将策略列表转换为排序数组
            ArrayList<JSONObject> sortedStrategies = new ArrayList<>();
            for (int i = 0; i < strategies.length(); i++) {
                sortedStrategies.add(strategies.getJSONObject(i));
            }

            // 4. 排序（按条件限制升序）
            Collections.sort(sortedStrategies, new ConditionComparator(width, height));

            // 5. 遍历选择最优匹配
            for (JSONObject strategy : sortedStrategies) {
                // Worked example with the embedded table and a 1920x1080 input: the input is
                // landscape, so entries sort by max_height as 368, 640, 960, 1280, 1928, then the
                // empty condition. Every bounded entry fails on width or height, so the empty
                // condition is chosen.
                JSONObject condition = strategy.getJSONObject("condition");
                JSONObject modelJson = strategy.getJSONObject("model");

                // 5.1 检查条件匹配
                boolean matched = true;

                // An entry with neither limit matches any size; with only one limit, the missing
                // side defaults to Integer.MAX_VALUE. Bounds are inclusive, so a 640x368 input
                // fits the 640x368 entry.
                if (condition.has("max_width") || condition.has("max_height")) {
                    int maxW = condition.optInt("max_width", Integer.MAX_VALUE);
                    int maxH = condition.optInt("max_height", Integer.MAX_VALUE);
                    matched = (width <= maxW && height <= maxH);
                }

                if (matched) {
                    ModelConfig config = new ModelConfig();
                    config.setId(modelJson.getString("id"));
                    config.setWidth(modelJson.getInt("input_width"));
                    config.setHeight(modelJson.getInt("input_height"));
                    config.setChannel(modelJson.getInt("channel"));
                    config.setInferenceTime(modelJson.getInt("inference_time"));
                    // Scale is fixed at 1, the same S:1 printed in the no-match log below.
                    config.setScale(1);
                    return config;
                }
            }
        } catch (JSONException e) {
            Log.e("QneModelManager", "JSON parse error: " + e.getMessage());
        }

        Log.e("QneModelManager", String.format("No matching model for (W:%d H:%d S:%d)", width, height, 1));
        return null;
    }
}
