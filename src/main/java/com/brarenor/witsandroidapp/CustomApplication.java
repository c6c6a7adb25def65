/*
 * Sets up app-wide services once, when the process creates the Application, before any activity
 * runs. It forces day mode and starts ads, the Facebook SDK, a default Realm configuration, Flurry
 * analytics and a ViewPump font interceptor. It then sizes the Universal Image Loader singleton
 * from the screen and loads the stored user id into a static field. Later, onLowMemory reaches
 * back into that same image loader to empty its memory cache.
 */
package com.brarenor.witsandroidapp;

import android.app.Application;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatDelegate;

import com.facebook.FacebookSdk;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.brarenor.witsandroidapp.utils.StorageUtils;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.L;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.realm.Realm;
import io.realm.RealmConfiguration;

public class CustomApplication extends Application {

    public static Context currentActivityContext;
    /**
     * Assigned only at the end of onCreate in this class from the "id" preference, so it holds the
     * value stored when the process started, or an empty string if none was saved.
     */
    public static String USER_ID;

    @Override
    public void onCreate() {
        super.onCreate();
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        FacebookSdk.sdkInitialize(getApplicationContext());

        //Configure Realm
        Realm.init(this);
        // Realm.init must run before this builder is used. When the stored schema differs from the
        // models, deleteRealmIfMigrationNeeded deletes and recreates the file, so local Realm data
        // is lost instead of a migration error being thrown.
        RealmConfiguration config = new RealmConfiguration
                .Builder()
                .name(Realm.DEFAULT_REALM_NAME)
                .schemaVersion(1)
                .deleteRealmIfMigrationNeeded()
                .build();
        Realm.setDefaultConfiguration(config);

        // Analytics start here with logging on, before the screens that call FlurryAgent.logEvent
        // can run.
        new FlurryAgent.Builder()
                .withLogEnabled(true)
                .build(this, "YOUR_FLURRY_API_KEY");
        // Takes effect only in activities that wrap their base context with ViewPumpContextWrapper
        // in attachBaseContext; their inflated text gets the default font, or the one named by the
        // fontPath attribute.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("fonts/ArchivoNarrow-Regular.otf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());


        int width = 0;
        int height = 0;
        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        // HONEYCOMB_MR2 is API 13; older devices fall back to the deprecated getWidth and
        // getHeight, and both paths give the default display's size in pixels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            Display display = wm.getDefaultDisplay();
            display.getSize(size);
            width = size.x;
            height = size.y;
        } else {
            Display d = wm.getDefaultDisplay();
            width = d.getWidth();
            height = d.getHeight();
        }

        // Images are kept in memory at no more than screen size and on disk at no more than twice
        // that, e.g. a 1080x1920 screen gives 2160x3840. The disk cache holds up to 100 MB or 1000
        // files, named by hash code. Three lowered-priority threads take tasks in FIFO order.
        ImageLoaderConfiguration config_loader = new ImageLoaderConfiguration.
                Builder(getApplicationContext())
                .memoryCacheExtraOptions(width, height)
                .diskCacheExtraOptions(width * 2, height * 2, null)
                .threadPoolSize(3)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCache(new LruMemoryCache(2 * 1024 * 1024))
                .memoryCacheSize(2 * 1024 * 1024)
                .memoryCacheSizePercentage(13)
                .diskCacheSize(100 * 1024 * 1024)
                .diskCacheFileCount(1000)
                .diskCacheFileNameGenerator(new HashCodeFileNameGenerator())
                .imageDownloader(new BaseImageDownloader(getApplicationContext()))
                .defaultDisplayImageOptions(DisplayImageOptions.createSimple())
                .build();
        L.disableLogging();
        // Must run before any ImageLoader.getInstance() use elsewhere, including onLowMemory
        // below.
        ImageLoader.getInstance().init(config_loader);
        CustomApplication.USER_ID = StorageUtils.getDataFromPreferences("id", "", this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    @Override
    public void onLowMemory() {
        // Drops only decoded bitmaps held in memory; the disk cache is kept.
        ImageLoader.getInstance().clearMemoryCache();
        super.onLowMemory();
    }

}
