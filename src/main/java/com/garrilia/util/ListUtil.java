/*
 * Null-tolerant helpers that count a null collection or array as zero long, plus a joiner that
 * puts the separator between items.
 */
package com.garrilia.util;

import java.util.Collection;

public class ListUtil
{
    public static boolean isEmpty(Collection<?> c)
    {
        return size(c) == 0;
    }

    public static int size(Collection<?> c)
    {
        return (c == null) ? 0 : c.size();
    }

    public static int length(Object[] a)
    {
        return (a == null) ? 0 : a.length;
    }

    public static String join(Collection<?> c, String sSeparator)
    {
        StringBuilder sb = new StringBuilder();
        // Unlike size, this needs c to be non-null.
        for (Object o : c) {
            if (sb.length() != 0) {
                sb.append(sSeparator);
            }
            sb.append(o);
        }
        return sb.toString();
    }
}
