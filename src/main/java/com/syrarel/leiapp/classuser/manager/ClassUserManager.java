/*
 * Holds a Context; getClassUsers has an empty body and returns nothing.
 */
package com.syrarel.leiapp.classuser.manager;

import android.content.Context;

public class ClassUserManager {
	private Context mContext;
	
	public ClassUserManager(Context context){
		
		mContext = context;
	}
	
	public void getClassUsers(){
		
	}
}
