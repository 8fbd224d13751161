// Stand-in for the iFlytek MSC speech SDK: the listener told when an engine has started.
package com.iflytek.cloud;

public interface InitListener {
	void onInit(int code);
}
