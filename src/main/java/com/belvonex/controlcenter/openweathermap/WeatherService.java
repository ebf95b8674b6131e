/*
 * Bound service that caches two weather results, current conditions in slot 0 and the forecast in
 * slot 1, fetches them for the last known location and pushes fresh results to registered
 * listeners. For each slot, parallel arrays hold the data, the in-flight Call, the unit the
 * request used and an expiry time. getOrLoadData starts a request when a slot is empty or expired;
 * onResponse and onFailure then clear the call, set the next expiry and reschedule a Handler
 * refresh. Data and expiries are restored from preferences in onCreate and written back in
 * onDestroy, and a key update report can trigger a reload.
 */
package com.belvonex.controlcenter.openweathermap;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.debug.log.DebugLog;
import com.belvonex.controlcenter.openweathermap.model.CurrentWeather;
import com.belvonex.controlcenter.openweathermap.model.CurrentWeatherList;
import com.belvonex.controlcenter.openweathermap.model.GenericWeatherList;
import com.belvonex.controlcenter.openweathermap.model.SourceAware;
import com.belvonex.controlcenter.util.ValueUtils;

import java.net.UnknownHostException;
import java.util.Map;

//服务
public class WeatherService extends Service implements Callback, WeatherApiKeyUpdateService.KeyUpdateListener {
    /**
     * True while bound to the key update service, so unbindKeyService unbinds at most once.
     */
    private boolean bound = false;
    private WeatherApiKeyUpdateService keyUpdateService;
    //位置服务
    private LocationManager locationManager;
    private final LocalBinder binder = new LocalBinder();
    //数据
    private final Object[] cachedData = new Object[2];
    //各项请求对象
    private final Call[] calls = new Call[2];
    //temp单位
    private final TemperatureUnit[] units = new TemperatureUnit[2];
    //每项的过期时间
    private final long[] expiryTimes = new long[2];
    //处理器
    private Handler handler = new Handler();
    //定时刷新任务
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // While calls are in flight their slots stay expired, so the scheduleRefresh that
            // follows posts no timer, and rescheduling is left to onResponse or onFailure.
            loadAll();
            scheduleRefresh();
        }
    };
    //监听器调度 用于分发服务的3个事件
    private final ListenerDispatcher listeners = new ListenerDispatcher();
    private WeatherApi weatherApi;
    /**
     * Only receives the single update asked for in getLastLocation and logs it; the location
     * actually used comes from getLastKnownLocation.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            Log.d("WeatherService", "onLocationChanged: " + location);
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        weatherApi = WeatherApiClient.getService(this);
        //绑定key更新服务

        Intent keyUpdateServiceIntent = new Intent(this, WeatherApiKeyUpdateService.class);
        // keyServiceConnection registers this service as a key listener once the bind completes.
        bound = bindService(keyUpdateServiceIntent, keyServiceConnection, BIND_AUTO_CREATE);
        if (!bound)
            Log.e("WeatherService", "onCreate: failed to bind to ApiUpdateService");
        //开启这个服务
        WeatherApiKeyUpdateService.start(this);
        //位置管理
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        //获得pref
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // Keys are "PREF_WEATHER_CALL_TIMESTAMPS0" and "PREF_WEATHER_CALL_TIMESTAMPS1", written by
        // onResponse and onDestroy; restored models come back with their source set by
        // WeatherPrefs.
        for (int i = 0; i < 2; i++) {
            // 如果存在本地请求时间就尝试取出来刷新
            expiryTimes[i] = pref.getLong("PREF_WEATHER_CALL_TIMESTAMPS" + i, 0);
            if (expiryTimes[i] == 0) {
                Log.w("WeatherService", "onCreate: timestamp " + i + " is 0, failed to restore value or first time");
            }
            //restore
            cachedData[i] = WeatherPrefs.restoreSerialized(pref, prefKeys[i], modelClasses[i]);
        }
        // Passing true stops creation from loading at once: on first run both expiries are 0, the
        // gap is negative, and nothing is posted or loaded until a caller or onKeysUpdated asks.
        scheduleRefresh(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unbindKeyService();
        //将监听器去掉
        listeners.clearListeners();
        //在destroy的时候重新存储一次prefs
        SharedPreferences.Editor pref = PreferenceManager.getDefaultSharedPreferences(this).edit();
        // Cancels in-flight calls and saves each slot's expiry and JSON; a null slot is stored as
        // "null", which restores as null.
        for (int i = 0; i < 2; i++) {
            if (calls[i] != null) {
                calls[i].cancel();
            }
            pref.putLong("PREF_WEATHER_CALL_TIMESTAMPS" + i, expiryTimes[i])
                    .putString(prefKeys[i], WeatherApiClient.gson.toJson(cachedData[i]));
        }
        pref.apply();
        // Removing the pending refresh keeps the Handler from running loadAll after the service is
        // destroyed.
        handler.removeCallbacks(refreshRunnable);
    }

    //从本地取出相应的weather信息
    public CurrentWeather getCurrentWeather(boolean... forceRefresh) {
        // Forcing a refresh sets the expiry to 0, so getOrLoadData starts a request unless one is
        // pending; the old cache, possibly null, is still returned, and the new data arrives
        // through onCurrentWeather.
        if (forceRefresh.length > 0 && forceRefresh[0]) {
            expiryTimes[0] = 0;
        }
        return getOrLoadData(0);
    }

    //调用上面的函数得到各项数据
    public CurrentWeather loadAll() {
        // Covers slots 0 and 1 only, and returns the current-weather cache as it was before any
        // new response.
        for (int i = 0; i < 2; i++) {
            getOrLoadData(i);
        }
        return (CurrentWeather) cachedData[0];
    }

    //重新安排刷新计时器
    private boolean scheduleRefresh(boolean... disallowRefresh) {
        // Keeps at most one refresh pending at a time.
        handler.removeCallbacks(refreshRunnable);
        // Milliseconds from now to the expiry that ValueUtils.minOf returns; with expiries 10
        // minutes and 3 hours ahead and the minimum taken, this is 600000.
        long nearestUpdateTime = ValueUtils.minOf(expiryTimes) - System.currentTimeMillis();
        // A positive gap posts the refresh 100 ms after expiry, e.g. 600100 ms, so the slot is
        // already stale when loadAll checks it; otherwise it loads now unless the caller passed
        // true, and posts no timer.
        if (nearestUpdateTime > 0) {
            //过期后再延迟100ms刷新
            handler.postDelayed(refreshRunnable, nearestUpdateTime + 100);
            return true;
        }
        //小于0 表示更新
        else if (disallowRefresh.length < 1 || !disallowRefresh[0])
            loadAll();
        else
            Log.w("WeatherService", "restartHandler: handler skipped loading but there's timed out data: " + nearestUpdateTime);
        return false;
    }

    //获得
    private <T> T getOrLoadData(int id) {
        // Unchecked cast: T is inferred from the caller, so slot 0 must be read as CurrentWeather.
        T value = (T) cachedData[id];
        //value值取出来之后 如果取不到值或者已经过时就重新获取
        if (value == null || expiryTimes[id] < System.currentTimeMillis()) {
            if (calls[id] != null) {
                //前一个call未结束就算了 等着吧
                return value;
            }
            //调用3个
            switch (id) {
                case 0:
                    loadCurrentWeather();
                    break;
                case 1:
                    loadForecast();
                    break;
                case 2:
                    loadGroupWeather();
                    break;
            }
            if (id != 2)
                Log.d("WeatherService", "getDataAndStartLoading: reloading " + id);
        }
        // Always returns what was cached before any load; new results reach callers only through
        // listeners.
        return value;
    }

    //加载currnet
    private void loadCurrentWeather() {
        // buildRequestParams moves the stored key index forward even when no location turns up and
        // nothing is sent.
        Map<String, Object> params = WeatherApiClient.buildRequestParams(this);
        double[] location = getLastLocation();
        // Without a location, calls[0] stays null, so the next getOrLoadData tries again.
        if (location == null) {
            DebugLog.log("Location null");
            return;
        }
        calls[0] = weatherApi.getCurrentWeatherByLocation(location[0], location[1], params);
        calls[0].enqueue(this);
        // When this runs on the main thread, it is set before onResponse can read it, because
        // callbacks are posted to the main looper.
        units[0] = TemperatureUnit.fromMap(params);
    }

    //加载group
    private void loadGroupWeather() {
        Map<String, Object> params = WeatherApiClient.buildDefaultParams(this);
        params.put("units", "metric");
        calls[2] = weatherApi.getGroupWeather(new long[]{524901, 703448, 2643743}, params);
        calls[2].enqueue(this);
        units[2] = TemperatureUnit.Celsius;
    }

    //加载预报
    private void loadForecast() {
        Map<String, Object> params = WeatherApiClient.buildRequestParams(this);
        double[] location = getLastLocation();
        // A missing location skips the forecast without logging and leaves calls[1] null for a
        // later retry.
        if (location == null) return;
        calls[1] = weatherApi.getForecastByLocation(location[0], location[1], params);
        calls[1].enqueue(this);
        units[1] = TemperatureUnit.fromMap(params);
    }

    private double[] getLastLocation() {
        try {
            //设置1单次更新
            locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, locationListener, null);
            //取出最后一个地点
            Location location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            if (location != null)
                return new double[]{location.getLatitude(), location.getLongitude()};
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return null;
    }

    //添加监听器
    public void addListener(WeatherListener listener) {
        if (!listeners.addListener(listener))
            Log.w("WeatherService", "addListener: this listener was already registered: " + listener);
    }

    //移除监听器
    public void removeListener(WeatherListener listener) {
        if (!listeners.removeListener(listener))
            Log.w("WeatherService", "removeListener: this listener was already removed" + listener);
    }

    //绑定该服务
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning false means onRebind is not called for later binds; the service stops here
        // only if no request is in flight.
        stopIfIdle();
        return false;
    }

    //服务失效
    private void stopIfIdle() {
        for (Call call : calls) {
            //如果仍然有在进行的call 就不能失效
            if (call != null)
                return;
        }
        stopSelf();
    }

    //接受1个call到回应
    @Override
    public void onResponse(Call call, Response response) {
        // Calls are matched by identity; one no longer held in calls gives -1 and is dropped.
        int index = indexOfCall(call);
        if (index == -1) {
            Log.e("WeatherService", "onResponse: unknown call " + index);
            return;
        }
        //将call对象去掉
        calls[index] = null;
        // 600000 ms (10 minutes) for current weather and 10800000 ms (3 hours) for the forecast.
        long cacheDuration = cacheDurations[index];
        DebugLog.log(response.isSuccessful());
        if (response.isSuccessful()) {
            //响应成功
            cachedData[index] = response.body();
            //设置单位
            ((TemperatureUnit.UnitListener) response.body()).onUnitChanged(units[index]);
            ((SourceAware) response.body()).setSource("From API service.");
            switch (index) {
                case 0:
                    DebugLog.log("onCurrentWeatherUpdate");
                    listeners.onCurrentWeather((CurrentWeather) response.body());
                    break;
                case 1:
                    listeners.onForecast((GenericWeatherList) response.body());
                    break;
                case 2:
                    CurrentWeatherList list = (CurrentWeatherList) response.body();
                    //缓存时长按列表数量倍增
                    cacheDuration *= list.getCount();
                    listeners.onGroupWeather(list);
                    break;
            }
            // Saving the new expiry and JSON lets a recreated service restore both in onCreate.
            Log.d("WeatherService", "onResponse: updated " + index);
            //save
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putLong("PREF_WEATHER_CALL_TIMESTAMPS" + index, System.currentTimeMillis() + cacheDuration)
                    .putString(prefKeys[index], WeatherApiClient.gson.toJson(cachedData[index]))
                    .apply();
        } else {
            //失败
            Log.e("WeatherService", "onResponse: unsuccessful response: " + index + " msg:" + response.message());
            if (response.code() == 401) {
                //有可能是key被block了
                Log.e("WeatherService", "onResponse: unauthorized - api key might be blocked? Log and delete.");
            }
        }
        // Applies to successful and unsuccessful HTTP responses alike; for example, a failed
        // forecast response is retried only after 3 hours.
        expiryTimes[index] = System.currentTimeMillis() + cacheDuration;
        //清除单位
        units[index] = null;
        // With no listeners left, the service tries to stop; a 401 response skips rescheduling.
        if (listeners.hasNoListeners()) {
            stopIfIdle();
        } else if (response.code() != 401) {
            scheduleRefresh();
        }
    }

    @Override
    public void onFailure(Call call, Throwable t) {
        int index = indexOfCall(call);
        //未知的call
        if (index == -1) {
            Log.e("WeatherService", "onResponse: unknown call " + index);
        } else {
            //从cache去掉
            calls[index] = null;
            units[index] = null;
            Log.e("WeatherService", "onFailure: failed to receive response: " + index + " due to " + t);
            // On a network-level failure, retry in 10 s when the host cannot be resolved and in 2
            // minutes otherwise; nothing is written to preferences.
            if (t instanceof UnknownHostException) {
                //找不到地址 10秒后再看试试
                expiryTimes[index] = System.currentTimeMillis() + 10000L;
            } else {
                //其他问题 2分钟后再试
                expiryTimes[index] = System.currentTimeMillis() + 120000L;
            }
        }
        if (listeners.hasNoListeners()) {
            stopIfIdle();
        } else {
            scheduleRefresh();
        }
    }

    @Override
    public void onKeysUpdated(boolean keysUpdated) {
        //解绑key更新服务
        unbindKeyService();
        // After the unbind, a false report ends here; on true, loadAll requests only slots that
        // are empty or expired, so valid cached data is not fetched again with the new keys.
        if (!keysUpdated) {
            Log.w("WeatherService", "onWeatherApiKeysUpdated: no api keys obtained - they might be up to date!");
            return;
        }
        loadAll();
    }

    /**
     * Searches only slots 0 and 1.
     */
    private int indexOfCall(Call call) {
        for (int i = 0; i < 2; i++) {
            if (call == calls[i])
                return i;
        }
        return -1;
    }

    private void unbindKeyService() {
        // Removing the listener before unbinding stops further callbacks, and both checks make a
        // repeated call from onKeysUpdated or onDestroy do nothing.
        if (keyUpdateService != null) {
            keyUpdateService.removeListener(this);
            keyUpdateService = null;
        }
        if (bound) {
            unbindService(keyServiceConnection);
            bound = false;
        }
    }

    public class LocalBinder extends Binder {
        public WeatherService getService() {
            return WeatherService.this;
        }
    }

    /**
     * Preference keys and Gson target classes, indexed by slot, for saving cachedData.
     */
    private final static String[] prefKeys = new String[]{"PREF_WEATHER_SERIALIZED",
            "PREF_FORECAST_SERIALIZED",
            "PREF_WEATHER_ARRAY_SERIALIZED"};
    private final static Class[] modelClasses = new Class[]{CurrentWeather.class,
            GenericWeatherList.class,
            CurrentWeatherList.class};
    //缓存时长
    private final static long[] cacheDurations = new long[]{600000L,
            10800000L,
            600000L};

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Starts do no work, and START_NOT_STICKY keeps the system from recreating the service
        // after a kill; all work comes through binding.
        return START_NOT_STICKY;
    }

    //监听器接口
    public interface WeatherListener {
        void onCurrentWeather(CurrentWeather newData);

        void onGroupWeather(CurrentWeatherList newData);

        void onForecast(GenericWeatherList newData);
    }

    //分发器
    private static class ListenerDispatcher implements WeatherListener {
        /**
         * ArraySet lets add and remove report whether membership changed, which drives the
         * duplicate warnings above.
         */
        private android.support.v4.util.ArraySet<WeatherListener> listeners = new android.support.v4.util.ArraySet<>();

        private boolean addListener(WeatherListener listener) {
            return listeners.add(listener);
        }

        private boolean removeListener(WeatherListener listener) {
            return listeners.remove(listener);
        }

        private void clearListeners() {
            listeners.clear();
        }

        private boolean hasNoListeners() {
            return listeners.isEmpty();
        }

        @Override
        public void onCurrentWeather(CurrentWeather weather) {
            for (WeatherListener listener : listeners) {
                listener.onCurrentWeather(weather);
            }
        }

        @Override
        public void onGroupWeather(CurrentWeatherList weatherList) {
            for (WeatherListener listener : listeners) {
                listener.onGroupWeather(weatherList);
            }
        }

        @Override
        public void onForecast(GenericWeatherList forecast) {
            for (WeatherListener listener : listeners) {
                listener.onForecast(forecast);
            }
        }
    }

    //key更新服务的连接
    private final ServiceConnection keyServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast works because both services run in one process and the binder is the
            // LocalBinder object itself.
            WeatherService.this.keyUpdateService = ((WeatherApiKeyUpdateService.LocalBinder) service).getService();
            keyUpdateService.addListener(WeatherService.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the connection is lost unexpectedly; bound stays true, so
            // unbindKeyService still unbinds.
            keyUpdateService = null;
        }
    };
}
