/*
 * Creates a new Gson with default settings on each call, with no custom adapters.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.provider;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.inject.Provider;

public class SharepointGsonProvider implements Provider<Gson> {

  @Override
  public Gson get() {
    return new GsonBuilder().create();
  }

}
