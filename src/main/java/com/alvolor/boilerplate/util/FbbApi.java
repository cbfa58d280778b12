/*
 * Client for the app's backend: each ApiRequestType resolves to an endpoint URL, and two task
 * types post to it. FormApiTask sends the callback's params, plus app and device metadata, as one
 * form field holding JSON, over HttpURLConnection. MultipartApiTask posts a caller-built OkHttp
 * RequestBody. Both produce a JSON string in executeRequest, either the server body or a
 * synthesized {"error": true, "errorMessage": ...}. handleResponse then dispatches it to the
 * callback: onObjectResult, onArrayResult or onError, always followed by onComplete. downloadFile
 * is separate and runs on the calling thread.
 */
package com.alvolor.boilerplate.util;

import com.alvolor.boilerplate.base.FbbApplication;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.concurrent.Executor;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FbbApi {
    public static String baseUrl = "https://www.api-server.example";
    /**
     * Computed once, when the class initializes, so reassigning baseUrl later does not change
     * apiUrl.
     */
    public static String apiUrl = baseUrl+"/tgApiV1";
    public static String erpUrl = "https://www.api-server.example/tgErpRoot";

    public enum ApiRequestType {
        REGISTER_DEVICE,
        UPDATE_CURRENT_APP_VERSION_IN_ERP,
        REPORT_APP_CRASH,
        GET_LATEST_PROMO_DETAILS, GET_LATEST_APP_VERSION_DETAILS, UPDATE_LAST_SEEN_OF_DEVICE,INSERT_TRENDING_WORK_AS_TEMPLATE, GET_TRENDING_WORKS,
        SUBMIT_FEEDBACK;

        /**
         * Builds the full URL as apiUrl plus a path; for example, REPORT_APP_CRASH gives apiUrl +
         * "/reportAppCrash". A constant added without a case here would produce apiUrl + "null".
         */
        @Override
        public String toString() {
            String path = null;
            switch (this) {

                case REGISTER_DEVICE: {
                    path = "/registerDevice";
                    break;
                }
                case UPDATE_CURRENT_APP_VERSION_IN_ERP: {
                    path = "/updateCurrentAppVersionInErp";
                    break;
                }
                case REPORT_APP_CRASH: {
                    path = "/reportAppCrash";
                    break;
                }
                case GET_LATEST_PROMO_DETAILS: {
                    path = "/getLatestPromoDetails";
                    break;
                }
                case UPDATE_LAST_SEEN_OF_DEVICE: {
                    path = "/updateLastSeenOfDevice";
                    break;
                }
                case GET_LATEST_APP_VERSION_DETAILS: {
                    path = "/getLatestAppVersionDetails";
                    break;
                }
                case GET_TRENDING_WORKS : {
                    path = "/getTrendingWorks";
                    break;
                }
                case INSERT_TRENDING_WORK_AS_TEMPLATE: {
                    path = "/insertTrendingWorkAsTemplate";
                    break;
                }
                case SUBMIT_FEEDBACK: {
                    path = "/submitFeedback";
                    break;
                }
            }
            return apiUrl + path;
        }
    }

    /**
     * Starts the task at once and returns it; results arrive only through the callback.
     */
    public static FormApiTask startFormRequest(ApiCallback callback) {
        FormApiTask task = new FormApiTask(callback);
        task.executeSafely();
        return task;
    }

    public static MultipartApiTask startMultipartRequest(MultipartCallback callback) {
        MultipartApiTask task = new MultipartApiTask(callback);
        task.executeSafely();
        return task;
    }

    /**
     * Always returns a JSON string rather than throwing: {"success" : true} when the copy
     * finishes, or an error object carrying the exception text.
     */
    public static String downloadFile(String fileUrl, String absolutePath) {
        String resultJsonStr = "{\"success\" : true}";
        int currentPercent = 0;
        try {
            URL url = new URL(fileUrl);
            URLConnection connection = url.openConnection();

            try {// header problems are logged and the download continues
                UserRegistrationManager userRegistrationManager = UserRegistrationManager.getInstance(FbbApplication.getAppContext());
                // Both identity headers carry the device unique id and are only added for a
                // registered device.
                if (userRegistrationManager != null && userRegistrationManager.isUserRegistered()) {

                    String deviceUniqueId = userRegistrationManager.getDeviceUniqueId();
                    connection.addRequestProperty("Authorization", "Basic " + deviceUniqueId);
                    connection.addRequestProperty("X-Device-Unique-Id", deviceUniqueId);
                }
                connection.addRequestProperty("X-App-Id", "YOUR_APP_ID");
                connection.addRequestProperty("X-App-Version-Code", String.valueOf(1013));
                if(FbbApplication.isDebugBuild()) {
                    connection.addRequestProperty("X-Is-Rrm", "1");
                }
                connection.addRequestProperty("X-Is-Plain-Meme-Browser", "1");
            } catch (Exception e) {
                logMessage("Error adding headers to fbb api download sync : " + e);
            }

            connection.connect();
            // URLConnection reports -1 here when the server sends no length.
            int fileLength = connection.getContentLength();

            // download the file over the connection that carries the headers; both streams are
            // closed on every path. Opening the output stream creates or truncates the target file.
            try (InputStream input = new BufferedInputStream(connection.getInputStream());
                 OutputStream output = new FileOutputStream(absolutePath)) {

                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    int curPercent = (int) (total * 100 / fileLength);
                    if (currentPercent != curPercent) {
                        currentPercent = curPercent;
                    }
                    // writing data to file
                    output.write(data, 0, count);
                }
                // flushing output
                output.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
            logMessage(" Exp in download file " + e.getMessage());
            e.printStackTrace();
            // JSONObject.quote escapes the exception text so that the hand-built JSON stays
            // parseable; the surrounding spaces do not matter to a JSON parser.
            resultJsonStr = " {\"error\" : true, \"errorMessage\" : " + JSONObject.quote(e.toString()) + " } ";
        }

        return resultJsonStr;
    }

    /**
     * getRequestType picks the URL. getParams is called inside executeRequest, so it runs as part
     * of the background work. A callback that is neither an Object nor an Array subtype receives
     * no result, only onError or onComplete.
     */
    public interface ApiCallback {

        ApiRequestType getRequestType();

        JSONObject getParams() throws JSONException;

        public void onError(String errorMessage);

        public void onComplete(String result);

    }

    /**
     * Gets the "result" object, or null when the response has no "result" key.
     */
    public interface ObjectApiCallback extends ApiCallback {
        public void onObjectResult(JSONObject jsonObject);
    }

    /**
     * Gets the "result" array, or null when the response has no "result" key.
     */
    public interface ArrayApiCallback extends ApiCallback {
        public void onArrayResult(JSONArray jsonArray);
    }

    /**
     * Multipart counterpart of ApiCallback: the caller builds the whole request body, and no
     * metadata is added to it.
     */
    public interface MultipartCallback {

        ApiRequestType getRequestType();

        RequestBody getRequestBody();

        public void onError(String errorMessage);

        public void onComplete(String result);

    }

    public interface MultipartObjectCallback extends MultipartCallback {
        public void onObjectResult(JSONObject jsonObject);
    }

    public interface MultipartArrayCallback extends MultipartCallback {
        public void onArrayResult(JSONArray jsonArray);
    }


    /**
     * Each task creates its own OkHttpClient.
     */
    public static class MultipartApiTask extends BaseAsyncTask<String, String, String> {

        MultipartCallback callback = null;
        OkHttpClient client = new OkHttpClient();
        /**
         * Holds the in-flight call while executeRequest runs and is set back to null on both the
         * success and the failure paths.
         */
        Call call = null;

        public MultipartApiTask(MultipartCallback callback) {
            this.callback = callback;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... stringParams) {
            return executeRequest(stringParams);
        }

        @Override
        protected void onPostExecute(String result) {
            handleResponse(result);
        }

        /**
         * Success is decided by whether a "success" key is present, not by its value, so
         * {"success": false} still reaches the result callback. If result has the wrong JSON type,
         * or the callback itself throws, the catch reports it through onError.
         */
        protected void handleResponse(String result) {
            if (!isCancelled()) {
                JSONObject resultJsonObj = null;
                JSONArray resultJsonArray = null;
                try {

                    JSONObject dataJsonObj = new JSONObject(result);

                    if (dataJsonObj.has("success")) {

                        if (callback instanceof MultipartObjectCallback) {
                            resultJsonObj = dataJsonObj.has("result") ? dataJsonObj.getJSONObject("result") : null;
                            ((MultipartObjectCallback) callback).onObjectResult(resultJsonObj);

                        } else if (callback instanceof MultipartArrayCallback) {
                            resultJsonArray = dataJsonObj.has("result") ? dataJsonObj.getJSONArray("result") : null;
                            ((MultipartArrayCallback) callback).onArrayResult(resultJsonArray);
                        }
                    } else {
                        callback.onError(dataJsonObj.getString("errorMessage"));
                    }
                } catch (Exception e) {
                    callback.onError(ExceptionManager.getErrorMessage(e));
                    e.printStackTrace();
                }
                // onComplete runs after every branch and gets the raw response string, unless the
                // task was cancelled.
                callback.onComplete(result);
            }
        }

        /**
         * A non-2xx status becomes a synthesized error JSON; a 2xx body is returned as it is.
         * Exceptions become error JSON, with the network text from ExceptionManager where it
         * applies.
         */
        protected String executeRequest(String... stringParams) {

            String jsonStr = null;
            int responseCode = -1;
            try {
                String url = callback.getRequestType().toString();
                RequestBody requestBody = callback.getRequestBody();

                Request request = new Request.Builder()
                        .url(url)
                        .post(requestBody)
                        .build();

                call = client.newCall(request);
                Response response = call.execute();

                if (!response.isSuccessful()) {

                    logMessage("Error in ExecuteMultipartApiRequest (" + callback.getRequestType() + " - " + responseCode + ") " + response);
                    jsonStr = "{ \"error\": true, \"errorMessage\" : " + JSONObject.quote("Unexpected code " + response) + " }";

                } else {
                    // Reads the whole body into memory as one string.
                    jsonStr = response.body().string();
                }
                call = null;
            } catch (Exception e) {
                jsonStr = "{ \"error\": true, \"errorMessage\" : " + JSONObject.quote(ExceptionManager.getErrorMessage(e)) + " }";
                call = null;
            }

            return jsonStr;
        }

        @Override
        protected Executor getExecutor() {
            return ExecutorHolder.parallelExecutor;
        }

    }

    /**
     * Posts form-encoded params and parses the JSON reply; the task holds its connection and the
     * last params it read.
     */
    public static class FormApiTask extends BaseAsyncTask<String, String, String> {

        JSONObject config = null;
        ApiCallback callback = null;
        HttpURLConnection connection = null;
        /**
         * Set false in the constructor; when true, handleResponse skips every callback, onComplete
         * included.
         */
        boolean cancelled = false;

        public FormApiTask(ApiCallback callback) {
            this.callback = callback;
            this.cancelled = false;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {
            return executeRequest(params);
        }

        @Override
        protected void onPostExecute(String result) {
            handleResponse(result);

        }

        /**
         * Same dispatch rules as the multipart task; the only difference is that it checks the
         * cancelled field instead of isCancelled().
         */
        protected void handleResponse(String result) {
            logMessage("onPostExecute  (" + cancelled + ") " + callback.getRequestType() + " ,, \n" + result);
            if (!cancelled) {
                JSONObject resultJsonObj = null;
                JSONArray resultJsonArray = null;
                try {

                    JSONObject dataJsonObj = new JSONObject(result);

                    if (dataJsonObj.has("success")) {

                        if (callback instanceof ObjectApiCallback) {
                            resultJsonObj = dataJsonObj.has("result") ? dataJsonObj.getJSONObject("result") : null;
                            ((ObjectApiCallback) callback).onObjectResult(resultJsonObj);

                        } else if (callback instanceof ArrayApiCallback) {
                            resultJsonArray = dataJsonObj.has("result") ? dataJsonObj.getJSONArray("result") : null;
                            ((ArrayApiCallback) callback).onArrayResult(resultJsonArray);
                        }
                    } else {
                        callback.onError(dataJsonObj.getString("errorMessage"));
                    }
                } catch (Exception e) {
                    callback.onError(ExceptionManager.getErrorMessage(e));
                    e.printStackTrace();
                }
                callback.onComplete(result);
            }
        }

        /**
         * Opens the connection and writes the body before it reads the response code. Every
         * failure, including a non-200 status, is turned into an error JSON string rather than
         * thrown.
         */
        protected String executeRequest(String... stringParams) {

            String jsonStr = null;
            int responseCode = -1;
            try {
                URL url = new URL(callback.getRequestType().toString());
                connection = (HttpURLConnection) url
                        .openConnection();
                // Thirty-second limits for connecting and for each read, given in milliseconds.
                connection.setReadTimeout(30000);
                connection.setConnectTimeout(30000);
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);
                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));

                try {
                    // If getParams throws, the exception is printed and the request still goes
                    // out, without a config entry. Failures while adding metadata are swallowed,
                    // so the request is still sent without the fields that were not added.
                    config = callback.getParams();
                    if (config != null) {

                        try {
                            // These underscore-prefixed fields are written into the very object
                            // that getParams returned, so the caller's object is changed.
                            config.put("_appId", "YOUR_APP_ID");
                            config.put("_appVersionCode", 1013);
                            if(FbbApplication.isDebugBuild()) {
                                config.put("_isRrm", "1");
                            }
                            config.put("_isTGen","1");
                            UserRegistrationManager userRegistrationManager = UserRegistrationManager.getInstance(FbbApplication.getAppContext());
                            if(userRegistrationManager != null) {
                                config.put("_androidSdkInt", userRegistrationManager.getSdkVersion());
                                config.put("_is_good", FbbApplication.hasEnoughMemory);
                                config.put("_is_veryGood", FbbApplication.hasLargeMemory);
                                // The device id is only sent for a registered device; the admin
                                // flags are added only when they are true.
                                if (userRegistrationManager.isUserRegistered()) {
                                    config.put("_deviceUniqueId", userRegistrationManager.getDeviceUniqueId());
                                }
                                if (userRegistrationManager.isTrendingAdmin()) {
                                    config.put("_isTrendingAdmin", true);
                                }
                                if (userRegistrationManager.isTemplateAdmin()) {
                                    config.put("_isTemplateAdmin", true);
                                }
                            }


                        } catch (Exception e) {

                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                JSONObject source = new JSONObject();
                if (config != null) {
                    source.put("config", config);
                }
                // The body is a single form field; for example, params {"a":1} become source=
                // followed by the URL-encoded {"config":{"a":1,"_appId":...}}.
                String postdata = URLEncoder.encode("source", "UTF-8") + "=" + URLEncoder.encode(source.toString(), "UTF-8");
                writer.write(postdata);

                writer.flush();
                writer.close();
                os.close();
                // Asking for the response code is what completes the exchange, so it must come
                // after the writer and stream are closed.
                responseCode = connection.getResponseCode();

                // Only 200 is treated as success. Lines are joined without separators, which is
                // fine for a JSON body.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    String line;
                    BufferedReader br = new BufferedReader(new InputStreamReader(
                            connection.getInputStream()));
                    jsonStr = "";
                    while ((line = br.readLine()) != null) {
                        jsonStr += line;
                    }
                } else {
                    jsonStr = "{ \"error\": true, \"errorMessage\" : " + JSONObject.quote("Error code : " + responseCode) + " }";
                }
            } catch (Exception e) {
                logMessage("Error in ExecuteApiRequest (" + callback.getRequestType() + " - " + responseCode + ") " + e.toString());
                e.printStackTrace();
                jsonStr = "{ \"error\": true, \"errorMessage\" : " + JSONObject.quote(ExceptionManager.getErrorMessage(e)) + " }";
            }

            return jsonStr;
        }

        @Override
        protected Executor getExecutor() {
            return ExecutorHolder.parallelExecutor;
        }

    }

    private static void logMessage(String message) {
        AppUtils.logEvent("FbbApi", message);
    }
}
