package com.solratra.weichat.ui.base;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/** A fragment over one layout, with the core manager; its views' clicks come to onClick. */
public abstract class EasyFragment extends Fragment implements View.OnClickListener {
    protected CoreManager coreManager;
    private View rootView;

    protected abstract int inflateLayoutId();

    /** Called once the activity is created; fromBottom: the fragment's view was made anew. */
    protected abstract void onActivityCreated(Bundle savedInstanceState, boolean fromBottom);

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Made here, so coreManager is null until the view is created.
        coreManager = new CoreManager(requireContext());
        // attachToRoot is false: the fragment manager adds the view to the container itself.
        rootView = inflater.inflate(inflateLayoutId(), container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Always passes true.
        onActivityCreated(savedInstanceState, true);
    }

    public View findViewById(int id) {
        // Works only after onCreateView; before that rootView is null.
        return rootView.findViewById(id);
    }

    /** Sends the view's clicks to onClick. */
    public void appendClick(View view) {
        // onClick here does nothing, so the clicks do something only when a subclass overrides it.
        view.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
    }
}
