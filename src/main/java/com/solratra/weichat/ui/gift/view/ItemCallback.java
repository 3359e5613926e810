/*
 * Callback that takes one item of type T and returns nothing.
 */
package com.solratra.weichat.ui.gift.view;

interface ItemCallback<T> {
    void accept(T item);
}
