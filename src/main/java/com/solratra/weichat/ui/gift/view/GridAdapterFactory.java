/*
 * Turns one page's items into the grid adapter that page shows.
 */
package com.solratra.weichat.ui.gift.view;

import co.ceryle.fitgridview.FitGridAdapter;

import java.util.List;

interface GridAdapterFactory<T> {
    FitGridAdapter createAdapter(List<T> items);
}
