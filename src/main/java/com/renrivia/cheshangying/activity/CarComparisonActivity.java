/*
 * Builds a list of up to five car models to compare, one row per model, with a checkbox on each
 * row. The first row comes from the launching intent, and later rows arrive as Otto bus events
 * posted after SelectVehicleActivity. Each added row has its key appended to vehicleKeys, so row i
 * and key i describe the same car. The commit button's text is the screen's mode: in "开始对比" mode
 * it opens a comparison page for the checked keys. In "删除" mode it removes the checked rows
 * together with their keys.
 */
package com.renrivia.cheshangying.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.otto.Subscribe;
import com.renrivia.cheshangying.R;
import com.renrivia.cheshangying.base.ApiUrls;
import com.renrivia.cheshangying.bean.IntentAction;
import com.renrivia.cheshangying.utils.ClientHolder;
import com.renrivia.cheshangying.utils.DebouncedClickListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 车型对比界面
 */
public class CarComparisonActivity extends Activity {
    private ImageView backButton;//返回
    private ImageView editButton;//编辑
    private Button commitButton;//提交
    private ImageView addButton;//添加
    /**
     * Holds the keys of the checked rows, not display names. It is rebuilt from the checkboxes on
     * every compare click; a delete click only clears it.
     */
    private List<String> selectedVehicleKeys = new ArrayList<>();
    /**
     * Keys in the same order as the rows in carContainer; any change to one list must be made to
     * the other at the same index.
     */
    public List<String> vehicleKeys = new ArrayList<>();
    private LinearLayout carContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_comparison);
        // Registered before any event can be handled and unregistered in onDestroy, so this
        // activity only gets otherAction while it exists.
        ClientHolder.getClient().register(this);
        initViews();
        String carName = getIntent().getStringExtra("name");
        String key = getIntent().getStringExtra("key");
        // The first row's key comes from the "key" extra and its label from the "name" extra, so
        // the row count and key count both start at one.
        vehicleKeys.add(key);
        carContainer.addView(createCarView(carName));
    }

    public void initViews() {
        backButton = (ImageView) findViewById(R.id.iv_back);
        commitButton = (Button) findViewById(R.id.commit_btn);
        addButton = (ImageView) findViewById(R.id.iv_add);
        editButton = (ImageView) findViewById(R.id.iv_edit);
        backButton.setOnClickListener(itemListener);
        editButton.setOnClickListener(itemListener);
        addButton.setOnClickListener(itemListener);
        commitButton.setOnClickListener(itemListener);
        carContainer = (LinearLayout) findViewById(R.id.lin_parent);
    }

    @Subscribe
    public void otherAction(IntentAction action) {
        // The bus may carry IntentAction events for other screens, so only those tagged for this
        // activity add a row.
        if (action.getCallfrom().equals("CarComparisonActivity")) {
            Map<String, Object> result = action.getParams();
            String key = (String) result.get("key");
            String brandName = (String) result.get("brandname");
            String vehileName = (String) result.get("vehilename");
            String salesDesc = (String) result.get("salesdesc");
            vehicleKeys.add(key);
            // The row label joins brand, model and sales description with spaces, for example "A B
            // C" from brand "A", model "B" and description "C".
            String carName = brandName + " " + vehileName + " " + salesDesc;
            carContainer.addView(createCarView(carName));
        }
    }

    private View createCarView(String carName) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        View view = LayoutInflater.from(this).inflate(R.layout.item_car_added, null);
        view.setLayoutParams(params);
        final TextView name = (TextView) view.findViewById(R.id.tv_name);
        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.ck_checked);
        // Tapping anywhere on the row flips its checkbox, so the whole row acts as the toggle.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkBox.isChecked()) {
                    checkBox.setChecked(false);
                } else {
                    checkBox.setChecked(true);
                }
            }
        });
        name.setText(carName);
        return view;
    }

    private DebouncedClickListener itemListener = new DebouncedClickListener() {
        @Override
        protected void onDebouncedClick(View v) {
            switch (v.getId()) {
                case R.id.commit_btn:
                    if (commitButton.getText().toString().equals("开始对比")) {
                        selectedVehicleKeys.clear();
                        // Child index i is mapped to vehicleKeys.get(i), which relies on the two
                        // lists staying aligned.
                        for (int i = 0; i < carContainer.getChildCount(); i++) {
                            CheckBox checkBox = (CheckBox) carContainer.getChildAt(i).findViewById(R.id.ck_checked);
                            if (checkBox.isChecked())
                                selectedVehicleKeys.add(vehicleKeys.get(i));
                        }
                        // At least two checked keys are needed; with zero or one a toast asks for
                        // more and nothing is opened.
                        if (selectedVehicleKeys.size() > 1) {
                            Iterator iterator = selectedVehicleKeys.iterator();
                            String carKeys = "";
                            while (iterator.hasNext()) {
                                String key = (String) iterator.next();
                                // Each key is followed by a comma, so keys "k1" and "k2" give
                                // "k1,k2," with a trailing comma, which is appended directly to
                                // the comparison URL.
                                carKeys += key + ",";
                            }
                            Intent intent = new Intent(CarComparisonActivity.this, DetailsWebPageActivity.class);
                            intent.putExtra("url", ApiUrls.CAR_COMPARISON_URL + carKeys);
                            // The "from" extra tells DetailsWebPageActivity which screen opened
                            // it.
                            intent.putExtra("from", "CarComparisonActivity");
                            Log.i("CarComparisonActivity", "onClick: ----" + ApiUrls.CAR_COMPARISON_URL + carKeys);
                            startActivity(intent);
                        } else {
                            Toast.makeText(CarComparisonActivity.this, "请选择至少两个车型", Toast.LENGTH_SHORT).show();
                        }
                    }
                    else if (commitButton.getText().toString().equals("删除")) {
                        selectedVehicleKeys.clear();
                        // Each checked row and the key at its index are removed together, from the
                        // last row up, so the same car added twice goes only where it is checked.
                        for (int i = carContainer.getChildCount() - 1; i >= 0; i--) {
                            CheckBox checkBox = (CheckBox) carContainer.getChildAt(i).findViewById(R.id.ck_checked);
                            if (checkBox.isChecked()) {
                                carContainer.removeViewAt(i);
                                vehicleKeys.remove(i);
                            }
                        }
                    }
                    break;
                case R.id.iv_back://返回
                    finish();
                    break;
                case R.id.iv_edit://编辑
                    // Switching to delete mode clears every checkbox first, but only when row and
                    // key counts match.
                    if (commitButton.getText().toString().equals("开始对比")) {
                        commitButton.setText("删除");
                        if(vehicleKeys.size() ==carContainer.getChildCount()){
                            for(int i = 0; i < carContainer.getChildCount(); i++) {
                                CheckBox checkBox = (CheckBox) carContainer.getChildAt(i).findViewById(R.id.ck_checked);
                                checkBox.setChecked(false);
                            }
                        }
                    } else if (commitButton.getText().toString().equals("删除")) {
                        commitButton.setText("开始对比");
                    }
                    break;
                case R.id.iv_add:
                    // Five rows is the limit; with five already shown, the picker is not opened
                    // and a toast says so.
                    if (carContainer.getChildCount() < 5) {
                        Intent intent = new Intent(CarComparisonActivity.this, SelectVehicleActivity.class);
                        // Tags the picker with this screen's name, the same value otherAction
                        // later checks in the returned event's callfrom.
                        intent.putExtra("from", "CarComparisonActivity");
                        startActivity(intent);
                    } else {
                        Toast.makeText(CarComparisonActivity.this, "最多添加五个车型", Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ClientHolder.getClient().unregister(this);
    }
}
