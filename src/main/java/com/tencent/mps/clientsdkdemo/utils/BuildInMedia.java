/*
 * Fixed catalogues of sample media bundled with the app, one list per demo. Each entry pairs a
 * string resource id for its title with the file paths to show. Entries hold their paths as an
 * untyped Object, so each list can use its own shape, and callers must cast to the Pair layout of
 * the list they read. The lists come from Arrays.asList, so they have a fixed size: replacing an
 * element works, but adding or removing one throws.
 */
package com.tencent.mps.clientsdkdemo.utils;

import android.util.Pair;

import com.tencent.mps.clientsdkdemo.R;

import java.util.Arrays;
import java.util.List;

public class BuildInMedia {

    /**
     * One catalogue entry: titleRes is a string resource id and must be resolved through the app's
     * Resources before it is displayed.
     */
    public static class Info {

        public int titleRes;
        /**
         * In the quality-enhancement and audio lists this is a Pair<String, String> of before and
         * after paths. In the super-resolution list it is a Pair<String, Pair<String, String>>:
         * the source video, then the normal transcode and the super-resolved file.
         */
        public Object data;

        public Info(int titleRes, Object data) {
            this.titleRes = titleRes;
            this.data = data;
        }
    }


    /**
     * 内置视频：画质增强，第一个元素是转码前的文件路径，第二个是转码后的文件路径
     */
    public static final List<Info> sTSC_VIDEO_LIST = Arrays.asList(
            new Info(R.string.video_case_production_line, Pair.create(
                    "video/tsc/production_line.mp4",
                    "video/tsc/production_line_transcode.mp4")),
            new Info(R.string.video_case_vertical_game, Pair.create(
                    "video/tsc/game_normal.mp4",
                    "video/tsc/game_normal_transcode.mp4")),
            new Info(R.string.video_case_real_scene, Pair.create(
                    "video/tsc/live_record.mp4",
                    "video/tsc/live_record_transcode.mp4")));

    /**
     * 内置视频：超分辨，第一个元素是视频文件，第二个元素是Pair，它的第一个元素是普通转码的文件，第二个是超分后的文件
     */
    public static final List<Info> sSR_VIDEO_LIST = Arrays.asList(
            new Info(R.string.video_case_girl_360p, Pair.create(
                    "video/sr/girl.mp4", Pair.create(
                            "video/sr/girl_normal.mp4", "video/sr/girl_sr.mp4"))),
            new Info(R.string.video_case_movie_vertical, Pair.create(
                    "video/sr/movie(vertical).mp4", Pair.create(
                            "video/sr/movie(vertical)_normal.mp4", "video/sr/movie(vertical)_sr.mp4"))),
            new Info(R.string.video_case_game, Pair.create(
                    "video/sr/game.mp4", Pair.create(
                            "video/sr/game_normal.mp4", "video/sr/game_sr.mp4"))));

    /**
     * 内置音频：转码前，转码后
     */
    public static final List<Info> sAUDIO_LIST =  Arrays.asList(
            new Info(R.string.AEC_s, Pair.create("aec_origin.wav","aec_convert.wav")),
            new Info(R.string.AGC_s, Pair.create("agc_origin.wav","agc_convert.wav")),
            new Info(R.string.ANS_s, Pair.create("ans_origin.wav","ans_convert.wav")),
            new Info(R.string.LoudNorm_s, Pair.create("lm_origin.wav","lm_convert.wav")),
            new Info(R.string.AIDenoise_s, Pair.create("ai_origin.wav","ai_convert.wav")),
            new Info(R.string.Enhancement_s, Pair.create("enhancement_origin.wav","enhancement_convert.wav")));

}
