/*
 * Downloads the list of weather API keys through DriveService, at most once per twelve-hour
 * window, stores any new keys locally and reports the outcome to bound listeners. A start request
 * either stops at once while the throttle time is still ahead, or enqueues a single download. The
 * Retrofit callback then saves keys and timestamps through WeatherPrefs, notifies each listener
 * and calls stopSelf. WeatherService binds here, registers as a listener and then starts this
 * service.
 */
package com.belvonex.controlcenter.openweathermap;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.belvonex.controlcenter.R;
import com.belvonex.controlcenter.openweathermap.apikey.ApiKey;
import com.belvonex.controlcenter.openweathermap.apikey.DriveClientFactory;
import com.belvonex.controlcenter.openweathermap.apikey.DriveService;

import java.util.List;

//key更新服务
public class WeatherApiKeyUpdateService extends Service implements Callback<DriveService.DriveKeyList> {
    //本地绑定
    private final LocalBinder binder = new LocalBinder();
    //监听key更新
    private final android.support.v4.util.ArraySet<KeyUpdateListener> listeners = new android.support.v4.util.ArraySet<>();
    //下次允许更新key的时间
    private long nextUpdateTime = 0;
    //请求key的call
    private Call<DriveService.DriveKeyList> call;

    //启动服务
    public static void start(Context context) {
        context.startService(new Intent(context, WeatherApiKeyUpdateService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        //得到时间戳
        nextUpdateTime = WeatherPrefs.getLocalUpdateTimestamp(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (call != null) call.cancel();
        listeners.clear();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Inside the throttle window, for example 3 hours after a successful fetch, a start makes
        // no request.
        if (nextUpdateTime > System.currentTimeMillis()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        //开始请求
        if (call == null) {
            call = DriveClientFactory.getService(this)
                    .downloadFile(getResources().getString(R.string.weather_apikeys_id));
            call.enqueue(this);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    //服务获得的响应
    @Override
    public void onResponse(Call<DriveService.DriveKeyList> call, Response<DriveService.DriveKeyList> response) {
        //成功
        List<ApiKey> newKeys = null;
        if (response.isSuccessful()) {
            DriveService.DriveKeyList keyContainer = response.body();
            //如果拿到了key 保存到本地
            if (keyContainer != null) {
                // Keys are replaced only when the server timestamp differs from the stored one; an
                // unchanged timestamp leaves newKeys null, so listeners are told false even though
                // the fetch worked.
                if (WeatherPrefs.saveServerUpdateTimestamp(this, keyContainer.getTimestamp())) {
                    newKeys = keyContainer.getKeys();
                    ApiKey.storeKeys(this, newKeys);
                }
                //12小时内不再更新
                nextUpdateTime = System.currentTimeMillis() + 43200000L;
                // Saving the throttle lets onCreate restore it; an unsuccessful HTTP status or a
                // null body leaves it unchanged, so the next start retries.
                WeatherPrefs.saveLocalUpdateTimestamp(this, nextUpdateTime);
            } else {
                Log.e("WeatherApiKeyUpdateSvc", "onResponse: response body is null");
            }
        }
        //如果存在监听器通知其变化
        for (KeyUpdateListener listener : listeners) {
            listener.onKeysUpdated(newKeys != null);
        }
        //停止该服务
        this.call = null;
        stopSelf();
    }

    @Override
    public void onFailure(Call<DriveService.DriveKeyList> call, Throwable t) {
        // A network failure leaves nextUpdateTime unchanged, so any later start tries again.
        Log.e("WeatherApiKeyUpdateSvc", "onFailure: failed to update API keys: " + t.getMessage() + " listeners:" + listeners.size());
        //通知外界更新失败
        for (KeyUpdateListener listener : listeners) {
            listener.onKeysUpdated(false);
        }
        this.call = null;
        //停止服务
        stopSelf();
    }

    //添加监听器
    public void addListener(KeyUpdateListener listener) {
        // ArraySet.add returns false for a listener that is already present, so a duplicate is not
        // added twice.
        if (!listeners.add(listener))
            Log.w("WeatherApiKeyUpdateSvc", "addListener: this listener was already registered: " + listener);
    }

    //移除监听器
    public void removeListener(KeyUpdateListener listener) {
        if (!listeners.remove(listener))
            Log.w("WeatherApiKeyUpdateSvc", "removeListener: this listener was already removed" + listener);
    }

    //key更新监听器
    interface KeyUpdateListener {
        void onKeysUpdated(boolean updated);
    }

    //绑定器
    public class LocalBinder extends Binder {
        /**
         * Gives binders in the same process direct access to this instance for addListener and
         * removeListener.
         */
        public WeatherApiKeyUpdateService getService() {
            return WeatherApiKeyUpdateService.this;
        }
    }
}
