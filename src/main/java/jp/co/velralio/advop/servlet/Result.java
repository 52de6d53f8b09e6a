/*
 * Defines the result codes exchanged with the app and turns them into HTTP error bodies. Each
 * constant carries a numeric code, a message ID and a message. of maps a code string back to its
 * constant, and getJson builds the errors JSON the servlets write.
 */
package jp.co.velralio.advop.servlet;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

enum Result {

    /**
     * Constants with an empty message ID produce an empty errors array from getJson, so OK gives
     * {"errors":[]}.
     */
    OK (1, "", "Succeed"),
    NG(0, "", "Failed"),
    NG_SOME(2, "", "Failed some"),
    OTHER_ERROR (-1, "error.other_err", "other"),
    ILLEGAL_FILE(-2, "", "Failed error:-2"),
    APL_NOT_FOUND(-3, "error.no_func_found", "Failed error:-3"),
    STORAGE_NOT_ENOUGH(-4, "", "Failed error:-4"),
    PROCEDURE_TIMEOUT(-5, "", "Failed error:-5"),
    OTHER_NETWORK_ERROR(-6, "", "Failed error:-6"),
    STATE_ERROR(-7, "error.state", "Failed error:-7"),
    VERSION_ERROR(-12, "", "Failed error:-12"),
    INVALID_SIGN(-602, "", "Failed error:-602"),
    VERSION_UP_PROHIBITED(-603, "", "Failed error:-603"),
    APL_OFFLINE_FAIL(-604, "error.offline_err", "Failed error:-604"),
    FILE_RECEPTION_FAILURE(-605, "", "Failed error:-605"),
    AUTH_FAIL (-610, "error.auth_err", "Failed error:-610"),
    AUTH_FAIL_LOGGING_IN(-615, "error.others.logging.in", "Failed error:-615"),
    UNKNOWN_ERROR(-699, "error.other_err", "Failed error:-699"),
    MICROCOMPUTER_FW_VERSION_ERROR(-701, "", "Failed error:-701"),
    FILE_FORMAT_ERROR(-709, "", "Failed error:-709"),
    WRITE_ERROR(-710, "error.other_err", "Failed error:-710"),
    INVALID_PARAM(-711, "error.invalid_param_value", "Failed error:-711"),
    BUSY_ERROR(-712, "", "Failed error:-712"),

    /**
     * No two constants share a code, so of can match at most one constant.
     */
    REQUEST_INSUFFICIENT_BODY_PARAM(-900, "error.no_indispensable_param", "Failed error:-900"),
    REQUEST_INSUFFICIENT_CREDENT (-901, "error.no_indispensable_header", "empty_credential"),
    REQUEST_EMPTY_FUNCTION_NAME (-902, "error.no_indispensable_param", "empty_function_name"),
    REQUEST_INVALID_CREDENT (-903, "error.invalid_header_value", "empty_credential"),
    REQUEST_INVALID_FUNCTION_NAME (-904, "error.invalid_param_value", "empty_function_name"),

    NO_SPACE_HOME_SCREEN(-905, "error.no_space", "no_space_for_add_icon"),

    //homekey
    REQUEST_INVALID_FUNC_KEY (-906, "error.invalid_param_value.func_key", "invalid_func_key_value"),
    REQUEST_INVALID_FUNC_ENABLE (-907, "error.invalid_param_value.func_enable", "invalid_func_enable_value"),

    RFU_FIRM_UPDATE(-500, "", "Failed error:-500"),    //RFU(無線更新)
    RFU_FIRM_UPDATE_REQUESTED(-501, "", "Failed error:-501");    //RFU(無線更新)

    public final int code;
    public final String message; // エラーメッセージ
    public final String messageId;

    /**
     * The second argument is the message ID and the third is the message, the reverse of the field
     * declaration order.
     */
    Result(final int code, final String messageId, final String strMessage) {
        this.code = code;
        this.messageId = messageId; // エラーメッセージID
        this.message = strMessage; // エラーメッセージ
    }

    /**
     * Compares the decimal text of each code with the input, so "-610" gives AUTH_FAIL. null, "+1"
     * or " -5" match nothing and give OTHER_ERROR.
     */
    public static Result of(final String code) {
        for (Result error: Result.values()) {
            if (String.valueOf(error.code).equals(code)) {
                return error;
            }
        }

        return OTHER_ERROR;
    }

    /**
     * AUTH_FAIL, for example, yields {"errors":[{"message_id":"error.auth_err","message":"Failed
     * error:-610"}]}. On a JSONException the exception is logged and the partly built object is
     * returned.
     */
    public JSONObject getJson() {
        JSONObject json = new JSONObject();

        JSONArray errors = new JSONArray();
        JSONObject error = new JSONObject();
        try {
            if (!"".equals(messageId)) {
                error.put("message_id", messageId);
                error.put("message", message);
                errors.put(error);
            }
            json.put("errors", errors);
        } catch (JSONException e) {
            Log.w("", "json exception: " + e);
        }
        return json;
    }
}
