/*
 * Downloads SharePoint documents over HTTP with an async client, or over WebDAV with Sardine, and
 * checks the configured site collection links. The constructor reads the properties wrapper once.
 * From it, it derives the web application root from the first start link and creates only the
 * authenticators and clients the settings ask for, and later calls read those fields. Each
 * download is wrapped in a SharepointDocument whose lambda sends the request only when invoked,
 * and it adds SharePoint Online or forms-based login first. close releases the async client and,
 * when present, the WebDAV client.
 */
package crawler.common.sharepoint.client.impl;

import com.clearspring.analytics.util.Lists;
import com.github.rholder.retry.RetryException;
import com.github.sardine.Sardine;
import com.github.sardine.impl.SardineImpl;
import com.ixsadex.connectors.anda.SharepointOnlineAuthenticator;
import com.ixsadex.connectors.anda.exception.ParseException;

import crawler.common.sharepoint.client.SharepointClient;
import crawler.common.sharepoint.dto.SharepointDocument;
import crawler.common.sharepoint.fba.DefaultFBAAuthenticator;
import crawler.common.sharepoint.fba.FBAAuthenticator;
import crawler.common.sharepoint.util.SharepointHeaderUtil;
import crawler.common.sharepoint.util.SharepointUtil;
import crawler.common.sharepoint.wrapper.SharepointPropertiesWrapper;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.tika.Tika;
import org.asynchttpclient.AsyncHttpClient;
import org.asynchttpclient.BoundRequestBuilder;
import org.asynchttpclient.ListenableFuture;
import org.asynchttpclient.Response;
import org.asynchttpclient.cookie.CookieStore;
import org.asynchttpclient.cookie.ThreadSafeCookieStore;
import org.asynchttpclient.handler.BodyDeferringAsyncHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SharepointClientImpl implements SharepointClient {

  private static final Logger LOG = LoggerFactory.getLogger(SharepointClientImpl.class);

  /**
   * Only ever asked about file names here, so content types are guessed from names and not from
   * downloaded bytes.
   */
  private Tika tika = new Tika();
  private AsyncHttpClient asyncHttpClient;
  /**
   * A ThreadSafeCookieStore is created in the constructor and handed to the async client when that
   * client is built.
   */
  private CookieStore cookieStore;
  /**
   * Created only when fetchWebdavFiles is set. getWebdavDocument depends on it, and close checks
   * it for null.
   */
  private Sardine sardine;
  private SharepointPropertiesWrapper sharepointPropertiesWrapper;
  private SharepointHeaderUtil sharepointHeaderUtil = new SharepointHeaderUtil();
  /**
   * Set only for SharePoint Online. When it is non-null, writeHeadersIfNeeded takes the Online
   * login path ahead of FBA.
   */
  private SharepointOnlineAuthenticator sharepointOnlineAuthenticator;
  private FBAAuthenticator fbaAuthenticator;
  /**
   * Scheme, host and explicit port of the first start link, used by Online login. It stays null
   * when there are no start links or the first one fails to parse.
   */
  private String webAppUrl;


  public SharepointClientImpl(SharepointPropertiesWrapper sharepointPropertiesWrapper) {
    this.sharepointPropertiesWrapper = sharepointPropertiesWrapper;
    if (sharepointPropertiesWrapper.startLinks.length > 0 ) {
      try {
        URI sharePointUri = new URI(sharepointPropertiesWrapper.startLinks[0]);
        webAppUrl = sharePointUri.getScheme() + "://" + sharePointUri.getHost() +
            (sharePointUri.getPort() != -1 ? (":" + sharePointUri.getPort()) : "");
      } catch (URISyntaxException e) {
        // A malformed first link is only logged, and construction carries on with webAppUrl still
        // null.
        LOG.error("Invalid sharepoint endpoint URI {}", sharepointPropertiesWrapper.startLinks[0], e);
      }
    }

    if (sharepointPropertiesWrapper.sharepointOnline) {
      HttpHost proxy;
      // A blank proxy host means no proxy. The proxy, if any, is passed only to the STS auth URL
      // lookup.
      if (StringUtils.isNotBlank(sharepointPropertiesWrapper.proxyHost)) {
        proxy = new HttpHost(sharepointPropertiesWrapper.proxyHost, sharepointPropertiesWrapper.proxyPort, "http");
      } else {
        proxy = null;
      }
      sharepointOnlineAuthenticator =
          new SharepointOnlineAuthenticator(SharepointOnlineAuthenticator.getStsAuthUrl(
              sharepointPropertiesWrapper.username, sharepointPropertiesWrapper.diagnosticMode, proxy));
    }

    this.cookieStore = new ThreadSafeCookieStore();
    this.asyncHttpClient = SharepointUtil.getAsyncHttpClientInstance(sharepointPropertiesWrapper, this.cookieStore);
    if (sharepointPropertiesWrapper.fetchWebdavFiles) {
      // Sardine gets its own Apache HttpClient, separate from the async client, so the hostname
      // verification setting is applied to it here.
      HttpClientBuilder sardineClient = HttpClientBuilder.create();
      if (sharepointPropertiesWrapper.avoidSslHostnameVerification) {
        sardineClient.setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE);
      }
      this.sardine = new SardineImpl(sardineClient, sharepointPropertiesWrapper.username,
          sharepointPropertiesWrapper.password);
      // Credentials are set a second time to add the domain, which the SardineImpl constructor
      // call does not take.
      this.sardine.setCredentials(sharepointPropertiesWrapper.username, sharepointPropertiesWrapper.password,
          sharepointPropertiesWrapper.domain, "");
    }
    if (sharepointPropertiesWrapper.fba) {
      // The FBA authenticator uses the same async client, and so the same cookie store, as
      // document downloads.
      this.fbaAuthenticator = new DefaultFBAAuthenticator(this.asyncHttpClient);
    }
  }

  @Override
  public SharepointDocument getDocument(String originalUrl, boolean isAttachment, String siteCollectionUrl) throws Exception {
    final String url;
    // A non-blank app-auth client id switches to app-auth URLs built from the site collection,
    // with separate forms for list item attachments and for files. Otherwise the original URL is
    // only encoded.
    if (StringUtils.isNotBlank(sharepointPropertiesWrapper.appAuthClientId)) {
      url = isAttachment ?
          SharepointUtil.getAttachmentUrlForAppAuth(siteCollectionUrl, originalUrl) :
          SharepointUtil.getFileUrlForAppAuth(siteCollectionUrl, originalUrl);
      if (sharepointPropertiesWrapper.diagnosticMode) {
        LOG.info("AppAuth bearer token detected so downloading OriginalURL={} as AppAuthURL={}", originalUrl, url);
      }
    } else {
      url = SharepointUtil.encodeSharepointUrl(originalUrl);
    }

    // The type is guessed from the last path segment of the original URL, not the rewritten one.
    // For example, a path ending in report.pdf yields application/pdf.
    String contentType = tika.detect(FilenameUtils.getName(new URI(
        SharepointUtil.encodePath(originalUrl)
    ).getPath()));
    return getDocument(url, contentType, siteCollectionUrl);
  }

  /**
   * No request is sent here. Each time the SharepointDocument invokes the lambda, a new GET is
   * issued.
   */
  private SharepointDocument getDocument(String url, String contentType, String siteCollectionUrl) {
    return new SharepointDocument(() -> {
      // The body streams through a pipe: the handler writes to the output end while the caller
      // reads the input end, so the caller must read or close the returned stream.
      PipedInputStream pipedInputStream = new PipedInputStream();
      PipedOutputStream pipedOutputStream = new PipedOutputStream(pipedInputStream);
      BodyDeferringAsyncHandler bodyDeferringAsyncHandler = new BodyDeferringAsyncHandler(pipedOutputStream);

      BoundRequestBuilder getRequestBuilder = asyncHttpClient.prepareGet(url);

      writeHeadersIfNeeded(getRequestBuilder, siteCollectionUrl);

      Future<Response> futureResponse = getRequestBuilder
          .execute(bodyDeferringAsyncHandler);

      // getResponse blocks until the status and headers arrive, which lets the status be checked
      // before any body is read.
      Response response = bodyDeferringAsyncHandler.getResponse();

      // A 200 returns a stream over the pipe. 429 and 503 count as rate limiting and raise a
      // ParseException flagged retryable, and every other status raises one flagged not retryable.
      if (response.getStatusCode() == 200) {
        return new BodyDeferringAsyncHandler.BodyDeferringInputStream(
            futureResponse, bodyDeferringAsyncHandler, pipedInputStream);
      } else if (response.getStatusCode() == 429 || response.getStatusCode() == 503) {
        LOG.error("Rate limit error {} for url {} - response readers: {}", response.getStatusCode(), url,
            response.getHeaders());
        // No stream is handed back on failure, so the transfer is cancelled and both pipe ends are
        // closed here before throwing.
        futureResponse.cancel(true);
        pipedInputStream.close();
        pipedOutputStream.close();
        throw new ParseException("Failed to parse SharePoint Document - got rate limit http status code: "
            + response.getStatusCode(), true);
      } else {
        LOG.error("Got a non-retryable http status code {} when trying to download {}. Response={}",
            response.getStatusCode(), url, response.getResponseBody());
        futureResponse.cancel(true);
        pipedInputStream.close();
        pipedOutputStream.close();
        throw new ParseException("Failed to parse SharePoint Document \"" + url + "\". Received a non-retryable" +
            " failing http status code: " + response.getStatusCode(), false);
      }
    }, contentType);
  }

  @Override
  public SharepointDocument getWebdavDocument(String url) throws Exception {
    // The content type is guessed from the file name, just as for HTTP downloads.
    String contentType = tika.detect(org.apache.commons.io.FilenameUtils.getName(new URI(
        SharepointUtil.encodePath(url)).getPath()));
    // Each call of the lambda issues a new Sardine GET. It requires fetchWebdavFiles, because
    // sardine is only created then.
    return new SharepointDocument(() -> sardine.get(url), contentType);
  }

  /**
   * Online login comes first: it logs in through the header helper, then writes the stored headers
   * and the configured User-Agent. The FBA path only logs in against the site collection.
   * Otherwise the request carries X-FORMS_BASED_AUTH_ACCEPTED set to f.
   */
  private void writeHeadersIfNeeded(BoundRequestBuilder requestBuilder, String siteCollectionUrl)
      throws ExecutionException, RetryException {
    if (sharepointOnlineAuthenticator != null) {
      sharepointHeaderUtil.loginToSharepointOnline(sharepointOnlineAuthenticator,
          sharepointPropertiesWrapper, webAppUrl);
      sharepointHeaderUtil.writeHeadersToRequest(requestBuilder);
      requestBuilder.setHeader("User-Agent", sharepointPropertiesWrapper.userAgent);
    } else if (sharepointPropertiesWrapper.fba && fbaAuthenticator != null) {
      sharepointHeaderUtil.loginToFba(fbaAuthenticator, sharepointPropertiesWrapper, siteCollectionUrl);
    } else {
      requestBuilder.setHeader("X-FORMS_BASED_AUTH_ACCEPTED", "f");
    }
  }

  @Override
  public void validateCredentials() throws Exception {
    // no credential validation is performed
  }

  @Override
  public void validateLinks() throws Exception {
    String[] startLinks = sharepointPropertiesWrapper.startLinks;
    // With no start link there is nothing to check.
    if (startLinks.length == 0) {
      return;
    }
    // Links are trimmed before the duplicate test. So "a" and " a " count as duplicates and throw
    // instead of being silently merged.
    Set<String> linksSet = new TreeSet<>();
    for (String startLink : startLinks) {
      startLink = startLink.trim();
      if (linksSet.contains(startLink)) {
        throw new Exception("Duplicated startlink: " + startLink);
      }
      linksSet.add(startLink);
    }
    // From here on, the wrapper holds the trimmed links in sorted order, and every later reader of
    // startLinks sees that order.
    sharepointPropertiesWrapper.startLinks = linksSet.toArray(new String[0]); // dedup the list

    validateLinksToNotEndWithSlashes(linksSet);
    // Checks every ordered pair of links, so containment is caught whichever link is longer.
    validateLinksAreNotInsideOfOtherLinks(sharepointPropertiesWrapper.startLinks);
    // A HEAD request to link/_api/site is started for every link before any reply is awaited, so
    // the checks overlap instead of running one after another.
    List<ListenableFuture<Response>> responses = Lists.newArrayList();
    for (String startLink : sharepointPropertiesWrapper.startLinks) {
      String siteCheckUrl = startLink + "/_api/site";
      BoundRequestBuilder siteHeadReq = asyncHttpClient.prepareHead(siteCheckUrl);
      writeHeadersIfNeeded(siteHeadReq, startLink);
      responses.add(asyncHttpClient.executeRequest(siteHeadReq.build()));
    }

    // Only a 404 fails validation, and other statuses, auth failures among them, are accepted.
    // Replies are awaited in sorted link order, and the first 404 found is reported.
    for (ListenableFuture<Response> responseFuture : responses) {
      Response response = responseFuture.get();
      if (response.getStatusCode() == 404) {
        throw new Exception("Invalid site collection url - got status "
            + response.getStatusCode() + " from "
            + response.getUri());
      }
    }
  }

  private void validateLinksToNotEndWithSlashes(Set<String> linksSet) throws Exception {
    List<String> endsWithSlashes = linksSet.stream()
        .filter(l -> l.endsWith("/"))
        .collect(Collectors.toList());
    if (!endsWithSlashes.isEmpty()) {
      throw new Exception("Site urls must not end with slashes: " + StringUtils.join(endsWithSlashes, ", "));
    }
  }

  /**
   * A slash is appended before the prefix test so that sibling names stay apart. /sites/a and
   * /sites/ab pass, but /sites/a and /sites/a/sub are rejected.
   */
  private void validateLinksAreNotInsideOfOtherLinks(String[] links) throws Exception {
    for (int i = 0; i < links.length; i++) {
      for (int j = 0; j < links.length; j++) {
        if (i != j) {
          String lhs = links[i] + "/";
          String rhs = links[j] + "/";
          if (lhs.startsWith(rhs)) {
            throw new Exception(links[i] + " is contained in " + links[j]);
          }
          if (rhs.startsWith(lhs)) {
            throw new Exception(links[j] + " is contained in " + links[i]);
          }
        }
      }
    }
  }

  @Override
  public void close() {
    // IOExceptions from either client are logged, not rethrown, so a failure closing the async
    // client still lets the WebDAV client shut down.
    try {
      asyncHttpClient.close();
    } catch (IOException e) {
      LOG.error("Could not close async http client", e);
    }
    if (sardine != null) {
      try {
        sardine.shutdown();
      } catch (IOException e) {
        LOG.error("Could not shut down the webdav client", e);
      }
    }
  }
}
