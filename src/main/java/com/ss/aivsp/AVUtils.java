/*
 * Computes where to place a scaled video inside a preview area.
 */
package com.ss.aivsp;

public class AVUtils {
    public static class ScaleInfo {
        public int x, y, w, h;
    }
    /**
     * 根据预览窗口，获取合适的预览尺寸
     * @return
     */
    public static final ScaleInfo getScaleInfoFromSize(float video_width, float video_height, float screen_width, float screen_height){
        // Scales the video to cover the screen while keeping its aspect ratio, then centres it
        // with zero or negative offsets. For example, video 368x640 on screen 1080x1920 first
        // gives height 1878 < 1920, so h=1920, w=1104, x=-12, y=0.
        ScaleInfo si = new ScaleInfo(); 
        float video_scale = video_width / video_height;
        si.w = (int) screen_width;
        si.h = (int) (screen_width / video_scale);
        
        if(si.h < screen_height){
            si.h = (int) screen_height;
            si.w = (int) (screen_height * video_scale);
        }
        si.y = (int)(si.h - screen_height) >> 1;
        si.x = (int)(si.w - screen_width) >> 1;
        if(si.h > screen_height){
            si.y = 0 - si.y;
        }
        if(si.w > screen_width){
           si.x = 0 - si.x; 
        }
        return si;
    }
}
