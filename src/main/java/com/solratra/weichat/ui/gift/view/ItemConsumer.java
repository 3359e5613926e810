/*
 * Consumer that takes one item of type T and returns nothing.
 */
package com.solratra.weichat.ui.gift.view;

interface ItemConsumer<T> {
    void accept(T item);
}
