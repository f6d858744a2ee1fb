/*
 * Escapes a path for a single-quoted query literal by doubling each quote, so a'b becomes a''b.
 */
package com.ixsadex.connector.plugins.sharepoint.request.format;

public class SpecialCharactersFormatter {

    private SpecialCharactersFormatter(){}

    public static String format(String serverRelativeUrl){
        return serverRelativeUrl.replaceAll("'", "''");
    }
}
