/*
 * Guice provider that returns a new default-configured Gson on every get() call.
 */
package com.ixsadex.connector.plugins.sharepoint.provider;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.inject.Provider;

public class SharepointGsonProvider implements Provider<Gson> {

  @Override
  public Gson get() {
    return new GsonBuilder().create();
  }
}
