/*
 * Builds backend URLs and sends HTTP requests to a JSON backend, handing each outcome to an
 * IResponseParser callback. Each public load/send/update/save/cancel/search method builds an
 * Apache request with an Accept header or a JSON body, plus an optional Basic Authorization header
 * and signed client headers from setHeaderCryptData, then passes it to sendRequest. sendRequest
 * runs the request on the calling thread and blocks until it finishes. It checks connectivity,
 * parses 200/201 bodies, retries other statuses after a pause, and on 401 re-authorizes on the
 * main thread and then resends. All calls share static state: the UI handler set by init and
 * close, and the app version and UUID set by setParams, which signed requests read.
 */
package com.belnonex.android.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.belnonex.android.Config;
import com.belnonex.android.MainActivity;
import com.belnonex.android.R;
import com.belnonex.android.managers.Authorizer;
import com.belnonex.android.managers.Logger;
import com.belnonex.android.managers.UserLocation;
import com.belnonex.android.push.GcmRegistrator;
import com.belnonex.android.utils.CryptUtils;
import com.belnonex.android.utils.DateUtils;
import com.belnonex.android.utils.ParserUtils;
import com.crashlytics.android.Crashlytics;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

import it.sauronsoftware.base64.Base64;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class Connect {

    /**
     * Both codes are negative, so parser.error can never confuse them with the HTTP status codes
     * it receives from the retry branch of sendRequest.
     */
    public static final int ERROR_UNKNOWN = -1;
    public static final int ERROR_OFFLINE = -2;

    /**
     * Pause in milliseconds before each retry. With TRY_COUNT at 3, a request that keeps failing
     * waits twice, about 4 seconds plus the time of the three attempts.
     */
    static private final int DELAY_BETWEEN_REQUESTS = 2000;

    /**
     * Used only to post the 401 toast. When it is null the toast is skipped, but logout and
     * re-authorization still run.
     */
    static private Handler mUIHandler = null;

    /**
     * Filled by setParams and read by setHeaderCryptData. If setParams was never called,
     * concatenation turns these nulls into the text "null" inside the control hash.
     */
    static private String mAppVersion = null;
    static private String mUUID = null;

    static private final String CON_TYPE_APP_JSON = "application/json";

    static private final String CORE_PREFIX = "core.";
    static private final String BEAUTY_PREFIX = "beauty.";
    static private final String CARWASH_PREFIX = "carwash.";
    static private final String RESTAURANT_PREFIX = "restaurant.";
    static private final String SAUNA_PREFIX = "sauna.";
    static private final String SERVICE_STATION_PREFIX = "servicestation.";
    static private final String STORE_PREFIX = "store.";

    // Settings that default to the real backend; runs here point them at the stand-in in stubs/.
    static private final String BASE_URL = System.getProperty("backend.host", "backend.example");
    static private final String URL_PREFIX = System.getProperty("backend.scheme", "https://");

    /**
     * Host for every endpoint that is not tied to a business type, e.g. AUTH_URL becomes scheme +
     * "core." + host + "/auth".
     */
    static private final String TYPICAL_URL = URL_PREFIX + CORE_PREFIX + BASE_URL;

    static private final String AUTH_URL = TYPICAL_URL + "/auth";
    static private final String GCM_TOKEN_URL = TYPICAL_URL + "/device_token";
    static private final String CUSTOMER_URL = TYPICAL_URL + "/customer";
    static private final String GROUP_URL = TYPICAL_URL + "/groups/3";

    static private final String BUSINESS_LIST_URL = TYPICAL_URL + "/business_list";
    static private final String ORDER_LIST_URL = TYPICAL_URL + "/orders_list";
    static private final String SEARCH_URL = TYPICAL_URL + "/search/business";

    static private final String HEADER_ACCEPT = "Accept";
    static private final String HEADER_CONTROL_HASH = "control-hash";
    static private final String HEADER_APP_VERSION = "app-version";
    static private final String HEADER_CLIENT_TYPE = "client-type";
    static private final String HEADER_CLIENT_TYPE_VALUE = "android";
    static private final String HEADER_UUID = "uuid";
    static private final String HEADER_SECRET_TOKEN = "secret-token";
    static private final String HEADER_AUTHORIZATION = "Authorization";

    /**
     * Total attempts, counting the first one; sendRequest counts down from this value on each
     * retry.
     */
    static private final int TRY_COUNT = 3;
    /**
     * Connect timeout in milliseconds, set on fresh BasicHttpParams for every attempt in
     * sendRequest.
     */
    static private final int CONNECTION_TIMEOUT = 15000;

    /**
     * Stores the handler used to show the 401 toast on the UI thread; close clears it again.
     */
    static public void init(Handler uiHandler) {
        mUIHandler = uiHandler;
    }

    static public void close() {
        mUIHandler = null;
    }

    /**
     * Call this before any request that goes through setHeaderCryptData, because both values are
     * sent as headers and are hashed into control-hash.
     */
    static public void setParams(String appVersion, String UUID) {
        mAppVersion = appVersion;
        mUUID = UUID;
    }

    /**
     * Returns true when the active network is connected or connecting. Any exception, such as a
     * null MainActivity.context, is logged and yields false, so sendRequest then reports
     * ERROR_OFFLINE.
     */
    static public boolean isOnline() {
        boolean result = false;
        try {
            Context context = MainActivity.context;
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            Logger.trace("Connect.isOnline", netInfo != null && netInfo.isConnectedOrConnecting());
            result = netInfo != null && netInfo.isConnectedOrConnecting();
        } catch (Exception e) {
            Logger.traceException("Connect", "isOnline", e);
        }

        return result;
    }

    /**
     * tryCount is the number of attempts left, counting this one. Trace for a server that keeps
     * answering 500: 3 gives 500, wait, 2 gives 500, wait, 1 gives 500, count becomes 0,
     * parser.error(500). A null parser means every outcome is dropped.
     */
    static private void sendRequest(final HttpRequestBase request, final IResponseParser parser, final int tryCount) {
        if (!isOnline()) {
            if (parser != null) {
                parser.error(ERROR_OFFLINE);
            }
            return;
        }

        // A new client and new params are created for every attempt, retries included, so the
        // timeout applies to each attempt.
        final HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTION_TIMEOUT);
        final Context context = MainActivity.context;
        final HttpClient client = new HttpClient(context);
        client.setParams(httpParameters);

        try {
            // The URL is taken before execution and passed to parser.parse, so one parser can tell
            // which request is answering.
            final String url = request.getURI().toString();
            Logger.trace("Connect.sendRequest() url =", url);

            HttpResponse httpResponse = client.execute(request);

            final int code = httpResponse.getStatusLine().getStatusCode();
            final HttpEntity resEntity = httpResponse.getEntity();
            // The whole body is read as a string before the status switch, so error bodies are
            // logged too.
            final String response = EntityUtils.toString(resEntity);
            Logger.trace("Connect.sendRequest() code =", code);
            Logger.trace("Connect.sendRequest() response string =", response);
            // Every response body is also added to the crash-reporting log.
            Crashlytics.log(response);

            switch (code) {
                // Both 200 and 201 count as success. ParserUtils.fixResponseString adjusts the
                // body before the parser sees it.
                case HttpStatus.SC_OK:
                case HttpStatus.SC_CREATED:
                    if(parser != null) {
                        parser.parse(ParserUtils.fixResponseString(response), url);
                    }

                    break;
                // A 401 does not use the retry countdown. It shows a toast and then logs out and
                // re-authorizes on the main looper.
                case HttpStatus.SC_UNAUTHORIZED:
                    if (mUIHandler != null) {
                        mUIHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                Toast.makeText(
                                        context,
                                        context.getString(R.string.notification_error_401),
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                    // Authorization shows dialogs, so it starts on the main thread, not on this
                    // request's thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // Logout runs before authorization, so the authorization flow always
                            // starts from a logged-out state.
                            Authorizer.logout(context);
                            Authorizer.authorization(context,
                                    new Authorizer.OnAuthListener() {

                                        @Override
                                        public void onError(int errorCode) {
                                            // Authorization failures reach the original request's
                                            // parser, carrying the authorizer's error code instead
                                            // of 401.
                                            if (parser != null) {
                                                parser.error(errorCode);
                                            }
                                        }

                                        // On cancel the parser gets neither parse nor error, so a
                                        // caller waiting for a callback never receives one.
                                        @Override
                                        public void onCancel() {
                                        }

                                        @Override
                                        public void onComplete() {
                                            // Resends the same request object with the credentials just
                                            // stored, on a thread of its own and with the full number of
                                            // attempts, then re-registers the push token.
                                            if (request.containsHeader(HEADER_AUTHORIZATION)) {
                                                // Credentials come from the SK_PHONE and SK_PIN
                                                // preferences. Missing keys become empty strings, so
                                                // the encoded value is then just ":".
                                                SharedPreferences sp = context.getSharedPreferences(Config.APP_PATH, Context.MODE_PRIVATE);
                                                String data = sp.getString(Config.SK_PHONE, "") + ":" + sp.getString(Config.SK_PIN, "");
                                                request.setHeader(HEADER_AUTHORIZATION, "Basic " + Base64.encode(data, HTTP.UTF_8));
                                            }
                                            Thread thread = new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    sendRequest(request, parser);
                                                }
                                            });
                                            // As a daemon, the resend thread does not keep the
                                            // process alive on shutdown.
                                            thread.setDaemon(true);
                                            thread.start();
                                            // The token is sent right after the resend thread
                                            // starts, not after it finishes, so the two requests
                                            // run at the same time.
                                            GcmRegistrator.sendGcmToken(context);
                                        }
                                    }, 0);
                        }
                    });
                    break;
                default:
                    // Attempts left after this one; reaching 0 ends the retries.
                    final int count = tryCount - 1;
                    if(count == 0){
                        if (parser != null) {
                            parser.error(code);
                        }
                    } else {
                        // A private lock object serves only to pause the current thread for
                        // DELAY_BETWEEN_REQUESTS ms. Nothing else can reach it to notify, so the
                        // wait ends by timeout.
                        Object o = new Object();
                        synchronized (o) {
                            o.wait(DELAY_BETWEEN_REQUESTS);
                        }
                        // The retry reuses the same request object with the same headers.
                        // StringEntity can be resent, so POST, PUT and PATCH bodies go out again
                        // unchanged.
                        sendRequest(request, parser, count);
                    }
                    break;
            }
        } catch (Exception e) {
            // Exceptions from the network, the timeout, the interrupted wait or parser.parse
            // itself all end here. A failure inside parse therefore produces an
            // error(ERROR_UNKNOWN) after parse was already called.
            Logger.traceException("Connect", "sendRequest()", e);
            if (parser != null) {
                parser.error(ERROR_UNKNOWN);
            }
        }
    }

    /**
     * Entry point for the public methods, which start with the full TRY_COUNT attempts.
     */
    static private void sendRequest(final HttpRequestBase request, final IResponseParser parser) {
        sendRequest(request, parser, TRY_COUNT);
    }

    /**
     * Adds headers identifying the client. control-hash is the SHA1 of version + "android" + UUID
     * + two string resources. secret-token is three string resources joined together. Needs
     * setParams to have been called first.
     */
    static private void setHeaderCryptData(HttpRequestBase request) {
        Context context = MainActivity.context;
        Resources resources = context.getResources();

        // addHeader appends rather than replaces, so calling this twice on the same request would
        // send every header twice.
        request.addHeader(HEADER_APP_VERSION, mAppVersion);

        request.addHeader(HEADER_CLIENT_TYPE, HEADER_CLIENT_TYPE_VALUE);
        request.addHeader(HEADER_UUID, mUUID);

        // The digest covers this exact order of parts; reordering them or changing any one changes
        // control-hash.
        String controlHash = mAppVersion + HEADER_CLIENT_TYPE_VALUE + mUUID +
            resources.getString(R.string.ss_1) + resources.getString(R.string.ss_2);
        controlHash = CryptUtils.SHA1(controlHash);
        request.addHeader(HEADER_CONTROL_HASH, controlHash);

        String secretToken = resources.getString(R.string.st_1) + resources.getString(R.string.st_2) +
                resources.getString(R.string.st_3);
        request.addHeader(HEADER_SECRET_TOKEN, secretToken);
    }

    /**
     * Maps a business type to its subdomain, and both restaurant types share one host. An unknown
     * type throws, and the public load methods catch that and only log it, so the parser gets no
     * callback.
     */
    static private String getBaseBusinessURL(int type) {
        String prefix = null;

        switch (type) {
            case Config.BUSINESS_TYPE_BEAUTY:
                prefix = BEAUTY_PREFIX;
                break;
            case Config.BUSINESS_TYPE_CARWASH:
                prefix = CARWASH_PREFIX;
                break;
            case Config.BUSINESS_TYPE_SAUNA:
                prefix = SAUNA_PREFIX;
                break;
            case Config.BUSINESS_TYPE_RESTAURANT:
            case Config.BUSINESS_TYPE_RESTAURANT_DELIVERY:
                prefix = RESTAURANT_PREFIX;
                break;
            case Config.BUSINESS_TYPE_SERVICE_STATION:
                prefix = SERVICE_STATION_PREFIX;
                break;
            case Config.BUSINESS_TYPE_STORE:
                prefix = STORE_PREFIX;
                break;
            default:
                throw new RuntimeException("Unknown type of business value =" + type);

        }

        return URL_PREFIX + prefix + BASE_URL;
    }

    /**
     * Reads UserLocation.getCity() on every call, so a change of city takes effect on the next
     * URL; it needs a current city to be set.
     */
    static public String getBusinessListUrl(int type) {
        StringBuilder sb = new StringBuilder();
        sb.append(getBaseBusinessURL(type));
        sb.append("/city/").append(UserLocation.getCity().id).append("/business_list");

        return sb.toString();
    }

    /**
     * Uses the core host, not a business host. Only the absolute value of type is used, so -4 and
     * 4 both give ".../instant/4".
     */
    static public String getFServiceListUrl(int type) {
        StringBuilder sb = new StringBuilder();
        sb.append(TYPICAL_URL).append("/city/").append(UserLocation.getCity().id);
        sb.append("/instant/").append(Math.abs(type));

        return sb.toString();
    }

    static public String getBusinessUrl(int type, long id) {
        StringBuilder sb = new StringBuilder();
        sb.append(getBaseBusinessURL(type));
        sb.append("/business/").append(id);

        return sb.toString();
    }

    static public String getBusinessNewsUrl(int type, long id) {
        StringBuilder sb = new StringBuilder();
        sb.append(getBaseBusinessURL(type));
        sb.append("/business/").append(id).append("/news");

        return sb.toString();
    }

    /**
     * getYear counts from 1900 and getMonth counts from 0, so the DateUtils correctors are added
     * to them. getDate is already the 1-based day of the month. All fields are read in the default
     * time zone.
     */
    static private String getScheduleUrl(Date date, long businessId, int type, long serviceId) {
        StringBuilder sb = new StringBuilder();
        sb.append(getBaseBusinessURL(type));
        sb.append("/times?businessId=").append(businessId).append("&serviceId=").append(serviceId);
        sb.append("&year=").append(date.getYear() + DateUtils.DATE_YEAR_CORRECTOR).append("&month=").append(date.getMonth() + DateUtils.DATE_MONTH_CORRECTOR);
        sb.append("&day=").append(date.getDate());

        return sb.toString();
    }

    static public String getOrderListUrl() {
        return ORDER_LIST_URL;
    }

    static private String getOrderUrl(int businessType) {
        return getBaseBusinessURL(businessType) + "/orders";
    }

    /**
     * e.g. order 42 gives ".../orders/42", which cancelOrder targets with DELETE.
     */
    static private String getOrderCancellationUrl(int type, long orderId) {
        return getOrderUrl(type) + "/" + orderId;
    }

    static public String getCountryListURL() {
        return TYPICAL_URL + "/search/geo/country_list";
    }

    /**
     * Doubles are appended in Java's default text form, e.g. lat=53.9&lon=27.56. Values below
     * 0.001 in magnitude appear in exponent form, such as 1.0E-4.
     */
    static private String getSearchCityUrl(double latitude, double longitude) {
        StringBuilder sb = new StringBuilder();
        sb.append(TYPICAL_URL).append("/search/geo/city");
        sb.append("?lat=").append(latitude).append("&lon=").append(longitude);

        return sb.toString();
    }

    static public String getPhotoListUrl(long businessId) {
        StringBuilder sb = new StringBuilder();
        sb.append(TYPICAL_URL).append("/business/").append(businessId).append("/pictures");

        return sb.toString();
    }

    static public String getSpecialsUrl() {
        StringBuilder sb = new StringBuilder();
        sb.append(TYPICAL_URL).append("/city/").append(UserLocation.getCity().id).append("/specials");

        return sb.toString();
    }

    /**
     * GET form: the list comes from the business-type host for the current city, with no signed
     * headers.
     */
    static public void loadBusinessList(final IResponseParser parser, int type) {
        try {
            URI url = new URI(getBusinessListUrl(type));

            HttpGet request = new HttpGet();
            request.setURI(url);
            request.addHeader(HEADER_ACCEPT, CON_TYPE_APP_JSON);
            sendRequest(request, parser);
        } catch (Exception e) {
            Logger.traceException("Connect", "loadBusinessList()", e);
        }
    }

    /**
     * POST form: the JSON array goes as the body to the core business_list endpoint instead of a
     * type-specific host.
     */
    static public void loadBusinessList(final IResponseParser parser, JsonArray params) {
        try {
            URI url = new URI(BUSINESS_LIST_URL);
            StringEntity entity = new StringEntity(params.toString(), HTTP.UTF_8);
            entity.setContentType(CON_TYPE_APP_JSON);

            HttpPost request = new HttpPost();
            request.setURI(url);
            request.setEntity(entity);
            request.addHeader(HEADER_ACCEPT, CON_TYPE_APP_JSON);
            sendRequest(request, parser);
        } catch (Exception e) {
            Logger.traceException("Connect", "loadBusinessList()", e);
        }
    }

    static public void loadBusiness(final IResponseParser parser, int type, long id) {
        try {
            URI url = new URI(getBusinessUrl(type, id));

            HttpGet request = new HttpGet();
            request.setURI(url);
            request.addHeader(HEADER_ACCEPT, CON_TYPE_APP_JSON);
            sendRequest(request, parser);
        } catch (Exception e) {
            Logger.traceException("Connect", "loadBusiness()", e);
        }
    }

    static public void loadBusinessNews(final IResponseParser parser, int type, long id) {
        try {
            URI url = new URI(getBusinessNewsUrl(type, id));

            HttpGet request = new HttpGet();
            request.setURI(url);
            request.addHeader(HEADER_ACCEPT, CON_TYPE_APP_JSON);
            sendRequest(request, parser);
        } catch (Exception e) {
            Logger.traceException("Connect", "loadBusinessNews()", e);
        }
    }

    /**
     * First login step: POSTs {"phone": ...} to /auth with signed headers and no Authorization
     * header.
     */
    static public void sendPhone(final IResponseParser parser, String phone) {
        try {
            JsonObject jsonObject = new JsonObject();
            jsonObject.add("phone", phone);

            StringEntity entity = new StringEntity(jsonObject.toString(), HTTP.UTF_8);
            entity.setContentType(CON_TYPE_APP_JSON);

            HttpPost request = new HttpPost(new URI(AUTH_URL));
            request.setEntity(entity);
            setHeaderCryptData(request);
            sendRequest(request, parser);
        } catch (Exception e) {
            Logger.traceException("Connect", "sendPhone()", e);
        }
    }

    /**
     * Same body and headers as sendPhone, but sent with PUT to the same URL.
     */
    static public void updatePhone(final IResponseParser parser, String phone) {
        try {
            JsonObject jsonObject = new JsonObject();
            jsonObject.add("phone", phone);

            StringEntity entity = new StringEntity(jsonObject.toString(), HTTP.UTF_8);
            entity.setContentType(CON_TYPE_APP_JSON);

            HttpPut request = new HttpPut(new URI(AUTH_URL));
            request.setEntity(entity);
            setHeaderCryptData(request);
            sendRequest(request, parser);
        } catch (Exception e) {
            Logger.traceException("Connect", "updatePhone()", e);
        }
    }

    /**
     * The body is an empty JSON object, and the credentials travel only in the Basic header. For
     * example, phone "123" and PIN "0000" give Base64 of "123:0000" in UTF-8.
     */
    static public void sendPIN(final IResponseParser parser, String phone, String PIN) {
        try {
            StringEntity entity = new StringEntity("{}", HTTP.UTF_8);
            entity.setContentType(CON_TYPE_APP_JSON);
            HttpPatch request = new HttpPatch(new URI(AUTH_URL));

            String data = phone + ":" + PIN;
            data = Base64.encode(data, HTTP.UTF_8);
            request.addHeader(HEADER_AUTHORIZATION, "Basic " + data);
            request.setEntity(entity);
            setHeaderCryptData(request);
            sendRequest(request, parser);
        } catch (Exception e) {
            Logger.traceException("Connect", "sendPIN()", e);
        }
    }

    /**
     * PATCHes name and email to /customer; phone and PIN serve only to build the Basic header.
     */
    static public void saveCustomer(final IResponseParser parser, String name, String email,
                                    String phone, String PIN) {
        try {
            JsonObject jsonObject = new JsonObject();
            jsonObject.add("name", name);
            jsonObject.add("email", email);

            StringEntity entity = new StringEntity(jsonObject.toString(), HTTP.UTF_8);
            entity.setContentType(CON_TYPE_APP_JSON);
            HttpPatch request = new HttpPatch(new URI(CUSTOMER_URL));

            String data = phone + ":" + PIN;
            data = Base64.encode(data, HTTP.UTF_8);
            request.addHeader(HEADER_AUTHORIZATION, "Basic " + data);
            request.setEntity(entity);
            setHeaderCryptData(request);
            sendRequest(request, parser);
        } catch (Exception e) {
            Logger.traceException("Connect", "saveCustomer()", e);
        }
    }

    /**
     * A GET with no signed headers. The query carries the business, the service and the date split
     * into year, month and day by getScheduleUrl.
     */
    static public void loadSchedule(final IResponseParser parser, Date date, long businessId,
                                    int type, long serviceId) {
        try {
            URI url = new URI(getScheduleUrl(date, businessId, type,  serviceId));

            HttpGet request = new HttpGet();
            request.setURI(url);
            request.addHeader(HEADER_ACCEPT, CON_TYPE_APP_JSON);
            sendRequest(request, parser);
        } catch (Exception e) {
            Logger.traceException("Connect", "loadSchedule()", e);
        }
    }

    /**
     * dataString is sent as the JSON body exactly as given, and it is also written to the trace
     * log.
     */
    static public void sendOrder(IResponseParser parser, String dataString, int type, String login, String PIN) {
        try {
            URI uri = new URI(getOrderUrl(type));
            Logger.trace("Connect.sendOrder() body = ", dataString);

            StringEntity entity = new StringEntity(dataString, HTTP.UTF_8);
            entity.setContentType(CON_TYPE_APP_JSON);
            HttpPost request = new HttpPost(uri);
            String data = login + ":" + PIN;
            data = Base64.encode(data, HTTP.UTF_8);
            request.addHeader(HEADER_AUTHORIZATION, "Basic " + data);
            request.setEntity(entity);
            setHeaderCryptData(request);
            sendRequest(request, parser);
        } catch (Exception e) {
            Logger.traceException("Connect", "sendOrder()", e);
        }
    }

    /**
     * Because this request carries an Authorization header, a 401 reply makes sendRequest rewrite
     * it with the stored phone and PIN before resending.
     */
    static public void loadOrderList(IResponseParser parser, String login, String PIN) {
        try {
            URI url = new URI(getOrderListUrl());

            HttpGet request = new HttpGet();
            request.setURI(url);
            request.addHeader(HEADER_ACCEPT, CON_TYPE_APP_JSON);
            String data = login + ":" + PIN;
            data = Base64.encode(data, HTTP.UTF_8);
            request.addHeader(HEADER_AUTHORIZATION, "Basic " + data);
            setHeaderCryptData(request);
            sendRequest(request, parser);
        } catch (Exception e) {
            Logger.traceException("Connect", "loadOrderList()", e);
        }
    }

    /**
     * type may be negative, and only its absolute value reaches the URL.
     */
    static public void loadFServiceList(IResponseParser parser, int type) {
        try {
            URI url = new URI(getFServiceListUrl(type));

            HttpGet request = new HttpGet();
            request.setURI(url);
            request.addHeader(HEADER_ACCEPT, CON_TYPE_APP_JSON);
            sendRequest(request, parser);
        } catch (Exception e) {
            Logger.traceException("Connect", "loadFServiceList()", e);
        }
    }

    /**
     * Does not use sendRequest: there is no online check, no retry and no signed headers. On
     * success decodeStream's result goes to parse, which can be null if the data is not an image.
     * Exceptions are only logged, and parser.error is never called.
     */
    static public void loadImage(IResponseParser parser, String src) {
        try {
            Logger.trace("Connect.loadImage() url =", src);
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            try {
                Bitmap bitmap = BitmapFactory.decodeStream(input);

                parser.parse(bitmap, src);
            } finally {
                // The finally block closes the stream and disconnects even when decoding or parse
                // throws.
                input.close();
                connection.disconnect();
            }
        } catch (Exception e) {
            Logger.traceException("Connect", "loadImage()", e);
        }
    }

    /**
     * DELETE on the order's URL with Basic credentials; a 401 follows the same re-authorization
     * path as the other authorized requests.
     */
    static public void cancelOrder(IResponseParser parser, int type, long orderId, String login, String PIN) {
        try {
            URI url = new URI(getOrderCancellationUrl(type, orderId));

            HttpDelete request = new HttpDelete();
            request.setURI(url);
            request.addHeader(HEADER_ACCEPT, CON_TYPE_APP_JSON);
            String data = login + ":" + PIN;
            data = Base64.encode(data, HTTP.UTF_8);
            request.addHeader(HEADER_AUTHORIZATION, "Basic " + data);
            setHeaderCryptData(request);
            sendRequest(request, parser);
        } catch (Exception e) {
            Logger.traceException("Connect", "cancelOrder()", e);
        }
    }

    /**
     * Signed headers but no Authorization, so this works before the user has logged in.
     */
    static public void loadCountryList(IResponseParser parser) {
        try {
            URI url = new URI(getCountryListURL());

            HttpGet request = new HttpGet();
            request.setURI(url);
            request.addHeader(HEADER_ACCEPT, CON_TYPE_APP_JSON);
            setHeaderCryptData(request);
            sendRequest(request, parser);
        } catch (Exception e) {
            Logger.traceException("Connect", "loadCountryList()", e);
        }
    }

    /**
     * Signed GET with the coordinates in the query string built by getSearchCityUrl.
     */
    static public void searchCity(IResponseParser parser, double latitude, double longitude) {
        try {
            URI url = new URI(getSearchCityUrl(latitude, longitude));

            HttpGet request = new HttpGet();
            request.setURI(url);
            request.addHeader(HEADER_ACCEPT, CON_TYPE_APP_JSON);
            setHeaderCryptData(request);
            sendRequest(request, parser);
        } catch (Exception e) {
            Logger.traceException("Connect", "searchCity()", e);
        }
    }

    /**
     * Photos come from the core host, whatever the business type.
     */
    static public void loadPhotoList(IResponseParser parser, long id) {
        try {
            URI url = new URI(getPhotoListUrl(id));

            HttpGet request = new HttpGet();
            request.setURI(url);
            request.addHeader(HEADER_ACCEPT, CON_TYPE_APP_JSON);
            sendRequest(request, parser);
        } catch (Exception e) {
            Logger.traceException("Connect", "loadPhotoList()", e);
        }
    }

    /**
     * The whole params object is logged before sending, so everything it contains appears in the
     * trace log.
     */
    static public void sendGcmToken(IResponseParser parser, JsonObject params) {
        try {
            StringEntity entity = new StringEntity(params.toString(), HTTP.UTF_8);
            entity.setContentType(CON_TYPE_APP_JSON);

            Logger.trace("Connect.sendGcmToken() params =", params.toString());

            HttpPost request = new HttpPost(new URI(GCM_TOKEN_URL));
            request.setEntity(entity);
            setHeaderCryptData(request);
            sendRequest(request, parser);
        } catch (Exception e) {
            Logger.traceException("Connect", "sendGcmToken()", e);
        }
    }

    /**
     * Same endpoint, body handling and headers as sendOrder, but type comes before dataString in
     * the argument list.
     */
    static public void sendDelivery(IResponseParser parser, int type,  String dataString, String login, String PIN) {
        try {
            URI uri = new URI(getOrderUrl(type));
            Logger.trace("Connect.sendDelivery() body = ", dataString);

            StringEntity entity = new StringEntity(dataString, HTTP.UTF_8);
            entity.setContentType(CON_TYPE_APP_JSON);
            HttpPost request = new HttpPost(uri);
            String data = login + ":" + PIN;
            data = Base64.encode(data, HTTP.UTF_8);
            request.addHeader(HEADER_AUTHORIZATION, "Basic " + data);
            request.setEntity(entity);
            setHeaderCryptData(request);
            sendRequest(request, parser);
        } catch (Exception e) {
            Logger.traceException("Connect", "sendDelivery()", e);
        }
    }

    /**
     * Unsigned GET for the current city, so it needs a city to be set, as getSpecialsUrl does.
     */
    static public void loadSpecials(IResponseParser parser) {
        try {
            URI url = new URI(getSpecialsUrl());

            HttpGet request = new HttpGet();
            request.setURI(url);
            request.addHeader(HEADER_ACCEPT, CON_TYPE_APP_JSON);
            sendRequest(request, parser);
        } catch (Exception e) {
            Logger.traceException("Connect", "loadSpecials()", e);
        }
    }

    /**
     * Signed POST of the search params to the core search endpoint.
     */
    static public void sendSearch(IResponseParser parser, JsonObject params) {
        try {
            StringEntity entity = new StringEntity(params.toString(), HTTP.UTF_8);
            entity.setContentType(CON_TYPE_APP_JSON);

            HttpPost request = new HttpPost(new URI(SEARCH_URL));
            request.setEntity(entity);
            setHeaderCryptData(request);
            sendRequest(request, parser);
        } catch (Exception e) {
            Logger.traceException("Connect", "sendSearch()", e);
        }
    }

    static public String getGroupUrl() {
        return GROUP_URL;
    }

    /**
     * Sets neither Accept nor signed headers. Exceptions are printed to standard error instead of
     * going through Logger.
     */
    static public void loadGroup(IResponseParser parser) {
        try {
            URI url = new URI(getGroupUrl());

            HttpGet request = new HttpGet();
            request.setURI(url);
            sendRequest(request, parser);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
