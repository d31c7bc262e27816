/*
 * Shows the feedback screen, with a title bar and a feedback text box, and looks up a RecyclerView
 * while building a four-column grid layout manager.
 */
package com.renrivia.cheshangying.activity;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.renrivia.cheshangying.R;

public class FeedBackActivity extends BaseActivity {
    private EditText feedbackEditText;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed_back);
        initViews();
    }

    private void initViews() {
        setupToolbar("意见反馈",true);
        feedbackEditText = (EditText)findViewById(R.id.feedback_context_et);
        RecyclerView recyclerView = (RecyclerView)findViewById(R.id.recyclerview);
        // Sets the column count for the grid layout manager built on the next line.
        int count = 4;
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this,count);
    }
}
