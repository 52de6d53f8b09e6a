/*
 * Stand-in for the machine's launcher and custom-auth apps (not the real apps): ordered-broadcast
 * receivers that answer the admin settings' get and set requests from their state, setting the
 * result extras that the servlets read. A set names the package to start next time.
 */
package standin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

final class SettingApps {
    private static final String LAUNCHER = "launcher";
    private static final String AUTH = "auth";
    private static final int PARAM_ERROR = 1;
    private static final int NOT_FOUND = 2;
    private static final int WRONG_KIND = 3;

    /** The packages installed on the machine, each with its kind. */
    private static final Map<String, String> PACKAGES = new HashMap<>();

    static {
        PACKAGES.put("standin.launcher.standard", LAUNCHER);
        PACKAGES.put("standin.launcher.simple", LAUNCHER);
        PACKAGES.put("standin.auth.standard", AUTH);
        PACKAGES.put("standin.auth.card", AUTH);
        PACKAGES.put("standin.app.scanner", "app");
    }

    private final Context context;
    private final BroadcastReceiver launcher = new LauncherApp();
    private final BroadcastReceiver auth = new CustomAuthApp();

    SettingApps(Context context) {
        this.context = context;
        IntentFilter launcherFilter = new IntentFilter("com.android.launcher.action.GET_CUSTOMIZE_LAUNCHER");
        launcherFilter.addAction("com.android.launcher.action.SET_CUSTOMIZE_LAUNCHER");
        context.registerReceiver(launcher, launcherFilter);
        IntentFilter authFilter = new IntentFilter("jp.co.velralio.advop.auth.REQUEST_GET_CUSTOM_AUTH_APP_SETTING");
        authFilter.addAction("jp.co.velralio.advop.auth.UPDATE_CUSTOM_AUTH_APP_SETTING");
        context.registerReceiver(auth, authFilter);
    }

    void stop() {
        context.unregisterReceiver(launcher);
        context.unregisterReceiver(auth);
    }

    /** An app of one kind, with the package of that kind in use now and the one to use next time. */
    private abstract static class App extends BroadcastReceiver {
        private final String kind;
        final String current;
        String next;

        App(String kind, String current) {
            this.kind = kind;
            this.current = current;
            this.next = current;
        }

        /** Makes the package the next one: 0 when it is installed and of the kind, else the error code. */
        int setNext(String packageName) {
            if (packageName == null) {
                return PARAM_ERROR;
            }
            if (!PACKAGES.containsKey(packageName)) {
                return NOT_FOUND;
            }
            if (!kind.equals(PACKAGES.get(packageName))) {
                return WRONG_KIND;
            }
            next = packageName;
            return 0;
        }
    }

    private static class LauncherApp extends App {
        LauncherApp() {
            super(LAUNCHER, "standin.launcher.standard");
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle result = getResultExtras(true);
            if (intent.getStringExtra("PACKAGE_NAME") == null) {
                result.putInt("RESULT", PARAM_ERROR);
            } else if (intent.getAction().endsWith("GET_CUSTOMIZE_LAUNCHER")) {
                result.putInt("RESULT", 0);
                result.putString("CURRENT_CUSTOMIZE_LAUNCHER_NAME", current);
                result.putString("NEXT_CUSTOMIZE_LAUNCHER_NAME", next);
            } else {
                result.putInt("RESULT", setNext(intent.getStringExtra("CUSTOMIZE_LAUNCHER")));
            }
        }
    }

    private static class CustomAuthApp extends App {
        CustomAuthApp() {
            super(AUTH, "standin.auth.standard");
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle result = getResultExtras(true);
            int code;
            if (intent.getStringExtra("request_package_name") == null) {
                code = PARAM_ERROR;
            } else if (intent.getAction().endsWith("REQUEST_GET_CUSTOM_AUTH_APP_SETTING")) {
                code = 0;
                result.putString("package_name", current);
                result.putString("next_package_name", next);
            } else {
                code = setNext(intent.getStringExtra("package_name"));
            }
            result.putBoolean("result", code == 0);
            if (code != 0) {
                result.putInt("error_code", code);
            }
        }
    }
}
