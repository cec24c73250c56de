/*
 * Formats a millisecond duration as readable text by splitting it into hours, minutes, seconds and
 * milliseconds and listing only the parts that are non-zero. cTime is a plain value and unit pair.
 */
package com.evnedor.snakecamera.common;

public class TimeFormat {
    static float hr_ratio = (float) 1e3 * 3600; // 1hr = 3600000ms
    static float min_ratio = (float) 1e3 * 60;
    static float sec_ratio = 1e3f;

    /**
     * 3723456 ms gives 1hr with 123456 left, then 2min, 3sec and 456ms, for "1hr 2min 3sec 456ms";
     * 0 ms gives an empty string.
     */
    public static String getVideoLength(long ms){
        int hr = (int)(ms / hr_ratio);
        int min = (int)((ms - hr * hr_ratio) / min_ratio);
        int sec = (int)((ms - hr * hr_ratio - min * min_ratio) / sec_ratio);
        int milisec = (int)(ms - hr * hr_ratio - min * min_ratio - sec * sec_ratio);
        String videoSize = "";
        if(hr>0){
            videoSize += hr +"hr ";
        }
        if(min>0){
            videoSize += min +"min ";
        }
        if(sec>0){
            videoSize += sec +"sec ";
        }
        if(milisec>0){
            videoSize += milisec +"ms ";
        }
        // Drops the trailing space left by the last part; an empty string is returned unchanged.
        if(videoSize.length()-1>0){
            videoSize = videoSize.substring(0, videoSize.length()-1);
        }
        return videoSize;
    }

    public static class cTime {
        public float time;
        public String unit;

        public cTime(float t, String u) {
            time = t;
            unit = u;
        }
    }
}
