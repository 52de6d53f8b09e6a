/*
 * Stand-in for the machine's function apps that answer the five relay servlets; not the real
 * apps. Each keeps its state in memory, answers a GET broadcast with its state (in a JSON file, or
 * an extra for the always-connection app) and applies a POST broadcast after checking the user
 * against MachineUsers, replying with the servlet's return action and a result code.
 */
package standin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class FunctionApps {
    static final int OK = 1;
    static final int NG = 0;
    static final int APL_NOT_FOUND = -3;
    static final int AUTH_FAIL = -610;
    static final int UNKNOWN_ERROR = -699;
    static final int INVALID_PARAM = -711;
    static final int NO_SPACE_HOME_SCREEN = -905;

    /** The functions (and their apps' packages) installed on the machine. */
    static final List<String> FUNCTIONS = Arrays.asList("copy", "scanner", "fax", "printer");

    private final Context context;
    private final Map<String, App> apps = new HashMap<>();
    private final List<App> registered = new ArrayList<>();

    FunctionApps(Context context) {
        this.context = context;
        apps.put("PostServlet", new PriorityFunctionApp());
        apps.put("PostServletFunctionKey", new FunctionKeyApp());
        apps.put("PostServletHomeKey", new HomeKeyApp());
        apps.put("PostServletHomeScreenIcon", new HomeScreenIconApp());
        apps.put("ServletSopAlwaysConnection", new AlwaysConnectionApp());
    }

    /** Lets the app behind the named servlet answer that servlet's actions. */
    void serve(String servletClass, String getAction, String getActionReturn, String postAction,
            String postActionReturn) {
        App app = apps.get(servletClass.substring(servletClass.lastIndexOf('.') + 1));
        if (app == null) {
            return;
        }
        app.actions = new String[] {getAction, getActionReturn, postAction, postActionReturn};
        IntentFilter filter = new IntentFilter(getAction);
        filter.addAction(postAction);
        context.registerReceiver(app, filter);
        registered.add(app);
    }

    void stop() {
        for (App app : registered) {
            context.unregisterReceiver(app);
        }
        registered.clear();
    }

    private abstract class App extends BroadcastReceiver {
        String[] actions;
        /** The extra that carries the user name, as the app's servlet puts it. */
        private final String userExtra;

        App(String userExtra) {
            this.userExtra = userExtra;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isGet = actions[0].equals(intent.getAction());
            Intent reply = new Intent(isGet ? actions[1] : actions[3]);
            int result;
            try {
                if (isGet) {
                    result = get(intent, reply);
                } else if (!MachineUsers.check(intent.getStringExtra(userExtra), intent.getStringExtra("password"))) {
                    result = AUTH_FAIL;
                } else {
                    result = post(intent);
                }
            } catch (Exception e) {
                result = UNKNOWN_ERROR;
            }
            putResult(reply, result);
            context.sendBroadcast(reply);
        }

        void putResult(Intent reply, int result) {
            reply.putExtra("result", result);
        }

        /** Writes the state to a new file and puts its path into the reply under the given extra. */
        int replyWithFile(Intent reply, String extra, JSONObject state) throws Exception {
            File file = File.createTempFile("state", ".json", context.getCacheDir());
            Files.write(file.toPath(), state.toString().getBytes(StandardCharsets.UTF_8));
            reply.putExtra(extra, file.getAbsolutePath());
            return OK;
        }

        abstract int get(Intent request, Intent reply) throws Exception;

        abstract int post(Intent request) throws Exception;
    }

    private class PriorityFunctionApp extends App {
        private String priorityFuncId = FUNCTIONS.get(0);
        private boolean locked;

        PriorityFunctionApp() {
            super("username");
        }

        @Override
        int get(Intent request, Intent reply) throws Exception {
            return replyWithFile(reply, "funcListFile", new JSONObject().put("priorityFuncId", priorityFuncId)
                    .put("isLocked", locked).put("funcList", new JSONArray(FUNCTIONS)));
        }

        @Override
        int post(Intent request) {
            String id = request.getStringExtra("priorityFuncId");
            if (!FUNCTIONS.contains(id)) {
                return APL_NOT_FOUND;
            }
            priorityFuncId = id;
            locked = request.getBooleanExtra("isLocked", false);
            return OK;
        }
    }

    private class FunctionKeyApp extends App {
        private static final int KEY_COUNT = 4;
        private final Map<Integer, JSONObject> keys = new TreeMap<>();
        private boolean funcEnable = true;

        FunctionKeyApp() {
            super("user_name");
        }

        @Override
        int get(Intent request, Intent reply) throws Exception {
            JSONArray funcKeys = new JSONArray();
            for (Map.Entry<Integer, JSONObject> key : keys.entrySet()) {
                funcKeys.put(new JSONObject(key.getValue().toString()).put("key_id", key.getKey()));
            }
            return replyWithFile(reply, "func_info_and_app_list_file", new JSONObject()
                    .put("func_enable", funcEnable).put("func_keys", funcKeys).put("app_list", new JSONArray(FUNCTIONS)));
        }

        @Override
        int post(Intent request) throws JSONException {
            String keyId = request.getStringExtra("key_id");
            String appId = request.getStringExtra("app_id");
            if (keyId != null) {
                int key = Integer.parseInt(keyId);
                if (key < 1 || key > KEY_COUNT || (appId != null && !FUNCTIONS.contains(appId))
                        || (appId == null && !keys.containsKey(key))) {
                    return APL_NOT_FOUND;
                }
                if (appId == null) {
                    keys.remove(key);
                } else {
                    String label = request.getStringExtra("label_name");
                    keys.put(key, new JSONObject().put("app_id", appId).put("label_name", label == null ? appId : label));
                }
            }
            if (request.hasExtra("func_enable")) {
                funcEnable = Boolean.parseBoolean(request.getStringExtra("func_enable"));
            }
            return OK;
        }
    }

    private class HomeKeyApp extends App {
        /** The setting of each mode that the app knows; a request without a mode means "user". */
        private final Map<String, JSONObject> modes = new HashMap<>();

        HomeKeyApp() {
            super("username");
            for (String mode : new String[] {"user", "admin"}) {
                try {
                    modes.put(mode, new JSONObject().put("homeKeyFuncId", FUNCTIONS.get(0)).put("isEnable", true)
                            .put("hasPermission", false).put("isLocked", false));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }

        private JSONObject setting(Intent request) {
            String mode = request.getStringExtra("mode");
            return modes.get(mode == null ? "user" : mode);
        }

        @Override
        int get(Intent request, Intent reply) throws Exception {
            JSONObject setting = setting(request);
            if (setting == null) {
                return INVALID_PARAM;
            }
            return replyWithFile(reply, "funcListFile",
                    new JSONObject(setting.toString()).put("funcList", new JSONArray(FUNCTIONS)));
        }

        @Override
        int post(Intent request) throws JSONException {
            JSONObject setting = setting(request);
            String funcId = request.getStringExtra("homeKeyFuncId");
            if (setting == null) {
                return INVALID_PARAM;
            }
            if (!FUNCTIONS.contains(funcId)) {
                return APL_NOT_FOUND;
            }
            setting.put("homeKeyFuncId", funcId).put("isLocked", request.getBooleanExtra("isLocked", false));
            for (String flag : new String[] {"isEnable", "hasPermission"}) {
                if (request.hasExtra(flag)) {
                    setting.put(flag, request.getBooleanExtra(flag, false));
                }
            }
            return OK;
        }
    }

    /** Answers a failure as NG with the cause in error_code. */
    private class HomeScreenIconApp extends App {
        private static final int HOME_SCREEN_SIZE = 3;
        private final List<String> icons = new ArrayList<>(FUNCTIONS.subList(0, 1));

        HomeScreenIconApp() {
            super("user_name");
        }

        @Override
        void putResult(Intent reply, int result) {
            reply.putExtra("result", result == OK ? OK : NG);
            if (result != OK) {
                reply.putExtra("error_code", result);
            }
        }

        @Override
        int get(Intent request, Intent reply) throws Exception {
            return replyWithFile(reply, "app_list_file", new JSONObject().put("app_list", new JSONArray(FUNCTIONS))
                    .put("home_screen", new JSONArray(icons)).put("free_space", HOME_SCREEN_SIZE - icons.size()));
        }

        @Override
        int post(Intent request) {
            String icon = request.getStringExtra("icon_package");
            if (!FUNCTIONS.contains(icon)) {
                return APL_NOT_FOUND;
            }
            if (icons.contains(icon) && !request.getBooleanExtra("duplicate_permission", false)) {
                return OK;
            }
            if (icons.size() >= HOME_SCREEN_SIZE) {
                return NO_SPACE_HOME_SCREEN;
            }
            icons.add(icon);
            return OK;
        }
    }

    private class AlwaysConnectionApp extends App {
        private boolean enable;

        AlwaysConnectionApp() {
            super("user_name");
        }

        @Override
        int get(Intent request, Intent reply) {
            reply.putExtra("enable", enable);
            return OK;
        }

        @Override
        int post(Intent request) {
            enable = request.getBooleanExtra("enable", false);
            return OK;
        }
    }
}
