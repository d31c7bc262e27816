/*
 * Holds every backend endpoint as a public static String built from one base address. The static
 * initializer calls init when the class is first used, so every field is set before any screen
 * reads it. Calling init again rebuilds all of them from the current value of the system property.
 * Each address is the base, one slash, "api/" and a path, and callers append query text or send
 * post parameters to it.
 */
package com.renrivia.cheshangying.base;

/**
 * The backend's addresses. The base comes from the setting "cheshangying.api" (a system property), by default the
 * backend replacement server on this machine.
 */
public class ApiUrls {

    /**
     * The fields are not final, so init can rewrite them. Two naming styles appear side by side,
     * but each field holds just one finished address.
     */
    public static String LOGIN_URL;
    public static String registerUrl;
    public static String REGISTER_URL;
    public static String SEND_SMS_CODE_URL;
    public static String CHECK_FORGET_PWD_CODE;
    public static String resetPasswordUrl;
    public static String changePasswordUrl;
    public static String userInfoUrl;
    public static String UPDATE_USER_INFO_URL;
    public static String PERFECT_USER_INFO;
    public static String uploadPhotoUrl;
    public static String bindBankCardUrl;
    public static String unbindBankCardUrl;
    public static String BELONGED_DEALER_URL;
    public static String DICTS_URL;
    public static String HOME_DATA;
    public static String BRAND_CAR_LIST_URL;
    public static String CAR_LIST_URL;
    public static String BRAND_URL;
    public static String CAR_MALL_BRAND_URL;
    public static String BRAND_LIST_URL;
    public static String HOT_BRAND_URL;
    public static String FAMILY_URL;
    public static String CAR_MALL_FAMILY_URL;
    public static String familyList;
    public static String VEHICLE_URL;
    public static String BRAND_DEALERS_URL;
    public static String brandAreaUrl;
    public static String storeUrl;
    public static String carTypeList;
    public static String carModelList;
    public static String CAR_COMPARISON_URL;
    public static String PAGE_URL;
    public static String QUICK_PUSH_URL;
    public static String CAR_ORDER_URL;
    public static String submitOrderUrl;
    public static String orderDetailUrl;
    public static String IMPROVE_ORDER_INFO;
    public static String CUSTOMER_ORDER_LIST;
    public static String orderCountUrl;
    public static String USER_INTEGRAL;
    public static String GOODS_LIST;
    public static String EXCHANGE_GOODS_URL;
    public static String VERIFY_DYNAMIC_CODE;
    public static String INTEGRAL_ORDER_LIST;
    public static String FINISH_INTEGRAL_ORDER;
    public static String SIGN_INFO_URL;
    public static String SIGN_URL;
    public static String SIGN_IN_URL;
    public static String USER_TASK_LIST_URL;
    public static String MESSAGE_LIST;
    public static String messageListUrl;
    public static String MESSAGE_DETAIL;
    public static String messagesUrl;
    public static String sendUrl;
    public static String SEND_MESSAGE_URL;
    public static String RECIPIENT_URL;
    public static String CHECK_VERSION;
    public static String TRAIN_LIST_URL;

    static {
        // Runs once, the first time the class is used, so no caller has to call init itself.
        init(1);
    }

    /**
     * Points every address at the server: 1 is the configured one, the only server there is.
     */
    public static void init(int server) {
        // The property is read again on every init call; when it is not set, the default base on
        // this machine is used.
        String base = System.getProperty("cheshangying.api", "http://127.0.0.1:8080/");
        if (!base.endsWith("/")) {
            base += "/";
        }
        base += "api/";
        LOGIN_URL = base + "user/login";
        registerUrl = base + "user/register";
        REGISTER_URL = base + "user/register/info";
        SEND_SMS_CODE_URL = base + "sms/send";
        CHECK_FORGET_PWD_CODE = base + "sms/check";
        resetPasswordUrl = base + "user/password/reset";
        changePasswordUrl = base + "user/password/change";
        userInfoUrl = base + "user/info";
        UPDATE_USER_INFO_URL = base + "user/update";
        PERFECT_USER_INFO = base + "user/perfect";
        uploadPhotoUrl = base + "user/photo";
        bindBankCardUrl = base + "user/bankcard/bind";
        unbindBankCardUrl = base + "user/bankcard/unbind";
        BELONGED_DEALER_URL = base + "user/dealer";
        DICTS_URL = base + "dicts";
        HOME_DATA = base + "home";
        BRAND_CAR_LIST_URL = base + "car/brandlist";
        CAR_LIST_URL = base + "car/list";
        BRAND_URL = base + "brand/all";
        CAR_MALL_BRAND_URL = base + "brand/mall";
        BRAND_LIST_URL = base + "brand/list";
        HOT_BRAND_URL = base + "brand/hot";
        FAMILY_URL = base + "family/list";
        CAR_MALL_FAMILY_URL = base + "family/mall";
        familyList = base + "family/all";
        VEHICLE_URL = base + "vehicle/list";
        BRAND_DEALERS_URL = base + "dealer/brand";
        brandAreaUrl = base + "dealer/area";
        storeUrl = base + "dealer/store";
        carTypeList = base + "dealer/cartype";
        carModelList = base + "dealer/carmodel";
        // Ends in "keys=" so that a caller appends the vehicle keys to compare directly.
        CAR_COMPARISON_URL = base + "page/compare?keys=";
        // The base for the web pages that DetailsWebPageActivity loads; callers append the page
        // name and query, for example "car?key=" plus the key.
        PAGE_URL = base + "page/";
        QUICK_PUSH_URL = base + "order/quickpush";
        CAR_ORDER_URL = base + "order/reserve";
        submitOrderUrl = base + "order/submit";
        orderDetailUrl = base + "order/detail";
        IMPROVE_ORDER_INFO = base + "order/improve";
        CUSTOMER_ORDER_LIST = base + "order/customer";
        orderCountUrl = base + "order/count";
        USER_INTEGRAL = base + "points/balance";
        GOODS_LIST = base + "points/goods";
        EXCHANGE_GOODS_URL = base + "points/exchange";
        VERIFY_DYNAMIC_CODE = base + "points/verify";
        INTEGRAL_ORDER_LIST = base + "points/orders";
        FINISH_INTEGRAL_ORDER = base + "points/finish";
        SIGN_INFO_URL = base + "sign/info";
        SIGN_URL = base + "sign/do";
        SIGN_IN_URL = base + "task/signin";
        USER_TASK_LIST_URL = base + "task/list";
        MESSAGE_LIST = base + "message/system";
        messageListUrl = base + "message/list";
        MESSAGE_DETAIL = base + "message/detail";
        messagesUrl = base + "message/thread";
        sendUrl = base + "message/reply";
        SEND_MESSAGE_URL = base + "message/send";
        RECIPIENT_URL = base + "message/recipients";
        CHECK_VERSION = base + "app/version";
        TRAIN_LIST_URL = base + "train/list";
    }
}
