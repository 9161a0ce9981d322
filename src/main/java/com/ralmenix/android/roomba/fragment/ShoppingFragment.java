/*
 * Shows two image buttons, each of which opens a fixed shop URL in an embedded WebView. initView
 * looks up the views and registers the clicks. onClick picks the URL, and setWebView hides both
 * button layouts, shows the WebView, enables JavaScript, attaches a new WebViewClient and loads
 * the page. initData only logs.
 */
package com.ralmenix.android.roomba.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ralmenix.android.roomba.R;

public class ShoppingFragment extends baseFragment implements View.OnClickListener {


    private static final String TAG = "ShoppingFragment";
    private Context context;
    /**
     * Static, so these hold the views from the last initView that ran on any instance, until its
     * view is destroyed.
     */
    public static WebView webView;
    public static RelativeLayout layout_tb, layout_jd;
    private ImageView imageView_tb, imageView_jd, imageView_logo;
    /**
     * Replaced by a new instance on each setWebView call.
     */
    private WebViewClient client;
    private static final String Url_TaoBao = "https://shop-a.example/";
    private static final String Url_JD = "http://shop-b.example/view_search.html";

    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_shopping, container, false);
    }

    @Override
    public void initView(View view, Bundle savedInstanceState) {
        context = getActivity();
        imageView_tb = (ImageView) view.findViewById(R.id.image_tb);
        imageView_jd = (ImageView) view.findViewById(R.id.image_jd);
        webView = (WebView) view.findViewById(R.id.webView_shopping);
        layout_tb = (RelativeLayout) view.findViewById(R.id.layout_tb);
        layout_jd = (RelativeLayout) view.findViewById(R.id.layout_jd);
        imageView_tb.setOnClickListener(this);
        imageView_jd.setOnClickListener(this);
    }

    @Override
    public void initData() {
        Log.i("ShoppingFragment", "in");
    }

    @Override
    public void onDestroyView() {
        // Released with the view, so the static fields do not keep the activity alive.
        webView = null;
        layout_tb = null;
        layout_jd = null;
        super.onDestroyView();
    }

    /**
     * Uses the static views from initView, so it needs a view that has not yet been destroyed.
     */
    private void setWebView(String url) {
        if (client != null) client = null;
        client = new WebViewClient();
        layout_jd.setVisibility(View.GONE);
        layout_tb.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
        // The return value is discarded; the page is loaded by loadUrl below.
        client.shouldOverrideUrlLoading(webView, url);
        webView.getSettings().setJavaScriptEnabled(true);
        // With a WebViewClient set, links tapped in the page open inside this WebView rather than
        // in a separate browser.
        webView.setWebViewClient(client);
        webView.loadUrl(url);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_tb:
                setWebView(Url_TaoBao);
                break;
            case R.id.image_jd:
                setWebView(Url_JD);
                break;
            // Clicks on any other view are ignored.
            default:
                break;
        }
    }
}
