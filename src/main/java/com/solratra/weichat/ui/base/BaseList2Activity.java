package com.solratra.weichat.ui.base;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.solratra.weichat.R;

import java.util.List;

/** A list that loads in pages: the first on opening and on a pull down, the next at the end of the list while there are more. */
public abstract class BaseList2Activity extends BaseActivity {
    protected LayoutInflater inflater;
    /** The last page was full: there may be more. */
    protected boolean hasData;
    private SmartRefreshLayout refreshLayout;
    private RecyclerView listView;
    private int pageIndex;
    private boolean loading;
    /**
     * The adapter's item count; only showList changes it.
     */
    private int count;

    public abstract RecyclerView.ViewHolder createViewHolder(ViewGroup parent);

    public abstract void onBindViewHolder(RecyclerView.ViewHolder holder, int position);

    /** Loads page pageIndex (0 is the first) and shows what there is to show with showList. */
    public abstract void loadData(int pageIndex);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Redirected to login by BaseActivity: there is no layout, and nothing is loaded.
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.activity_base_list);
        inflater = getLayoutInflater();
        initView();
        // The first page loads as soon as the list is set up.
        onRefreshData();
    }

    /** Sets up the list; a screen adds its title bar. */
    public void initView() {
        refreshLayout = findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(layout -> onRefreshData());
        listView = findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        listView.setLayoutManager(layoutManager);
        listView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return BaseList2Activity.this.createViewHolder(parent);
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                BaseList2Activity.this.onBindViewHolder(holder, position);
            }

            @Override
            public int getItemCount() {
                return count;
            }
        });
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Fires once per load: loading blocks further calls until showList. Example: with
                // count 20, the next page loads when position 19 is the last one visible.
                if (hasData && !loading && layoutManager.findLastVisibleItemPosition() == count - 1) {
                    loading = true;
                    loadData(++pageIndex);
                }
            }
        });
    }

    /** Loads the first page again. */
    public void onRefreshData() {
        // loading stays true until the subclass calls showList. loadData must end with showList,
        // or no later page ever loads.
        pageIndex = 0;
        loading = true;
        loadData(0);
    }

    /** Shows the list: everything loaded so far. */
    public void showList(List<?> list) {
        // Also ends the pull-down spinner after a page load, where it is not showing.
        loading = false;
        refreshLayout.finishRefresh();
        // The list is everything loaded so far, not just the new page.
        count = list.size();
        listView.getAdapter().notifyDataSetChanged();
    }
}
