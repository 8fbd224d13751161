// Stand-in for the chat service behind the chat SDK 2.x (com.easemob), which can't be had. It keeps in the
// process what the service and the SDK's local store hold: the accounts, the logged-in account, per account
// its conversations and local copies of its groups, and the groups on the service. EMChat.init(Context) loads
// them from files/easemob/chat.dat and every change is saved there, so a restart keeps them (a fresh files
// dir, e.g. a new test, starts empty). What the SDK does asynchronously runs on one worker thread ("EMChat"):
// callbacks and listeners are called there.
//
// The public static methods are the service's server side (another device, or the app's backend through the
// service's admin API): the stand-in's way for tests to act for other accounts while one is logged in.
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
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ChatServer {
    static class State implements Serializable {
        private static final long serialVersionUID = 1L;
        final HashMap<String, String> passwords = new HashMap<String, String>();
        final HashMap<String, String> nicks = new HashMap<String, String>();
        String user;
        final HashMap<String, Hashtable<String, EMConversation>> conversations = new HashMap<String, Hashtable<String, EMConversation>>();
        final HashMap<String, Hashtable<String, EMGroup>> localGroups = new HashMap<String, Hashtable<String, EMGroup>>();
        final HashMap<String, EMGroup> groups = new HashMap<String, EMGroup>();
    }

    static State state = new State();
    private static File file;
    static final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "EMChat");
        t.setDaemon(true);
        return t;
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

    /** 0 = logged in, -1005 = no such account, -1006 = wrong password. */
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

    static synchronized Hashtable<String, EMConversation> conversations(String user) {
        return state.conversations.computeIfAbsent(user, u -> new Hashtable<String, EMConversation>());
    }

    static synchronized EMConversation conversation(String user, String name, boolean group) {
        return conversations(user).computeIfAbsent(name, n -> new EMConversation(n, group));
    }

    /** Adds a message to its conversation in the user's store: its group's, else the other party's. */
    static synchronized void store(String user, EMMessage msg) {
        boolean group = msg.chatType == EMMessage.ChatType.GroupChat;
        EMConversation conversation = conversation(user, group || user.equals(msg.from) ? msg.to : msg.from, group);
        if (!conversation.messages.contains(msg)) {
            conversation.messages.add(msg);
        }
    }

    /** Uploads a message's file into the service's file store (files/easemob/files), which gives its remote URL. */
    static void upload(FileMessageBody body) throws IOException {
        File local = new File(body.localUrl);
        File remote = new File(file.getParentFile(), "files/" + UUID.randomUUID() + "-" + local.getName());
        remote.getParentFile().mkdirs();
        Files.copy(local.toPath(), remote.toPath());
        body.remoteUrl = remote.toURI().toString();
    }

    /**
     * Delivers a message sent by msg.from: it is kept in the sender's conversation and, as an unread copy, in
     * each recipient's (the user, or the group's other members); command messages are not kept. The logged-in
     * account's event listeners are told of what reaches it (on the calling thread, the worker).
     */
    static void deliver(EMMessage msg) throws EaseMobException {
        List<EMMessage> arrived = new ArrayList<EMMessage>();
        synchronized (ChatServer.class) {
            List<String> recipients = msg.chatType == EMMessage.ChatType.GroupChat
                    ? new ArrayList<String>(group(msg.to).members) : Collections.singletonList(msg.to);
            boolean keep = msg.type != EMMessage.Type.CMD;
            if (keep) {
                store(msg.from, msg);
            }
            for (String user : recipients) {
                if (!user.equals(msg.from)) {
                    EMMessage copy = msg.received();
                    if (keep) {
                        store(user, copy);
                    }
                    if (user.equals(state.user)) {
                        arrived.add(copy);
                    }
                }
            }
            save();
        }
        for (EMMessage copy : arrived) {
            EMChatManager.getInstance().onNewMessage(copy);
        }
    }

    static synchronized Hashtable<String, EMGroup> localGroups(String user) {
        return state.localGroups.computeIfAbsent(user, u -> new Hashtable<String, EMGroup>());
    }

    static synchronized EMGroup group(String groupId) throws EaseMobException {
        EMGroup group = state.groups.get(groupId);
        if (group == null) {
            throw new EaseMobException("group not found: " + groupId);
        }
        return group;
    }

    /** A group the app's backend made for a class: the service has it once someone joins or is added. */
    static synchronized EMGroup classGroup(String groupId) {
        return state.groups.computeIfAbsent(groupId, id -> new EMGroup(id, id, "", "admin"));
    }

    static synchronized EMGroup newGroup(String name, String description, String owner) {
        long id = System.currentTimeMillis();
        while (state.groups.containsKey("" + id)) {
            id++;
        }
        EMGroup group = new EMGroup("" + id, name, description, owner);
        state.groups.put(group.groupId, group);
        return group;
    }

    /**
     * The users become members; invitations are accepted at once, so the group is in their local groups. The
     * members' local copies follow (kept as the same objects, as the SDK's cache keeps them).
     */
    static synchronized void join(EMGroup group, String... users) {
        for (String user : users) {
            if (!group.members.contains(user)) {
                group.members.add(user);
            }
        }
        sync(group);
    }

    private static void sync(EMGroup group) {
        for (String user : group.members) {
            EMGroup local = localGroups(user).get(group.groupId);
            if (local == null) {
                localGroups(user).put(group.groupId, group.copy());
            } else {
                local.members.clear();
                local.members.addAll(group.members);
            }
        }
        save();
    }

    static synchronized void leave(EMGroup group, String user) {
        group.members.remove(user);
        localGroups(user).remove(group.groupId);
        sync(group);
    }

    static synchronized void destroy(EMGroup group) {
        state.groups.remove(group.groupId);
        for (String member : group.members) {
            localGroups(member).remove(group.groupId);
        }
        save();
    }

    /**
     * A message sent by msg.getFrom(), any account, logged in or not: it reaches its recipients as one sent in
     * the app does. E.g. createSendMessage(Type.TXT), setFrom("B"), setReceipt("A"), addBody(new
     * TextMessageBody("hi")), ChatServer.send(msg); the logged-in A's listeners get EventNewMessage.
     */
    public static void send(EMMessage msg) {
        worker.execute(() -> {
            try {
                deliver(msg);
            } catch (EaseMobException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * The service logs the account out because it logged in on another device: if it is the logged-in one,
     * the connection listeners get onDisconnected(-1014).
     */
    public static void kick(String user) {
        worker.execute(() -> {
            if (user.equals(state.user)) {
                for (EMConnectionListener l : EMChatManager.getInstance().connectionListeners) {
                    l.onDisconnected(-1014);
                }
            }
        });
    }
}
