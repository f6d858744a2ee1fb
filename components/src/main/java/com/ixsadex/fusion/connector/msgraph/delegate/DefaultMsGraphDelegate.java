/*
 * Wraps a Graph service client for one tenant. The constructor obtains a retryer and a single
 * OAuth response, then builds the Graph client with an authentication hook that puts the stored
 * token on each request. Listings come in pairs: one method returns a request builder without any
 * network call, and the other executes a given builder through the retryer. getUser also turns a
 * 404 reply into an empty Optional.
 */
package com.ixsadex.fusion.connector.msgraph.delegate;

import static com.ixsadex.fusion.connector.msgraph.constants.MsGraphConstants.AUTHORIZATION;

import com.ixsadex.fusion.connector.component.Retryer;
import com.ixsadex.fusion.connector.msgraph.delegate.factory.MsGraphClientFactory;
import com.ixsadex.fusion.connector.msgraph.model.MsGraphUser;
import com.ixsadex.fusion.connector.msgraph.oauth.OAuthModel;
import com.ixsadex.fusion.connector.msgraph.oauth.OAuthProvider;
import com.ixsadex.fusion.connector.msgraph.oauth.OAuthResponse;
import com.ixsadex.fusion.connector.msgraph.oauth.OAuthTokenClient;
import com.microsoft.graph.authentication.IAuthenticationProvider;
import com.microsoft.graph.http.GraphServiceException;
import com.microsoft.graph.models.extensions.IGraphServiceClient;
import com.microsoft.graph.models.extensions.User;
import com.microsoft.graph.requests.extensions.IDirectoryObjectCollectionWithReferencesPage;
import com.microsoft.graph.requests.extensions.IDirectoryObjectCollectionWithReferencesRequestBuilder;
import com.microsoft.graph.requests.extensions.IGroupCollectionPage;
import com.microsoft.graph.requests.extensions.IGroupCollectionRequestBuilder;
import com.microsoft.graph.requests.extensions.IUserCollectionPage;
import com.microsoft.graph.requests.extensions.IUserCollectionRequestBuilder;

import java.util.Optional;

import javax.inject.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Microsoft Graph class that helps to interact with REST API.
 * It provides access to data from Microsoft Active Directory.
 */
public class DefaultMsGraphDelegate implements MsGraphDelegate
{
  private static final Logger logger = LoggerFactory.getLogger(DefaultMsGraphDelegate.class);

  protected final String tenantIdentifier;
  protected final String clientId;
  protected final String clientSecret;
  protected final OAuthTokenClient oAuthClient;
  /**
   * The retryer is taken once from its provider at construction and is shared by every call below.
   */
  protected final Retryer retryer;
  protected final IGraphServiceClient graphClient;
  /**
   * This is set once in the constructor, and the hook below reads it on each request, so every
   * header uses the same token.
   */
  protected final OAuthModel authModel;

  public DefaultMsGraphDelegate(
    String tenantIdentifier,
    String clientId,
    String clientSecret,
    OAuthTokenClient oAuthClient,
    MsGraphClientFactory msGraphClientFactory,
    Provider<Retryer> retryerProvider,
    OAuthProvider oAuthProvider)
  {
    this.tenantIdentifier = tenantIdentifier;
    this.clientId = clientId;
    this.clientSecret = clientSecret;
    this.oAuthClient = oAuthClient;
    this.retryer = retryerProvider.get();
    // The token is fetched only here, once for each delegate.
    OAuthResponse response = oAuthProvider.get();
    if (response.isCorrect()) {
      this.authModel = response.getOAuthModel();
    } else {
      logger.error("Could not obtain an OAuth token for tenant {}", tenantIdentifier);
      // A failed token fetch does not stop construction: the error is logged, and headers are then
      // formed from this empty model.
      this.authModel = new OAuthModel();
    }
    IAuthenticationProvider authenticationProvider = request -> {
      // The header is the token type and the access token joined by a single space.
      String authHeader = String.format("%s %s", authModel.getTokenType(), authModel.getAccessToken());
      request.addHeader(AUTHORIZATION, authHeader);
    };
    this.graphClient = msGraphClientFactory.build(authenticationProvider);
  }

  @Override
  public void stop()
  {
    // Only the token client is stopped; the Graph client built in the constructor is left as it
    // is.
    oAuthClient.stop();
  }

  @Override
  public IUserCollectionRequestBuilder getUsersBuilder()
  {
    return graphClient.users();
  }

  @Override
  public IUserCollectionPage getUsers(IUserCollectionRequestBuilder builder)
  {
    // The argument is the builder that gets executed, so a caller may pass any builder of this
    // type, not only one from getUsersBuilder.
    return retryer.get(() -> builder
      .buildRequest()
      .get());
  }

  @Override
  public IDirectoryObjectCollectionWithReferencesRequestBuilder getMembersByGroupBuilder(String groupId)
  {
    return graphClient.groups(groupId).members();
  }

  @Override
  public IDirectoryObjectCollectionWithReferencesPage getMembersByGroup(IDirectoryObjectCollectionWithReferencesRequestBuilder builder)
  {
    // Same pattern as getUsers: the given builder is executed through the shared retryer.
    return retryer.get(() -> builder
      .buildRequest()
      .get());
  }

  @Override
  public IDirectoryObjectCollectionWithReferencesRequestBuilder getMemberOfBuilder(String userId) {
    return graphClient.users(userId).memberOf();
  }

  @Override
  public IDirectoryObjectCollectionWithReferencesPage getMemberOf(IDirectoryObjectCollectionWithReferencesRequestBuilder builder)
  {
    return retryer.get(() -> builder
      .buildRequest()
      .get());
  }

  @Override
  public IGroupCollectionRequestBuilder getGroupsBuilder()
  {
    return graphClient.groups();
  }

  @Override
  public IGroupCollectionPage getGroups(IGroupCollectionRequestBuilder builder)
  {
    // Same pattern as getUsers, and how failures are repeated or passed on is left to the retryer.
    return retryer.get(() -> builder
      .buildRequest()
      .get());
  }

  /**
   * Obtains an MsGraphUser from an user principal name
   *
   * @param identifier the user principal name
   * @return the MsGraphUser if exists.
   */
  @Override
  public Optional<MsGraphUser> getUser(String identifier)
  {
    User user;
    try {
      // The lookup runs through the same retryer as the listings, so a failure may arrive either
      // as the Graph exception itself or wrapped.
      user = retryer.get(() -> graphClient
        .users(identifier)
        .buildRequest()
        .get());
    } catch (RuntimeException e) {
      // Retryers wrap the Graph error, e.g. in a FailsafeException.
      Throwable cause = e instanceof GraphServiceException ? e : e.getCause();
      // For example, a wrapper whose cause is a GraphServiceException with code 404 gives an empty
      // result. A code of 403, or a cause of another type, rethrows the original exception e
      // rather than its cause.
      if (cause instanceof GraphServiceException && ((GraphServiceException) cause).getResponseCode() == 404) {
        return Optional.empty();
      }
      throw e;
    }
    // A missing user gives an empty result.
    return Optional.ofNullable(user).map(MsGraphUser::create);
  }

}
