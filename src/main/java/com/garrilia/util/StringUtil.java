/*
 * Null-tolerant string checks: null and the empty string both count as empty.
 */
package com.garrilia.util;

public class StringUtil
{
    public static boolean isEmpty(String s)
    {
        return (s == null) || (s.length() == 0);
    }

    public static boolean isNotEmpty(String s)
    {
        return isEmpty(s) == false;
    }

    /** Upper cases the first character: "abc" gives "Abc". */
    public static String capitalize(String s)
    {
        // Returning here keeps substring(0, 1) away from an empty string.
        if (isEmpty(s)) {
            return s;
        }
        return s.substring(0, 1).toUpperCase() + s.substring(1);
    }
}
