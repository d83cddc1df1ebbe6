/*
 * Sets up process-wide services when the main process starts and exposes them through static
 * accessors backed by the single stored instance. onCreate picks the API, H5 and update base
 * addresses from string resources for the compiled-in environment. It then passes them to the HTTP
 * layer, builds the shared OkHttp client with session, signing, logging and a domain-restricted
 * hostname check, and configures the image loader and push service. The static getters read fields
 * of instance, so they work only after onCreate has run in the main process; other processes
 * return early and leave instance null. The current URL is the key under which the current user's
 * session is looked up.
 */
package com.norlemex.android.swiper;

import android.app.Application;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.support.multidex.MultiDex;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import cn.jpush.android.api.JPushInterface;

import com.appmonitor.lifecycle.FragmentLifecycleCallbacks;
import com.norlemex.android.config.DomainConstants;
import com.norlemex.android.http.Http;
import com.norlemex.android.http.HttpRequest;
import com.norlemex.android.http.interceptor.RequestSigningInterceptor;
import com.norlemex.android.http.interceptor.SessionInterceptor;
import com.norlemex.android.http.events.HttpEventLogger;
import com.norlemex.android.http.network.NetworkMonitor;
import com.norlemex.android.http.ssl.PinnedImageDownloader;
import com.norlemex.android.http.ssl.SslCertificates;
import com.norlemex.android.receiver.PushHolder;
import com.norlemex.android.util.AppUtils;
import com.norlemex.android.util.LocationHelper;
import com.norlemex.android.util.LogRedirector;
import com.norlemex.android.util.LogUtil;
import com.norlemex.android.util.ProcessUtils;
import com.norlemex.android.util.SecurityUtils2;
import com.norlemex.android.util.Session2;
import com.norlemex.android.util.SessionManager;
import com.norlemex.android.lifecycle.ActivityLifecycleListener;
import com.norlemex.android.views.LoadingDialog2;
import com.norlemex.device.DevInfo;
import com.norlemex.device2.DeviceManager;
import com.norlemex.device2.DeviceManagerImpl;
import com.norlemex.device2.DeviceStateListenerAdapter;
import com.network.http.client.ConfigUtils;
import com.network.http.client.HttpClientHolder;
import com.network.http.client.cookie.CookieStore;
import com.network.http.client.cookie.store.CookieCache;
import com.network.http.client.log.HttpLoggingInterceptor;
import com.network.http.client.log.LogSink;
import com.network.http.client.ssl.SslUtils.SslHostnameVerifier;
import com.network.http.client.ssl.SslUtils.SslSocketConfig;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.umeng.commonsdk.UMConfigure;

import logging.core.LogDispatcher;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import okhttp3.OkHttpClient;

public class MainApp extends Application implements Thread.UncaughtExceptionHandler {

    // 运行环境
    private static final String ENV_DEVELOP = "Develop";
    private static final String ENV_BRANCH = "Branch";
    private static final String ENV_TRUNK = "Trunk";
    private static final String ENV_PRODUCT = "Product";

    /**
     * Fixed to ENV_PRODUCT, so onCreate takes the product branch: production resource strings, an
     * empty environment label, analytics logging off and encryption on.
     */
    private static final String ENVIRONMENT = ENV_PRODUCT;

    /**
     * Both are read once from resources in onCreate; sessionExpiredTime comes from an integer
     * resource whose name gives the unit as seconds.
     */
    public static String sessionHeaderName;
    public static long sessionExpiredTime;
    private static MainApp instance;
    private String channel; // 软件版本号
    private String userAgent;
    private String environmentLabel;

    private String apiBaseUrl;
    private String h5BindPosUrlBase;
    private String updateUrl;

    private String productName;

    /**
     * Holds the address that the current session is keyed by; being atomic, threads calling
     * setCurrentUrl and getCurrentUser see the latest value without locking.
     */
    private AtomicReference<String> currentUrl = new AtomicReference<>();

    public void setCurrentUrl(String url) {
        currentUrl.set(url);
    }

    private DeviceManager deviceManager;
    /**
     * Plays the bundled swipe sound once a card device connects; it is registered in onCreate and
     * unregistered in onTerminate.
     */
    private DeviceStateListenerAdapter deviceListener = new DeviceStateListenerAdapter() {

        @Override
        public void onConnectDevSuccess(DevInfo devInfo) {
            // An android.resource URI built from the package name and raw resource id lets
            // RingtoneManager play a sound packaged inside the app.
            Uri notification = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.swipe);
            Ringtone r = RingtoneManager.getRingtone(MainApp.this, notification);
            r.play();
        }

        @Override
        public void onClosedBtooth() {
            LogUtil.info("MainApp", "onDevPlugged");
        }
    };

    /**
     * Created while the Application is constructed on the main thread, so the no-argument
     * constructor binds it to the main looper and postToMain runs work there.
     */
    private Handler mainHandler = new Handler();

    @Override
    public void onCreate() {
        super.onCreate();
        // 仅在主进程中初始化
        String currentProcessName = ProcessUtils.getProcessName(this, android.os.Process.myPid());
        // Application.onCreate runs once in every process of the app; comparing the process name
        // with the package name skips all setup outside the main process.
        if (!currentProcessName.equals(getPackageName())) {
            return;
        }

        // Set first so static accessors called during the setup below already see this instance.
        instance = this;
        MultiDex.install(this);

        UMConfigure.init(this, UMConfigure.DEVICE_TYPE_PHONE, null);

        // Non-product builds get a visible prefix, for example "Test-Develop " for ENV_DEVELOP;
        // the product branch clears it to an empty string.
        environmentLabel = "Test-" + ENVIRONMENT + " ";
        switch (ENVIRONMENT) {
            case ENV_PRODUCT: {
                apiBaseUrl = getString(R.string.http_url_base_for_product);
                h5BindPosUrlBase = getString(R.string.h5_bind_pos_url_base_for_product);
                updateUrl = getString(R.string.http_url_update_for_product);
                environmentLabel = "";

                // 禁用友盟分析组件日志
                UMConfigure.setLogEnabled(false);
                // 开启加密模式
                UMConfigure.setEncryptEnabled(true);
                break;
            }
            case ENV_TRUNK:
            case ENV_DEVELOP:
            case ENV_BRANCH: {
                // 开启友盟分析组件日志
                UMConfigure.setLogEnabled(true);
                // 关闭加密模式
                UMConfigure.setEncryptEnabled(false);
                String value;
                // 如果埋设了专用域名，则优先使用，否则使用通用测试域名。
                if (TextUtils.isEmpty("")) {
                    // Resource names are built from the lower-cased environment, e.g. ENV_BRANCH
                    // gives "http_url_base_for_branch", and resolved at runtime; if a name is
                    // missing, getIdentifier returns 0 and getString throws.
                    value = "http_url_base_for_" + ENVIRONMENT.toLowerCase();
                    apiBaseUrl = getString(getResources().getIdentifier(value, "string", getPackageName()));
                } else {
                    apiBaseUrl = "";
                }
                if (TextUtils.isEmpty("")) {
                    value = "h5_bind_pos_url_base_for_" + ENVIRONMENT.toLowerCase();
                    h5BindPosUrlBase = getString(getResources().getIdentifier(value, "string", getPackageName()));
                } else {
                    h5BindPosUrlBase = "";
                }
                if (TextUtils.isEmpty("")) {
                    value = "http_url_update_for_" + ENVIRONMENT.toLowerCase();
                    updateUrl = getString(getResources().getIdentifier(value, "string", getPackageName()));
                } else {
                    updateUrl = "";
                }
                break;
            }
        }
        // Applied after the switch, so every environment's update base gets the same version file
        // path appended.
        updateUrl = updateUrl + "/version/ws2_version.txt";

        // Set before SessionManager.init and initNetwork, so both static values are in place when
        // those run.
        sessionHeaderName = getString(R.string.session_header_name);
        sessionExpiredTime = getResources().getInteger(R.integer.session_expired_time_in_sec);

        SessionManager.init(this);
        // initNetwork passes apiBaseUrl, h5BindPosUrlBase and updateUrl on, so it must follow the
        // switch that sets them.
        initNetwork();

        LogRedirector.install(this);
        channel = AppUtils.getVersionName(this);
        productName = ConfigUtils.getString("product_name", this);
        // Joins platform, product name and version name with dots, e.g. product "swiper" and
        // version "3.2.0" give "android.swiper.3.2.0".
        userAgent = "android." + productName + "." + channel;

        LocationHelper locationHelper = LocationHelper.getInstance(this);
        locationHelper.setCallback(null);

        deviceManager = DeviceManagerImpl.getInstance(this);
        deviceManager.registerListener(deviceListener);

        LoadingDialog2.show(this);
        initImageLoader();
        initPush();

        NetworkMonitor.getInstance().register(this);

        registerActivityLifecycleCallbacks(new ActivityLifecycleListener());
        registerActivityLifecycleCallbacks(FragmentLifecycleCallbacks.getInstance());
        SecurityUtils2.disableHiddenApiWarning();
    }

    /**
     * Registers log handling, hands the three base addresses to HttpRequest and Http, and builds
     * the OkHttp client that HttpClientHolder keeps for shared use, with cookies kept in a
     * CookieStore over a CookieCache.
     */
    private void initNetwork() {
        LogDispatcher.register(new LogDispatcher.DebugHandler());
        HttpRequest.setHosts(apiBaseUrl, h5BindPosUrlBase, updateUrl);
        Http.init(apiBaseUrl, h5BindPosUrlBase, updateUrl, this);
        CookieStore cookieStore = new CookieStore(new CookieCache());
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(new LogSink(),
                HttpLoggingInterceptor.Level.NONE);

        // Both timeouts come from configuration and are applied as milliseconds.
        long connectTimeout = ConfigUtils.getLong("connection_timeout", this);
        long socketTimeout = ConfigUtils.getLong("socket_timeout", this);

        SslSocketConfig sslConfig = SslCertificates.createSocketFactory(this);
        // Application interceptors run in the order they are added, so the session step sees each
        // request before signing does; the logging interceptor sits on the network layer at
        // Level.NONE.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(socketTimeout, TimeUnit.MILLISECONDS)
                .addInterceptor(new SessionInterceptor())
                .addInterceptor(new RequestSigningInterceptor())
                .addNetworkInterceptor(loggingInterceptor)
                .eventListener(new HttpEventLogger())
                .cookieJar(cookieStore)
                .hostnameVerifier(new HostnameVerifier() {
                    // Accepts a host when it ends with any entry of DomainConstants.cookieDomains
                    // and the certificate matches the host; an empty list rejects every host. The
                    // loop does not stop at the first match, which leaves the result unchanged.
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        // 只接受以配置域名结尾的主机
                        boolean locked = false;
                        for (String cookieDomain : DomainConstants.cookieDomains) {
                            if (hostname.endsWith(cookieDomain)) {
                                locked = true;
                            }
                        }
                        return locked && new SslHostnameVerifier().verify(hostname, session);
                    }
                })
                .sslSocketFactory(sslConfig.sslSocketFactory, sslConfig.trustManager)
                .build();
        HttpClientHolder.setClient(okHttpClient);
    }

    private void initPush() {
        JPushInterface.setDebugMode(false);
        JPushInterface.init(this);
    }

    /**
     * Configures the global ImageLoader, which must be initialized before any display call.
     */
    private void initImageLoader() {
        File cacheDir = StorageUtils.getOwnCacheDirectory(this, "acme/imageloader");
        DiskCache diskCache;
        try {
            // The disk cache holds up to 200 MB (200L * 1024 * 1024 = 209715200 bytes) and 200
            // files with MD5-named entries; if opening it throws, diskCache stays null and null is
            // passed to the builder.
            diskCache = new LruDiskCache(cacheDir, null, new Md5FileNameGenerator(), 200L * 1024 * 1024, 200);
        } catch (IOException e) {
            diskCache = null;
        }
        // Empty URIs and failed loads both show the default ad image; images are cached in memory
        // and on disk, with EXIF orientation applied.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.main_home_ad_default)
                .showImageOnFail(R.drawable.main_home_ad_default)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
        // Decoded images for the memory cache are bounded to 480x800, three threads load them, and
        // the LIFO queue serves the most recent request first.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .memoryCacheExtraOptions(480, 800)
                .threadPoolSize(3)
                .memoryCache(new LruMemoryCache(40 * 1024 * 1024))// 40M的缓存
                .memoryCacheSize(50 * 1024 * 1024)// 50M
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .diskCacheSize(200 * 1024 * 1024) // 200M
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .diskCacheFileCount(200)
                .diskCache(diskCache)
                .defaultDisplayImageOptions(options)
                .imageDownloader(new PinnedImageDownloader(this))
                .build();
        ImageLoader.getInstance().init(config);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        logMessage("ready to shut down ConnectionManager due to low Memory");
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        instance = null;
        deviceManager.unregisterListener(deviceListener);
        PushHolder.clearPushBean();
    }

    public void postToMain(Runnable runnable) {
        mainHandler.post(runnable);
    }

    /**
     * Looks up the session stored under the current URL; until setCurrentUrl is called, the key is
     * null.
     */
    public Session2 getCurrentUser() {
        return SessionManager.getSession(currentUrl.get());
    }

    public String getCurrentUrl() {
        return currentUrl.get();
    }

    /**
     * Returns the current URL itself, which is the key used for session lookup.
     */
    public String getSessionId() {
        return getCurrentUrl();
    }

    public Session2 getSession() {
        return getCurrentUser();
    }

    public Session2 getLoginSession() {
        return getCurrentUser();
    }

    /**
     * Reports the user agent string, which already ends with the version name.
     */
    public static String getAppVersion() {
        return getUserAgent();
    }

    private static void logMessage(String string) {
        LogUtil.debug("MainApp", string);
    }

    /**
     * Static accessors dereference instance, so a call before onCreate, in a secondary process or
     * after onTerminate throws NullPointerException.
     */
    public static String getChannel() {
        return instance.channel;
    }

    public static String getUserAgent() {
        return instance.userAgent;
    }

    public static String getEnvironmentLabel() {
        return instance.environmentLabel;
    }

    public static DisplayMetrics getDisplayMetrics() {
        return instance.getResources().getDisplayMetrics();
    }

    public static DeviceManager getDeviceManager() {
        return instance.deviceManager;
    }

    public static MainApp getInstance() {
        return instance;
    }

    /**
     * Logs the thread name and stack trace, then kills its own process so nothing keeps running
     * after the unhandled error.
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        LogUtil.error("MainApp", "Thread:" + thread.getName());
        ex.printStackTrace();

        // 结束进程
        int pid = android.os.Process.myPid();
        android.os.Process.killProcess(pid);
    }
}
