package com.ixsadex.fusion.connector.plugins.onedrive.models;

import java.util.List;

/**
 * One page of items, with the links to the next page and the delta.
 */
public abstract class ODPage<T extends ODBase> {

  /**
   * The links and items stay null until their setters are called; getters do not replace null with
   * an empty value.
   */
  private String nextLink;
  private String deltatLink;
  private List<T> items;

  /**
   * Sets the next pagination link
   * @param nextLink the next pagination link
   */
  public void setNextLink(String nextLink) {
    this.nextLink = nextLink;
  }

  /**
   * Set the next delta link
   * @param deltatLink the next delta link
   */
  public void setDeltatLink(String deltatLink) {
    this.deltatLink = deltatLink;
  }

  /**
   * Set the items
   * @param list the items list
   */
  public void setItems(List<T> list) {
    // The list is kept as passed, not copied, so later changes to it show through getItems.
    this.items = list;
  }

  /**
   * Retrieves the nextLink
   * @return the next page link
   */
  public String getNextLink() {
    return nextLink;
  }

  /**
   * Retrieves the delta link
   * @return the next delta link
   */
  public String getDeltatLink() {
    return deltatLink;
  }

  /**
   * The items within the page
   * @return thge item list
   */
  public List<T> getItems() {
    return items;
  }

}
