/*
 * Hosts a two-tab message screen in which the first tab shows the received-messages fragment and
 * the second the sent-messages fragment, both in one content frame. initViews binds the tab views,
 * registers this activity as their click listener, creates both fragments once and shows the
 * received one first. Each tab click recolors the tabs through setTabBackGround and then swaps the
 * fragment through switchFragment, so both fragment fields must be set before any click arrives.
 * An options-menu item opens SentMessageActivity, and the back key finishes the activity.
 */
package com.renrivia.cheshangying.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renrivia.cheshangying.R;
import com.renrivia.cheshangying.fragment.MessageReceivedFragment;
import com.renrivia.cheshangying.fragment.MessageSentedFragment;

public class MessageUserActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Created once in initViews, after which the same two instances are handed to every replace.
     */
    Fragment receivedFragment, sentedFragment;
    //导航栏
    private RelativeLayout tab1Layout, tab2Layout;
    private ImageView line1Img, line2Img;
    private FrameLayout contentLayout;
    private TextView tab1Text, tab2Text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_user);

        initViews();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_sent_msg, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the sent_msg item is handled here; every item, handled or not, still goes on to the
        // superclass.
        switch (item.getItemId()){
            case R.id.sent_msg:
                startActivity(new Intent(this, SentMessageActivity.class));
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initViews(){
        setupToolbar("消息", true);
        tab1Layout = (RelativeLayout) findViewById(R.id.tab1);
        tab2Layout = (RelativeLayout) findViewById(R.id.tab2);
        tab1Text = (TextView) findViewById(R.id.text_tab1_tv);
        tab2Text = (TextView) findViewById(R.id.text_tab2_tv);
        line1Img = (ImageView) findViewById(R.id.line1_img);
        line2Img = (ImageView) findViewById(R.id.line2_img);
        contentLayout = (FrameLayout) findViewById(R.id.layout_content_message);
        // Both tab layouts report to onClick below, which tells them apart by view id.
        tab1Layout.setOnClickListener(MessageUserActivity.this);
        tab2Layout.setOnClickListener(this);

        receivedFragment = new MessageReceivedFragment();
        sentedFragment = new MessageSentedFragment();
        // Shows the received list at start without calling setTabBackGround.
        switchFragment(receivedFragment);
    }

    @Override
    public void onClick(View v) {
        setTabBackGround(v);
        // Stays null only for an id other than tab1 or tab2, and only those two layouts register
        // this listener.
        Fragment fragment = null;
        switch (v.getId()) {
            case R.id.tab1:
                fragment = receivedFragment;
                break;
            case R.id.tab2:
                fragment = sentedFragment;
                break;
        }
        switchFragment(fragment);

    }

    /**
     * replace removes whatever fragment is in the content frame and adds the given one. Each swap
     * is also pushed on the back stack, and commitAllowingStateLoss lets the commit run even after
     * the activity state was saved, at the risk that the change is not restored.
     */
    private void switchFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.layout_content_message, fragment).addToBackStack(null)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commitAllowingStateLoss();
    }

    /**
     * Compares by object identity with the stored tab layouts. The clicked tab gets the action-bar
     * color and a visible underline, and the other gets black text and an invisible underline that
     * still takes up space; any other view leaves both tabs unchanged.
     */
    public void setTabBackGround(View v) {
        if (v == tab1Layout) {
            tab1Text.setTextColor(getResources().getColor(R.color.actionbarcolor));
            line1Img.setVisibility(View.VISIBLE);
            tab2Text.setTextColor(getResources().getColor(R.color.black));
            line2Img.setVisibility(View.INVISIBLE);

        } else if (v == tab2Layout) {
            tab1Text.setTextColor(getResources().getColor(R.color.black));
            line1Img.setVisibility(View.INVISIBLE);
            tab2Text.setTextColor(getResources().getColor(R.color.actionbarcolor));
            line2Img.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 点击返回键发生,退出当前Activity,回到上一个页面
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Finishes on the back key and still forwards the event to the superclass, whose return
        // value is passed on.
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
            finish();
        }
        return super.onKeyDown(keyCode,event);
    }
}
