/*
 * Performs SharePoint forms-based login by posting the credentials as a SOAP Login request to the
 * site collection's authentication service. It then reads the cookie name and timeout from the XML
 * reply and picks the matching cookie from the response. A non-200 status, a blank cookie name or
 * an absent cookie ends in an exception instead of a result.
 */
package crawler.common.sharepoint.fba;

import com.ixsadex.fusion.connector.plugins.sharepoint.util.SharepointXMLUtil;

import io.netty.handler.codec.http.cookie.Cookie;

import java.util.Optional;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.asynchttpclient.AsyncHttpClient;
import org.asynchttpclient.BoundRequestBuilder;
import org.asynchttpclient.Response;
import org.w3c.dom.Document;

public class DefaultFBAAuthenticator implements FBAAuthenticator {

    private static final String AUTH_ENDPOINT = "/_vti_bin/authentication.asmx";

    /**
     * The two %s slots take the XML-escaped username and password, so characters such as < or & in
     * them do not break the envelope.
     */
    private static final String AUTH_REQUEST_PAYLOAD = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><Login xmlns=\"http://schemas.microsoft.com/sharepoint/soap/\"><username>%s</username><password>%s</password></Login></soap:Body></soap:Envelope>";

    private static final String SOAP_ACTION = "SOAPAction";

    public static final String HTTP_SCHEMAS_MICROSOFT_COM_SHAREPOINT_SOAP_LOGIN = "http://schemas.microsoft.com/sharepoint/soap/Login";

    private final AsyncHttpClient asyncHttpClient;

    public DefaultFBAAuthenticator(AsyncHttpClient asyncHttpClient) {
        this.asyncHttpClient = asyncHttpClient;
    }

    @Override
    public FBACookie getAuthCookies(String username, String password, String siteCollectionUrl) throws Exception {

        String endpoint = siteCollectionUrl + AUTH_ENDPOINT;

        // credentials are sent in a SOAP Login request
        BoundRequestBuilder authBuilder = asyncHttpClient.preparePost(endpoint)
                .addHeader(SOAP_ACTION, HTTP_SCHEMAS_MICROSOFT_COM_SHAREPOINT_SOAP_LOGIN)
                .addHeader("Content-Type", "text/xml; charset=utf-8")
                .setBody(
                        String.format(
                                AUTH_REQUEST_PAYLOAD,
                                StringEscapeUtils.escapeXml(username),
                                StringEscapeUtils.escapeXml(password)
                        )
        );

        // Blocks until the response arrives; get() throws if the request fails.
        Response response = asyncHttpClient.executeRequest(authBuilder.build()).get();
        if (response.getStatusCode() == 200) {

            String xmlBody = response.getResponseBody();
            Document contentResponseDocument = SharepointXMLUtil.loadDocument(xmlBody);
            String cookieName = SharepointXMLUtil.getTextNode("//CookieName", contentResponseDocument);
            // A TimeoutSeconds text that is not an integer makes parseInt throw
            // NumberFormatException.
            int timeoutSeconds = Integer.parseInt(SharepointXMLUtil.getTextNode("//TimeoutSeconds", contentResponseDocument));

            // Checked after the timeout is parsed, so a bad timeout fails before a blank name is
            // reported.
            if (StringUtils.isBlank(cookieName)) {
                throw new Exception("Failed to do forms based with with " + endpoint + ". No auth cookie found");
            }

            // The name match ignores case, and the first matching cookie wins if several share the
            // name.
            Optional<Cookie> res = response.getCookies()
                        .stream()
                            .filter(c -> c.name().equalsIgnoreCase(cookieName))
                            .findFirst();

            if (!res.isPresent()) {
                throw new Exception("Failed to do forms based with with " + endpoint + ". No auth cookie "
                        + cookieName + " found");
            }

            return new FBACookie(cookieName, res.get().value(), timeoutSeconds);

        }

        // Reached for any status other than 200; the message names only the service path, not the
        // full endpoint.
        throw new Exception("Could not perform forms Based Auth with " + "/_vti_bin/authentication.asmx");
    }
}
