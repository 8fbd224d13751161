/*
 * Header bar for screens, built by inflating a layout into this RelativeLayout and looking up its
 * title, left, right, sync, text and favorite widgets once in the constructor. Public setters then
 * show or hide those widgets and attach click listeners, and several of them make their widget
 * visible as they attach a listener. The right image button is forced invisible at creation. The
 * favorite icon toggles the stored flag of the Question passed to showStoreImageView, shows a
 * toast, logs an analytics event when a question is added and saves the new flag through the
 * question manager.
 */
package com.syrarel.leiapp.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.model.Question;
import com.syrarel.leiapp.util.StringUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

/**
 * 标题布局
 */
public class GenericHeaderView extends RelativeLayout {

	/**
	 * Used for inflation and toasts, and by the default back action, which casts it to Activity.
	 */
	Context mContext;
	TextView mTitle;
	public ImageButton mLeftButton;
	private ImageView mNewMsgImg;
	private ImageView mStoreImageView;
	 public ImageButton mSyncButton;
	public ImageButton mRightButton;
	private Button mRightTextButton;

	public GenericHeaderView(Context context) {
		super(context);
		mContext = context;
		createViews();
	}

	public GenericHeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		createViews();
	}

	public void setTitle(String title) {
		mTitle.setText(title);
	}

	public void setTitle(int title) {
		mTitle.setText(title);
	}

	private Question mQuestion;

	/**
	 * q must not be null. A stored question gets the normal drawable and an unstored one the focus
	 * drawable, the same mapping the click handler applies after it flips the flag.
	 */
	public void showStoreImageView(Question q) {
		mStoreImageView.setVisibility(View.VISIBLE);

		mQuestion = q;

		if (mQuestion.isStore()) {
			mStoreImageView.setBackgroundResource(R.drawable.question_store_normal);
		} else {
			mStoreImageView.setBackgroundResource(R.drawable.question_store_focus);
		}
	}

	/**
	 * Only the first listener is used. With no listeners, the button finishes the host, which
	 * needs mContext to be an Activity. A single null listener, as setBackButtonListener can pass,
	 * arrives as a one-element array and so installs no finish handler.
	 */
	public void showBackButton(OnClickListener... onclickListener) {
		mLeftButton.setVisibility(View.VISIBLE);

		if (onclickListener == null || onclickListener.length==0) {
			mLeftButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					((Activity) mContext).finish();
				}
			});
		} else {
			mLeftButton.setOnClickListener(onclickListener[0]);
		}
	}
	public void setBackButtonListener(OnClickListener listener) {
		showBackButton(listener);
	}

	/** The right button opens the course's menu (setMyStoreMenuOnClickListener); shown only while the course can be learned. */
	public void showMenu(boolean show) {
		mRightButton.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Changes the icon and listener but not visibility, so showMenu(true) or setRightButton is
	 * still needed to show the button that createViews hid.
	 */
	public void setMyStoreMenuOnClickListener(OnClickListener listener) {
		mRightButton.setImageResource(R.drawable.mystore_menu_selector);
		mRightButton.setOnClickListener(listener);
	}

		/**
		 * Swaps the back icon for a menu icon and replaces whatever handler showBackButton
		 * installed.
		 */
		public void setMenuBackButtonListener(OnClickListener listener) {
			mLeftButton.setImageResource(R.drawable.title_menu_selector);
			mLeftButton.setVisibility(View.VISIBLE);
			mLeftButton.setOnClickListener(listener);
		}

		public void setRightButton(int backgroundid, OnClickListener listener) {
			mRightButton.setVisibility(View.VISIBLE);
			mRightButton.setImageResource(backgroundid);
			mRightButton.setOnClickListener(listener);
		}
	
	public void setOnSyncClick(OnClickListener listener) {
		mSyncButton.setVisibility(View.VISIBLE);
		mSyncButton.setOnClickListener(listener);
	}

	public void showNewMsgPoint() {
		mNewMsgImg.setVisibility(View.VISIBLE);
	}

	public void hideNewMsgPoint() {
		mNewMsgImg.setVisibility(View.INVISIBLE);
	}
	
	public void startSyncAnimation(boolean start) {
		if (start) {
			// The pivot comes from the button's current size; before layout that size is 0, and
			// the spin would turn about the corner.
			float pivotX = this.mSyncButton.getWidth() / 2.0F;
			float pivotY = this.mSyncButton.getHeight() / 2.0F;
			RotateAnimation rotateAnimation = new RotateAnimation( 0F,  360F, pivotX, pivotY);
			// 长度
			rotateAnimation.setDuration(1 * 1000L);
			// 设置循环
			rotateAnimation.setRepeatCount(Animation.INFINITE);
			// 速度 均匀速度
			rotateAnimation.setInterpolator(new LinearInterpolator());
			mSyncButton.startAnimation(rotateAnimation);
		} else {
			mSyncButton.clearAnimation();
		}
	}

	private void createViews() {
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflation must come first: each findViewById below searches the children it adds, and
		// every setter relies on the fields filled here.
		inflater.inflate(R.layout.genericheaderview, this);

		mLeftButton = (ImageButton) this.findViewById(R.id.header_left_button);
		mNewMsgImg = (ImageView) this.findViewById(R.id.title_new_msg_img);

		mStoreImageView = (ImageView) this.findViewById(R.id.store_imageview);
		mSyncButton = (ImageButton) this.findViewById(R.id.header_right_button_sync);
		mRightTextButton = (Button) this.findViewById(R.id.button1);
		
		mStoreImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Does nothing until showStoreImageView has supplied a question. The drawable and
				// toast show the state after the toggle: removing shows the focus drawable, while
				// adding shows the normal drawable and logs the user and question ids.
				if (mQuestion != null) {
					if (mQuestion.isStore()) {
						Toast.makeText(mContext, "取消收藏", Toast.LENGTH_SHORT).show();
						mStoreImageView.setBackgroundResource(R.drawable.question_store_focus);


					} else {
						Toast.makeText(mContext, "收藏成功", Toast.LENGTH_SHORT).show();
						mStoreImageView.setBackgroundResource(R.drawable.question_store_normal);
						HashMap<String, String> dataMap = new HashMap<String, String>();
						dataMap.put("userId",""+ ManagerFactory.managerFactory().accountManager().getUserId());
						dataMap.put("questionId",""+mQuestion.getQuestionID());
						MobclickAgent.onEvent(mContext, "ON_COLLECT_QUESTION", dataMap);
					}
					// The flag is flipped after the branch, so the branch tests the old state and
					// the manager receives the new one.
					mQuestion.setStore(!mQuestion.isStore());
					ManagerFactory.managerFactory().getQuestionManager()
							.storeQuestion(mQuestion.getQuestionID(), mQuestion.isStore());
				}
			}
		});

		mRightButton = (ImageButton) this.findViewById(R.id.header_right_button);
		// Starts invisible, so the right button appears only through showMenu or setRightButton.
		mRightButton.setVisibility(View.INVISIBLE);
		mTitle = (TextView) this.findViewById(R.id.header_title_textview);
	}

	public ImageButton leftButton() {
		return mLeftButton;
	}

	public TextView mTitle() {
		return mTitle;
	}

	@Override
	public void setBackgroundColor(int color) {
		// Colors the first child, the root of the inflated layout, rather than this view, so the
		// inflated background is replaced.
		this.getChildAt(0).setBackgroundColor(color);
	}

	public void setRightButtonText(String str) {
		// When StringUtil.valid rejects the text, the button is set to GONE and frees its space
		// instead of showing an empty label.
		if (!StringUtil.valid(str)) {
			mRightTextButton.setVisibility(View.GONE);
		} else {
			mRightTextButton.setVisibility(View.VISIBLE);
			mRightTextButton.setText(str);
		}
	}

	public void setRightButtonListener(OnClickListener listener) {
		mRightTextButton.setOnClickListener(listener);

	}
}
