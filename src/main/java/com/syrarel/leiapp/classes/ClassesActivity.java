/*
 * Shows the user's classes in a pull-to-refresh list split across three tabs (all, learning,
 * limit), and keeps that list current from several sources. Tab clicks change the list's filter,
 * and mPreView tracks which tab is selected. A pull reloads classes through ClassManager.
 * Broadcasts on ACTION_CLASS, ACTION_REMOVE_ATTENDANCE and NOTIFY_CLASSLIST reset the tabs, drop
 * attendance IDs or redraw messages, and chat new-message events also redraw. The set of class IDs
 * with attendance in progress is fetched once in onCreate and shared by reference with
 * ClassesListView, which calls back into showRemind to toggle the empty-state panel.
 */
package com.syrarel.leiapp.classes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.easemob.EMNotifierEvent;
import com.easemob.chat.EMChatManager;
import com.syrarel.leiapp.LEIApplication;
import com.syrarel.leiapp.R;
import com.syrarel.leiapp.activity.BaseActivity;
import com.syrarel.leiapp.attendance.manager.AttendanceManager;
import com.syrarel.leiapp.attendance.model.Attendance;
import com.syrarel.leiapp.attendance.model.AttendanceHis;
import com.syrarel.leiapp.classes.manager.ClassManager;
import com.syrarel.leiapp.classes.model.ClassModel;
import com.syrarel.leiapp.pulllistview.RTPullListView;
import com.syrarel.leiapp.view.GenericHeaderView;

import java.util.HashSet;
import java.util.List;

public class ClassesActivity extends BaseActivity {

    private GenericHeaderView    mHeaderView;
    private RelativeLayout       mRemindLayout;
    private TextView             mRemindTextView;
    private ImageView            mRemindImageView;
    private RelativeLayout       mTab1, mTab2, mTab3;
    /**
     * Currently selected tab, kept so that selecting another one can clear it and only the latest
     * tab stays selected.
     */
    private View                 mPreView;
    private ClassesListView      mClassesListView;
    public static final String   ACTION_CLASS            = "ACTION_CLASS";
    public static final String   ACTION_REMOVE_ATTENDANCE= "ACTION_REMOVE_ATTENDANCE";
    public static final String   NOTIFY_CLASSLIST        = "NOTIFY_CLASSLIST";
    private BroadcastReceiver    mClassReceiver;
    /**
     * Preference key for whether the first-use hint still has to be shown; when it was never
     * written, it reads as true.
     */
    private final String FIRST_REMIND = "classactivity_remind_4.0";
    /**
     * The same set object is handed to the list view, so removals here also change the list view's
     * set.
     */
    private HashSet<Integer>	 mClassIDs;
    private ImageView mFirstRemindImageView;

    /**
     * Toggled by the refresh callback: onGetClassList ends the pull only on every second call, and
     * a failure resets it.
     */
    private boolean mFirst = true;
    private AttendanceManager mAttendanceManager = new AttendanceManager(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_classes_layout);
        mHeaderView = (GenericHeaderView) findViewById(R.id.generic_header_view);
        
        mHeaderView.setTitle(R.string.main_menu_class);
        mHeaderView.showBackButton();
        mHeaderView.setRightButton(R.drawable.selector_class_menu,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ClassesActivity.this
                                .getBaseContext(), ClassMenuActivity.class);
                        startActivity(intent);
                    }
                });

        mTab1 = (RelativeLayout) findViewById(R.id.tab1);
        mTab2 = (RelativeLayout) findViewById(R.id.tab2);
        mTab3 = (RelativeLayout) findViewById(R.id.tab3);

        // Tab 1 starts selected, which matches the list view's default filter of 0 (all classes).
        mTab1.setSelected(true);
        mPreView = mTab1;
        mTab1.setOnClickListener(this);
        mTab2.setOnClickListener(this);
        mTab3.setOnClickListener(this);

        mClassesListView = (ClassesListView) findViewById(R.id.classes_listview);
        mRemindLayout = (RelativeLayout) findViewById(R.id.remind_no_courseactive_layout);
        mRemindTextView = (TextView) mRemindLayout.findViewById(R.id.textView1);
        mRemindImageView = (ImageView) mRemindLayout.findViewById(R.id.remind_imageview);
        // Hidden until the list view reports an empty result through showRemind.
        mRemindLayout.setVisibility(View.GONE);
        mClassesListView
                .setonRefreshListener(new RTPullListView.OnRefreshListener() {
                    @Override
                    public void onRefresh() {

                    	ClassManager classManager = new ClassManager(
                                getBaseContext());
                        // Reloads with the arguments false and 0 rather than the visible tab; the
                        // list is redrawn with showAll only when the pull completes.
                        classManager.getClasses(
                                false, 0, new ClassManager.ManagerCallback() {

                                    @Override
                                    public void onSuccess(int... status) {
                                    }

                                    @Override
                                    public void onGetClassList(
                                            List<ClassModel> classModels) {
                                    	// The first list delivered after a reset only flips
                                    	// mFirst; the next one resets it, ends the pull and
                                    	// reloads the all-classes view. Example: calls one and two
                                    	// end one pull, and call three is ignored again.
                                    	if(mFirst)
                                    		mFirst = false;
                                    	else{
                                    		mFirst = true;
                                    		mClassesListView.onRefreshComplete();
                                    		mClassesListView.showAll();
                                    	}

                                    }

                                    @Override
                                    public void onFail() {
                                    	// A failure ends the pull at once and resets the toggle,
                                    	// so the next pull waits again for two lists.
                                    	mFirst = true;
                                    	mClassesListView.onRefreshComplete();
                                    }

                                });
                    }
                });

        mClassReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
            	
            	// Drops one class from the in-progress attendance set; the ID comes in the int
            	// extra classID, where -1 means absent.
            	if(intent.getAction().equals(ACTION_REMOVE_ATTENDANCE)){
            		int id = intent.getIntExtra("classID", -1);
            		if(mClassIDs != null && id != -1 && mClassIDs.contains(id)){
            			mClassIDs.remove(id);
            			// Because the list view holds this same set, this call mainly makes its
            			// adapter redraw.
            			mClassesListView.setAttendancingClassIDs(mClassIDs);
            		}
            		
            	}else if (intent.getAction().equals(NOTIFY_CLASSLIST)){// notify
            		mClassesListView.refreshMessage();
            	}else {
	                
            		// The remaining case is ACTION_CLASS: it optionally drops an attendance ID,
            		// then forces tab 1 to be selected and reloads all classes.
            		int id = intent.getIntExtra("classID", -1);
            		if(id != -1)
            			mClassesListView.removeAttendancingClass(id);
            		
            		mPreView.setSelected(false);
	                mTab1.setSelected(true);
	                mPreView = mTab1;
	                mClassesListView.showAll();
            	}

            }
        };
        // Registered here and unregistered in onDestroy, so the receiver lives as long as this
        // activity instance.
        IntentFilter filter = new IntentFilter(ACTION_CLASS);
        filter.addAction(ACTION_REMOVE_ATTENDANCE);
        filter.addAction(NOTIFY_CLASSLIST);
        registerReceiver(mClassReceiver, filter);
         
        // Only onGetAttendancingClasses does anything. Its result is stored and passed to the list
        // view, which redraws its rows.
        mAttendanceManager.getAttendancingClasses(mAccount.getUserID(), new AttendanceManager.AttendanceCallback() {
			
			@Override
			public void onSubmitSuccess(int status) {
			}
			
			@Override
			public void onSubmitFail(String msg) {
			}
			
			@Override
			public void onGetOneSuccess(Attendance atd) {
			}
			
			@Override
			public void onGetOneFail(String msg) {
			}
			
			@Override
			public void onGetListSuccess(List<AttendanceHis> atdHis) {
			}
	
			@Override
			public void onGetListFail(String msg) {
			}

			@Override
			public void onGetAttendancingClasses(HashSet<Integer> classIDs) {
				mClassIDs = classIDs;
				mClassesListView.setAttendancingClassIDs(classIDs);
			}
		});
    }
    
    /**
     * Shows the hint image while the stored flag is true; tapping the image hides it and persists
     * false.
     */
    private void showFirstRemind(){
        boolean f = LEIApplication.getInstance().getSharePref(getClass().getSimpleName())
		.getBoolean(FIRST_REMIND, true);
        if(f){
        	mFirstRemindImageView.setVisibility(View.VISIBLE);
        	mFirstRemindImageView.setOnClickListener(new View.OnClickListener() {
				
    			@Override
    			public void onClick(View v) {
    				hideFirstRemind();
    			}
    		});
        }
    }
    
    private void hideFirstRemind(){
    	// The guard skips rewriting the preference when the hint is already gone. commit writes
    	// synchronously before the view is hidden.
    	if(mFirstRemindImageView.getVisibility() != View.GONE){
			SharedPreferences pref = LEIApplication.getInstance().getSharePref(getClass().getSimpleName());
			pref.edit().putBoolean(FIRST_REMIND, false).commit();
			mFirstRemindImageView.setVisibility(View.GONE);
		}
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Selection moves before the filter changes, so showRemind, called back from the list
        // view, sees the new tab when it picks its text.
        mPreView.setSelected(false);
        v.setSelected(true);
        mPreView = v;
        // Maps tab1 to tab3 onto list filters 0 to 2. Any other clicked view changes the selection
        // but not the filter.
        switch (v.getId()) {
            case R.id.tab1:
                mClassesListView.showAll();
                break;
            case R.id.tab2:
                mClassesListView.showLearning();
                break;
            case R.id.tab3:
                mClassesListView.showLimit();
                break;

        }
    }

    /**
     * empty is true when the current list is empty. tab3 gets its own empty-state text and image.
     */
    public void showRemind(boolean empty) {
        if (empty) {
            mRemindLayout.setVisibility(View.VISIBLE);
            // Reads the tab's selected flag, so it relies on onClick or the ACTION_CLASS branch
            // updating the selection first.
            if (mTab3.isSelected()) {
                mRemindTextView.setText(R.string.remind_noArchive_joinclass);
                mRemindImageView.setImageResource(R.drawable.remind_img_myzhx);
            } else {
                mRemindTextView.setText(R.string.remind_no_joinclass);
                mRemindImageView.setImageResource(R.drawable.remind_img_cc);
            }
        } else {
            mRemindLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mClassReceiver != null) {
            unregisterReceiver(mClassReceiver);
        }
        // Pairs with the chat event registration made in onResume.
        EMChatManager.getInstance().unregisterEventListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only new-message events are requested, so onEvent handles just that case.
        EMChatManager.getInstance().registerEventListener(this,
                new EMNotifierEvent.Event[] { EMNotifierEvent.Event.EventNewMessage });
        // Every resume reloads all classes and redraws rows for new chat messages.
        mClassesListView.showAll();
        mClassesListView.refreshMessage();
    }

    @Override
    public void onEvent(EMNotifierEvent event) {
        super.onEvent(event);
        switch (event.getEvent()) {
            case EventNewMessage: {
            	// refreshMessage posts to the list view's handler instead of touching the adapter
            	// directly, so the redraw runs on that handler's thread.
            	mClassesListView.refreshMessage();
            }
            break;
            default:
                break;
        }

    }

}
