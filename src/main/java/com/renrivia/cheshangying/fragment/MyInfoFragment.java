/*
 * Runs the "my" tab: it shows the user's name, points, avatar and a message mark, and opens the
 * account-related screens. The logged-in session and profile live in public static fields that
 * other classes read; MessageSentedFragment, for one, takes userToken and userId from here. Each
 * resume, and each time the fragment is shown again after being hidden, runs
 * BaseApplication.initUserData and, when logged in, posts to the user-info endpoint. parseUserInfo
 * then either refreshes the header, the mark and the unread broadcast (type 1) or copies the full
 * profile into a map and opens the user-info screen (type 2).
 */
package com.renrivia.cheshangying.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.renrivia.cheshangying.R;
import com.renrivia.cheshangying.activity.CustomerManagerActivity;
import com.renrivia.cheshangying.activity.DetailsWebPageActivity;
import com.renrivia.cheshangying.activity.IntegrationExchangeOrderActivity;
import com.renrivia.cheshangying.activity.IntegrationMallActivity;
import com.renrivia.cheshangying.activity.MessageSystemActivity;
import com.renrivia.cheshangying.activity.SettingActivity;
import com.renrivia.cheshangying.activity.SignActivity;
import com.renrivia.cheshangying.activity.UserInfoActivity;
import com.renrivia.cheshangying.base.ApiUrls;
import com.renrivia.cheshangying.base.BaseApplication;
import com.renrivia.cheshangying.utils.ApiResponseCallback;
import com.renrivia.cheshangying.utils.ResultCallback;
import com.renrivia.cheshangying.utils.SerializableMap;
import com.renrivia.cheshangying.utils.ToastUtils;
import com.renrivia.cheshangying.widget.CircleImageView;
import com.zhy.http.okhttp.OkHttpUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的
 */

public class MyInfoFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Stays -1 until a type-1 response sets it from perfectStatus.
     */
    public static int perfectStatus = -1;//资料完善度
    private RelativeLayout integrationRl, customerManagerRl, integrationOrderRl, integrationMallRl, userInfoRl, msgRl, settingRl, customerHotlineRl, taskRl, integrationMyRl;
    public static String integralText, photoUrl;//头像地址
    private TextView userNameTv, integrationNumberTv;
    private CircleImageView headImage;
    /**
     * Both counts are read from the top level of the response, not from its result object.
     */
    public static int unreadMsgCount = 0, sysMsgCount = 0;//消息数量
    private View rootView;
    private ImageView markImage;
    private Map<String, Object> userInfoMap = new HashMap<>();
    /**
     * Session fields start as empty strings. Being static, they outlive this fragment and are
     * shared by every class that reads them.
     */
    public static String userAccount = "", userPhone = "", userName = "", userToken = "", userId = "", userCode = "", bankCard = "", bankName = "", bankHolder = "";
    public static int loginFlag;
    public static boolean isLoggedIn = false;
    public static String password = "", alias = "";//登录密码的SHA-256、推送别名

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_my, container, false);
        initViews(rootView);
        return rootView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // A fragment that is hidden and shown gets no onResume, so being shown again triggers the
        // same refresh here.
        if (!hidden) {
            refreshUserData();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshUserData();
    }

    /**
     * 刷新用户数据
     */
    private void refreshUserData() {
        // initUserData runs before isLoggedIn is read, so the check sees whatever that call sets.
        BaseApplication.initUserData();
        if (isLoggedIn) {
            // Type 1 is a quiet refresh with no progress view.
            requestUserInfo(1);
        }
    }

    /**
     * 加载头像
     */
    private void loadHeadImage() {
        // The avatar loads only when logged in and the URL is non-empty; otherwise the image is
        // left as it is. DiskCacheStrategy.NONE keeps Glide from caching it on disk, so a new
        // photo at the same URL is fetched again.
        if (isLoggedIn && photoUrl.length() > 0) {
            Glide.with(getActivity()).load(photoUrl).asBitmap().error(R.mipmap.default_image).placeholder(R.mipmap.default_image)
                    .diskCacheStrategy(DiskCacheStrategy.NONE).into(headImage);
        }
    }

    private void initViews(View rootView) {
        integrationRl = (RelativeLayout) rootView.findViewById(R.id.integration_rl);
        userNameTv = (TextView) rootView.findViewById(R.id.user_name_tv);
        integrationNumberTv = (TextView) rootView.findViewById(R.id.integration_number_tv);
        customerManagerRl = (RelativeLayout) rootView.findViewById(R.id.customer_manager_rl);
        integrationOrderRl = (RelativeLayout) rootView.findViewById(R.id.intergreation_order_rl);
        integrationMallRl = (RelativeLayout) rootView.findViewById(R.id.integration_mall_rl);
        userInfoRl = (RelativeLayout) rootView.findViewById(R.id.user_info_rl);
        taskRl = (RelativeLayout) rootView.findViewById(R.id.task_rl);
        msgRl = (RelativeLayout) rootView.findViewById(R.id.msg_rl);
        settingRl = (RelativeLayout) rootView.findViewById(R.id.setting_rl);
        customerHotlineRl = (RelativeLayout) rootView.findViewById(R.id.customer_hotline_rl);
        headImage = (CircleImageView) rootView.findViewById(R.id.user_head_img);
        integrationMyRl = (RelativeLayout) rootView.findViewById(R.id.integration_my_rl);
        markImage = (ImageView) rootView.findViewById(R.id.imageview_mark);

        integrationRl.setOnClickListener(this);
        customerManagerRl.setOnClickListener(this);
        integrationOrderRl.setOnClickListener(this);
        integrationMallRl.setOnClickListener(this);
        userInfoRl.setOnClickListener(this);
        settingRl.setOnClickListener(this);
        customerHotlineRl.setOnClickListener(this);
        headImage.setOnClickListener(this);
        taskRl.setOnClickListener(this);
        msgRl.setOnClickListener(this);
        integrationMyRl.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            // Both points rows open the same web page, tagged with from=MyInfoFragment.
            case R.id.integration_my_rl:
            case R.id.integration_rl:
                intent = new Intent(getActivity(), DetailsWebPageActivity.class);
                intent.putExtra("from", "MyInfoFragment");
                startActivity(intent);
                break;
            case R.id.customer_manager_rl:
                //客户管理
                intent = new Intent(getActivity(), CustomerManagerActivity.class);
                startActivity(intent);
                break;
            case R.id.intergreation_order_rl:
                intent = new Intent(getActivity(), IntegrationExchangeOrderActivity.class);
                startActivity(intent);
                break;
            case R.id.integration_mall_rl:
                intent = new Intent(getActivity(), IntegrationMallActivity.class);
                startActivity(intent);
                break;
            case R.id.task_rl:
                intent = new Intent(getActivity(), SignActivity.class);
                startActivity(intent);
                break;
            case R.id.user_info_rl:
                // The profile screen is not opened here. A fresh user-info request runs first, and
                // parseUserInfo opens the screen once the data arrives.
                requestUserInfo(2);
                break;
            case R.id.msg_rl:
                intent = new Intent(getActivity(), MessageSystemActivity.class);
                startActivity(intent);
                break;
            case R.id.setting_rl:
                intent = new Intent(getActivity(), SettingActivity.class);
                startActivity(intent);
                break;
        }
    }

    /**
     * 请求用户信息
     *
     * @param type
     */
    private void requestUserInfo(final int type) {
        String userInfoUrl = ApiUrls.userInfoUrl;
        // Only type 2 shows progress; parseUserInfo hides it on the type-2, non-200 and
        // parse-error paths.
        if (type == 2) {
            showProgress();
        }
        OkHttpUtils.post().url(userInfoUrl).addHeader("token", userToken).addParams("userId", userId).build().execute(new ApiResponseCallback(getContext(), new ResultCallback() {
            @Override
            public void onResult(String result) {
                // The raw result goes to parseUserInfo even when null.
                parseUserInfo(result, type);
            }
        }));

    }

    /**
     * 解析用户信息
     *
     * @param result
     */
    private void parseUserInfo(String result, int type) {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(result);
            int code = jsonObject.getInt("code");
            String message = jsonObject.getString("message");
            // Any code other than 200 hides progress and shows the server's message, and no fields
            // are changed.
            if (code == 200) {
                JSONObject infoObject = jsonObject.getJSONObject("result");
                if (type == 1) {
                    // Type 1 updates the shared static fields first, then the views that show
                    // them.
                    integralText = infoObject.getString("integral");
                    photoUrl = infoObject.getString("photo");
                    userName = infoObject.getString("name");
                    perfectStatus = infoObject.getInt("perfectStatus");
                    unreadMsgCount = jsonObject.getInt("count");
                    sysMsgCount = jsonObject.getInt("sysMsgCount");
                    //保存数据
                    bankCard = infoObject.getString("bankCard");
                    bankName = infoObject.getString("bankName");
                    bankHolder = infoObject.getString("bankHolder");


                    //头像
                    loadHeadImage();
                    userNameTv.setText(userName);
                    integrationNumberTv.setText("我的积分：" + integralText);
                    // The mark follows sysMsgCount; INVISIBLE rather than GONE keeps its layout
                    // space.
                    if (sysMsgCount > 0) {
                        markImage.setVisibility(View.VISIBLE);
                    } else {
                        markImage.setVisibility(View.INVISIBLE);
                    }
                    // One of two broadcast actions is sent on every type-1 response, chosen by
                    // whether unreadMsgCount is above 0, so receivers always get the current
                    // state.
                    Intent intent = new Intent();
                    if (unreadMsgCount > 0) {
                        intent.setAction("MESSAGE_HAVEcom.renrivia.testdemo");
                    } else {
                        intent.setAction("MESSAGE_NOcom.renrivia.testdemo");
                    }
                    getActivity().sendBroadcast(intent);
                } else if (type == 2) {
                    //保存数据
                    userInfoMap.put("account", infoObject.getString("account"));
                    userInfoMap.put("address", infoObject.getString("address"));
                    userInfoMap.put("card", infoObject.getString("card"));
                    userInfoMap.put("cardFrontImg", infoObject.getString("cardFrontImg"));
                    userInfoMap.put("cardOppositeImg", infoObject.getString("cardOppositeImg"));
                    userInfoMap.put("city", infoObject.getString("city"));
                    userInfoMap.put("code", infoObject.getString("code"));
                    userInfoMap.put("county", infoObject.getString("county"));
                    userInfoMap.put("createDate", infoObject.getString("createDate"));
                    userInfoMap.put("id", infoObject.getString("id"));
                    userInfoMap.put("industry", infoObject.getString("industry"));
                    userInfoMap.put("integral", infoObject.getString("integral"));
                    userInfoMap.put("iphone", infoObject.getString("iphone"));
                    userInfoMap.put("jointDate", infoObject.getString("jointDate"));
                    userInfoMap.put("name", infoObject.getString("name"));
                    // perfectStatus is stored as an int, every other value as a string. Any
                    // missing key throws JSONException, which shows an error toast and opens no
                    // screen.
                    userInfoMap.put("perfectStatus", infoObject.getInt("perfectStatus"));
                    userInfoMap.put("province", infoObject.getString("province"));
                    userInfoMap.put("photo", infoObject.getString("photo"));
                    userInfoMap.put("wechat", infoObject.getString("wechat"));
                    userInfoMap.put("bankCard", infoObject.getString("bankCard"));
                    userInfoMap.put("bankName", infoObject.getString("bankName"));
                    userInfoMap.put("bankHolder", infoObject.getString("bankHolder"));
                    userInfoMap.put("bankOpen", infoObject.getString("bankOpen"));
                    hideProgress();
                    //用户信息
                    Intent intent = new Intent(getActivity(), UserInfoActivity.class);
                    // The profile map is wrapped in SerializableMap and passed to UserInfoActivity
                    // in the bundle under the key "serializableMap".
                    SerializableMap serializableMap = new SerializableMap();
                    serializableMap.setMap(userInfoMap);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("serializableMap", serializableMap);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            } else {
                hideProgress();
                ToastUtils.show(getActivity(), message);
            }
        } catch (JSONException e) {
            // A response that cannot be parsed hides progress and shows a fixed error toast.
            e.printStackTrace();
            hideProgress();
            ToastUtils.show(getActivity(), "网络获取错误");
        }

    }

}
