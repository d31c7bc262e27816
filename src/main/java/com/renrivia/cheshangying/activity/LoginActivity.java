/*
 * Runs the login screen. It reads account and password, posts them to ApiUrls.LOGIN_URL, and on a
 * code-200 reply saves token, user id, account, hashed password, alias and userType to preferences
 * before opening MainActivity. The alias is registered with push through the Handler message 1001,
 * which aliasCallback reuses for delayed retries. At creation it also asks for coarse-location
 * permission and runs a single AMap fix that fills address and province/city/district.
 * pendingAction records why location was requested: 1 at startup and 2 from the partner button, so
 * only the second case opens AccountSettingActivity from the location callback.
 */
package com.renrivia.cheshangying.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.renrivia.cheshangying.R;
import com.renrivia.cheshangying.base.ApiUrls;
import com.renrivia.cheshangying.base.BaseApplication;
import com.renrivia.cheshangying.utils.CoordinateUtils;
import com.renrivia.cheshangying.utils.ApiResponseCallback;
import com.renrivia.cheshangying.utils.DeviceUtils;
import com.renrivia.cheshangying.utils.DialogUtils;
import com.renrivia.cheshangying.utils.NetworkUtils;
import com.renrivia.cheshangying.utils.PreferenceUtils;
import com.renrivia.cheshangying.utils.ResultCallback;
import com.renrivia.cheshangying.utils.ToastUtils;
import com.zhy.http.okhttp.OkHttpUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录界面：->账号 -> 密码
 * 忘记密码
 * 注册服务
 * 游客登录
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private EditText accountInput;
    private EditText passwordInput;

    private Button loginButton; // 登录按钮
    private TextView forgetPwdText; // 忘记密码
    private Button partnerApplyButton; // 合伙人申请
    private TextView visitorText; // 游客登录

    /**
     * Static and shared across screens. It is set to 1 after a successful login (also saved as
     * "userType") and to 2 for the visitor path.
     */
    public static int userType;
    private String address;
    private String latitude;
    private String longitude;

    public AMapLocationListener locationListener;
    public AMapLocationClient locationClient = null;
    public AMapLocationClientOption locationOption = null;
    private LocationManager locationManager;

    //省市区
    String province = "";
    /**
     * These start empty. An empty city means no successful fix yet, and the partner button checks
     * exactly that.
     */
    String city = "";
    String district = "";
    /**
     * 1 means location was requested at startup and should only fill fields. 2 means the callback
     * should open AccountSettingActivity once a fix arrives.
     */
    public static int pendingAction;
    /**
     * Matched in onRequestPermissionsResult to recognise this screen's location request.
     */
    private int permissionRequestCode = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_login);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Set before checkLocationPermission so that a startup fix does not navigate anywhere.
        pendingAction = 1;
        checkLocationPermission();
        initViews();
    }

    private void initViews() {

        accountInput = (EditText) findViewById(R.id.user_account_et);
        passwordInput = (EditText) findViewById(R.id.user_pwd_et);

        loginButton = (Button) findViewById(R.id.login_btn);
        forgetPwdText = (TextView) findViewById(R.id.pwd_forget_tv);
        partnerApplyButton = (Button) findViewById(R.id.partner_apply_btn);
        visitorText = (TextView) findViewById(R.id.login_visitor_tv);

        loginButton.setOnClickListener(this);
        forgetPwdText.setOnClickListener(this);
        partnerApplyButton.setOnClickListener(this);
        visitorText.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.login_btn: // 开始登录
                hideKeyboard();
                doLogin();
                break;
            case R.id.pwd_forget_tv: // 忘记密码
                intent = new Intent(LoginActivity.this, ForgetPwdActivity.class);
                startActivity(intent);
                break;
            case R.id.partner_apply_btn://申请寄卖合伙人
                // With no city yet, location is requested again in mode 2, so the callback, not
                // this branch, opens account settings.
                if (city.length() == 0) {
                    pendingAction = 2;
                    checkLocationPermission();
                } else {
                    intent = new Intent(LoginActivity.this, AccountSettingActivity.class);
                    intent.putExtra("locationAddress", address);
                    startActivity(intent);
                }
                break;
            case R.id.login_visitor_tv: // 游客体验
                // Visitor entry skips the server: it marks userType 2 and opens MainActivity on
                // tab 1 without writing any login preferences.
                userType = 2;
                intent = new Intent(LoginActivity.this, MainActivity.class);
                intent.putExtra("tabTag", 1);
                startActivity(intent);
                finish();
                break;
        }
    }

    public void checkLocationPermission() {
        // API 23 and above use runtime permissions. Older versions are checked through
        // PackageManager and can only show a dialog, not a request.
        if (Build.VERSION.SDK_INT > 22) {
            //判断是否拥有某项权限
            if (ContextCompat.checkSelfPermission(LoginActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                //判断是否需要向用户解释这个权限能干什么
                if (ActivityCompat.shouldShowRequestPermissionRationale(LoginActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    // Both branches of the rationale check issue the same request; the result
                    // arrives in onRequestPermissionsResult.
                    ActivityCompat.requestPermissions(LoginActivity.this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, permissionRequestCode);
                } else {
                    ActivityCompat.requestPermissions(LoginActivity.this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, permissionRequestCode);
                }
            } else {

                // Even with permission granted, on the two device brands checked here a disabled
                // GPS provider shows a settings prompt instead of starting location.
                if ((DeviceUtils.getBrand().equals("HUAWEI") || DeviceUtils.getBrand().equals("HONOR")) && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) == false) {
                    showLocationDialog("您的GPS没有打开,请设置为允许");
                } else {
                    startLocation();
                }
            }
        } else {
            // The pre-23 check looks up the permission by a fixed package name string, not
            // getPackageName().
            if (getPackageManager().checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, "com.renrivia.cheshangying")
                    != PackageManager.PERMISSION_GRANTED) {
                showLocationDialog("您的定位权限没有打开,请在应用管理权限管理中定位权限设置为允许");
            } else {
                startLocation();
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == permissionRequestCode) {
            // On a grant, the same brand/GPS check as checkLocationPermission runs. On a denial
            // where the system would still show a rationale, the request is repeated; a cancel or
            // "don't ask again" stops it.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {//选择了“始终允许”
                if ((DeviceUtils.getBrand().equals("HUAWEI") || DeviceUtils.getBrand().equals("HONOR")) && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) == false) {
                    showLocationDialog("您的GPS没有打开,请设置为允许");
                } else {
                    startLocation();
                }
            } else if (grantResults.length > 0 && ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                //拒绝但未选“不再询问”时再次申请；取消或“不再询问”时不再申请

                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, permissionRequestCode);

            }
        }
    }

    public void showLocationDialog(final String message) {

        DialogUtils.showPositiveDialog(this, "权限提醒", message, "确定", true, new DialogUtils.DialogListener() {

            @Override
            public void onPositiveClick() {
                // Matches by exact text, so only the two GPS prompts open the location-source
                // settings. Callers must pass these strings unchanged, and the permission message
                // just closes the dialog.
                if (message.equals("您的GPS没有打开,请设置为允许") || message.equals("请打开GPS和WIFI开关")) {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivityForResult(intent, 0);
                }
            }

            @Override
            public void onNegativeClick() {

            }
        });

    }

    private void doLogin() {
        final String account = accountInput.getText().toString().trim();
        final String password = passwordInput.getText().toString().trim();
        String url = ApiUrls.LOGIN_URL;
        // Both fields are trimmed first, so whitespace-only input counts as empty and only shows a
        // toast. With no network an error dialog appears and nothing is sent.
        if (account.length() > 0 && password.length() > 0) {
            if (NetworkUtils.isNetworkAvailable(this)) {
                showProgress();
                OkHttpUtils.post().url(url)
                        .addParams("account", account)
                        .addParams("password", password)
                        .build()
                        .execute(new ApiResponseCallback(this, new ResultCallback() {
                            @Override
                            public void onResult(String response) {
                                // A null response is treated as a network failure: the progress
                                // indicator is hidden and a toast shown.
                                if (response == null) {
                                    hideProgress();
                                    ToastUtils.show(LoginActivity.this, "网络获取错误");
                                } else {
                                    // Account and the raw password are passed on so they can be
                                    // stored only after the server accepts them.
                                    handleLoginResponse(response, account, password);
                                }
                            }
                        }));
            } else {
                NetworkUtils.showNetworkErrorDialog(this);
            }
        } else {
            ToastUtils.show(this, "账号或密码不能为空");
        }
    }

    private void handleLoginResponse(String response, String account, String password) {
        String token = null;
        String userId = null;
        String message = null;
        int code = -1;
        String alias = null;

        try {
            JSONObject resultJson = new JSONObject(response);
            // "code" and "message" must both be present, or JSONException sends control to the
            // catch. The message is toasted for any code.
            code = resultJson.getInt("code");
            message = resultJson.getString("message");
            hideProgress();

            ToastUtils.show(this, message);
            // Only code 200 logs in; any other code leaves the user on this screen after the
            // toast.
            if (code == 200) {
                // Every field read in this block must exist in the reply. One missing field throws
                // before any preference is written, so a partial login is never saved.
                int expires = resultJson.getInt("expiresIn");
                int integral = resultJson.getInt("integral");
                String name = resultJson.getString("name");
                token = resultJson.getString("token");
                String photo = resultJson.getString("photo");
                userId = resultJson.getString("id");
                alias = resultJson.getString("alias");
                userType = 1;

                PreferenceUtils.putString(LoginActivity.this, "token", token);
                PreferenceUtils.putString(LoginActivity.this, "userId", userId);
                PreferenceUtils.putString(LoginActivity.this, "account", account);
                // Only the SHA-256 result from PreferenceUtils.sha256 is stored, not the password
                // text.
                PreferenceUtils.putString(LoginActivity.this, "pwd", PreferenceUtils.sha256(password));
                // These "isLogin" and "account" values are what LoadingActivity checks on the next
                // launch to skip this screen.
                PreferenceUtils.putBoolean(LoginActivity.this, "isLogin", true);
                PreferenceUtils.putString(LoginActivity.this, "alias", alias);
                PreferenceUtils.putInt(this, "userType", userType);

                // Alias registration goes through the Handler so that the first attempt and the
                // delayed retries in aliasCallback share one path.
                handler.sendMessage(handler.obtainMessage(1001, alias));//设置推送别名

                // Runs only after all the preferences above have been saved.
                BaseApplication.initUserData();

                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                intent.putExtra("tabTag", 0);
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.screen_zoom_in, R.anim.screen_zoom_out);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            hideProgress();
            ToastUtils.show(this, "网络获取错误");
        }
    }

    public void hideKeyboard() {
        View view = getCurrentFocus();
        InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard only when the input method is active and some view holds focus; with
        // no focused view nothing happens.
        if (manager.isActive() && view != null) {
            manager.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
        }
    }

    private void startLocation() {
        // The listener is built on the calling thread before the client exists, because the worker
        // thread below attaches it during setup.
        locationListener = new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation aMapLocation) {
                if (aMapLocation != null) {
                    if (aMapLocation.getErrorCode() == 0) {
                        //定位成功回调信息，设置相关消息
                        aMapLocation.getLocationType();
                        latitude = CoordinateUtils.format(aMapLocation.getLatitude());//获取纬度
                        longitude = CoordinateUtils.format(aMapLocation.getLongitude());//获取经度
                        double accuracy = aMapLocation.getAccuracy();//获取精度信息
                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date date = new Date(aMapLocation.getTime());
                        df.format(date);//定位时间
                        address = aMapLocation.getAddress();//地址
                        Log.e("TAG", "地址;" + address + "经度:" + longitude + "纬度:" + latitude);
                        aMapLocation.getCountry();//国家信息
                        province = aMapLocation.getProvince();//省信息
                        city = aMapLocation.getCity();//城市信息
                        district = aMapLocation.getDistrict();//城区信息
                        String street = aMapLocation.getStreet();//街道信息
                        String streetNum = aMapLocation.getStreetNum();//街道门牌号信息
                        String cityCode = aMapLocation.getCityCode();//城市编码
                        String adCode = aMapLocation.getAdCode();//地区编码
                        aMapLocation.getAoiName();//获取当前定位点的AOI信息
                        Log.e("TAG", streetNum + "/" + cityCode + "/" + adCode + "/" + street);

                        // The client is stopped and destroyed only after a successful fix; on an
                        // error callback it is left as is.
                        locationClient.stopLocation();
                        locationClient.onDestroy();

                        // Opens account settings only when the partner button triggered this fix
                        // (mode 2); a startup fix just fills the fields.
                        if (pendingAction == 2) {
                            Intent intent = new Intent(LoginActivity.this, AccountSettingActivity.class);
                            intent.putExtra("locationAddress", address);
                            startActivity(intent);
                        }

                    } else {
                        //显示错误信息ErrCode是错误码，errInfo是错误信息
                        Log.e("AmapError", "location Error, ErrCode:"
                                + aMapLocation.getErrorCode() + ", errInfo:"
                                + aMapLocation.getErrorInfo());
                        // On API 22 or lower, a permission-failure error shows the GPS/WIFI
                        // prompt, whose text makes the dialog open location settings.
                        if (Build.VERSION.SDK_INT <= 22 && aMapLocation.getErrorCode() == AMapLocation.ERROR_CODE_FAILURE_LOCATION_PERMISSION) {
                            showLocationDialog("请打开GPS和WIFI开关");
                        }
                    }
                }
            }
        };

        // The client and options are created and started on a new thread. locationClient is
        // assigned there and used later by the listener.
        new Thread() {
            @Override
            public void run() {
                super.run();
                //初始化定位
                locationClient = new AMapLocationClient(getApplicationContext());
                //设置定位回调监听
                locationClient.setLocationListener(locationListener);
                //初始化AMapLocationClientOption对象
                locationOption = new AMapLocationClientOption();
                //设置定位模式为AMapLocationMode.Hight_Accuracy，高精度模式。
                locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
                //设置返回地址信息
                locationOption.setNeedAddress(true);
                //设置只定位一次
                locationOption.setOnceLocation(true);
                //设置强制刷新WIFI
                locationOption.setWifiActiveScan(true);
                //设置不允许模拟位置
                locationOption.setMockEnable(false);
                //设置定位间隔,单位毫秒
                locationOption.setInterval(2000);
                //给定位客户端对象设置定位参数
                locationClient.setLocationOption(locationOption);

                locationClient.startLocation();
            }
        }.start();
    }

    /**
     * On result code 6002 with a network available, message 1001 is re-sent after 60 × 1000 =
     * 60000 ms, repeating until another code comes back. Without a network it only toasts and
     * stops retrying; all other codes are ignored.
     */
    private final TagAliasCallback aliasCallback = new TagAliasCallback() {
        @Override
        public void gotResult(int code, String alias, Set<String> tags) {
            switch (code) {
                case 6002:
                    if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                        handler.sendMessageDelayed(handler.obtainMessage(1001, alias), 60 * 1000);
                    } else {
                        Toast.makeText(LoginActivity.this, "当前网络不可用，请连接网络", Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Message 1001 carries the alias as msg.obj. Push is re-initialised and the alias set with no
     * tags, reporting to aliasCallback.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1001:
                    String alias = (String) msg.obj;
                    JPushInterface.init(getApplicationContext());
                    JPushInterface.setAliasAndTags(getApplicationContext(), alias, null, aliasCallback);
                    break;
                default:
                    break;

            }
        }

    };
}
