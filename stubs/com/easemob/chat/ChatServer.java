package com.easemob.chat;

import android.content.Context;

import com.easemob.EMConnectionListener;
import com.easemob.exceptions.EaseMobException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Stand-in for the chat service behind the chat SDK 2.x (com.easemob), which can't be had. It keeps in the
 * process what the service and the SDK's local store hold: the accounts, the logged-in account, and per
 * account the conversations and local groups, plus the groups on the "server". EMChat.init(Context) loads
 * them from files/easemob/chat.dat and every change is saved there, so a restart keeps them (and a fresh
 * files dir, e.g. a new test, starts empty). What the SDK does asynchronously runs on one worker thread
 * ("EMChat"): callbacks and listeners are called there.
 *
 * The public static methods are the service's server side (what its admin API or another device does),
 * the stand-in's way for tests to act while one account is logged in in the process.
 */
public final class ChatServer {
    static class State implements Serializable {
        private static final long serialVersionUID = 1L;
        final HashMap<String, String> passwords = new HashMap<String, String>();
        final HashMap<String, String> nicks = new HashMap<String, String>();
        String user;
    }

    static State state = new State();
    private static File file;
    static final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "EMChat");
            t.setDaemon(true);
            return t;
        }
    });

    private ChatServer() {
    }

    static synchronized void open(Context context) {
        file = new File(context.getFilesDir(), "easemob/chat.dat");
        state = new State();
        if (file.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                state = (State) in.readObject();
            } catch (IOException | ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    static synchronized void save() {
        if (file == null) {
            return;
        }
        file.getParentFile().mkdirs();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(state);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Error code for login: 0 = logged in, -1005 = no such account, -1006 = wrong password. */
    static synchronized int login(String user, String password) {
        String pwd = state.passwords.get(user);
        if (pwd == null) {
            return -1005;
        } else if (!pwd.equals(password)) {
            return -1006;
        }
        state.user = user;
        save();
        return 0;
    }

    static synchronized void logout() {
        state.user = null;
        save();
    }

    static synchronized void createAccount(String user, String password) throws EaseMobException {
        if (state.passwords.containsKey(user)) {
            throw new EaseMobException("user already exists: " + user);
        }
        state.passwords.put(user, password);
        save();
    }

    static synchronized void setNick(String nick) {
        state.nicks.put(state.user, nick);
        save();
    }

    /**
     * The service logs the account out because it logged in on another device: if it is the logged-in one,
     * the connection listeners get onDisconnected(-1014).
     */
    public static void kick(final String user) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                if (user.equals(state.user)) {
                    for (EMConnectionListener l : EMChatManager.getInstance().connectionListeners) {
                        l.onDisconnected(-1014);
                    }
                }
            }
        });
    }
}
