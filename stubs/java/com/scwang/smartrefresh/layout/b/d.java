// Stand-in for SmartRefreshLayout's refresh listener (the library is not served): called when the user pulls to refresh.
package com.scwang.smartrefresh.layout.b;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;

public interface d {
    void onRefresh(SmartRefreshLayout refreshLayout);
}
