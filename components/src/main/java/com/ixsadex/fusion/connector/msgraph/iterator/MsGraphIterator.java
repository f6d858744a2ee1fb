package com.ixsadex.fusion.connector.msgraph.iterator;

import com.google.common.collect.AbstractIterator;
import com.ixsadex.fusion.connector.msgraph.model.MsGraphObject;
import com.microsoft.graph.http.IBaseCollectionPage;
import com.microsoft.graph.http.IRequestBuilder;

import java.util.Collections;
import java.util.Iterator;
import java.util.function.Function;

/**
 * Iterates over every object of an MS Graph collection, one page request at a time: the next page
 * is requested only when the objects of the current one are used up.
 *
 * @param <Out> the model returned
 * @param <In> the MS Graph object of a page
 * @param <Builder> the request builder of a page
 * @param <Page> the page
 */
public abstract class MsGraphIterator<Out extends MsGraphObject, In, Builder extends IRequestBuilder, Page extends IBaseCollectionPage<In, Builder>>
  extends AbstractIterator<Out>
{

  protected Builder nextRequestBuilder;
  protected boolean hasNext = true;
  private final Function<Builder, Page> pageFunction;
  private Iterator<In> currentPage = Collections.emptyIterator();

  protected MsGraphIterator(Builder requestBuilder, Function<Builder, Page> pageFunction)
  {
    this.nextRequestBuilder = requestBuilder;
    this.pageFunction = pageFunction;
  }

  @Override
  protected Out computeNext()
  {
    while (!currentPage.hasNext()) {
      if (!hasNext) {
        return endOfData();
      }
      Page page = pageFunction.apply(nextRequestBuilder);
      updatePagination(page);
      currentPage = page.getCurrentPage().iterator();
    }
    return transform(currentPage.next());
  }

  /**
   * Takes the next page's request from the page read; the last page has none.
   */
  protected void updatePagination(Page page)
  {
    nextRequestBuilder = page.getNextPage();
    hasNext = nextRequestBuilder != null;
  }

  public abstract Out transform(In msObject);
}
