package com.easemob.chat;

/**
 * Stand-in for the chat SDK 2.x (com.easemob): told of changes to the logged-in account's groups, on the
 * stand-in's worker thread. The stand-in sends onInvitationReceived, onUserRemoved and onGroupDestroy
 * (see ChatServer's group methods).
 */
public interface GroupChangeListener {
    void onInvitationReceived(String groupId, String groupName, String inviter, String reason);

    void onApplicationReceived(String groupId, String groupName, String applyer, String reason);

    void onApplicationAccept(String groupId, String groupName, String accepter);

    void onApplicationDeclined(String groupId, String groupName, String decliner, String reason);

    void onInvitationAccpted(String groupId, String inviter, String reason);

    void onInvitationDeclined(String groupId, String invitee, String reason);

    void onUserRemoved(String groupId, String groupName);

    void onGroupDestroy(String groupId, String groupName);
}
