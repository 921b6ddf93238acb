/*
 * Base for the app's fragments. onCreateView returns whatever the subclass's initView builds.
 * initData then runs from onActivityCreated, once the view exists. mContext is the host activity,
 * set in onCreate.
 */
package com.melrelix.mtmoduledemo;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseFragment extends Fragment {
    protected Context mContext;
    /**
     * Public data holders. Fragment1 declares fields with the same names, which hide these.
     */
    public DataInfo  mDataInfo;
    public PrmInfo   mPrmInfo;
    public CtrlInfo  mCtrlInfo;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mContext stays null until onCreate runs, so subclasses must not use it earlier.
        mContext = getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return initView();
    }

    public abstract View initView();

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initData();
    }

    public void initData() {

    }
}
