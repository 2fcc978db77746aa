package com.app.cmcross;

import android.app.Application;

import com.app.cmcross.util.ModelUtils;
import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.CsvFormatStrategy;
import com.orhanobut.logger.DiskLogAdapter;
import com.orhanobut.logger.Logger;
import com.tencent.bugly.Bugly;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The application: sets up Logger, joins Bugly for crash reports and upgrades, and gives the app's
 * helpers its context.
 */
public class CrashApplication extends Application {

    /**
     * The app's Bugly id; its server is not reachable from here.
     */
    private static final String BUGLY_APP_ID = "cmcross";

    private static CrashApplication instance;

    public static CrashApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        setSaveLog(Constant.ISSAVELOG);
        Bugly.init(getApplicationContext(), BUGLY_APP_ID, BuildConfig.DEBUG);
    }

    /**
     * Logger output always goes to logcat; while saving is on it is also appended to a file in
     * ModelUtils.getLogPath().
     */
    public static void setSaveLog(boolean isSaveLog) {
        Constant.ISSAVELOG = isSaveLog;
        Logger.clearLogAdapters();
        Logger.addLogAdapter(new AndroidLogAdapter());
        if (isSaveLog) {
            Logger.addLogAdapter(new DiskLogAdapter(CsvFormatStrategy.newBuilder()
                    .logStrategy(CrashApplication::writeLog).build()));
        }
    }

    private static synchronized void writeLog(int priority, String tag, String message) {
        File folder = new File(ModelUtils.getLogPath());
        folder.mkdirs();
        String name = "log_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".csv";
        try (FileWriter writer = new FileWriter(new File(folder, name), true)) {
            writer.write(message);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
