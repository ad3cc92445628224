/*
 * Integer-valued map helpers where a missing key or null value reads as the default, so the first
 * increaseCounter stores 1.
 */
package com.garrilia.util;

import java.util.Map;

public class MapUtil
{
    public static <K> void increaseCounter(Map<K, Integer> map, K key)
    {
        map.put(key, getInt(map, key, 0) + 1);
    }

    public static <K> int getInt(Map<K, Integer> map, K key, int iDefault)
    {
        Integer i = map.get(key);
        return (i == null) ? iDefault : i;
    }
}
