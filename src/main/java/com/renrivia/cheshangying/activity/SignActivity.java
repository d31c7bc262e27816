/*
 * Shows the server's current month as a sign-in calendar and lets the user sign in for today. On
 * creation the views are bound, then a POST with the user's token and id fetches the server date,
 * the points a sign-in awards and the dates already signed. Those day numbers drive one SignEntity
 * per day of the server's month, which reaches SignView through ListSignProvider. Tapping today's
 * cell or the button posts a sign-in for the stored server date. On success today's entry is
 * marked signed in place, the view is redrawn and a points dialog appears.
 */
package com.renrivia.cheshangying.activity;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrivia.cheshangying.R;
import com.renrivia.cheshangying.adapter.ListSignProvider;
import com.renrivia.cheshangying.base.ApiUrls;
import com.renrivia.cheshangying.bean.SignEntity;
import com.renrivia.cheshangying.fragment.MyInfoFragment;
import com.renrivia.cheshangying.utils.ApiResponseCallback;
import com.renrivia.cheshangying.utils.ResultCallback;
import com.renrivia.cheshangying.utils.ToastUtils;
import com.renrivia.cheshangying.widget.SignView;
import com.zhy.http.okhttp.OkHttpUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignActivity extends BaseActivity {

    private TextView yearTv;
    private TextView monthTv;
    private SignView signView;
    private Button signBtn;
    /**
     * Server date in yyyy-MM-dd form from the last load; it positions the calendar and is also
     * sent back as the date of a sign-in.
     */
    private String date;
    /**
     * Points text from the last load, shown only in the success dialog.
     */
    private String integral;
    /**
     * Holds day numbers without a leading zero, for example "5", so they compare as text with the
     * i + "" keys built in bindCalendar.
     */
    private List<String> signedDays = new ArrayList<>(); //已签到的日期
    /**
     * Index i holds day i+1 of the month; sign() relies on this to find today's entry.
     */
    private List<SignEntity> dayEntities = new ArrayList<>(); //每天的日期实体集合
    private JSONArray signDates;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign);
        initViews();
        // Views are bound first because the load callback writes to them.
        loadSignData();

    }

    /**
     * 获取签到数据
     */
    private void loadSignData() {
        showProgress();
        OkHttpUtils.post().addHeader("token", MyInfoFragment.userToken)
                .url(ApiUrls.SIGN_INFO_URL).addParams("userId", MyInfoFragment.userId)
                .build().execute(new ApiResponseCallback(this, new ResultCallback() {
            @Override
            public void onResult(String result) {
                try {
                    JSONObject jo = new JSONObject(result);
                    int code = jo.getInt("code");
                    jo.getString("message");
                    if (code == 200) {
                        date = jo.getString("date");//服务器时间
                        integral = jo.optString("integral");//签到获得的积分
                        signDates = jo.getJSONArray("list");//签到日期
                        // Cleared so that a reload, for example after code 365, does not keep days
                        // from an earlier response.
                        signedDays.clear();
                        for (int i = 0; i < signDates.length(); i++) {
                            String day = signDates.getString(i).substring(signDates.getString(i).
                                    lastIndexOf("-") + 1);//获取签到日期（如：取2015-05-05中的05）
                            // Only one leading zero is dropped, so "05" becomes "5" while "10"
                            // stays "10".
                            if (day.startsWith("0")) {//过滤掉开头的0
                                day = day.substring(1);
                            }
                            signedDays.add(day);
                        }
                        // Progress hides only after a code 200 response parses; the calendar is
                        // then rebuilt from scratch.
                        hideProgress();
                        bindCalendar();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }));
    }

    /**
     * 绑定日历
     */
    private void bindCalendar() {
        try {
            // A date that fails to parse lands in the catch below and leaves the calendar unbound.
            Date serverDate = new SimpleDateFormat("yyyy-MM-dd").parse(date);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(serverDate);
            yearTv.setText(calendar.get(Calendar.YEAR) + "年");
            // Calendar.MONTH is zero-based, so it indexes month_array directly; May gives index 4.
            monthTv.setText(getResources().getStringArray(R.array.month_array)[calendar.get(Calendar.MONTH)]);
            int dayToday = calendar.get(Calendar.DAY_OF_MONTH);//服务器今天的日子
            signView.setTime(calendar);
            dayEntities.clear();
            // getActualMaximum gives this month's real length, for example 29 for February 2016,
            // so exactly that many entries are built.
            for (int i = 1; i <= calendar.getActualMaximum(Calendar.DATE); i++) {//计算有多少天
                SignEntity signEntity = new SignEntity();
                // Only today's cell can get type 2, the unsigned-today state; if today is already
                // signed, the button is disabled here as well.
                if (dayToday == i) {
                    if (signedDays.contains(i + "")) {//今天已签
                        signEntity.setDayType(0);
                        signBtn.setEnabled(false);//设按钮为禁用状态
                        signBtn.setText(R.string.have_signed);
                        signBtn.setBackgroundResource(R.drawable.round_button_gray2);
                    } else {//今天未签
                        signEntity.setDayType(2);
                    }
                } else {
                    if (signedDays.contains(i + "")) {//其他已签到天
                        signEntity.setDayType(0);
                    } else {//未签到的天
                        signEntity.setDayType(1);
                    }
                }
                dayEntities.add(signEntity);
            }
            if (dayEntities.size() > 0) {
                signBtn.setVisibility(View.VISIBLE);
            }
            // The adapter is rebuilt on every load from the fresh day list.
            ListSignProvider provider = new ListSignProvider(dayEntities);
            signView.setAdapter(provider);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initViews() {
        setupToolbar("每日签到", true);
        yearTv = (TextView) findViewById(R.id.year_tv);
        monthTv = (TextView) findViewById(R.id.month_tv);
        signView = (SignView) findViewById(R.id.signview);
        signBtn = (Button) findViewById(R.id.sign_btn);
        // The today cell and the button both call sign(), so both follow the same request and
        // result handling.
        signView.setOnTodayClickListener(new SignView.OnTodayClickListener() {
            @Override
            public void onTodayClick() {
                sign();
            }
        });
        signBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sign();
            }
        });
    }

    /**
     * 签到
     */
    private void sign() {
        showProgress();
        String url = ApiUrls.SIGN_URL;
        // Sends the server date from the last load rather than the device date, so the sign-in
        // matches the calendar shown.
        OkHttpUtils.post().url(url).
                addHeader("token", MyInfoFragment.userToken).
                addParams("userId", MyInfoFragment.userId).
                addParams("date", date).
                build().execute(new ApiResponseCallback(this, new ResultCallback() {
            @Override
            public void onResult(String s) {
                try {
                    JSONObject jb = new JSONObject(s);
                    int code = jb.getInt("code");
                    String message = jb.getString("message");
                    hideProgress();
                    if (code == 200) {
                        // getDayOfMonthToday() is 1-based while the list is 0-based, so day 5
                        // updates index 4; only this entry changes, and refresh() redraws without
                        // a reload.
                        dayEntities.get(signView.getDayOfMonthToday() - 1).setDayType(SignView.DayStatus.SIGNED.getValue());
                        signView.refresh();
                        signBtn.setEnabled(false);
                        signBtn.setText(R.string.have_signed);
                        signBtn.setBackgroundResource(R.drawable.round_button_gray2);
                        showSignSuccessDialog();
                    } else if (code == 365) {
                        loadSignData();
                    } else {
                        // Any other code shows the server's message as a toast.
                        ToastUtils.show(SignActivity.this, message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }));
    }

    private void showSignSuccessDialog() {
        // The layout is inflated without a parent and used as the dialog's whole view.
        LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.dialog_sign_finish, null);
        TextView titleTv = (TextView) linearLayout.findViewById(R.id.title_tv);
        TextView messageTv = (TextView) linearLayout.findViewById(R.id.message_tv);
        Button positiveBtn = (Button) linearLayout.findViewById(R.id.positive_btn);
        titleTv.setText("签到成功");
        messageTv.setText("恭喜你获得" + integral + "积分");
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setView(linearLayout);
        dialog.setCancelable(true);
        dialog.show();
        // The custom button has no built-in dismiss, so it closes the dialog itself;
        // setCancelable(true) also lets the back key close it.
        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }
}
