/*
 * Wraps AccountTelLoader so callers receive phone-check results through one
 * AccountCheckTelCallback. Each request method builds a fresh loader, keeps it in the loader
 * field, maps success and failed onto onCheckTelSuccessed and onCheckTelFailed, and then starts
 * the request.
 */
package com.syrarel.leiapp.message.manager;

import android.content.Context;

import com.syrarel.leiapp.message.loader.AccountTelLoader;

public class AccountTelManager {

    private Context mContext;
    private AccountTelLoader loader;
    private AccountCheckTelCallback updateCallback;

    public AccountTelManager(Context context) {
        mContext = context;
    }

    public void checkCode(String cellphone , String code , String userId, final AccountCheckTelCallback callback){

        updateCallback = callback;
        // A new loader per call keeps request_type from being shared between requests; the
        // previous loader is replaced but not cancelled.
        loader = new AccountTelLoader(mContext);
        loader.setAccountTelLoaderCallback(new AccountTelLoader.AccountTelLoaderCallback() {
            @Override
            public void success() {
                callback.onCheckTelSuccessed();
            }

            @Override
            public void failed(String errorMsg) {
                callback.onCheckTelFailed(errorMsg);
            }
        });
        loader.checkCode(cellphone , code , userId);
    }

    public void getCode(String cellphone, final AccountCheckTelCallback callback){
        updateCallback = callback;
        loader = new AccountTelLoader(mContext);
        loader.setAccountTelLoaderCallback(new AccountTelLoader.AccountTelLoaderCallback() {
            @Override
            public void success() {
                callback.onCheckTelSuccessed();
            }

            @Override
            public void failed(String errorMsg) {
                callback.onCheckTelFailed(errorMsg);
            }
        });
        // Requesting a code reports through the same onCheckTelSuccessed and onCheckTelFailed pair
        // as the two checks.
        loader.getCode(cellphone);
    }

    public void checkTel(String cellphone, final AccountCheckTelCallback callback){

        updateCallback = callback;
        loader = new AccountTelLoader(mContext);
        loader.setAccountTelLoaderCallback(new AccountTelLoader.AccountTelLoaderCallback() {
            @Override
            public void success() {
                callback.onCheckTelSuccessed();
            }

            @Override
            public void failed(String errorMsg) {
                callback.onCheckTelFailed(errorMsg);
            }
        });
        loader.checkTel(cellphone);
    }
    public void cancel() {
        // Call only after a request method has run and not twice in a row, because the field is
        // null until a request sets it and is cleared here.
        loader.cancel();
        loader = null;
    }

    public interface AccountCheckTelCallback {
        void onCheckTelSuccessed();
        void onCheckTelFailed(String errorMsg);
    }
}
