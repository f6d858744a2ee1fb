/*
 * Names the kinds of SharePoint objects the connector handles. Each constant is paired with a
 * camel-case string that toString returns and fromString parses back, so these strings are the
 * external form of the type.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.type;

import java.util.stream.Stream;

public enum SharepointObjectType {
    WEB_APP("webApp"),
    SITE_COLLECTION("siteCollection"),
    CHECKPOINT("checkpoint"),
    CHECKPOINT_PAGE("checkpointPage"),
    SITE("site"),
    SUB_SITE_PAGE("subSitePage"),
    SITE_PAGE("sitePage"),
    LIST("list"),
    LIST_PAGE("listPage"),
    LIST_ITEM("listItem"),
    LIST_ITEM_PAGE("listItemPage"),
    GENERIC_RE_INDEX("genericReIndex"),
    FOLDER("folder"),
    ATTACHMENT("attachment"),
    USER("user"),
    USER_PAGE("userPage"),
    LDAP_USER_PAGE("ldapUserPage"),
    GROUP("group"),
    GROUP_PAGE("groupPage"),
    LDAP_GENERIC("ldapGeneric"),
    LDAP_GROUP("ldapGroup"),
    LDAP_USER("ldapUser"),
    LDAP_GROUP_PAGE("ldapGroupPage"),
    LDAP_GROUP_CHILDREN("ldapGroupChildren"),
    ROLE_DEFINITION("roleDefinition"),
    ROLE_DEFINITION_PROCESS("roleDefinitionProcess"),
    ROLE_DEFINITION_RE_INDEX("roleDefinitionReIndex"),
    ROLE_ASSIGNMENT("roleAssignment"),
    ROLE_ASSIGNMENT_RE_INDEX("roleAssignmentReIndex"),
    WEBDAV_FILE("webdavFile"),
    UNKNOWN("unknown");

    /**
     * Not final and held by an enum constant, which is a single shared instance, so a change here
     * is seen by every user of the constant.
     */
    private String name;

    SharepointObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Renames this constant for the whole program, so toString returns the new string and a later
     * fromString with the old string throws.
     */
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Compares each constant's current name with equals, so the match is case-sensitive, and a
     * null argument matches nothing and throws RuntimeException.
     */
    public static SharepointObjectType fromString(String name) {
        return Stream.of(values())
                .filter(e -> e.getName().equals(name))
                .findFirst().orElseThrow(() -> new RuntimeException("Invalid SharepointObjectType [{" + name +"}]"));
    }

}
