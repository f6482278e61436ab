/*
 * On a worker thread, checks whether a package has a Play Store details page and reports the
 * result to a Handler. The constructor builds the page URL from a package name and a language
 * value. run downloads the page. It sends GET_TYPE_FAILED on a null connection, an exception or an
 * empty body. Otherwise it sends GET_TYPE_SUCCESS with obj set to the string success. No version
 * number is read from the page.
 */
package com.samsung.android.easysetup.utils;

import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class GetMarketVersionThread extends Thread{
    private static final String TAG = "GetMarketVersionThread";
    private final String URL = "https://play.google.com/store/apps/details?id=";
    private String url = null;
    public static final int GET_TYPE_SUCCESS = 0;
    public static final int GET_TYPE_FAILED = 1;
    private Handler handler;
    private String mNational = null;

    public GetMarketVersionThread(Handler handler, String package_name, String data) {
        this.handler = handler;
        // For example, package a.b with data en gives a URL ending in id=a.b&hl=en. Both values
        // are appended as given, without encoding.
        this.url = URL + package_name + "&hl=" + data;
        this.mNational = data;
        DLog.i(TAG, "speakerDownloadCheck", "new GetMarketVersionThread  coutry(" + mNational + ") url: " + url);
    }

    @Override
    public void run() {
        StringBuilder html = new StringBuilder();
        HttpURLConnection conn = null;

        DLog.i(TAG, "speakerDownloadCheck", "Start Run");
        try {
            URL Url = new URL(this.url);
            conn = (HttpURLConnection) Url.openConnection();
            if (conn == null) {
                Message msg = new Message();
                msg.what = GetMarketVersionThread.GET_TYPE_FAILED;
                handler.sendMessage(msg);
                DLog.e(TAG, "speakerDownloadCheck", "conn is null");
                return;
            }

            // The connection attempt is limited to two seconds, and caching is off so the page is
            // fetched fresh.
            conn.setConnectTimeout(2000);
            conn.setUseCaches(false);

            // A non-200 response leaves html empty, which the check below reports as failure.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // read , html
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                while (true) {
                    String line = br.readLine();
                    if (line == null) break;
                    // Each line is stored with a newline, so the body is non-empty whenever the
                    // page had any line at all.
                    html.append(line + '\n');
                }
                br.close();
            }
            conn.disconnect();
        } catch (Exception ex) {
            DLog.e(TAG, "speakerDownloadCheck", "connection exception " + ex);
            Message msg = new Message();
            msg.what = GetMarketVersionThread.GET_TYPE_FAILED;
            handler.sendMessage(msg);
            if (conn != null) {
                conn.disconnect();
            }
            return;
        }

        String result = null;
        try {
            // An empty body, whether from a non-200 response or an empty page, is reported as
            // failure.
            if (html.length() == 0) {
                DLog.e(TAG, "speakerDownloadCheck", "There is no app in market " + this.url);
                Message msg = new Message();
                msg.what = GetMarketVersionThread.GET_TYPE_FAILED;
                handler.sendMessage(msg);
                return;
            }

            result = "success";
            DLog.i(TAG, "speakerDownloadCheck", "result : " + result);
        } catch (Exception e) {
            DLog.e(TAG, "speakerDownloadCheck", "exception " + e);
            Message msg = new Message();
            msg.what = GetMarketVersionThread.GET_TYPE_FAILED;
            handler.sendMessage(msg);
            return;
        }

        // The Handler delivers this on its own thread, so the receiver does not run on this worker
        // thread.
        Message msg = new Message();
        msg.what = GetMarketVersionThread.GET_TYPE_SUCCESS;
        msg.obj = result;
        handler.sendMessage(msg);
    }
}
