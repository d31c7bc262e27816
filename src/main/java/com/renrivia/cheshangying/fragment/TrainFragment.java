/*
 * Shows a training screen with three tabs at the top, each showing one of three child fragments in
 * framelayout_content. A tab click restyles the headers with updateTabs and shows its page with
 * switchTab, which adds a page the first time it is chosen and afterwards only hides and shows
 * pages. selectedTab remembers the chosen tab, and currentTab records the page now shown, with -1
 * before any is shown.
 */
package com.renrivia.cheshangying.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renrivia.cheshangying.R;

/**
 * 培训
 */

public class TrainFragment extends BaseFragment implements View.OnClickListener {
    private RelativeLayout tab1Layout, tab2Layout, tab3Layout;
    private View rootView;
    /**
     * Defaults to 0, so the first tab is shown at first; it also indexes the tab array in
     * initViews, so it must stay within 0 to 2.
     */
    private int selectedTab;
    private TextView text1Tv, text2Tv, text3Tv;
    private Fragment fragment1, fragment2, fragment3;
    /**
     * -1 means no page is shown yet, so switchTab has nothing to hide.
     */
    private int currentTab = -1;
    private FragmentManager fragmentManager;
    private FragmentTransaction fragmentTransaction;
    private Fragment[] fragments;
    private ImageView line1Img, line2Img, line3Img;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //初始化子页面
        // Made once for this fragment, so a view made again keeps the sub-pages that currentTab tells of.
        fragment1 = new TrainFragment1();
        fragment2 = new TrainFragment2();
        fragment3 = new TrainFragment3();
        fragments = new Fragment[]{fragment1, fragment2, fragment3};
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_train, container, false);
        initViews(rootView);
        return rootView;
    }


    private void initViews(View rootView) {
        tab1Layout = (RelativeLayout) rootView.findViewById(R.id.tab1);
        tab2Layout = (RelativeLayout) rootView.findViewById(R.id.tab2);
        tab3Layout = (RelativeLayout) rootView.findViewById(R.id.tab3);
        text1Tv = (TextView) rootView.findViewById(R.id.text_tab1_tv);
        text2Tv = (TextView) rootView.findViewById(R.id.text_tab2_tv);
        text3Tv = (TextView) rootView.findViewById(R.id.text_tab3_tv);
        line1Img = (ImageView) rootView.findViewById(R.id.line1_img);
        line2Img = (ImageView) rootView.findViewById(R.id.line2_img);
        line3Img = (ImageView) rootView.findViewById(R.id.line3_img);

        //设置监听
        tab1Layout.setOnClickListener(this);
        tab2Layout.setOnClickListener(this);
        tab3Layout.setOnClickListener(this);

        // Sub-pages go into this fragment's child manager, which puts them back into the new
        // container when the view is made again and removes them with this fragment.
        fragmentManager = getChildFragmentManager();
        // The array literal maps selectedTab to its tab view; for example, 1 highlights
        // tab2Layout.
        switchTab(selectedTab);
        updateTabs(new View[]{tab1Layout, tab2Layout, tab3Layout}[selectedTab]);
    }

    @Override
    public void onClick(View v) {
        // updateTabs compares view identity, so it can run before selectedTab is updated.
        updateTabs(v);
        // An id other than the three tabs leaves selectedTab unchanged, and switchTab then does
        // nothing.
        switch (v.getId()) {
            case R.id.tab1:
                selectedTab = 0;
                break;
            case R.id.tab2:
                selectedTab = 1;
                break;
            case R.id.tab3:
                selectedTab = 2;
                break;
        }
        switchTab(selectedTab);
    }

    /**
     * 切换显示的子页面
     *
     * @param index
     */
    public void switchTab(int index) {
        try {
            //判断是否和当前tab一样，不一样才切换
            if (currentTab != index) {
                fragmentTransaction = fragmentManager.beginTransaction();
                // For example, a switch from 0 to 2 adds page 2 if it is new (or shows it), hides
                // page 0 and sets currentTab to 2.
                if (!fragments[index].isAdded()) {
                    fragmentTransaction.add(R.id.framelayout_content, fragments[index]);
                } else {
                    fragmentTransaction.show(fragments[index]);
                }
                if (currentTab != -1)
                    fragmentTransaction.hide(fragments[currentTab]);
                // commitAllowingStateLoss does not throw after the state has been saved, but a
                // change made then can be lost when the state is restored.
                fragmentTransaction.commitAllowingStateLoss();
                currentTab = index;
            }
        } catch (Exception e) {
            // Any exception is only printed, and currentTab keeps its old value.
            e.printStackTrace();
        }
    }


    /**
     * 更新tab
     *
     * @param v
     */
    public void updateTabs(View v) {
        // The chosen tab gets actionbarcolor text and a visible underline; the other two get black
        // text and INVISIBLE lines, which keep their layout space. A view that is none of the
        // three changes nothing.
        if (v == tab1Layout) {
            text1Tv.setTextColor(getResources().getColor(R.color.actionbarcolor));
            line1Img.setVisibility(View.VISIBLE);
            text2Tv.setTextColor(getResources().getColor(R.color.black));
            line2Img.setVisibility(View.INVISIBLE);
            text3Tv.setTextColor(getResources().getColor(R.color.black));
            line3Img.setVisibility(View.INVISIBLE);
        } else if (v == tab2Layout) {
            text1Tv.setTextColor(getResources().getColor(R.color.black));
            line1Img.setVisibility(View.INVISIBLE);
            text2Tv.setTextColor(getResources().getColor(R.color.actionbarcolor));
            line2Img.setVisibility(View.VISIBLE);
            text3Tv.setTextColor(getResources().getColor(R.color.black));
            line3Img.setVisibility(View.INVISIBLE);
        } else if (v == tab3Layout) {
            text1Tv.setTextColor(getResources().getColor(R.color.black));
            line1Img.setVisibility(View.INVISIBLE);
            text2Tv.setTextColor(getResources().getColor(R.color.black));
            line2Img.setVisibility(View.INVISIBLE);
            text3Tv.setTextColor(getResources().getColor(R.color.actionbarcolor));
            line3Img.setVisibility(View.VISIBLE);
        }
    }
}
