/*
 * Holds broadcast receivers in a lazily created single instance, keyed by the first action of each
 * receiver's filter and stored with the context they are registered on. Receivers are stored first
 * and registered later, either one by key or all at once. Unregistering leaves the entries in the
 * map, so they can be registered again.
 */
package com.syrarel.leiapp.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class RegisterReceiverManager {
    private static RegisterReceiverManager mSelf;

    private Map<String, RegisterReceiver> mReceiverMap;

    private RegisterReceiverManager() {
        mReceiverMap = new HashMap<String, RegisterReceiver>();
    }

    public static RegisterReceiverManager getReceiverManager() {
        if (mSelf == null)
            mSelf = new RegisterReceiverManager();
        return mSelf;
    }

    public void addRegisterReceiver(Context context,
                                    BroadcastReceiver receiver,
                                    IntentFilter filter) {
        // The filter must have at least one action. If the key is already present, the first
        // receiver is kept and the new one is ignored.
        if (!mReceiverMap.containsKey(filter.getAction(0)))
            mReceiverMap.put(filter.getAction(0), new RegisterReceiver(context,
                    receiver, filter));
    }

    public BroadcastReceiver getReceiver(String flag) {
        BroadcastReceiver receiver = null;
        RegisterReceiver registerReceiver = mReceiverMap.get(flag);
        if (registerReceiver != null)
            receiver = registerReceiver.getmReceiver();
        return receiver;

    }

    /**
     * flag must be a key that was already added.
     */
    public void startReceiver(String flag) {
        RegisterReceiver registerReceiver = mReceiverMap.get(flag);
        registerReceiver.getmContext().registerReceiver(
                registerReceiver.getmReceiver(), registerReceiver.getmFilter());
    }

    public void startAllReceiver() {
        Set<String> flag = mReceiverMap.keySet();

        for (String s : flag) {
            RegisterReceiver rr = mReceiverMap.get(s);
            rr.mContext.registerReceiver(rr.getmReceiver(), rr.getmFilter());
        }
    }

    /**
     * Any exception from the lookup or from unregistering is swallowed, for example for a key
     * never added or a receiver that is not currently registered.
     */
    public void unRegisterReceiver(String flag) {
        RegisterReceiver registerReceiver = mReceiverMap.get(flag);
        try {
            registerReceiver.getmContext().unregisterReceiver(
                    registerReceiver.getmReceiver());
        } catch (Exception e) {

        }
    }

    /**
     * Unregisters every stored receiver but keeps the map entries, so startAllReceiver can
     * register them again.
     */
    public void removeRegisterReceiver() {
        Iterator<String> iterator = mReceiverMap.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            unRegisterReceiver(key);
        }
    }

    /**
     * Bundles a receiver with its filter and the context it is registered and unregistered on.
     */
    private class RegisterReceiver {
        private Context mContext;
        private BroadcastReceiver mReceiver;
        private IntentFilter mFilter;

        public RegisterReceiver(Context context, BroadcastReceiver receiver,
                                IntentFilter filter) {
            this.mContext = context;
            this.mReceiver = receiver;
            this.mFilter = filter;

        }

        public Context getmContext() {
            return mContext;
        }

        public BroadcastReceiver getmReceiver() {
            return mReceiver;
        }

        public IntentFilter getmFilter() {
            return mFilter;
        }
    }
}
