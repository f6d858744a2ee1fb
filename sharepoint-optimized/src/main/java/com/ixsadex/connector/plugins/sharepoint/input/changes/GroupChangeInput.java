/*
 * Immutable input naming one group in a site collection, created from a parent CheckPointInput.
 * The parent-based builder copies the parent's id, web app id, web application, site collection
 * path and site guid, and keeps the parent itself. The caller sets groupId and serverRelativeUrl,
 * and build() then derives the inputId. Lombok supplies fluent getters, equals, hashCode and
 * toString over every field.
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
public final class GroupChangeInput implements IncSharePointInput {

    private final String inputId;
    private final String parentId;
    private final String webAppId;
    private final String webApplication;
    private final String serverRelativeUrl;

    private final String siteCollectionPath;
    private final String siteGuid;
    private final Integer groupId;

    private final CheckPointInput checkPointInput;

    /**
     * Set groupId before build(); if it is left unset, it appears as the text null in the inputId.
     */
    public static GroupChangeInputBuilder builder(CheckPointInput parent) {
        return new GroupChangeInputBuilder()
                .parentId(parent.inputId())
                .webAppId(parent.webAppId())
                .webApplication(parent.siteCollectionInput().webApplication())
                .siteCollectionPath(parent.siteCollectionInput().siteCollectionPath())
                .siteGuid(parent.siteGuid())
                .checkPointInput(parent);
    }

    public static class GroupChangeInputBuilder {
        public GroupChangeInput build() {
            final String hostname = SharePointURIs.getHostname(webApplication);
            // Any inputId already set on the builder is replaced here; for example, hostname h,
            // webAppId 2, siteGuid s and groupId 7 give group_h_2_s_7.
            inputId(String.format("group_%s_%s_%s_%s", hostname, webAppId, siteGuid, groupId));
            return new GroupChangeInput(inputId, parentId, webAppId, webApplication, serverRelativeUrl, siteCollectionPath, siteGuid, groupId, checkPointInput);
        }
    }
}
