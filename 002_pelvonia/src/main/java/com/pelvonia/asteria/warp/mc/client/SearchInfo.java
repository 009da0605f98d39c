/*
 * Carries paging state for a search result: current index, next and previous page numbers, total
 * count and an optional record list. All counters start at 0 and the list at null until the
 * protected setters fill them, so getRecord may return null.
 */
package com.pelvonia.asteria.warp.mc.client;

import java.util.List;

public class SearchInfo<E> extends Info {

  private int nextPage = 0;
  private int prevPage = 0;
  private int count = 0;
  private int index = 0;
  private List<E> record = null;

  public SearchInfo() {
    super();
  }

  public SearchInfo(String id, String name, int status) {
    super(id, name, status);
  }

  public int getIndex() {
    return this.index;
  }

  public int getNextPage() {
    return this.nextPage;
  }

  public int getPrevPage() {
    return this.prevPage;
  }

  public int getCount() {
    return count;
  }

  protected void setIndex(int index) {
    this.index = index;
  }

  protected void setNextPage(int pageNo) {
    this.nextPage = pageNo;
  }

  protected void setPrevPage(int pageNo) {
    this.prevPage = pageNo;
  }

  protected void setCount(int count) {
    this.count = count;
  }

  protected void setRecord(List<E> record) {
    this.record = record;
  }

  public List<E> getRecord() {
    return this.record;
  }

}
