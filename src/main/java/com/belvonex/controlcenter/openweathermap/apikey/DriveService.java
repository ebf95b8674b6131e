/*
 * Retrofit interface for fetching the key list file.
 */
package com.belvonex.controlcenter.openweathermap.apikey;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

//下载存放在网盘上的key列表文件
public interface DriveService {
    /**
     * The id is appended as a query parameter to the fixed path, so fileId abc requests
     * uc?export=download&id=abc relative to the base URL; Gson turns the body into a DriveKeyList.
     */
    @GET("uc?export=download")
    Call<DriveKeyList> downloadFile(@Query("id") String fileId);

    //key列表文件: {"timestamp": <long>, "keys": [{"key": "..."}]}
    class DriveKeyList {
        private long timestamp;
        private List<ApiKey> keys;

        public long getTimestamp() {
            return timestamp;
        }

        public List<ApiKey> getKeys() {
            return keys;
        }
    }
}
