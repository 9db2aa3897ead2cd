package com.talnovik.panobike.map;

import android.graphics.Color;

public class MapConst {

    public enum MapSDK {
        GOOGLE(0),
        BAIDU(1),
         ;

        // 定义私有变量
        private int value;

        // 构造函数，枚举类型只能为私有
        private MapSDK(int value) {
            this.value = value;
        }

        // 获取枚举值
        public int getValue() {
            return this.value;
        }

        // 根据int获得枚举类型
        public static MapSDK valueOf(int value) {
            MapSDK mapSDKRet = null;
            switch (value) {
                case 0:
                    mapSDKRet = MapSDK.GOOGLE;
                    break;
                case 1 :
                    mapSDKRet = MapSDK.BAIDU;
                    break;
            }
            return mapSDKRet;
        }
    }



    public static final int PADDING_RIDE_ROUTE_BOUNDS = 50;              // route padding in google map

    // Settings for PolyOption
    public static final int ROUTE_WIDTH = 10;
    public static final int ROUTE_COLOR = Color.RED;

    public static final String TAG_GOOGLE_MAP_FRAGMENT = "tag_google_map_fragment";
    public static final String TAG_BAIDU_MAP_FRAGMENT = "tag_baidu_map_fragment";

    public static final int LOCATION_UPDATE_TIME_PERIOD = 2; // in seconds
    public static final float LOCATION_UPDATE_DISPLACEMENT = 5.0f; // in meters

    /**
     * GoogleStartRideMap compares the camera zoom with this value by exact equality. It must stay
     * an exact zoom level the camera can settle on, or the "default zoom reached" flag is never
     * set.
     */
    public static final float MAP_ZOOM_LEVEL_DEFAULT = 16.0f;

    // These values are control button or button_bg transparency when user
    // presses or stop pressing it, respectively.
    public static float SWIPE_BUTTON_ALPHA_PRESSED = 1.0f;
    public static float SWIPE_BUTTON_ALPHA_UNPRESSED = 0.5f;

}
