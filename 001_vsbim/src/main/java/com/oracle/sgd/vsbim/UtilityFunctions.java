package com.oracle.sgd.vsbim;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Helpers of the broker plug-in {@code OracleVDIVirtualServerBroker}.
 */
public final class UtilityFunctions {

    private UtilityFunctions() {
    }

    /**
     * Splits a comma separated list of hosts; entries are trimmed and empty ones dropped, so
     * " h1, ,h2 " gives [h1, h2].
     *
     * @param hosts the list, may be null
     * @return the hosts in order, never null
     */
    public static List<String> parseCommaSeperatedStringOfHosts(String hosts) {
        List<String> result = new ArrayList<String>();
        if (hosts != null) {
            for (String host : hosts.split(",")) {
                if (host.trim().length() > 0) {
                    result.add(host.trim());
                }
            }
        }
        return result;
    }

    /**
     * @param throwable the exception
     * @return its stack trace as text, for log output
     */
    public static String getExceptionStack(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
