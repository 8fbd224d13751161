/*
 * Checks whether a phone number is accepted, requests an SMS code for it, and checks a submitted
 * code, each as a GET request to the backend host. Each request method stores its kind in
 * request_type before sending. handleResponse, handleSucceed and handleFail all switch on that
 * field, so one loader should carry one request at a time, since a later call changes how a
 * still-pending response is read. All outcomes go to a single AccountTelLoaderCallback.
 */
package com.syrarel.leiapp.message.loader;

import android.content.Context;

import com.syrarel.leiapp.loader.BaseLoader;
import com.syrarel.leiapp.util.JsonUtil;
import com.syrarel.leiapp.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountTelLoader extends BaseLoader {

    private final String CHECK_CODE_URL = "%s/auth/checkSMSVerificationCode?cellphone=%s&code=%s&userId=%s";
    private final int CHECK_CODE_TYPE = 1;

    private final String CHECK_TEL_URL = "%s/auth/checkCellphone?cellphone=%s";
    private final int CHECK_TEL_TYPE = 2;

    private final String GET_CHECK_CODE_URL = "%s/auth/generateSMSVerificationCode?cellphone=%s";
    private final int GET_CHECK_CODE_TYPE = 0;


    private AccountTelLoaderCallback callback;

    public AccountTelLoader(Context context) {
        super(context);
    }

    public void setAccountTelLoaderCallback(AccountTelLoaderCallback callback) {
        this.callback = callback;
    }

    public void checkCode(String cellphone , String code , String userId){
        request_type = CHECK_CODE_TYPE;
        // The placeholders are filled in order with host, cellphone, code and userId, inserted as
        // given: host H, cellphone 123, code 4567 and user 9 give
        // "H/auth/checkSMSVerificationCode?cellphone=123&code=4567&userId=9".
        setUrl(String.format(CHECK_CODE_URL , BACKEND_SERVICE_HOST , cellphone , code , userId));
        executeGet();
    }

    public void checkTel(String cellphone){
        request_type = CHECK_TEL_TYPE;
        setUrl(String.format(CHECK_TEL_URL , BACKEND_SERVICE_HOST , cellphone));
        executeGet();
    }

    public void getCode(String cellphone){
        request_type = GET_CHECK_CODE_TYPE;
        setUrl(String.format(GET_CHECK_CODE_URL, BACKEND_SERVICE_HOST, cellphone));
        executeGet();
    }

    @Override
    public boolean handleResponse(String repsonse) {

        boolean result = false;
        // A response that StringUtil.valid rejects returns false before any parsing, whatever the
        // request type.
        if(!StringUtil.valid(repsonse)){
            return result;
        }

        switch (request_type){

            case GET_CHECK_CODE_TYPE:
                try {
                    JSONObject json = new JSONObject(repsonse);
                    // A code request counts as accepted only when "success" reads true; a JSON
                    // parse error leaves result false.
                    result = JsonUtil.getBoolean(json , "success");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case CHECK_CODE_TYPE:
                try {
                    JSONObject json = new JSONObject(repsonse);
                    String effective = JsonUtil.getString(json , "effective");
                    // Only the exact string "OK" passes; any other value is kept in err_msg so
                    // handleFail can hand the server's text to the callback.
                    if(effective.equals("OK")){
                        result = true;
                    }else{
                        err_msg = effective;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case CHECK_TEL_TYPE:
                try {
                    JSONObject json = new JSONObject(repsonse);
                    // The phone check reads "effective" as a boolean, unlike the code check, which
                    // compares it as a string.
                    result = JsonUtil.getBoolean(json , "effective");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }

        return result;
    }

    @Override
    public void handleSucceed() {
        // All three request types end in the same success call, so the callback cannot tell which
        // request finished.
        switch (request_type) {
            case GET_CHECK_CODE_TYPE:
                callback.success();
                break;
            case CHECK_CODE_TYPE:
                callback.success();
                break;
            case CHECK_TEL_TYPE:
                callback.success();
                break;
        }
    }

    @Override
    public void handleCancel() {

    }

    @Override
    public void handleFail() {
        // In this class err_msg is set only by a rejected code check; for the other types the
        // callback gets whatever err_msg already holds.
        switch (request_type) {
            case GET_CHECK_CODE_TYPE:
                callback.failed(err_msg);
                break;
            case CHECK_CODE_TYPE:
                callback.failed(err_msg);
                break;
            case CHECK_TEL_TYPE:
                callback.failed(err_msg);
                break;
        }
    }

    @Override
    public void handleDestroy() {

    }
    /**
     * Set this before any request, since the handlers call it without a null check.
     */
    public interface AccountTelLoaderCallback {
        public void success();
        public void failed(String errorMsg);
    }
}
