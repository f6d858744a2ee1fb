// Stands in for the search platform's REST client: calls on its resources, here the collections resource served by the SolrCloud's collections API.
package com.ixsadex.apollo.client;

import com.ixsadex.apollo.client.resources.CollectionClientResource;
import com.ixsadex.apollo.client.response.FusionResponse;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.component.SolrClientFactory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import javax.inject.Inject;

import org.apache.solr.client.solrj.request.CollectionAdminRequest;

public class FusionClient {

  /**
   * The config set of collections created with none named.
   */
  public static final String DEFAULT_CONFIG_SET = "conf";

  private final SolrClientFactory solrClientFactory;

  @Inject
  public FusionClient(SolrClientFactory solrClientFactory) {
    this.solrClientFactory = solrClientFactory;
  }

  public <T> Target<T> target(Class<T> resource) {
    if (resource != CollectionClientResource.class) {
      throw new IllegalArgumentException("No resource " + resource.getName());
    }
    return new Target<>(resource);
  }

  /**
   * A call on a resource with its query parameters.
   */
  public class Target<T> {

    private final Class<T> resource;
    private final Map<String, Object> queryParams = new LinkedHashMap<>();

    Target(Class<T> resource) {
      this.resource = resource;
    }

    public Target<T> queryParam(String name, Object value) {
      queryParams.put(name, value);
      return this;
    }

    /**
     * Runs the call; a failure becomes the response's error.
     */
    public FusionResponse run(Function<T, ?> call) {
      CollectionClientResource collections = (collection, ignoreExisting) -> {
        try {
          if (ignoreExisting && solrClientFactory.listCollections().contains(collection.getId())) {
            return collection;
          }
          CollectionAdminRequest.createCollection(collection.getId(),
              collection.getConfigName() == null ? DEFAULT_CONFIG_SET : collection.getConfigName(),
              collection.getNumShards() == null ? 1 : collection.getNumShards(),
              collection.getReplicationFactor() == null ? 1 : collection.getReplicationFactor())
              .process(solrClientFactory.client(""));
          return collection;
        } catch (Exception e) {
          throw new IllegalStateException("Could not create collection " + collection.getId() + " " + queryParams, e);
        }
      };
      try {
        return new FusionResponse(call.apply(resource.cast(collections)), null);
      } catch (RuntimeException e) {
        return new FusionResponse(null, new RESTError(500, e.getMessage(), e));
      }
    }
  }
}
