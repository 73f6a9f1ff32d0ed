/*
 * Bundles a list of map coordinates, a screen-margin object, a raw Android location and an int
 * type code into one holder with public fields. The two constants give 1 and 2 as type values, but
 * the constructor accepts any int.
 */
package com.drarolia.burn.entity;

import android.location.Location;

import com.amap.api.maps2d.model.LatLng;

import java.util.ArrayList;

/**
 * 记录位置移动信息，及当前位置与屏幕的边距
 */
public class Information {
    /**
     * 记录位置信息的列表
     */
    public ArrayList<LatLng> mLocationList;

    /**
     * 屏幕边距
     */
    public PositionBean mPositionBean;

    /**
     * 信息类型，判断信息情况是首次实时定位还是单次定位
     */
    public int mInfoType;

    /**
     * 首次获取位置信息
     */
    public static final int FIRST_GET_LOCATION = 1;
    /**
     * 单次获取当前位置信息
     */
    public static final int GET_ONCE_LOCATION = 2;

    public Location location;

    /**
     * Stores each argument by reference without copying or null checks, so later changes to the
     * caller's list show through mLocationList.
     */
    public Information(int infoType, ArrayList<LatLng> locationList, PositionBean positionBean,Location location) {
        mInfoType = infoType;
        mLocationList = locationList;
        mPositionBean = positionBean;
        this.location = location;
    }
}
