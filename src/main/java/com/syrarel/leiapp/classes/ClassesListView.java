/*
 * Pull-to-refresh list that loads classes from the local database, filtered by a tab index (0 all,
 * 1 learning, 2 limit), and redraws its adapter when the data or the in-progress attendance ID set
 * changes. notifyChanged stores the loaded list and reports whether it is empty to the hosting
 * ClassesActivity. Redraws go through a Handler.
 */
package com.syrarel.leiapp.classes;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;

import com.syrarel.leiapp.classes.manager.ClassManager;
import com.syrarel.leiapp.classes.model.ClassModel;
import com.syrarel.leiapp.pulllistview.RTPullListView;

import java.util.HashSet;
import java.util.List;

public class ClassesListView extends RTPullListView {
    protected Context mContext;
    protected List<ClassModel> mClassModels;
    /**
     * Filter index passed to getClassesFromDB; it defaults to 0.
     */
    protected int      mCurrentTab = 0;
    protected HashSet<Integer> mAttendancingClassIDs;
    private ClassesListViewAdapter mAdapter;

    public ClassesListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initView();
    }

    public ClassesListView(Context context) {
        super(context);
        mContext = context;
        initView();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Any exception thrown while drawing the children is caught and dropped, so it never
        // leaves this method.
        try {
            super.dispatchDraw(canvas);
        } catch (Exception e) {
        }
    }

    private void initView() {

        mAdapter = new ClassesListViewAdapter(this);
        setAdapter(mAdapter);

    }

    /**
     * Values other than 0, 1 or 2 do nothing. Example: show(2) sets mCurrentTab to 2 and queries
     * with 2.
     */
    public void show(int tab) {

        switch (tab) {
            case 0:
                showAll();
                break;
            case 1:
                showLearning();
                break;
            case 2:
                showLimit();
                break;
        }

    }

    /**
     * 显示全部课程
     */
    public void showAll() {
        mCurrentTab = 0;
        notifyChanged();
    }

    public void showLearning() {
        mCurrentTab = 1;
        notifyChanged();
    }

    public void showLimit() {
        mCurrentTab = 2;
        notifyChanged();
    }

    /**
     * Overrides dispatchMessage, so every message, whatever its what, just calls
     * notifyDataSetChanged. The handler is bound to the looper of the thread that builds the view.
     */
    private Handler refreshHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            if (mAdapter != null){
                mAdapter.notifyDataSetChanged();
            }
        };
    };

    public void refreshMessage() {
        refreshHandler.sendEmptyMessage(0);
    }

    public void notifyChanged() {
        ClassManager classManager = new ClassManager(mContext);
        // The cast of mContext in the callbacks requires this view to be hosted by
        // ClassesActivity; otherwise it throws ClassCastException.
        classManager.getClassesFromDB(false, mCurrentTab , new ClassManager.ManagerCallback() {
            @Override
            public void onSuccess(int... status) {
            }

            @Override
            public void onGetClassList(List<ClassModel> list) {
                mClassModels = list;
                refreshHandler.sendEmptyMessage(0);
                if(mClassModels != null && mClassModels.size() > 0){
                    ((ClassesActivity)mContext).showRemind(false);
                }else{
                    ((ClassesActivity)mContext).showRemind(true);
                }
            }

            @Override
            public void onFail() {
                // On failure the previously loaded list is kept and decides the empty state. A
                // null list, meaning nothing has loaded yet, counts as empty.
                if(mClassModels != null && mClassModels.size() > 0){
                    ((ClassesActivity)mContext).showRemind(false);
                }else{
                    ((ClassesActivity)mContext).showRemind(true);
                }
            }
        });

    }

	public HashSet<Integer> getAttendancingClassIDs() {
		return mAttendancingClassIDs;
	}

	public void setAttendancingClassIDs(HashSet<Integer> mAttendancingClassIDs) {
		this.mAttendancingClassIDs = mAttendancingClassIDs;
		if(mAdapter != null){
			mAdapter.notifyDataSetChanged();
		}
	}
	
	public void removeAttendancingClass(int classID){
		if(mAttendancingClassIDs != null && mAttendancingClassIDs.contains(classID)){
			mAttendancingClassIDs.remove(classID);
		}
		// Called even when nothing was removed, so the adapter always redraws; a null set stays
		// null.
		setAttendancingClassIDs(mAttendancingClassIDs);
	}

}
