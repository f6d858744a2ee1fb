/*
 * Immutable input for the changes of one list, named by its site, web and list guids and built
 * from a parent CheckPointInput. The parent-based builder copies the parent's id and web app id
 * and keeps the parent. That checkpoint also supplies the hostname during build() and the site
 * collection identity on request. Lombok supplies fluent getters, equals, hashCode and toString.
 */
package com.ixsadex.connector.plugins.sharepoint.input.changes;

import com.ixsadex.connector.plugins.sharepoint.input.CheckPointInput;
import com.ixsadex.connector.plugins.sharepoint.input.IncSharePointInput;
import com.ixsadex.connector.plugins.sharepoint.util.SharePointURIs;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Builder(toBuilder = false)
@ToString
@Getter(value = AccessLevel.PUBLIC)
@Accessors(fluent = true)
@EqualsAndHashCode
public final class ListChangeInput implements IncSharePointInput {

    private final String inputId;
    private final String parentId;
    private final String webAppId;
    private final String siteGuid;
    private final String webGuid;
    private final String listGuid;
    private final boolean fullReindex;

    private final CheckPointInput checkPointInput;


    public static ListChangeInputBuilder builder(CheckPointInput input) {
        return new ListChangeInputBuilder()
                .parentId(input.inputId())
                .webAppId(input.webAppId())
                .checkPointInput(input);
    }

    public String siteCollectionObjectIdentity() {
        return this.checkPointInput.siteCollectionObjectIdentity();
    }

    public static class ListChangeInputBuilder {
        public ListChangeInput build() {
            // The hostname comes from the checkpoint rather than from a field, so checkPointInput
            // must be set before build().
            final String hostname = SharePointURIs.getHostname(checkPointInput.webApplicationUrl());
            // %b writes fullReindex as true or false, so a full reindex and an incremental pass
            // over one list get different ids, for example list-change_h_2_s_w_l_true.
            inputId(String.format("list-change_%s_%s_%s_%s_%s_%b",
                    hostname, webAppId, siteGuid, webGuid, listGuid, fullReindex));
            return new ListChangeInput(inputId, parentId, webAppId, siteGuid, webGuid, listGuid, fullReindex, checkPointInput);
        }
    }
}
