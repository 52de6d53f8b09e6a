/*
 * Drives the five relay endpoints over HTTP. Each POST carries a name:password credential in an
 * endpoint-specific header and must answer 200 with an empty body; a later GET must show the
 * change. The error tests check each failure's status and the message_id of the first entry in the
 * JSON errors array.
 */
package jp.co.velralio.advop.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class RelayServletsTest extends HostTestBase {
    /**
     * Name and password are split by a colon; the tests below vary this text to reach each header
     * error.
     */
    private static final String GOOD = "admin:password";

    private JSONObject get(String path) throws Exception {
        Reply reply = send("GET", path, null);
        assertEquals(reply.body, 200, reply.status);
        return new JSONObject(reply.body);
    }

    private Reply post(String path, String header, String credential) throws Exception {
        // A null credential sends the POST with no credential header at all, which is the
        // missing-header case.
        return credential == null ? send("POST", path, null) : send("POST", path, null, header, credential);
    }

    private void assertOk(Reply reply) {
        assertEquals(reply.body, 200, reply.status);
        assertEquals("", reply.body);
    }

    private void assertError(int status, String messageId, Reply reply) throws Exception {
        assertEquals(reply.body, status, reply.status);
        assertEquals(reply.body, messageId,
                new JSONObject(reply.body).getJSONArray("errors").getJSONObject(0).getString("message_id"));
    }

    @Test
    public void priorityFunctionPostChangesList() throws Exception {
        // %22 decodes to a double quote, so lang arrives as "en" with its quotes.
        assertEquals("copy", get("/priority-function?lang=%22en%22").getString("priorityFuncId"));

        assertOk(post("/priority-function?priority-func-id=fax&with-locked=true", "Priority-Func-Authorization", GOOD));

        JSONObject list = get("/priority-function");
        assertEquals("fax", list.getString("priorityFuncId"));
        // The with-locked=true query parameter comes back as isLocked.
        assertTrue(list.getBoolean("isLocked"));
    }

    @Test
    public void functionKeyPostSetsAndDeletesKey() throws Exception {
        assertOk(post("/function-key?key-id=2&app-id=scanner&label-name=Scan&func-enable=false", "X-SOP-Authorization", GOOD));
        JSONObject info = get("/function-key");
        assertEquals(false, info.getBoolean("func_enable"));
        JSONObject key = info.getJSONArray("func_keys").getJSONObject(0);
        assertEquals(2, key.getInt("key_id"));
        assertEquals("scanner", key.getString("app_id"));
        assertEquals("Scan", key.getString("label_name"));

        // With key-id but no app-id the key is deleted rather than set, so the list empties again.
        assertOk(post("/function-key?key-id=2", "X-SOP-Authorization", GOOD));
        assertEquals(0, get("/function-key").getJSONArray("func_keys").length());
    }

    @Test
    public void homeKeyPostChangesSettingOfItsMode() throws Exception {
        assertOk(post("/home-key?homekey-func-id=printer&mode=admin&enable-assignment=false&with-locked=true",
                "Homekey-Func-Authorization", GOOD));

        // The GET sends mode quoted as %22admin%22, while the POST above sends it bare.
        JSONObject admin = get("/home-key?mode=%22admin%22");
        assertEquals("printer", admin.getString("homeKeyFuncId"));
        assertEquals(false, admin.getBoolean("isEnable"));
        assertEquals(true, admin.getBoolean("isLocked"));
        // A GET without mode reads the user mode, which keeps its initial copy setting.
        assertEquals("copy", get("/home-key").getString("homeKeyFuncId"));
    }

    @Test
    public void homeScreenIconPostAddsIcon() throws Exception {
        // At the start one icon, copy, is on the home screen.
        assertEquals("[\"copy\"]", get("/home-screen-icon").getJSONArray("home_screen").toString());

        assertOk(post("/home-screen-icon?add-icon-package=fax&duplicate-permission=false", "X-SOP-Authorization", GOOD));

        assertEquals("[\"copy\",\"fax\"]", get("/home-screen-icon").getJSONArray("home_screen").toString());
    }

    @Test
    public void alwaysConnectionPostChangesEnable() throws Exception {
        assertEquals("false", get("/always-connection").getString("enable"));

        assertOk(post("/always-connection?enable=true", "X-SOP-Authorization", GOOD));

        assertEquals("true", get("/always-connection").getString("enable"));
    }

    @Test
    public void missingOrMalformedCredentialGives400() throws Exception {
        String[][] requests = {
            {"/priority-function?priority-func-id=fax", "Priority-Func-Authorization"},
            {"/function-key?func-enable=true", "X-SOP-Authorization"},
            {"/home-key?homekey-func-id=fax", "Homekey-Func-Authorization"},
            {"/home-screen-icon?add-icon-package=fax", "X-SOP-Authorization"},
            {"/always-connection?enable=true", "X-SOP-Authorization"},
        };
        for (String[] request : requests) {
            // For every endpoint, a missing header and a credential without a colon give two
            // distinct message ids.
            assertError(400, "error.no_indispensable_header", post(request[0], request[1], null));
            assertError(400, "error.invalid_header_value", post(request[0], request[1], "adminpassword"));
        }
        // Indexes 1, 3 and 4 are the three X-SOP-Authorization endpoints; only these are checked
        // for an empty name before the colon.
        for (int i : new int[] {1, 3, 4}) {
            assertError(400, "error.invalid_header_value", post(requests[i][0], requests[i][1], ":password"));
        }
    }

    @Test
    public void missingOrInvalidParameterGives400() throws Exception {
        String sop = "X-SOP-Authorization";
        // An empty priority-func-id counts as missing, not as an unknown function.
        assertError(400, "error.no_indispensable_param", post("/priority-function?priority-func-id=", "Priority-Func-Authorization", GOOD));
        assertError(400, "error.no_indispensable_param", post("/home-key?mode=admin", "Homekey-Func-Authorization", GOOD));
        assertError(400, "error.no_indispensable_param", post("/function-key?app-id=copy", sop, GOOD));
        // A bare key-id deletes a key, but key-id with label-name and no app-id is rejected as
        // missing a parameter.
        assertError(400, "error.no_indispensable_param", post("/function-key?key-id=1&label-name=Copy", sop, GOOD));
        assertError(400, "error.invalid_param_value.func_key", post("/function-key?key-id=one&app-id=copy", sop, GOOD));
        assertError(400, "error.invalid_param_value.func_enable", post("/function-key?func-enable=yes", sop, GOOD));
        assertError(400, "error.no_indispensable_param", post("/home-screen-icon?duplicate-permission=true", sop, GOOD));
        assertError(400, "error.invalid_param_value", post("/home-screen-icon?add-icon-package=fax&duplicate-permission=yes", sop, GOOD));
        assertError(400, "error.no_indispensable_param", post("/always-connection", sop, GOOD));
        // A value other than true or false, such as on, counts as missing here, unlike
        // duplicate-permission=yes above, which is invalid.
        assertError(400, "error.no_indispensable_param", post("/always-connection?enable=on", sop, GOOD));
    }

    @Test
    public void wrongPasswordGives401() throws Exception {
        String bad = "admin:wrong";
        // The credential's form is valid, so only the password check fails, giving 401 rather than
        // 400.
        assertError(401, "error.auth_err", post("/priority-function?priority-func-id=fax", "Priority-Func-Authorization", bad));
        assertError(401, "error.auth_err", post("/function-key?func-enable=true", "X-SOP-Authorization", bad));
        assertError(401, "error.auth_err", post("/home-key?homekey-func-id=fax", "Homekey-Func-Authorization", bad));
        assertError(401, "error.auth_err", post("/home-screen-icon?add-icon-package=fax", "X-SOP-Authorization", bad));
        assertError(401, "error.auth_err", post("/always-connection?enable=true", "X-SOP-Authorization", bad));
    }

    @Test
    public void appErrorsMapToStatuses() throws Exception {
        // telex is not in FUNCTIONS, so the app answers APL_NOT_FOUND, which shows as
        // error.no_func_found.
        assertError(400, "error.no_func_found", post("/priority-function?priority-func-id=telex", "Priority-Func-Authorization", GOOD));
        // Key 9 lies outside the app's keys 1 to 4, which also gives APL_NOT_FOUND.
        assertError(400, "error.no_func_found", post("/function-key?key-id=9&app-id=copy", "X-SOP-Authorization", GOOD));
        // guest is neither user nor admin, so the home-key app answers INVALID_PARAM for both GET
        // and POST.
        assertError(400, "error.invalid_param_value", send("GET", "/home-key?mode=guest", null));
        assertError(400, "error.invalid_param_value", post("/home-key?homekey-func-id=fax&mode=guest", "Homekey-Func-Authorization", GOOD));

        // The home-screen app answers NG with the cause in error_code: the servlet answers the cause.
        assertOk(post("/home-screen-icon?add-icon-package=fax", "X-SOP-Authorization", GOOD));
        assertOk(post("/home-screen-icon?add-icon-package=printer", "X-SOP-Authorization", GOOD));
        // The home screen holds three icons. copy plus fax makes two and printer makes three, so
        // scanner gets NO_SPACE_HOME_SCREEN, answered as error.no_space.
        assertError(400, "error.no_space", post("/home-screen-icon?add-icon-package=scanner", "X-SOP-Authorization", GOOD));
    }
}
