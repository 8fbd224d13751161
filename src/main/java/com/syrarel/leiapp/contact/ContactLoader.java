/*
 * Fetches the current user's contact list from the backend and turns the JSON reply into a
 * ContactModel of groups and users. requestContacts builds the URL and starts a GET.
 * handleResponse parses the reply, caches the model in ACache under the login name and broadcasts,
 * and handleSucceed or handleFail then report to the registered callback. getContact serves the
 * in-memory model and reloads it from the cache while it is null. One shared instance lives in a
 * static field.
 */
package com.syrarel.leiapp.contact;

import android.content.Context;
import android.content.Intent;

import com.syrarel.leiapp.contact.model.ContactGroup;
import com.syrarel.leiapp.contact.model.ContactModel;
import com.syrarel.leiapp.contact.model.ContactUser;
import com.syrarel.leiapp.loader.BaseLoader;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.util.JsonUtil;
import com.syrarel.leiapp.util.LogUtil;
import com.syrarel.leiapp.util.StringUtil;
import com.syrarel.table.UserInfo;

import java.util.Collections;
import java.util.Comparator;

import org.afinal.simplecache.ACache;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactLoader extends BaseLoader{
	public ContactLoaderCallback mCallback;
	public static ContactLoader mLoader;
	private final String REQUEST_CONTACT_LIST_URL = "%s/message/getSelPeopleList/%d";
	private ContactModel mContact;
	
	private ContactLoader(Context context) {
		super(context);
	}
	
	/**
	 * The first Context passed is kept; later calls return the same instance and ignore their
	 * argument.
	 */
	public static ContactLoader getLoader(Context context){
		if(mLoader == null){
			mLoader = new ContactLoader(context);
		}
		return mLoader;
	}
	
	public void setContactLoaderCallback(ContactLoaderCallback callback){
		mCallback = callback;
	}
	
	public void requestContacts(int userID){
		// The %s is the backend host from BaseLoader and %d is the user id, so user 42 gives a URL
		// ending in /message/getSelPeopleList/42.
		String url = String.format(REQUEST_CONTACT_LIST_URL, BACKEND_SERVICE_HOST,userID);
		LogUtil.err(url);
		setUrl(url);
		executeGet();
	}
	
	
	public ContactModel getContact(){
		if(mContact == null){
			String loginame = ManagerFactory.managerFactory().accountManager().getLoginName();
			// Uses the same key that handleResponse writes; with nothing cached, null is returned.
			Object obj = ACache.get(mContext).getAsObject(loginame + "_contact");
			if(obj != null){
				mContact = (ContactModel) obj;
			}
		}
		return mContact;
	}
	
	@Override
	public boolean handleResponse(String repsonse) {
		try {
			if(StringUtil.valid(repsonse))
			{
				// mContact is replaced before parsing starts. A JSONException partway through
				// clears it, so getContact falls back to the cached model.
				mContact = new ContactModel();
				// The current user's own entry is skipped in the user loop below.
				int selfId = ManagerFactory.managerFactory().accountManager().getUserId();
				
				JSONObject contactJson = new JSONObject(repsonse);
				JSONArray groupsJa = contactJson.getJSONArray("groups");
				JSONArray usersJa = contactJson.getJSONArray("users");
				for(int i = 0;i < groupsJa.length();i++)
				{
					JSONObject groupJson = groupsJa.getJSONObject(i);
					ContactGroup group = new ContactGroup();
					group.setGroupID(JsonUtil.getInt(groupJson, "contactGroupID"));
					group.setGroupType(JsonUtil.getInt(groupJson, "groupType"));
					group.setName(JsonUtil.getString(groupJson, "name"));
					mContact.addGroup(group);
				}

				for(int i = 0; i < usersJa.length(); i++)
				{
					JSONObject userJson = usersJa.getJSONObject(i);
					int userID = JsonUtil.getInt(userJson, "userID");
					if(userID != selfId){
						ContactUser user = new ContactUser();
						user.setGroupID(JsonUtil.getInt(userJson, "groupID"));
						user.setName(JsonUtil.getString(userJson, "name"));
						user.setStudentID(JsonUtil.getString(userJson, "studentID"));
						user.setUserName(JsonUtil.getString(userJson, "userName"));
						user.setUserID(userID);
						int role = JsonUtil.getInt(userJson, "role");
						//role的值为-1时，按分组判断角色
						if(role == -1){
							// With role -1 the group decides: groupID 5 gives ROLE_STU, groupID 2
							// gives ROLE_TEA, and groupID 1 or below gives the literal role 1.
							if(user.getGroupID() > 2){
								role = UserInfo.ROLE_STU;
							}else{
								if(user.getGroupID() == 2){
									role = UserInfo.ROLE_TEA;
								}else{
									role = 1;
								}
							}
						}
						user.setRole(role);
						String sex = JsonUtil.getString(userJson, "sex");
						/**
						 * sex字段：为空或者为1 都记为1，其他记为0
						 */
						user.setSex(sex.equals("") ? 1 : (sex.equals("1") ? 1 : 0));
						// A user whose groupID matches no parsed group is still indexed by the
						// model but is not attached to any group.
						mContact.addGroupUser(user.getGroupID(), user);	
					}
				}

				// Sorting puts the groups list in ascending groupID order. The model's map points
				// at the same group objects, so lookups by id are unaffected.
				Collections.sort(mContact.getGroups(), new Comparator<ContactGroup>() {

					@Override
					public int compare(ContactGroup lhs, ContactGroup rhs) {
						return lhs.getGroupID() - rhs.getGroupID();
					}
				});

				String username = ManagerFactory.managerFactory().
						accountManager().getLoginName();
				// Overwrites the cache entry that getContact reads, then broadcasts action
				// "contact" so listeners know a fresh list is available.
				ACache.get(mContext).remove(username + "_contact");
				ACache.get(mContext).put(username + "_contact", mContact);
				
				mContext.sendBroadcast(new Intent("contact"));
				return true;
			}
		} catch (JSONException e) {
			mContact = null;
			e.printStackTrace();
		}
		// Reached for an empty or invalid response as well as after a JSON error.
		return false;
	}

	@Override
	public void handleSucceed() {
		if(mCallback != null){
			mCallback.onRequestContactSuccessed(mContact);
		}
	}

	@Override
	public void handleCancel() {
		
	}

	@Override
	public void handleFail() {
		if(mCallback != null){
			mCallback.onRequestContactFailed();
		}
	}

	@Override
	public void handleDestroy() {
		
	}
	
	public interface ContactLoaderCallback
	{
		void onRequestContactSuccessed(ContactModel contact);
		
		void onRequestContactFailed();
	}

}
