/*
 * Builds a tree of LinkedHashMaps from dotted keys, then writes it out depth-first. Sections and
 * values come out in the order their names were first set, and setting a value again does not move
 * it.
 */
package org.melrera.linkvpn.logic;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Collects dotted keys ("global.mtu", "connection.server") and serializes them in charon's
 * settings syntax: one section per key part, values quoted and escaped, e.g.
 * global {\nmtu="1360"\n}\n
 */
public class SettingsWriter
{
    private final Map<String, Object> mTop = new LinkedHashMap<>();

    public void setValue(String key, String value)
    {
        Map<String, Object> section = mTop;
        // The key is split on literal dots, so "a.b.c" sets value c inside section b inside
        // section a. A key with no dot lands at the top level.
        String[] parts = key.split("\\.");
        for (int i = 0; i < parts.length - 1; i++)
        {
            Object sub = section.get(parts[i]);
            // A plain value already stored under this name is replaced by an empty section and
            // lost. For example, setting "global" and then "global.mtu" drops the first value.
            if (!(sub instanceof Map))
            {
                sub = new LinkedHashMap<String, Object>();
                section.put(parts[i], sub);
            }
            section = (Map<String, Object>) sub;
        }
        section.put(parts[parts.length - 1], value);
    }

    public void setValue(String key, int value)
    {
        setValue(key, Integer.toString(value));
    }

    public void setValue(String key, boolean value)
    {
        // Booleans are written as "1" or "0".
        setValue(key, value ? "1" : "0");
    }

    public String serialize()
    {
        StringBuilder builder = new StringBuilder();
        writeSection(mTop, builder);
        return builder.toString();
    }

    /**
     * Null values are left out.
     */
    private void writeSection(Map<String, Object> section, StringBuilder builder)
    {
        for (Map.Entry<String, Object> entry : section.entrySet())
        {
            if (entry.getValue() instanceof Map)
            {
                builder.append(entry.getKey()).append(" {\n");
                writeSection((Map<String, Object>) entry.getValue(), builder);
                builder.append("}\n");
            } else if (entry.getValue() != null)
            {
                // Backslashes are escaped before quotes, so the backslash added for a quote is not
                // doubled: a"b becomes a\"b.
                builder.append(entry.getKey()).append("=\"")
                        .append(((String) entry.getValue()).replace("\\", "\\\\").replace("\"", "\\\""))
                        .append("\"\n");
            }
        }
    }
}
