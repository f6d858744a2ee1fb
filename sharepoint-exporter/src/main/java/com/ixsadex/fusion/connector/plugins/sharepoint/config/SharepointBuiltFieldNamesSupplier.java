/*
 * Supplies the default for builtInFieldNames: a new list holding one placeholder name on each
 * call.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.config;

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
