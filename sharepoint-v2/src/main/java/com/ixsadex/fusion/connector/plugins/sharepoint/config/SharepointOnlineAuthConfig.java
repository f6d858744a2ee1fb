/*
 * Declares the settings model for SharePoint Online authentication as an AuthConfig whose values
 * sit in one nested Properties object. Every accessor is described only through schema
 * annotations: a title, a display order, length or numeric bounds, defaults, and whether the value
 * is stored encrypted. Orders 1 to 4 cover the account login and the session behaviour. Orders 5
 * to 11 hold the Azure AD app-auth credentials and endpoints. Each constraint applies to its own
 * value, and no rule here ties fields together, so which app-auth fields must be filled together
 * is not enforced by this schema.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.config;

import com.ixsadex.fusion.connector.component.httpclient.config.authentication.AuthConfig;
import com.ixsadex.fusion.schema.Model;
import com.ixsadex.fusion.schema.SchemaAnnotations;
import com.ixsadex.fusion.schema.SchemaAnnotations.NumberSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.ObjectSchema;
import com.ixsadex.fusion.schema.SchemaAnnotations.Property;
import com.ixsadex.fusion.schema.SchemaAnnotations.StringSchema;

/**
 * Credentials and session settings used only when crawling SharePoint Online.
 */
public interface SharepointOnlineAuthConfig extends AuthConfig {

  /**
   * Gives access to the nested settings group. This annotation sets no title, order or
   * description. The group's displayed title and description are declared by the ObjectSchema on
   * Properties instead.
   */
  @SchemaAnnotations.Property
  Properties sharepointOnlineAuthProperties();

  /**
   * The order values on the accessors set the display sequence, from 1 for the account to 11 for
   * the login endpoint, so a new field needs an order that fits into this sequence.
   */
  @ObjectSchema(
      title = "SharePoint Online Authentication",
      description = "Settings relevant only when crawling SharePoint online ."
  )
  interface Properties extends Model {

    @Property(
        title = "SharePoint Online Account",
        description = "Your Microsoft SharePoint Online Account name which takes the form of username@domain.com",
        order = 1
    )
    @StringSchema(minLength = 1)
    String account();

    /**
     * Stored encrypted and must not be empty. Unlike the encrypted app-auth secrets, which are
     * capped at 100 characters, it has no maxLength.
     */
    @Property(
        title = "Password",
        description = "Password for your Microsoft SharePoint Online Account.",
        order = 2
    )
    @StringSchema(
        minLength = 1,
        encrypted = true)
    String password();

    /**
     * Default 7200000 ms, which is 2 hours. The maximum is 172800000 ms, which is 48 hours.
     */
    @Property(
        title = "Session expiration (ms)",
        description = "How long in milliseconds before new SharePoint online authentication cookies should be " +
            "fetched.",
        order = 3
    )
    @NumberSchema(minimum = 1, maximum = 172800000, defaultValue = 7200000)
    Long sessionExpirationMs();

    /**
     * Required, but the default value fills it when left unset.
     */
    @Property(
        title = "User agent",
        description = "The user agent header decorates the http traffic. This is important for preventing hard rate" +
            " limiting by SharePoint Online.",
        required = true,
        order = 4
    )
    @StringSchema(defaultValue = "ISV|Ixsadex|Fusion/1.0")
    String userAgent();

    /**
     * Like every app-auth field from here through order 11, it sets no required flag, unlike
     * userAgent. When a value is given, it must be 1 to 100 characters long.
     */
    @Property(
        title = "Azure AD Client ID",
        description = "Applicable to SharePoint Online App-Auth Public/Private Service Account. The Azure client " +
            "ID of your application.",
        order = 5
    )
    @StringSchema(minLength = 1, maxLength = 100)
    String appAuthClientId();

    /**
     * Holds the whole base64 keystore text, so the limit is 10000 characters rather than the 100
     * used by the other app-auth fields.
     */
    @Property(
        title = "Azure AD PKCS12 Base64 Keystore",
        description = "Applicable to SharePoint Online App-Auth only. This is the base64 string of your PKCS12 " +
            "keystore loaded with the PFX certificate file supplied by Azure AD. To get this value, first take the " +
            "Azure AD yourcert.pfx you recieved from Azure and convert to PKCS12 keystore format " +
            "(example \"keytool -importkeystore -srckeystore yourcert.pfx -srcstoretype pkcs12 -destkeystore yourcert.p12 -deststoretype pkcs12\"). Next convert yourcert.p12 to base64 string.",
        hints = "secret",
        order = 6
    )
    @StringSchema(minLength = 1, maxLength = 10000)
    String appAuthPkcs12KeystoreBase64String();

    /**
     * Password for the keystore in appAuthPkcs12KeystoreBase64String.
     */
    @Property(
        title = "Azure AD PKCS12 Keystore Password",
        description = "Applicable to SharePoint Online App-Auth Public/Private Service Account. Password of the " +
            "PKCS12 keystore.",
        order = 7
    )
    @StringSchema(minLength = 1, maxLength = 100, encrypted = true)
    String appAuthPkcs12KeystorePassword();

    /**
     * Marked encrypted, with a limit of 100 characters.
     */
    @Property(
        title = "Azure AD Client Secret",
        description = "Applicable to SharePoint Online OAuth App-Auth only. The Azure client ID of your application.",
        order = 8
    )
    @StringSchema(minLength = 1, maxLength = 100, encrypted = true)
    String appAuthClientSecret();

    /**
     * Allows up to 1000 characters, longer than the other app-auth strings.
     */
    @Property(
        title = "Azure AD Refresh Token",
        description = "Applicable to SharePoint Online OAuth App-Auth only. This is a refresh token which is " +
            "reusable for up to 12 hours. You must obtain a new token" +
            "using the OAuth login process if the token becomes expired.",
        order = 9
    )
    @StringSchema(minLength = 1, maxLength = 1000)
    String appAuthRefreshToken();

    /**
     * Limited to 2083 characters, the same limit as the login endpoint below.
     */
    @Property(
        title = "Azure AD Tenant",
        description = "Applicable to SharePoint Online App-Auth only. The Office365 tenant name to use when " +
            "authenticating with Azure AD.",
        order = 10
    )
    @StringSchema(minLength = 1, maxLength = 2083)
    String appAuthTenant();

    /**
     * Hinted as advanced rather than secret. The default fills it when left unset, so a value is
     * needed only to point at a different Azure login host. Any value given must be 1 to 2083
     * characters long.
     */
    @Property(
        title = "Azure AD Login Endpoint",
        description = "Applicable to SharePoint Online App-Auth Public/Private Service Account. The Azure login endpoint to use when authenticating.",
        hints = "advanced",
        order = 11
    )
    @StringSchema(minLength = 1, maxLength = 2083, defaultValue = "https://login.windows.net")
    String appAuthAzureLoginEndpoint();
  }
}
