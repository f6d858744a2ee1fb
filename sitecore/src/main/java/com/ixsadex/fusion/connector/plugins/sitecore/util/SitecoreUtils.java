package com.ixsadex.fusion.connector.plugins.sitecore.util;

import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.FetchInput;
import com.ixsadex.fusion.connector.plugins.sitecore.model.SitecoreItem;
import com.ixsadex.fusion.connector.plugins.sitecore.processor.processors.SitecoreDefaultProcessor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SitecoreUtils {

    private static final Logger logger = LoggerFactory.getLogger(SitecoreUtils.class);

    /**
     * Returns UNKNOWN for null or empty metadata, a missing type key, or a name that is not
     * exactly a Type constant. The match is case-sensitive. A non-String value under the key
     * throws ClassCastException.
     */
    public static Type getType(FetchInput fetchInput) {
        if (fetchInput.getMetadata() == null || fetchInput.getMetadata().isEmpty()) {
            return Type.UNKNOWN;
        }

        String typeString = (String) fetchInput.getMetadata().get(SitecoreConstants.MSG_TYPE);
        if (typeString == null) {
            return Type.UNKNOWN;
        }
        try {
            return Type.valueOf(typeString);
        } catch (IllegalArgumentException e) {
            return Type.UNKNOWN;
        }
    }

    /**
     * Removes all the parameters in a media item URL. For example:
     * sitecore/~/media/images/media-library/images/hero/hero-home-page.ashx?h=600&la=en&mh=960&mw=960
     * will be converted to
     * sitecore/~/media/images/media-library/images/hero/hero-home-page.ashx
     *
     * @param mediaItemURL The media item URL returned by the Sitecore instance
     * @return An URL without parameters
     * @throws Exception If the media item URL does not have the expected format
     */
    public static String removeParameters(String mediaItemURL) throws Exception {
        // The last occurrence wins. For example, in "img.ashx?h=600" the index is 3, so the result
        // is substring(0, 8), which is "img.ashx".
        int index = mediaItemURL.lastIndexOf(SitecoreConstants.MEDIA_EXTENSION);

        if (index == -1) {
            throw new Exception(
                    String.format("Invalid Media Item URL: [%s]", mediaItemURL)
            );
        }

        return mediaItemURL.substring(0, index + SitecoreConstants.MEDIA_EXTENSION.length());
    }

    /**
     * Detects if the current item is a media item.
     *
     * @param sitecoreItem The item to be checked
     * @return True if the item is a media item; False otherwise
     */
    public static boolean isMediaItem(SitecoreItem sitecoreItem) {
        // A null item or null path yields false rather than throwing.
        return Optional
                .ofNullable(sitecoreItem)
                .map(SitecoreItem::getItemPath)
                .map(itemPath -> itemPath.contains(SitecoreConstants.MEDIA_LIBRARY_PATH))
                .orElse(false);
    }

    public static String buildMediaItemName(SitecoreItem item) {
        // A null display name or extension is written as "null", e.g. "logo.null".
        return String.format("%s.%s", item.getDisplayName(), item.getExtension());
    }

    /**
     * A missing resource makes the reader constructor throw NullPointerException. The outer catch
     * then returns the fixed-size ["unknown"] list. The resource name is resolved by a class
     * loader, so it takes no leading slash.
     */
    public static List<String> loadDefaultFieldTypes(String filePath) {
        try {
            InputStream inputStream = SitecoreDefaultProcessor.class.getClassLoader().getResourceAsStream(filePath);
            List<String> response = new ArrayList<>();
            // The default charset is used. A read error partway through returns the lines read so
            // far.
            try (BufferedReader br = new BufferedReader(new InputStreamReader(inputStream))) {
                String line;
                while ((line = br.readLine()) != null) {
                    response.add(line);
                }
            } catch (IOException e) {
                logger.warn("Can not load file: [{}]", filePath, e);
            }
            return response;
        } catch (Exception e) {
            logger.warn("Can not load file: [{}]", filePath, e);
        }

        return Arrays.asList(SitecoreConstants.UNKNOWN_FIELD_TYPE);
    }


}
