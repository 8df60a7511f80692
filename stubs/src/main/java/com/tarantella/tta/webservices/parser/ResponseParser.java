/*
 * Stand-in for the session server's client API: parses the session server's answers.
 */
package com.tarantella.tta.webservices.parser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses the plain text answer format: one {@code name=value} a line; a name on several lines
 * has several values. Lines without '=' are ignored.
 */
public class ResponseParser {

    /**
     * @param text the answer, or null
     * @return the parsed answer, or null for a null text
     */
    public IResponse parse(String text) {
        if (text == null) {
            return null;
        }
        final Map<String, List<String>> attributes = new HashMap<String, List<String>>();
        for (String line : text.split("\r?\n")) {
            int eq = line.indexOf('=');
            if (eq > 0) {
                attributes.computeIfAbsent(line.substring(0, eq).trim(), k -> new ArrayList<String>())
                        .add(line.substring(eq + 1));
            }
        }
        return name -> {
            List<String> values = attributes.get(name);
            return values == null ? new String[] {null} : values.toArray(new String[0]);
        };
    }
}
