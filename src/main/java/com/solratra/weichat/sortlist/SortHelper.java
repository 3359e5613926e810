package com.solratra.weichat.sortlist;

/** A sorted list's helper; the sorting itself is SortUtil's. */
public class SortHelper<T> {
}
