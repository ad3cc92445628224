/*
 * Null-tolerant check that a JSON array holds at least one element.
 */
package com.garrilia.util;

import org.json.JSONArray;

public class JsonUtil
{
    public static boolean isNotEmpty(JSONArray array)
    {
        return (array != null) && (array.length() != 0);
    }
}
