package com.ixsadex.connector.plugins.sharepoint.responses.sp.role;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.ixsadex.connector.plugins.sharepoint.responses.adapters.SPObjectIdentity;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.ObjectType;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.UserCollection;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.UserId;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

/**
 * A principal read from a JSON response. objectType decides whether it is a user or a group, and
 * memberAccess turns it into an access token.
 */
public class Member extends ObjectType {
    /**
     * This token is returned for any principal that matches the all-access names below, by login
     * name or by title.
     */
    private static final String ALL_USERS_GROUP = "all-users";
    private static final String EVERYONE_LOGIN_NAME = "c:0(.s|true";
    private static final String AUTHENTICATED_USERS_GROUP = "NT Authority\\Authenticated Users";
    private static final String EVERYONE_EXCEPT_EXTERNAL_USERS_LOGIN_NAME = "c:0-.f|rolemanager|spo-grid-all-users";

    @JsonProperty("objectIdentity")
    @JsonAlias("_ObjectIdentity_")
    private SPObjectIdentity objectIdentity;

    @JsonProperty("memberId")
    @JsonAlias("Id")
    public Double spId;

    public String loginName;
    public String title;
    public Integer principalType;
    public String email;

    public Boolean isShareByEmailGuestUser;

    public UserId userId;

    /**
     * Used when member is a group of members
     */
    @JsonProperty(value = "Users", access = JsonProperty.Access.WRITE_ONLY)
    private UserCollection users;

    @JsonProperty("isSiteAdmin")
    @JsonAlias("IsSiteAdmin")
    private Boolean isSiteAdmin;

    protected Member() {
    }

    public SPObjectIdentity objectIdentity() {
        return objectIdentity;
    }

    private static String userToSamAccountName(String loginName) {
        // Logins starting with "SHAREPOINT" are kept as they are
        if (loginName.toUpperCase().startsWith("SHAREPOINT")) {
            return loginName;
        }

        loginName = cleanLoginNamePrefix(loginName);

        final int domainIdx = loginName.lastIndexOf('\\');
        return domainIdx >= 0 ? formatSamAccountNameId(loginName, domainIdx) : loginName;
    }

    /**
     * This splits at the last backslash and rejoins with a single one, so for a backslash-bearing
     * name the result equals its input.
     */
    private static String formatSamAccountNameId(String loginName, int domainIdx) {
        // The pattern to write for AD users is DOMAIN\USER
        final String domain = loginName.substring(0, domainIdx);
        final String samAccountName = loginName.substring(domainIdx + 1);
        return String.format("%s\\%s", domain, samAccountName);
    }

    /**
     * A trailing '|' leaves the name unchanged: "a|b|" stays "a|b|", while "a|b|c" becomes "c".
     */
    private static String cleanLoginNamePrefix(String loginName) {
        // Drops the claims prefix up to the last '|'
        final int gateIdx = loginName.lastIndexOf('|');
        return (gateIdx >= 0 && gateIdx < loginName.length() - 1) ? loginName.substring(gateIdx + 1) : loginName;
    }

    /**
     * All names are compared ignoring case. The last one matches by prefix, so names that extend
     * it also count as all-access.
     */
    private static boolean isGroupWithAllAccessUsers(final String groupName) {
        return Stream.of(
                EVERYONE_LOGIN_NAME.equalsIgnoreCase(groupName),
                AUTHENTICATED_USERS_GROUP.equalsIgnoreCase(groupName),
                StringUtils.startsWithIgnoreCase(groupName, EVERYONE_EXCEPT_EXTERNAL_USERS_LOGIN_NAME)
        ).anyMatch(Boolean::booleanValue);
    }

    /**
     * A flag that indicates whether the principal is a site collection administrator.
     *
     * @return whether the principal is a site collection administrator
     */
    public boolean isSiteAdmin() {
        // A flag missing from the response reads as false.
        return Boolean.TRUE.equals(isSiteAdmin);
    }

    public String userToSamAccountName() {
        return userToSamAccountName(loginName);
    }

    /**
     * @return the members of this group, or an empty list
     */
    public List<Member> users() {
        // Users is null when the response had no Users property, and that case also yields an
        // empty list.
        return Optional.ofNullable(users).map(UserCollection::users).orElse(Collections.emptyList());
    }

    public boolean isUser() {
        return "SP.User".equals(objectType);
    }

    public boolean isGroup() {
        return "SP.Group".equals(objectType);
    }

    /**
     * @return the access token of this user or group, or empty for other principals
     */
    public Optional<String> memberAccess() {
        // Both type checks are exact, case-sensitive matches on objectType.
        if (isUser()) {
            return memberAsUser();
        } else if (isGroup()) {
            // Groups are identified by their object identity id, not by login name.
            return objectIdentity.id();
        }
        // Neither a user nor a group
        return Optional.empty();
    }

    private Optional<String> memberAsUser() {
        // Both login name and title are checked, before principal type. An all-access principal
        // therefore always maps to ALL_USERS_GROUP.
        if (isGroupWithAllAccessUsers(loginName) || isGroupWithAllAccessUsers(title)) {
            // Everyone has access
            return Optional.of(ALL_USERS_GROUP);
        } else if (Integer.valueOf(4).equals(principalType)) {
            // Principal type 4: keep the login name without its claims prefix
            return Optional.of(cleanLoginNamePrefix(loginName));
        }
        return Optional.of(userToSamAccountName());
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("objectIdentity", objectIdentity)
                .add("spId", spId)
                .add("loginName", loginName)
                .add("title", title)
                .add("principalType", principalType)
                .add("objectType", objectType)
                .toString();
    }
}
