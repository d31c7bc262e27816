/*
 * Shows one web page in a WebView and, depending on which extras the caller set, reveals buttons
 * that lead on to reservation, comparison or points exchange. onCreate picks the page and the
 * buttons from the launching intent, and onClick and openExchange read that same intent again, so
 * its extras are the single source for every onward screen. The exchange path may detour through
 * the bank-card screen; its result comes back in onActivityResult, which updates the card fields
 * shared in MyInfoFragment and then continues to openExchange.
 */
package com.renrivia.cheshangying.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.renrivia.cheshangying.R;
import com.renrivia.cheshangying.base.ApiUrls;
import com.renrivia.cheshangying.fragment.MyInfoFragment;

/**
 * A web page opened from many screens. What it loads follows from the extras:
 * "url" (banner, car comparison) is loaded as given; a car ("key" = vehiclekey) loads its page and offers
 * reserve (FillUserInfoActivity, when the car's id and brandid are known) and compare (CarComparisonActivity);
 * goods (flag "3", with id, name, price, img_url, perfectType) load their page and offer exchange
 * (ExchangeNowActivity, through BandBankCardActivity first when the goods need a bank card and none is bound);
 * anything else loads the info page named by "from" and "flag".
 */
public class DetailsWebPageActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code for the bank-card detour; onActivityResult goes on to the exchange only for
     * this code with RESULT_OK, so a cancelled binding leaves the user on this page.
     */
    private static final int REQUEST_BIND_CARD = 1;

    /**
     * The open page, so that the exchange flow can close it when it ends (InputDynamicCodeActivity).
     */
    public static Activity instance;

    private WebView webView;
    private TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details_web_page);
        // Set before anything else so that a screen started from here can close this one.
        instance = this;
        Intent intent = getIntent();
        String name = intent.getStringExtra("name");
        // A missing name becomes an empty title, which lets onReceivedTitle below fill in the
        // page's own title once it loads.
        setupToolbar(name == null ? "" : name, true);
        titleView = (TextView) findViewById(R.id.toolbar_title_tv);
        Button reserveButton = (Button) findViewById(R.id.reserve_btn);
        Button compareButton = (Button) findViewById(R.id.compare_btn);
        Button exchangeButton = (Button) findViewById(R.id.exchange_btn);
        reserveButton.setOnClickListener(this);
        compareButton.setOnClickListener(this);
        exchangeButton.setOnClickListener(this);

        webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing links
        // to an outside browser.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                // A page without a name extra takes its title from the page.
                if (TextUtils.isEmpty(titleView.getText())) {
                    titleView.setText(title);
                }
            }
        });

        String url = intent.getStringExtra("url");
        String key = intent.getStringExtra("key");
        String flag = intent.getStringExtra("flag");
        // The checks run in a fixed order: a url wins even when key or flag are also set, then a
        // car key, then goods flag "3", then the info page. For example, with no url, no key, flag
        // "3" and id 42, the page loaded is PAGE_URL + "goods?id=42".
        if (url != null) {
            webView.loadUrl(url);
        } else if (key != null) {
            webView.loadUrl(ApiUrls.PAGE_URL + "car?key=" + key);
            compareButton.setVisibility(View.VISIBLE);
            // Reserve appears only when both values exist, since onClick forwards them; the id is
            // read there as an int and the brandid as a String.
            if (intent.hasExtra("id") && intent.hasExtra("brandid")) {
                reserveButton.setVisibility(View.VISIBLE);
            }
        } else if ("3".equals(flag)) {
            webView.loadUrl(ApiUrls.PAGE_URL + "goods?id=" + intent.getIntExtra("id", 0));
            exchangeButton.setVisibility(View.VISIBLE);
        } else {
            // Example: from "news" and flag "2" load PAGE_URL + "info?from=news&flag=2"; with no
            // flag, only the from parameter is sent.
            String page = ApiUrls.PAGE_URL + "info?from=" + intent.getStringExtra("from");
            if (flag != null) {
                page += "&flag=" + flag;
            }
            webView.loadUrl(page);
        }
    }

    @Override
    public void onClick(View v) {
        // Every onward extra comes from the intent that launched this page, not from the loaded
        // page.
        Intent extras = getIntent();
        Intent intent;
        switch (v.getId()) {
            case R.id.reserve_btn:
                intent = new Intent(this, FillUserInfoActivity.class);
                // FillUserInfoActivity reads the car id as a String.
                intent.putExtra("id", String.valueOf(extras.getIntExtra("id", 0)));
                intent.putExtra("brandid", extras.getStringExtra("brandid"));
                startActivity(intent);
                break;
            case R.id.compare_btn:
                intent = new Intent(this, CarComparisonActivity.class);
                intent.putExtra("name", extras.getStringExtra("name"));
                intent.putExtra("key", extras.getStringExtra("key"));
                startActivity(intent);
                break;
            case R.id.exchange_btn:
                // perfectType 1: the goods are paid to a bank card, so a card must be bound first.
                if (extras.getIntExtra("perfectType", 0) == 1 && TextUtils.isEmpty(MyInfoFragment.bankCard)) {
                    intent = new Intent(this, BandBankCardActivity.class);
                    intent.putExtra("from", "DetailsWebPageActivity");
                    // The answer arrives in onActivityResult, which opens the exchange once a card
                    // has been bound.
                    startActivityForResult(intent, REQUEST_BIND_CARD);
                } else {
                    openExchange();
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_BIND_CARD && resultCode == RESULT_OK) {
            // The bound card is copied into the shared MyInfoFragment fields, so a later exchange
            // from any page skips the binding screen.
            MyInfoFragment.bankCard = data.getStringExtra("bankCard");
            MyInfoFragment.bankName = data.getStringExtra("bankName");
            MyInfoFragment.bankHolder = data.getStringExtra("bankHolder");
            openExchange();
        }
    }

    private void openExchange() {
        Intent extras = getIntent();
        Intent intent = new Intent(this, ExchangeNowActivity.class);
        // ExchangeNowActivity reads the goods id as a String and the price as an int.
        intent.putExtra("id", String.valueOf(extras.getIntExtra("id", 0)));
        intent.putExtra("name", extras.getStringExtra("name"));
        // An absent price is passed on as 0.
        intent.putExtra("price", extras.getIntExtra("price", 0));
        intent.putExtra("img_url", extras.getStringExtra("img_url"));
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared only if it still points here, so an older page that finishes after a newer one
        // was opened does not wipe out the newer one's reference.
        if (instance == this) {
            instance = null;
        }
    }
}
