/*
 * Stand-in for the CrashBottomSheet library, which no registry serves. register installs an
 * uncaught-exception handler; on a crash the app's handler gets the report (the stack trace) and
 * the device info, then the crash goes on to the handler that was there before.
 */
package com.cod3rboy.crashbottomsheet;

import android.app.Application;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class CrashBottomSheet {
    private static Application registeredApplication;
    private static ReportHandler reportHandler;

    private CrashBottomSheet() {
    }

    public interface ReportHandler {
        void onReport(String report, DeviceInfo deviceInfo);
    }

    public static void register(Application application) {
        register(application, reportHandler);
    }

    public static synchronized void register(Application application, ReportHandler handler) {
        registeredApplication = application;
        reportHandler = handler;
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(Thread.getDefaultUncaughtExceptionHandler()));
        }
    }

    private static final class CrashHandler implements Thread.UncaughtExceptionHandler {
        private final Thread.UncaughtExceptionHandler previous;

        CrashHandler(Thread.UncaughtExceptionHandler previous) {
            this.previous = previous;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            StringWriter report = new StringWriter();
            throwable.printStackTrace(new PrintWriter(report));
            if (reportHandler != null) {
                reportHandler.onReport(report.toString(), new DeviceInfo(registeredApplication));
            }
            if (previous != null) {
                previous.uncaughtException(thread, throwable);
            }
        }
    }

    public static final class DeviceInfo {
        private final Application application;

        DeviceInfo(Application application) {
            this.application = application;
        }

        public String getAppName() {
            return application.getApplicationInfo().loadLabel(application.getPackageManager()).toString();
        }
    }
}
