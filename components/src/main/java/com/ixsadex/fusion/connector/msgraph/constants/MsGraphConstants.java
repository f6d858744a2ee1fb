package com.ixsadex.fusion.connector.msgraph.constants;

/**
 * This class contains common values for its subpackages
 */
public class MsGraphConstants
{

  /**
   * The constants below are used to build
   * the parameters used when getting an access token (oauth handshaking).
   */
  public static final String CLIENT_ID = "client_id";
  public static final String CLIENT_SECRET = "client_secret";
  public static final String SCOPE = "scope";
  /**
   * The .default scope asks for the application permissions already granted to the app for
   * Microsoft Graph.
   */
  public static final String MS_GRAPH_DEFAULT_URL = "https://graph.microsoft.com/.default";
  public static final String GRANT_TYPE = "grant_type";
  /**
   * Client-credentials grant: the app signs in with its own id and secret, with no user involved.
   */
  public static final String CLIENT_CREDENTIALS = "client_credentials";

  /**
   * The following constant is where the oauth token is requested to the Active
   * Directory.
   */
  public static final String OAUTH_TOKEN_URL = System.getProperty("login.microsoftonline.com", "https://login.microsoftonline.com")
    + "/%s/oauth2/v2.0/token";

  /**
   * The root of every MS Graph request. The system properties named after the two hosts
   * (e.g. -Dgraph.microsoft.com=http://127.0.0.1:8089) point them at another server.
   */
  public static final String GRAPH_ROOT_URL = System.getProperty("graph.microsoft.com", "https://graph.microsoft.com") + "/v1.0";

  /**
   * Generic error message for applications that are not properly permitted
   */
  public static final String UNAUTHORIZED_MESSAGE = "401 : Unauthorized";
  /**
   * DefaultMsGraphDelegate sends this header as "<tokenType> <accessToken>".
   */
  public static final String AUTHORIZATION = "Authorization";

}
