/*
 * Supplies a one-element list holding the fixed placeholder "_no_longer_used_", building a new
 * mutable list on each get call.
 */
package com.ixsadex.connector.plugins.sharepoint.config;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

public class SharepointBuiltFieldNamesSupplier implements Supplier<Collection> {
  @Override
  public List<String> get() {
    return Lists.newArrayList("_no_longer_used_");
  }
}
