// Stand-in part of Google Places: one GET of a Google web-service path on the backend replacement
// (stubs.backend.Backend.baseUrl()), run on the waiting thread by await or on a new thread for a callback.
package com.google.android.gms.location.places;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import stubs.backend.Backend;

abstract class PlacesRequest<R extends Result> extends PendingResult<R> {
    private static final int NETWORK_ERROR = 7;
    private static final int INTERNAL_ERROR = 8;
    private static final int TIMEOUT = 15;

    private final String path;

    PlacesRequest(String path) {
        this.path = path;
    }

    abstract R success(Status status, JSONObject json) throws JSONException;

    abstract R failure(Status status);

    @Override
    public R await() {
        // Unlike the real PendingResult.await(), which blocks until a result is ready, this stub
        // stops waiting after 30 seconds and returns a failure with the timeout status.
        return await(30, TimeUnit.SECONDS);
    }

    @Override
    public R await(long time, TimeUnit unit) {
        String baseUrl = Backend.baseUrl();
        if (baseUrl == null) {
            return failure(new Status(NETWORK_ERROR, "backend not started"));
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
            // The full time is given to the connect and again to the read, so one await can last
            // nearly twice the given time, while the real timed await gives up once that time has
            // passed.
            int timeout = (int) Math.min(Integer.MAX_VALUE, unit.toMillis(time));
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                return failure(new Status(NETWORK_ERROR, "HTTP " + code));
            }
            JSONObject json = new JSONObject(read(connection.getInputStream()));
            String status = json.optString("status");
            if (status.equals("OK") || status.equals("ZERO_RESULTS")) {
                return success(new Status(0, status), json);
            }
            return failure(new Status(INTERNAL_ERROR, status + " " + json.optString("error_message")));
        } catch (SocketTimeoutException e) {
            return failure(new Status(TIMEOUT, e.toString()));
        } catch (IOException e) {
            return failure(new Status(NETWORK_ERROR, e.toString()));
        } catch (JSONException e) {
            return failure(new Status(INTERNAL_ERROR, e.toString()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final R result = await();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(result);
                    }
                });
            }
        }).start();
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}
