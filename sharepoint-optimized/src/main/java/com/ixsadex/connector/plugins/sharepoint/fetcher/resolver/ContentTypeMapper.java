package com.ixsadex.connector.plugins.sharepoint.fetcher.resolver;

import java.net.URLConnection;

/**
 * The MIME type of a file extension, from the JDK's table of file name types; null for an unknown extension.
 */
public class ContentTypeMapper {

    public String contentType(String extension) {
        return extension == null ? null : URLConnection.getFileNameMap().getContentTypeFor("file." + extension);
    }
}
