package com.easemob.chat;

import com.easemob.exceptions.EaseMobException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the chat SDK 2.x (com.easemob): groups of the logged-in account. The service's groups and each
 * account's local copies are kept by ChatServer; the calls run on the caller's thread, like the SDK's.
 */
public class EMGroupManager {
    static EMGroupManager instance = new EMGroupManager();
    final List<GroupChangeListener> listeners = new CopyOnWriteArrayList<GroupChangeListener>();

    public static EMGroupManager getInstance() {
        return instance;
    }

    public void addGroupChangeListener(GroupChangeListener listener) {
        listeners.add(listener);
    }

    public void removeGroupChangeListener(GroupChangeListener listener) {
        listeners.remove(listener);
    }

    public List<EMGroup> getAllGroups() {
        return new ArrayList<EMGroup>(ChatServer.localGroups(ChatServer.state.user).values());
    }

    /** The local copy, null if the account has none. */
    public EMGroup getGroup(String groupId) {
        return ChatServer.localGroups(ChatServer.state.user).get(groupId);
    }

    public EMGroup getGroupFromServer(String groupId) throws EaseMobException {
        synchronized (ChatServer.class) {
            return ChatServer.group(groupId).copy();
        }
    }

    public void createOrUpdateLocalGroup(EMGroup group) {
        synchronized (ChatServer.class) {
            ChatServer.localGroups(ChatServer.state.user).put(group.groupId, group);
            ChatServer.save();
        }
    }

    /** A new group owned by the logged-in account, with the given members (they accept at once). */
    public EMGroup createPublicGroup(String groupName, String desc, String[] members, boolean needApprovalRequired)
            throws EaseMobException {
        synchronized (ChatServer.class) {
            String owner = ChatServer.state.user;
            EMGroup group = ChatServer.newGroup(groupName, desc, owner);
            String[] users = new String[members.length + 1];
            users[0] = owner;
            System.arraycopy(members, 0, users, 1, members.length);
            ChatServer.join(group, users);
            return getGroup(group.groupId);
        }
    }

    public void addUsersToGroup(String groupId, String[] members) throws EaseMobException {
        synchronized (ChatServer.class) {
            EMGroup group = ChatServer.group(groupId);
            ChatServer.join(group, members);
        }
    }

    /** The owner destroys the group. */
    public void exitAndDeleteGroup(String groupId) throws EaseMobException {
        synchronized (ChatServer.class) {
            EMGroup group = ChatServer.group(groupId);
            if (!group.owner.equals(ChatServer.state.user)) {
                throw new EaseMobException("only the owner can delete group " + groupId);
            }
            ChatServer.destroy(group);
        }
    }

    public void deleteLocalGroup(String groupId) {
        synchronized (ChatServer.class) {
            ChatServer.localGroups(ChatServer.state.user).remove(groupId);
            ChatServer.save();
        }
    }

    public void exitFromGroup(String groupId) throws EaseMobException {
        synchronized (ChatServer.class) {
            EMGroup group = ChatServer.group(groupId);
            if (group.owner.equals(ChatServer.state.user)) {
                throw new EaseMobException("the owner can't leave group " + groupId);
            }
            ChatServer.leave(group, ChatServer.state.user);
        }
    }

    /** Joins a group; a class group (made by the app's backend) the service doesn't know yet comes with it. */
    public void joinGroup(String groupId) throws EaseMobException {
        synchronized (ChatServer.class) {
            ChatServer.join(ChatServer.classGroup(groupId), ChatServer.state.user);
        }
    }
}
