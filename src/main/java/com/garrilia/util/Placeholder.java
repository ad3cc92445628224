/*
 * Finds and fills ${...} placeholders through one shared regular expression; getInstance hands out
 * one object per name from a static map, and neither method touches instance state.
 */
package com.garrilia.util;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Fills placeholders written as ${name}; a placeholder without a value stays as written. */
public class Placeholder
{
    /**
     * Group 1 is the text between the braces and needs at least one character other than a closing
     * brace, so ${} is never matched.
     */
    private static final Pattern                  PLACEHOLDER = Pattern.compile("\\$\\{([^}]+)\\}");
    private static final Map<String, Placeholder> instances   = new HashMap<>();

    public static Placeholder getInstance(String sName)
    {
        Placeholder p = instances.get(sName);
        if (p == null) {
            p = new Placeholder();
            instances.put(sName, p);
        }
        return p;
    }

    public Set<String> getPlaceholderNames(String sText)
    {
        Set<String> names = new LinkedHashSet<>();
        Matcher m = PLACEHOLDER.matcher(sText);
        while (m.find()) {
            names.add(m.group(1));
        }
        return names;
    }

    public String translate(String sText, Map<String, Object> values)
    {
        StringBuffer sb = new StringBuffer();
        Matcher m = PLACEHOLDER.matcher(sText);
        while (m.find()) {
            // A null value, whether the name is absent or mapped to null, puts back the whole
            // match; quoteReplacement keeps $ and \ in a value literal.
            Object value = values.get(m.group(1));
            m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? m.group() : String.valueOf(value)));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
