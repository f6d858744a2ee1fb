package com.ixsadex.fusion.connector.msgraph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.Lists;
import com.ixsadex.fusion.connector.component.CheckedRunnable;
import com.ixsadex.fusion.connector.component.Retryer;
import com.ixsadex.fusion.connector.msgraph.client.DefaultMsGraphClient;
import com.ixsadex.fusion.connector.msgraph.client.MsGraphClient;
import com.ixsadex.fusion.connector.msgraph.constants.MsGraphConstants;
import com.ixsadex.fusion.connector.msgraph.delegate.DefaultMsGraphDelegate;
import com.ixsadex.fusion.connector.msgraph.delegate.factory.DefaultMsGraphClientFactory;
import com.ixsadex.fusion.connector.msgraph.model.MsGraphObject;
import com.ixsadex.fusion.connector.msgraph.oauth.DefaultOAuthTokenClient;
import com.ixsadex.fusion.connector.msgraph.oauth.OAuthResponse;
import com.ixsadex.fusion.connector.msgraph.util.MsGraphUtils;
import com.ixsadex.stubs.graph.GraphServer;
import com.microsoft.graph.http.GraphServiceException;

import java.nio.file.Paths;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The MS Graph library against the Graph stand-in (page size 2), wired as AzureGroupIndexer wires it.
 */
class MsGraphClientTest {

  private static GraphServer graph;

  @BeforeAll
  static void start() throws Exception {
    graph = GraphServer.start(Paths.get("../stubs/servers/src/main/resources/graph/tenant.json"), 0);
    System.setProperty("login.microsoftonline.com", graph.url());
    System.setProperty("graph.microsoft.com", graph.url());
  }

  @AfterAll
  static void stop() throws Exception {
    graph.stop();
  }

  private static MsGraphClient client(String clientSecret) {
    DefaultOAuthTokenClient tokenClient = new DefaultOAuthTokenClient();
    return new DefaultMsGraphClient<>(new DefaultMsGraphDelegate("example-tenant", "example-client", clientSecret, tokenClient,
        new DefaultMsGraphClientFactory(), () -> ONCE, () -> {
          try {
            return new OAuthResponse(tokenClient.getAccessToken(String.format(MsGraphConstants.OAUTH_TOKEN_URL, "example-tenant"),
                MsGraphUtils.buildAccessTokenHeader("example-client", clientSecret)));
          } catch (Exception e) {
            return new OAuthResponse(e);
          }
        }));
  }

  private static List<String> field(Iterator<? extends MsGraphObject> objects, String field) {
    return Lists.transform(Lists.newArrayList(objects), o -> o.getField(field, String.class));
  }

  @Test
  void pagesUsersGroupsAndMembersWithAToken() throws Exception {
    MsGraphClient client = client("example-secret");
    assertEquals(List.of("alice@example.com", "bob@example.com", "carol@example.com"), field(client.getUsers(), "userPrincipalName"));
    assertEquals(List.of("Sales", "Engineering", "Sales Leads"), field(client.getGroups(), "displayName"));
    assertEquals("S-1-5-21-1004336348-1177238915-682003330-1201", client.getGroups().next().getField("onPremisesSecurityIdentifier", String.class));
    assertEquals(List.of("Alice Archer", "Bob Baker", "Sales Leads"), field(client.getGroupMembers("b2e1d3c5-0001-4000-8000-000000000001"), "displayName"));
    assertEquals(List.of("Sales", "Sales Leads"), field(client.getMemberOf("a1f0c2d4-0001-4000-8000-000000000001"), "displayName"));
    assertEquals("a1f0c2d4-0002-4000-8000-000000000002", client.getUser("bob@example.com").get().getId());
    client.stop();
  }

  @Test
  void badSecretGetsNoTokenSoGraphRefuses() {
    GraphServiceException e = assertThrows(GraphServiceException.class, () -> client("wrong-secret").getGroups().next());
    assertTrue(e.getMessage().contains(MsGraphConstants.UNAUTHORIZED_MESSAGE), e.getMessage());
  }

  /**
   * Calls once, as AzureGraphFailsafeRetryer.DEFAULT does.
   */
  private static final Retryer ONCE = new Retryer() {
    @Override
    public <T> T get(Callable<T> callable) {
      try {
        return callable.call();
      } catch (RuntimeException e) {
        throw e;
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    }

    @Override
    public void run(CheckedRunnable runnable) {
      get(() -> {
        runnable.run();
        return null;
      });
    }

    @Override
    public Retryer withRetryOn(Predicate<Throwable> predicate) {
      return this;
    }

    @Override
    public <T> Retryer withRetryIf(Predicate<T> predicate) {
      return this;
    }
  };
}
