/*
 * Shared contract for list-item inputs: implementors supply the page input and item id, and the
 * defaults reach the list, web and site collection by walking from the page input to the list
 * input to the web input.
 */
package com.ixsadex.connector.plugins.sharepoint.input.items;

import com.google.common.base.Strings;
import com.ixsadex.connector.plugins.sharepoint.input.SharePointInput;
import com.ixsadex.connector.plugins.sharepoint.input.lists.ListInput;
import com.ixsadex.connector.plugins.sharepoint.input.sites.WebInput;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.ListItem;

public interface ListItemInput extends SharePointInput {

    ListItemPageInput listPageInput();

    long itemId();

    default WebInput webInput() {
        return listPageInput().listInput().webInput();
    }

    default ListInput listInput() {
        return listPageInput().listInput();
    }

    default String siteCollectionObjectIdentity() {
        return webInput().siteCollectionObjectIdentity();
    }

    /**
     * Uses the web application plus the item's fileRef when that is non-empty. When fileRef is
     * null or empty, it falls back to the display form with the item id, so item 7 gives
     * "<defaultDisplayFormUrl>?ID=7".
     */
    default String url(ListItem item) {
        if (!Strings.isNullOrEmpty(item.fileRef)) {
            return webInput().webApplication() + item.fileRef;
        } else {
            return listPageInput().defaultDisplayFormUrl() + "?ID=" + item.spId().longValue();
        }
    }

}
