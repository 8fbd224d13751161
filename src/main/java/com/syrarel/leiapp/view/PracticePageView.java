package com.syrarel.leiapp.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.model.Question;
import com.syrarel.leiapp.util.Html5Util;
import com.syrarel.leiapp.util.HtmlHelper;
import com.syrarel.leiapp.util.LogUtil;
import com.syrarel.leiapp.util.MetrisUtil;
import com.syrarel.leiapp.util.StyleUtil;
import com.syrarel.leiapp.util.ViewUtil;
import com.syrarel.leiapp.view.factory.ViewFactory;
import com.syrarel.leiapp.view.factory.WebViewFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PracticePageView extends LinearLayout {
	@SuppressWarnings("deprecation")
	public PracticePageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
	}

	@SuppressLint("NewApi")
	public PracticePageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.mContext = context;
	}

	public PracticePageView(Context context, Question question) {
		super(context);
		this.mContext = context;
		this.mQuestion = question;
	}

	private WebViewFactory.VideoCallback mCallback;
	private final int EDITTEXTVIEWHEIGHT = 140;
	private int RIDIOWH = 35;
	private int fontSize = 10;
	
	/**
	 * Option labels. A question may have at most 26 items, or the lookups by item index go out of
	 * bounds.
	 */
	private final String[] choice = { "A", "B", "C", "D", "E", "F", "G", "H",
			"I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };
	private int rightAnswer = 0;
	private boolean isSubmited;
	private boolean lookAnswer;
	private Map<WebView,String> webViewMap = new HashMap<WebView,String>();
	private Date mStartDate;
	private List<AbstractQuestionView> mQuestionViewList = new ArrayList<AbstractQuestionView>();
	private final LinearLayout.LayoutParams autoWH = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);
	private final LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.FILL_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);
	
	private Context mContext;
	
	private Question mQuestion;
	
	/**
	 * Markup with a complete object element, or an embed tag, is shown in a WebView; anything else
	 * goes to a TextView. html must not be null.
	 */
	private boolean validate(String html){
		return  ((html.toLowerCase().indexOf("<object") != -1) && (html.toLowerCase().indexOf("</object>") != -1))
				|| html.toLowerCase().indexOf("<embed ") != -1;
	}
	
	/**
	 * Builds a view for question markup. Every WebView is recorded in webViewMap with its page
	 * data so the pause, resume, stop and finish calls can reach it.
	 */
	private View createTextView(String html){
		View view ;
		if(validate(html)){
			WebView wv = ViewFactory.createWebView(mContext,null,mCallback);
			String data =  Html5Util.createHtml(html);
			
			wv.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
			wv.resumeTimers();
			wv.onResume();
			// The stored data is what stopWebView and onPause reload later.
			webViewMap.put(wv, data);
			view = wv;
		}else{
			TextView tv = new TextView(mContext);
			tv.setLayoutParams(autoWH);
			tv.setText(HtmlHelper.fromHtml(html));
			tv.setTextColor(this.getResources().getColor(R.color.black_color));
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, StyleUtil.getLearnPageTextSize());
			
			view = tv;
		}
		return view;
	}

	
	public void initView(WebViewFactory.VideoCallback callback){
		this.mCallback = callback;
		this.setOrientation(LinearLayout.VERTICAL);
		this.setPadding(20, 20, 20, 20);
		// Every onSubmit measures time from here, so initView must run before any submit.
		mStartDate = Calendar.getInstance().getTime();
		// Converts RIDIOWH in place from dip to pixels, so initView must run only once per page.
		RIDIOWH = MetrisUtil.dip2Pixel(mContext, RIDIOWH);
		fontSize = (int) this.getResources().getDimension(R.dimen.question_fontsize);
		// Shadows the itemParams field; question views fill the parent in both directions.
		LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		
		// A question with child questions is shown as a header plus one view per child. Otherwise
		// the question itself gets a single view.
		if (mQuestion.getChildQuestions() != null && mQuestion.getChildQuestions().size() > 0) {
			if (mQuestion.getTitle() != null && !mQuestion.getTitle().equals(""))
				this.addView(createTextView(mQuestion.getTitle()));
			if (mQuestion.getContent() != null && !mQuestion.getContent().equals(""))
				this.addView(createTextView(mQuestion.getContent()));
			
			for(int i=0;i<mQuestion.getChildQuestions().size();i++){
				Question q = mQuestion.getChildQuestions().get(i);
				AbstractQuestionView view = null;
				// Child type codes 7, 13 and 5 all map to JianDView. For a question without
				// children, type 5 maps to FillUpView instead.
				if (q.getType() == 1) {
					view = new SingleQuestionView(mContext,null,q);
				} else if (q.getType() == 2) {
					view = new ChooseQuestionView(mContext,null,q);
				} else if (q.getType() == 3) {
					view = new FillUpView(mContext,null,q);
				} else if (q.getType() == 12) {
					view = new SortView(mContext,null,q);
				} else if (q.getType() == 7||
						q.getType() == 13||
						q.getType() == 5) {
					view = new JianDView(mContext,null,q);
				} else if (q.getType() == 4) {
					view = new JudgmentView(mContext,null,q);
				}else if (q.getType() == 16) {
					view = new RecordView(mContext,null,q);
				}
				
				// Unknown type codes leave view null. addView then throws, the catch skips it, and
				// the list add after it never runs, so the list holds no null.
				try{
					this.addView(view);
					mQuestionViewList.add(view);
					view.setLayoutParams(itemParams);
				}catch(Exception e){
					
				}
			}
			
			// Checked after the loop because each child's createView resets isSubmited to false.
			if (mQuestion.getType() == 9) {
				isSubmited = true;
				mQuestion.setSubmitDate(Calendar.getInstance().getTime());
			}
		}else{
			switch (mQuestion.getType()) {
			case 1:
				mBodyLayout = new SingleQuestionView(mContext,null,mQuestion);
				break;
			case 2:
				mBodyLayout = new ChooseQuestionView(mContext,null,mQuestion);
				break;
			case 3:
				mBodyLayout = new FillUpView(mContext,null,mQuestion);
				break;
			case 5:
				mBodyLayout = new FillUpView(mContext,null,mQuestion);
				break;
			case 10:
				mBodyLayout = new FillUpView(mContext,null,mQuestion);
				break;
			case 12:
				mBodyLayout = new SortView(mContext,null,mQuestion);
				break;
			case 7:
				mBodyLayout = new JianDView(mContext,null,mQuestion);
				break;
			case 13:
				mBodyLayout = new JianDView(mContext,null,mQuestion);
				break;
			// Type 9 is shown with JianDView and counts as already submitted.
			case 9:
				mBodyLayout = new JianDView(mContext,null,mQuestion);
				isSubmited = true;
				break;
			case 4:
				mBodyLayout = new JudgmentView(mContext,null,mQuestion);
				break;
			case 16:
				mBodyLayout = new RecordView(mContext,null,mQuestion);
				break;	
			default:
				break;
			}
			
			// A null mBodyLayout, from an unlisted type, throws here and is swallowed. The null
			// check below then keeps it out of the list.
			try{
				this.addView(mBodyLayout);
			}catch(Exception e){
				
			}
			if(mBodyLayout != null){
				mBodyLayout.setLayoutParams(itemParams);
				mQuestionViewList.add(mBodyLayout);
			}
		}
	}
	
	/**
	 * True only if every question view reports a correct result; an empty page gives true.
	 */
	public boolean getAnswerResult(){
		for(AbstractQuestionView view : mQuestionViewList){
			if(!view.answerResult()){
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Submits each question view in order and stops at the first one that refuses. Earlier views
	 * keep their submitted state, and isSubmited is set only when all succeed.
	 */
	public boolean onSubmit(){
		for(AbstractQuestionView view : mQuestionViewList){
			if(!view.onSubmit()){
				Toast.makeText(mContext,"您还有题没有选择答案！请确保当前所有题都已作答！",Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		isSubmited = true;
		return true;
	}
	
	public boolean getLookAnswer(){
		return lookAnswer;
	}
	
	/**
	 * Marks the page as answer-viewed after every question view has revealed its answer.
	 */
	public void onLookAnswer(){
		for(AbstractQuestionView view : mQuestionViewList){
			view.showAnswerPalin();
		}
		lookAnswer = true;
	}
	public boolean isSubmited(){
		
		return isSubmited;
	}
	/**
	 * Reloads each WebView from its stored data with the asset folder as base URL.
	 */
	public void stopWebView(){
		Set<WebView> keys = webViewMap.keySet();
		for(WebView wv :keys){
			wv.loadDataWithBaseURL("file:///android_asset/", webViewMap.get(wv), "text/html", "utf-8", null);
		}
	}
	/**
	 * Stops, pauses, blanks and destroys every WebView, and also empties this page's layout. The
	 * map is cleared, so later lifecycle calls find nothing.
	 */
	public void onFinish(){
		Set<WebView> keys = webViewMap.keySet();
		for(WebView wv :keys){
			if(wv != null){
				wv.stopLoading();
				callHiddenWebViewMethod("onPause",wv);
				wv.loadData("<a></a>", "text/html", "utf-8");
				wv.removeAllViews();
				this.removeAllViews();
				wv.destroy();
			}
		}
		webViewMap.clear();
	}
	public void onPause(){
		Set<WebView> keys = webViewMap.keySet();
		for(WebView wv :keys){
			if(wv != null){
				String data = webViewMap.get(wv);
				// Pages containing "mp3" are reloaded from their stored data instead of paused.
				if(data.indexOf("mp3") != -1){
					wv.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
				}else{
					callHiddenWebViewMethod("onPause",wv);
				}
			}
		}
	}
	public void onResume(){
		Set<WebView> keys = webViewMap.keySet();
		for(WebView wv :keys){
			if(wv != null){
				callHiddenWebViewMethod("onResume",wv);
			}
		}
	}
	
	/**
	 * Calls a no-argument WebView method by name through reflection. Lookup or invocation failures
	 * are only logged, never thrown.
	 */
	private void callHiddenWebViewMethod(String name,WebView webView) {
		if(webView != null){
			try {
			    Method method = WebView.class.getMethod(name);
			    method.invoke(webView);
			} catch (NoSuchMethodException e) {
				LogUtil.err("No such method: " + name + e.toString());
			} catch (IllegalAccessException e) {
			    LogUtil.err("Illegal Access: " + name + e.toString());
			} catch (InvocationTargetException e) {
			    LogUtil.err("Invocation Target Exception: " + name + e.toString());
			}
		}
	}
	
	
	private abstract class AbstractQuestionView extends LinearLayout{
		protected boolean answered;
		/**
		 * Counts the title and content views added before the option rows, so option i is child
		 * mIndex + i.
		 */
		protected int mIndex;
		protected Context mContext;
		protected boolean mSubmited;
		protected Question mChildQuestion;
		
		protected boolean mIsShowAnswerPalin;

		abstract public void createView();
		
		abstract public int getAnswer();

		abstract public boolean answerResult();

		abstract public boolean checkAnswered();
		
		abstract public boolean onSubmit();

		abstract public void showAnswerPalin();
		
		/**
		 * createView() runs inside this constructor, before a subclass's own field initializers.
		 * So createView must not read fields that have initializers, and fields it assigns must
		 * have none, or the initializer would overwrite them once this constructor returns.
		 */
		public AbstractQuestionView(Context context,AttributeSet attrs,Question q) {
			super(context, attrs);
			mContext = context;
			mChildQuestion = q;
			this.setOrientation(LinearLayout.VERTICAL);
			createView();
		}
	}
	
	private AbstractQuestionView  mBodyLayout;
	
	/**
	 * 选择
	 */
	private class ChooseQuestionView extends AbstractQuestionView{
		
		public ChooseQuestionView(Context context,AttributeSet attrs,Question q) {
			super(context,attrs,q);
		}
		
		private boolean result;
		private LinearLayout mAnswerJieXi;
		
		@Override
		public void createView(){
			if (mChildQuestion.getTitle() != null && !mChildQuestion.getTitle().equals("")) {
				View view = createTextView(mChildQuestion.getTitle());
				this.addView(view);
				mIndex++;
			}

			if (mChildQuestion.getContent() != null && !mChildQuestion.getContent().equals("")) {
				View view = createTextView(mChildQuestion.getContent());
				this.addView(view);
				mIndex++;
			}
			
			for (int i = 0; i < mChildQuestion.getItems().size(); i++) {
				LinearLayout itemsLayout = new LinearLayout(mContext);
				itemsLayout.setOrientation(LinearLayout.HORIZONTAL);
				itemsLayout.setPadding(0, 5, 0, 5);
				itemsLayout.setLayoutParams(itemParams);
				addSelectItem(i,
						mChildQuestion.getItems().get(i).getItemText(),
						itemsLayout);
				addView(itemsLayout);
			}
			// Building any question view clears the page-wide submitted flag.
			isSubmited = false;
		}

		private void addSelectItem(int index, String text, LinearLayout layout) {
			TestTextView testTextView = new TestTextView(mContext);
			testTextView
					.setTextAppearance(mContext,
							R.style.question_practice_yuan_normal);
			testTextView.setLayoutParams(new LinearLayout.LayoutParams(RIDIOWH, RIDIOWH));
			testTextView.setText(choice[index]);
			testTextView.setGravity(Gravity.CENTER);
			testTextView.setBackgroundResource(R.drawable.yuan_bg_normal);
			layout.addView(testTextView);
			
			View view = createTextView(text);
			((LayoutParams) view.getLayoutParams()).weight = 1;
			((LayoutParams) view.getLayoutParams()).leftMargin = 10;
			view.setPadding(0, 0, 0, 10);
			layout.addView(view);
			testTextView.setOnClickListener(new itemClickListener(testTextView));
			view.setOnClickListener(new itemClickListener(testTextView));
		}
		
		/**
		 * Multiple choice: each circle toggles on its own, and only while the page is not
		 * submitted.
		 */
		class itemClickListener implements OnClickListener {
			private View mv;

			public itemClickListener(View v) {
				this.mv = v;
			}

			@Override
			public void onClick(View v) {
				View target = null;
				target = mv;
				if (!isSubmited) {
					if(((TestTextView)target).getBackgroundID() == R.drawable.yuan_bg_focus){
						target.setBackgroundResource(R.drawable.yuan_bg_normal);
						((TestTextView)target).setTextAppearance(mContext,R.style.question_practice_yuan_normal);
					}else{
						target.setBackgroundResource(R.drawable.yuan_bg_focus);
						((TestTextView)target).setTextAppearance(mContext,R.style.question_practice_yuan_focus);
					}
				}
			}
		}

		@Override
		public boolean onSubmit() {
			boolean ok = false;
			if(isSubmited||answered){
				ok = true;
			}else{
				// Rows after the header are scanned. Each focused option must appear in the
				// right-answer string, or the result becomes false.
				int cnt = this.getChildCount() - mIndex;
				boolean answerResult = true;
				String answer = "";
				for (int i = 0; i < cnt; i++) {
					LinearLayout ll = (LinearLayout)this.getChildAt((mIndex+ i));
					TestTextView ttv = (TestTextView)ll.getChildAt(0);
					if(ttv.getBackgroundID() == R.drawable.yuan_bg_focus){
						answer += choice[i] + ";";
						if(mChildQuestion.getRightAnswer().indexOf(choice[i]) != -1){
							showRight(ll);
						}else{
							showWrong(ll);
							answerResult = false;
						}
					}else if(mChildQuestion.getRightAnswer().indexOf(choice[i]) != -1){
						answerResult = false;
					}
				}
				// The result is stored even when nothing is selected, but without a selection the
				// question stays unanswered and submit returns false.
				mChildQuestion.setAnswerResult(answerResult);
				result = answerResult;
				
				if (!answer.equals("")) {
					// Drops the trailing separator, so "A;C;" becomes "A;C".
					answer = answer.substring(0, answer.length() - 1);
					
					mChildQuestion.setSubmitDate(Calendar.getInstance().getTime());
					// Elapsed milliseconds since initView, narrowed to int.
					mChildQuestion.setTotalTime((int) (mChildQuestion.getSubmitDate().getTime() - mStartDate.getTime()));
					mChildQuestion.setMyAnswer(answer);
					answered = true;
					ok = true;
				}
			}
			
			return ok;
		}
		
		private void showRight(LinearLayout ll){
			// A row holds the circle and the text, so a third child means a mark is already there;
			// at most one mark is added per row.
			if(ll.getChildCount() < 3){
				ImageView child = new ImageView(mContext);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.gravity = Gravity.CENTER_VERTICAL;
				child.setLayoutParams(lp);
				child.setBackgroundResource(R.drawable.question_right);
				((LinearLayout.LayoutParams)(ll.getChildAt(1).getLayoutParams())).weight=1;
				ll.addView(child);
			}
		}
		private void showWrong(LinearLayout ll){
			if(ll.getChildCount() < 3){
				ImageView child = new ImageView(mContext);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.gravity = Gravity.CENTER_VERTICAL;
				child.setLayoutParams(lp);
				child.setBackgroundResource(R.drawable.question_wrong);
				((LinearLayout.LayoutParams)(ll.getChildAt(1).getLayoutParams())).weight=1;
				ll.addView(child);
			}
		}
		
		@Override
		public void showAnswerPalin() {
			if (!mIsShowAnswerPalin) {
				mIsShowAnswerPalin = true;
				
				int cnt = this.getChildCount() - mIndex;
				for (int i = 0; i < cnt; i++) {
					LinearLayout ll = (LinearLayout)this.getChildAt((mIndex+ i));
					TestTextView ttv = (TestTextView)ll.getChildAt(0);
					if(mChildQuestion.getRightAnswer().indexOf(choice[i]) != -1){
						showRight(ll);
						ttv.setTextColor(this.getResources().getColor(R.color.white));
						ttv.setBackgroundResource(R.drawable.yuan_green_bg);
					}else if(ttv.getBackgroundID() == R.drawable.yuan_bg_focus){
						showWrong(ll);
					}
				}

				if (mAnswerJieXi == null) {
					
					LinearLayout rightAnswerLayout = new LinearLayout(mContext);
					rightAnswerLayout.setOrientation(LinearLayout.HORIZONTAL);
					rightAnswerLayout.setLayoutParams(itemParams);
					
					TextView t = new TextView(mContext);
					t.setLayoutParams(autoWH);
					t.setTextColor(this.getResources().getColor(R.color.black_color));
					t.setTextSize(TypedValue.COMPLEX_UNIT_SP,StyleUtil.getLearnPageTextSize());
					// Shown with "、" between letters, so "A;C" reads "A、C".
					t.setText("正确答案："+mChildQuestion.getRightAnswer().replaceAll(";", "、"));
					rightAnswerLayout.addView(t);
					
					this.addView(rightAnswerLayout);
					
					LinearLayout rightAnswerLayout1 = new LinearLayout(mContext);
					rightAnswerLayout1.setOrientation(LinearLayout.HORIZONTAL);
					rightAnswerLayout1.setLayoutParams(itemParams);
					
					TextView t1 = new TextView(mContext);
					t1.setLayoutParams(autoWH);
					t1.setTextColor(this.getResources().getColor(R.color.black_color));
					t1.setTextSize(TypedValue.COMPLEX_UNIT_SP,StyleUtil.getLearnPageTextSize());
					t1.setText("你的答案：" + mChildQuestion.getMyAnswer().replaceAll(";", "、"));
					rightAnswerLayout1.addView(t1);
					
					this.addView(rightAnswerLayout1);
					
					
					mAnswerJieXi = new LinearLayout(mContext);
					mAnswerJieXi.setOrientation(LinearLayout.VERTICAL);
					mAnswerJieXi.setLayoutParams(itemParams);
					
					TextView daanxiangqing = new TextView(mContext);
					daanxiangqing.setLayoutParams(autoWH);
					daanxiangqing.setText("答案解析：");
					daanxiangqing.setTextColor(this.getResources().getColor(R.color.black_color));
					daanxiangqing.setTextSize(TypedValue.COMPLEX_UNIT_SP,StyleUtil.getLearnPageTextSize());
					mAnswerJieXi.addView(daanxiangqing);
					
					View view = createTextView(mChildQuestion.getAnswerJiex());
					mAnswerJieXi.addView(view);

					this.addView(mAnswerJieXi);
				}
			}
		}

		@Override
		public int getAnswer() {
			return 0;
		}

		@Override
		public boolean answerResult() {
			return result;
		}
		
		@Override
		public boolean checkAnswered() {
			return false;
		}
	}

	
	/**
	 * 单项选择题
	 */
	private class SingleQuestionView extends AbstractQuestionView{
		public SingleQuestionView(Context context,AttributeSet attrs,Question q) {
			super(context,attrs,q);
		}
		
		private int selectedIndex = -1;
		private LinearLayout mAnswerJieXi;

		@Override
		public void createView() {
			if (mChildQuestion.getTitle() != null && !mChildQuestion.getTitle().equals("")) {
				View view = createTextView(mChildQuestion.getTitle());
				this.addView(view);
				mIndex++;
			}

			if (mChildQuestion.getContent() != null && !mChildQuestion.getContent().equals("")) {
				View view = createTextView(mChildQuestion.getContent());
				this.addView(view);
				mIndex++;
			}
			
			for (int i = 0; i < mChildQuestion.getItems().size(); i++) {
				LinearLayout itemsLayout = new LinearLayout(mContext);
				itemsLayout.setOrientation(LinearLayout.HORIZONTAL);
				itemsLayout.setPadding(0, 5, 0, 5);
				itemsLayout.setLayoutParams(itemParams);
				addSelectItem(i,
						mChildQuestion.getItems().get(i).getItemText(),
						itemsLayout);
				addView(itemsLayout);
			}
			isSubmited = false;
		}

		private void addSelectItem(int index, String text, LinearLayout layout) {
			TestTextView testTextView = new TestTextView(mContext);
			testTextView
					.setTextAppearance(mContext,
							R.style.question_practice_yuan_normal);
			testTextView.setLayoutParams(new LinearLayout.LayoutParams(RIDIOWH, RIDIOWH));
			testTextView.setText(choice[index]);
			testTextView.setGravity(Gravity.CENTER);
			testTextView.setBackgroundResource(R.drawable.yuan_bg_normal);
			layout.addView(testTextView);
			
			View view = createTextView(text);
			((LayoutParams) view.getLayoutParams()).leftMargin = 10;
			view.setPadding(0, 0, 0, 10);
			layout.addView(view);
			
			testTextView.setOnClickListener(new itemClickListener(testTextView,
					index));
			view.setOnClickListener(new itemClickListener(testTextView,
					index));
		}

		private LinearLayout mCurrentSeletedAnswerLayout;
		
		class itemClickListener implements OnClickListener {
			private View mv;
			private int index;
			
			public itemClickListener(View v, int i) {
				this.mv = v;
				this.index = i;
			}

			@Override
			public void onClick(View v) {
				View target = null;
				target = mv;
				if (!isSubmited&&!mSubmited) {
					if(((TestTextView)target).getBackgroundID() == R.drawable.yuan_bg_focus){
						((TestTextView)target).setTextAppearance(mContext,R.style.question_practice_yuan_normal);
						target.setBackgroundResource(R.drawable.yuan_bg_normal);
						selectedIndex = -1;
					}else{
						// Single choice: focusing a new circle first resets the previously focused
						// row. Clicking the focused circle clears the selection back to -1.
						if(selectedIndex != -1 && selectedIndex != index){
							mCurrentSeletedAnswerLayout = (LinearLayout)SingleQuestionView.this.getChildAt(selectedIndex + mIndex);
							((TestTextView)mCurrentSeletedAnswerLayout.getChildAt(0)).setBackgroundResource(R.drawable.yuan_bg_normal);
							((TestTextView)mCurrentSeletedAnswerLayout.getChildAt(0)).setTextAppearance(mContext,R.style.question_practice_yuan_normal);
						}
						selectedIndex = index;
						// showWrong later marks this row, so it must be the row of the current
						// selection.
						mCurrentSeletedAnswerLayout = (LinearLayout)target.getParent();
						target.setBackgroundResource(R.drawable.yuan_bg_focus);
						((TestTextView)target).setTextAppearance(mContext,R.style.question_practice_yuan_focus);
					}
				}
			}
		}

		@Override
		public boolean onSubmit() {
			boolean ok = false;
			// No selection: submit is refused and nothing is recorded.
			if(selectedIndex == -1){
				ok = false;
			}else{
				if(isSubmited||answered){
					ok = true;
				}else{
					mChildQuestion.setSubmitDate(Calendar.getInstance().getTime());
					mChildQuestion.setTotalTime((int) (mChildQuestion.getSubmitDate().getTime() - mStartDate.getTime()));
					mChildQuestion.setMyAnswer(choice[selectedIndex]);
					// Exact match against one letter, for example "B".
					if (!mChildQuestion.getRightAnswer().equals(choice[selectedIndex]))
					{
						showWrong();
						
						mChildQuestion.setAnswerResult(false);
					}
					else
					{
						if(((LinearLayout)this.getChildAt(selectedIndex + mIndex)).getChildCount() < 3){
							ImageView child = new ImageView(this.mContext);
							LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.WRAP_CONTENT,
									LinearLayout.LayoutParams.WRAP_CONTENT);
							lp.gravity = Gravity.CENTER_VERTICAL;
							child.setLayoutParams(lp);
							child.setBackgroundResource(R.drawable.question_right);
							((LinearLayout.LayoutParams)(((LinearLayout)SingleQuestionView.this.getChildAt(selectedIndex + mIndex)).getChildAt(1).getLayoutParams())).weight=1;
							((LinearLayout) SingleQuestionView.this.getChildAt(selectedIndex + mIndex))
									.addView(child);
						}
						
						mChildQuestion.setAnswerResult(true);
					}
					answered = true;
					ok = true;
				}
			}
			
			return ok;
		}
		
		private void showWrong(){
			if(mCurrentSeletedAnswerLayout.getChildCount() < 3){
				((LinearLayout.LayoutParams)(mCurrentSeletedAnswerLayout.getChildAt(1).getLayoutParams())).weight=1;
				ImageView child = new ImageView(this.mContext);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.gravity = Gravity.CENTER_VERTICAL;
				child.setLayoutParams(lp);
				child.setBackgroundResource(R.drawable.question_wrong);
				mCurrentSeletedAnswerLayout.addView(child);
			}
		}

		@Override
		public void showAnswerPalin() {
			if (!mIsShowAnswerPalin) {
				mIsShowAnswerPalin = true;
				
				// rightAnswer is the page-wide field. If no letter matches the right answer, it
				// keeps its earlier value, 0 at start.
				for (int i = 0; i < choice.length; i++) {
					if (choice[i].equals(mChildQuestion.getRightAnswer())) {
						rightAnswer = i;
						break;
					}
				}

				TestTextView ttv = (TestTextView)((LinearLayout) this.getChildAt(rightAnswer + mIndex)).getChildAt(0);
				ttv.setBackgroundResource(R.drawable.yuan_green_bg);
				ttv.setTextColor(this.getResources().getColor(R.color.white));
								
				if(((LinearLayout)this.getChildAt(rightAnswer + mIndex)).getChildCount() < 3){
					ImageView child = new ImageView(this.mContext);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					lp.gravity = Gravity.CENTER_VERTICAL;
					child.setLayoutParams(lp);
					child.setBackgroundResource(R.drawable.question_right);
					((LinearLayout.LayoutParams)(((LinearLayout)SingleQuestionView.this.getChildAt(rightAnswer + mIndex)).getChildAt(1).getLayoutParams())).weight=1;
					((LinearLayout) SingleQuestionView.this.getChildAt(rightAnswer + mIndex))
							.addView(child);
				}
				if (mAnswerJieXi == null) {
					LinearLayout rightAnswerLayout = new LinearLayout(mContext);
					rightAnswerLayout.setOrientation(LinearLayout.HORIZONTAL);
					rightAnswerLayout.setLayoutParams(itemParams);
					
					TextView t = new TextView(mContext);
					t.setLayoutParams(autoWH);
					t.setTextColor(this.getResources().getColor(R.color.black_color));
					t.setTextSize(TypedValue.COMPLEX_UNIT_SP,StyleUtil.getLearnPageTextSize());
					t.setText("正确答案："+mChildQuestion.getRightAnswer());
					rightAnswerLayout.addView(t);
					
					this.addView(rightAnswerLayout);
					
					LinearLayout rightAnswerLayout1 = new LinearLayout(mContext);
					rightAnswerLayout1.setOrientation(LinearLayout.HORIZONTAL);
					rightAnswerLayout1.setLayoutParams(itemParams);
					
					TextView t1 = new TextView(mContext);
					t1.setLayoutParams(autoWH);
					t1.setTextColor(this.getResources().getColor(R.color.black_color));
					t1.setTextSize(TypedValue.COMPLEX_UNIT_SP,StyleUtil.getLearnPageTextSize());
					t1.setText("你的答案：" + mChildQuestion.getMyAnswer());
					rightAnswerLayout1.addView(t1);
					
					this.addView(rightAnswerLayout1);
					
					mAnswerJieXi = new LinearLayout(mContext);
					mAnswerJieXi.setOrientation(LinearLayout.VERTICAL);
					mAnswerJieXi.setLayoutParams(itemParams);
					
					TextView daanxiangqing = new TextView(mContext);
					daanxiangqing.setLayoutParams(autoWH);
					daanxiangqing.setTextColor(this.getResources().getColor(R.color.black_color));
					daanxiangqing.setTextSize(TypedValue.COMPLEX_UNIT_SP,StyleUtil.getLearnPageTextSize());
					daanxiangqing.setText("答案解析：");
					mAnswerJieXi.addView(daanxiangqing);
					
					View view = createTextView(mChildQuestion.getAnswerJiex());
					mAnswerJieXi.addView(view);

					this.addView(mAnswerJieXi);
				}
			}
		}

		@Override
		public int getAnswer() {
			return selectedIndex;
		}

		@Override
		public boolean answerResult() {
			// Compares the selection with this question's own right answer, as onSubmit does.
			return selectedIndex != -1 && mChildQuestion.getRightAnswer().equals(choice[selectedIndex]);
		}
		
		@Override
		public boolean checkAnswered() {
			return selectedIndex != -1;
		}
	}

	/**
	 * 排序题
	 */

	private class SortView extends AbstractQuestionView{
		public SortView(Context context,AttributeSet attrs,Question q) {
			super(context,attrs,q);
		}
		
		private LinearLayout mWaitSelectAnswerLayout;
		private LinearLayout mWaitAnswerLayout;
		private LinearLayout mAnswerXiangqing;
		private LinearLayout mAnswerJieXi;
		@Override
		public void createView(){
			if (mChildQuestion.getTitle() != null && !mChildQuestion.getTitle().equals("")) {
				View view = createTextView(mChildQuestion.getTitle());
				this.addView(view);
				mIndex++;
			}

			if (mChildQuestion.getContent() != null && !mChildQuestion.getContent().equals("")) {
				View view = createTextView(mChildQuestion.getContent());
				this.addView(view);
				mIndex++;
			}
			
			for (int i = 0; i < mChildQuestion.getItems().size(); i++) {
				TextView tv = new TextView(mContext);
				tv.setLayoutParams(itemParams);
				tv.setTextColor(this.getResources().getColor(R.color.black_color));
				String text = "<b>" + choice[i] + ".</b>" + mChildQuestion.getItems().get(i).getItemText();
				tv.setText(Html.fromHtml(text));
				tv.setTextSize(fontSize);
				this.addView(tv);
			}
			mWaitSelectAnswerLayout = new LinearLayout(mContext);
			mWaitSelectAnswerLayout.setOrientation(LinearLayout.HORIZONTAL);
			mWaitSelectAnswerLayout.setLayoutParams(itemParams);
			mWaitSelectAnswerLayout.setPadding(0, 20, 0, 0);
			mWaitSelectAnswerLayout.setGravity(Gravity.CENTER);
			this.addView(mWaitSelectAnswerLayout);
			
			LinearLayout.LayoutParams choiceItemParam = new LinearLayout.LayoutParams(RIDIOWH, RIDIOWH);
			LinearLayout.LayoutParams separatorParam = new LinearLayout.LayoutParams(20, RIDIOWH);
			for (int i = 0; i < mChildQuestion.getItems().size(); i++) {
				TestTextView tv = new TestTextView(mContext);
				tv.setLayoutParams(choiceItemParam);
				tv.setBackgroundResource(R.drawable.juxing_seleted);
				tv.setTextColor(this.getResources().getColor(R.color.white));
				tv.setText(choice[i]);
				tv.setTextSize(fontSize);
				tv.setGravity(Gravity.CENTER);
				mWaitSelectAnswerLayout.addView(tv);
				tv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
							TestTextView target = (TestTextView)v;
							// A letter already placed in a slot carries this background, so
							// clicking it again does nothing.
							if(target.getBackgroundID() == R.color.question_choose_item_bg_color){
								return;
							}
							TextView tv = null;
							for (int j = 0; j < mChildQuestion.getItems().size(); j++) {
								// Answer slots alternate with dash separators, so slot j is child
								// j * 2. This picks the first empty slot, left to right.
								if (((TextView)mWaitAnswerLayout.getChildAt(j * 2)).getText().toString().equals("")) {
									tv = (TextView)mWaitAnswerLayout.getChildAt(j * 2);
									break;
								}
							}
							// With every slot full, the letter is not marked as used and nothing
							// changes.
							if (tv != null) {
								tv.setText(((TextView)v).getText());
								tv.setBackgroundResource(R.drawable.juxing_seleted);
								tv.setTextColor(SortView.this.getResources().getColor(R.color.white));
								((TextView)v).setBackgroundResource(R.color.question_choose_item_bg_color);
							} else {
								return;
							}
							
							// Moves the dashed "next slot" marker to the new first empty slot.
							for (int j = 0; j < mChildQuestion.getItems().size(); j++) {
								if (((TextView)mWaitAnswerLayout.getChildAt(j * 2)).getText().toString().equals("")) {
									((TextView)mWaitAnswerLayout.getChildAt(j * 2)).setBackgroundResource(R.drawable.juxing_xuxian_normal);
									break;
								}
							}
					}
				});
				
				if(i != mChildQuestion.getItems().size() - 1){
					TestTextView tv1 = new TestTextView(mContext);
					tv1.setLayoutParams(separatorParam);
					tv1.setText(" ");
					tv1.setGravity(Gravity.CENTER);
					mWaitSelectAnswerLayout.addView(tv1);
				}
			}
			
			mWaitAnswerLayout = new LinearLayout(mContext);
			mWaitAnswerLayout.setOrientation(LinearLayout.HORIZONTAL);
			mWaitAnswerLayout.setLayoutParams(itemParams);
			mWaitAnswerLayout.setPadding(0, 20, 0,20);
			mWaitAnswerLayout.setGravity(Gravity.CENTER);
			this.addView(mWaitAnswerLayout);
			for (int i = 0; i < mChildQuestion.getItems().size(); i++) {
				TextView tv = new TextView(mContext);
				tv.setLayoutParams(choiceItemParam);
				tv.setGravity(Gravity.CENTER);
				if(i == 0){
					tv.setBackgroundResource(R.drawable.juxing_xuxian_normal);
				}else{
					tv.setBackgroundResource(R.drawable.juxing_normal);
				}
				
				tv.setTextColor(this.getResources().getColor(R.color.black_color));
				mWaitAnswerLayout.addView(tv);
				tv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if(!PracticePageView.this.isSubmited){
							String value = ((TextView)v).getText().toString();
							int tempIndex = -1;
							if(value.equalsIgnoreCase("A")){
								// Letter strip children alternate letter and spacer, so letter k
								// sits at child 2k. For example, "C" is at child 4. Letters after
								// G are looked up in choice; an empty slot leaves tempIndex at -1
								// and the click does nothing.
								tempIndex = 0;
							}else if(value.equalsIgnoreCase("B")){
								tempIndex = 2;
							}else if(value.equalsIgnoreCase("C")){
								tempIndex = 4;
							}else if(value.equalsIgnoreCase("D")){
								tempIndex = 6;
							}else if(value.equalsIgnoreCase("E")){
								tempIndex = 8;
							}else if(value.equalsIgnoreCase("F")){
								tempIndex = 10;
							}else if(value.equalsIgnoreCase("G")){
								tempIndex = 12;
							}else{
								for(int k = 7; k < choice.length; k++){
									if(choice[k].equalsIgnoreCase(value)){
										tempIndex = k * 2;
										break;
									}
								}
							}
							if(tempIndex != -1){
								((TextView)mWaitSelectAnswerLayout.getChildAt(tempIndex)).setBackgroundResource(R.drawable.juxing_seleted);
								((TextView)mWaitSelectAnswerLayout.getChildAt(tempIndex)).setTextColor(SortView.this.getResources().getColor(R.color.white));
								((TextView)v).setText("");
								((TextView)v).setBackgroundResource(R.drawable.juxing_normal);
								// Only the first empty slot gets the dashed marker. Other empty
								// slots get the plain background, and filled slots keep the
								// selected style.
								boolean flag = false;
								for(int j =0;j < mChildQuestion.getItems().size();j++){
									if (!flag&&((TextView)mWaitAnswerLayout.getChildAt(j * 2)).getText().toString().equals("")) {
										((TextView)mWaitAnswerLayout.getChildAt(j * 2)).setBackgroundResource(R.drawable.juxing_xuxian_normal);
										flag = true;
									}else{
										TextView tv = (TextView)mWaitAnswerLayout.getChildAt(j * 2);
										if(tv.getText().toString().equals("")){
											tv.setBackgroundResource(R.drawable.juxing_normal);
										}else{
											tv.setBackgroundResource(R.drawable.juxing_seleted);
											tv.setTextColor(SortView.this.getResources().getColor(R.color.white));
										}
									}
								}
							}
						}
					}
				});
				
				if(i != mChildQuestion.getItems().size()-1){
					tv = new TextView(mContext);
					tv.setLayoutParams(separatorParam);
					tv.setText("—");
					tv.setGravity(Gravity.CENTER);
					tv.setTextColor(this.getResources().getColor(R.color.question_practice_blue_color));
					tv.setGravity(Gravity.CENTER);
					mWaitAnswerLayout.addView(tv);
				}
			}
			isSubmited = false;
		}

		@Override
		public boolean onSubmit() {
			if(isSubmited||answered){
				return true;
			}else{
				TextView tv = null;
				String[] answers = new String[mChildQuestion.getItems().size()];
				String ans = "";
				// Builds the ordered answer joined by ";", for example "B;A;C". Any empty slot
				// leaves tv null and the submit is refused.
				for (int j = 0; j < mChildQuestion.getItems().size(); j++) {
					if (((TextView)mWaitAnswerLayout.getChildAt(j * 2)).getText().toString().equals("")) {
						tv = null;
						break;
					}else{
						tv = (TextView)mWaitAnswerLayout.getChildAt(j * 2);
						answers[j] = tv.getText().toString();
						if(j == mChildQuestion.getItems().size() - 1){
							ans += tv.getText().toString();
						}else{
							ans += tv.getText().toString() + ";";
						}
					}
				}
				if (tv == null) {
					Toast.makeText(mContext, "您的答案尚不完整！", Toast.LENGTH_LONG).show();
					return false;
				} 

				String rigthAnswer = mChildQuestion.getRightAnswer();
				// A trailing ";" is stripped and written back into the question, so "B;A;C;" is
				// compared and later shown as "B;A;C".
				if(rigthAnswer.endsWith(";")){
					mChildQuestion.setRightAnswer(rigthAnswer.substring(0,rigthAnswer.length()-1));
				}
				if(mChildQuestion.getRightAnswer().equals(ans)){
					mChildQuestion.setAnswerResult(true);
				}else{
					mChildQuestion.setAnswerResult(false);
				}
				mChildQuestion.setMyAnswer(ans);
				mChildQuestion.setSubmitDate(Calendar.getInstance().getTime());
				mChildQuestion.setTotalTime((int) (mChildQuestion.getSubmitDate().getTime() - mStartDate.getTime()));
				
				answered = true;
				return true;
			}
		}

		@Override
		public void showAnswerPalin() {
			
			if(mAnswerXiangqing == null){
				mAnswerXiangqing = new LinearLayout(mContext);
				mAnswerXiangqing.setOrientation(LinearLayout.HORIZONTAL);
				mAnswerXiangqing.setLayoutParams(itemParams);
				mAnswerXiangqing.setPadding(10, 10, 10, 10);
				TextView daanxiangqing = new TextView(mContext);
				daanxiangqing.setLayoutParams(autoWH);
				daanxiangqing.setTextColor(this.getResources().getColor(R.color.black_color));
				daanxiangqing.setTextSize(TypedValue.COMPLEX_UNIT_SP,StyleUtil.getLearnPageTextSize());
				// Order shown with "-" between letters, so "B;A;C" reads "B-A-C".
				daanxiangqing.setText("正确答案："+mChildQuestion.getRightAnswer().replaceAll(";", "-"));
				mAnswerXiangqing.addView(daanxiangqing);
				
				this.addView(mAnswerXiangqing);

				mAnswerJieXi = new LinearLayout(mContext);
				mAnswerJieXi.setOrientation(LinearLayout.HORIZONTAL);
				mAnswerJieXi.setLayoutParams(itemParams);
				mAnswerJieXi.setPadding(10, 10, 10, 10);
				TextView xqTextView = new TextView(mContext);
				xqTextView.setLayoutParams(autoWH);
				xqTextView.setText("答案解析：");
				xqTextView.setTextColor(this.getResources().getColor(R.color.black_color));
				xqTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,StyleUtil.getLearnPageTextSize());
				mAnswerJieXi.addView(xqTextView);

				mAnswerJieXi.addView(createTextView(mChildQuestion.getAnswerJiex()));
				
				this.addView(mAnswerJieXi);
			}
		}

		@Override
		public int getAnswer() {
			return 0;
		}

		@Override
		public boolean answerResult() {
			return false;
		}
		
		@Override
		public boolean checkAnswered() {
			return false;
		}
	}

	
	/**
	 * 填空题
	 */
	private class FillUpView extends AbstractQuestionView{
		public FillUpView(Context context,AttributeSet attrs,Question q) {
			super(context,attrs,q);
		}
		
		private RelativeLayout mContentLayout;
		private EditText answer;
		/**
		 * This field shadows the inherited answered flag.
		 */
		private boolean answered;
		private boolean result;
		private LinearLayout mAnswerXiangqing;
		private LinearLayout mAnswerJieXi;

		@Override
		public void createView() {
			if (mChildQuestion.getTitle() != null && !mChildQuestion.getTitle().equals("")) {
				View view = createTextView(mChildQuestion.getTitle());
				this.addView(view);
			}

			if (mChildQuestion.getContent() != null && !mChildQuestion.getContent().equals("")) {
				View view = createTextView(mChildQuestion.getContent());
				this.addView(view);
			}

	        mContentLayout = new RelativeLayout(mContext);
	        LinearLayout.LayoutParams p = new LayoutParams(LayoutParams.FILL_PARENT,EDITTEXTVIEWHEIGHT);
	        mContentLayout.setLayoutParams(p);
	        this.addView(mContentLayout);

	        answer = new EditText(mContext);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,MetrisUtil.dip2Pixel(mContext, 140.0F));
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			answer.setLayoutParams(params);
			answer.setTextColor(this.getResources().getColor(R.color.gray));
			answer.setHint("在此输入答案");
			answer.setGravity(Gravity.TOP);
			ViewUtil.setViewFocus(answer, true);
			mContentLayout.addView(answer);
			isSubmited = false;
		}

		@Override
		public boolean onSubmit() {
			// A second child in mContentLayout is the result mark, which means this question was
			// already submitted.
			if(isSubmited||answered||mContentLayout.getChildCount()>1){
				return true;
			}else{
				// An empty answer is refused, as the other question views refuse an unanswered one.
				if (answer.getText().toString().equals("")) {
					return false;
				}
				// The input is locked before grading, so the recorded answer cannot change
				// afterwards.
				answer.setEnabled(false);
				String myAnswer = answer.getText().toString();
				int resID = R.drawable.question_wrong;
				// Ignores case and trims only the right answer; the typed text is compared as
				// entered.
				if (myAnswer.equalsIgnoreCase(mChildQuestion.getRightAnswer().trim()))
				{
					resID = R.drawable.question_right;
					result = true;
					mChildQuestion.setAnswerResult(true);
				}
				else
				{
					resID = R.drawable.question_wrong;
					mChildQuestion.setAnswerResult(false);
				}
				mChildQuestion.setSubmitDate(Calendar.getInstance().getTime());
				mChildQuestion.setTotalTime((int) (mChildQuestion.getSubmitDate().getTime() - mStartDate.getTime()));
				mChildQuestion.setMyAnswer(myAnswer);
				
				ImageView child = new ImageView(mContext);
				mContentLayout.addView(child);
				child.setBackgroundResource(resID);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				params.bottomMargin = 10;
				params.rightMargin = 5;
				child.setLayoutParams(params);
				answered = true;
				
				return true;
			}
		}

		@Override
		public void showAnswerPalin() {
			if (!mIsShowAnswerPalin) {
				mIsShowAnswerPalin = true;
				
				if(mAnswerXiangqing == null){
					mAnswerXiangqing = new LinearLayout(mContext);
					mAnswerXiangqing.setOrientation(LinearLayout.VERTICAL);
					mAnswerXiangqing.setLayoutParams(itemParams);
					mAnswerXiangqing.setPadding(10, 10, 10, 10);
					
					TextView daanxiangqing = new TextView(mContext);
					daanxiangqing.setLayoutParams(autoWH);
					daanxiangqing.setText("正确答案：");
					daanxiangqing.setTextColor(this.getResources().getColor(R.color.black_color));
					daanxiangqing.setTextSize(TypedValue.COMPLEX_UNIT_SP,StyleUtil.getLearnPageTextSize());
					mAnswerXiangqing.addView(daanxiangqing);
					
					View view = createTextView(mChildQuestion.getRightAnswer());
					mAnswerXiangqing.addView(view);

					this.addView(mAnswerXiangqing);

					mAnswerJieXi = new LinearLayout(mContext);
					mAnswerJieXi.setOrientation(LinearLayout.VERTICAL);
					mAnswerJieXi.setLayoutParams(itemParams);
					mAnswerJieXi.setPadding(10, 10, 10, 10);
					TextView daanxiangqing1 = new TextView(mContext);
					daanxiangqing1.setLayoutParams(autoWH);
					daanxiangqing1.setTextColor(this.getResources().getColor(R.color.black_color));
					daanxiangqing1.setText("答案解析：");
					daanxiangqing1.setTextSize(TypedValue.COMPLEX_UNIT_SP,StyleUtil.getLearnPageTextSize());

					mAnswerJieXi.addView(daanxiangqing1);
					
					View view1 = createTextView(mChildQuestion.getAnswerJiex());
					
					mAnswerJieXi.addView(view1);

					this.addView(mAnswerJieXi);
				}
			}
		}

		@Override
		public int getAnswer() {
			return 0;
		}

		@Override
		public boolean answerResult() {
			return result;
		}
		
		@Override
		public boolean checkAnswered() {
			return false;
		}
	}

	
	/**
	 * 判断题
	 */

	private class JudgmentView extends AbstractQuestionView implements OnClickListener {
		public JudgmentView(Context context,AttributeSet attrs,Question q) {
			super(context,attrs,q);
		}
		
		private RadioButton mYesRadio;
		private RadioButton mNoRadio;
		private LinearLayout mAnswerXiangqingLayout;
		private boolean rightAnswer;

		@Override
		public void createView() {
			if (mChildQuestion.getTitle() != null && !mChildQuestion.getTitle().equals("")) {
				View view = createTextView(mChildQuestion.getTitle());
				this.addView(view);
				mIndex++;
			}

			if (mChildQuestion.getContent() != null && !mChildQuestion.getContent().equals("")) {
				View view = createTextView(mChildQuestion.getContent());
				this.addView(view);
				mIndex++;
			}

			// Boolean(String) is true only for "true", ignoring case. Any other text, or null, is
			// false.
			rightAnswer = new Boolean(mChildQuestion.getRightAnswer());
        
	        LinearLayout.LayoutParams autoWH = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
	        autoWH.weight = 1;
	        LinearLayout ll = new LinearLayout(mContext);
	        ll.setPadding(0,10,0,10);
	        ll.setLayoutParams(itemParams);
	        this.addView(ll);
			mYesRadio = new RadioButton(mContext);
			mYesRadio.setLayoutParams(autoWH);
			// "Yes" starts checked, so submitting without a click records "true".
			mYesRadio.setChecked(true);
			mYesRadio.setTextColor(getResources().getColor(R.color.black_color));
			mYesRadio.setText("Yes");  
			ll.addView(mYesRadio);
			
			LinearLayout ll1 = new LinearLayout(mContext);
			ll1.setPadding(0,10,0,10);
			ll1.setLayoutParams(itemParams);
	        this.addView(ll1);
			mNoRadio = new RadioButton(mContext);
			mNoRadio.setLayoutParams(autoWH);
			mNoRadio.setChecked(false);
			mNoRadio.setText("No");  
			mNoRadio.setTextColor(getResources().getColor(R.color.black_color));
			ll1.addView(mNoRadio);
			mYesRadio.setOnClickListener(this);
			mNoRadio.setOnClickListener(this);
			isSubmited = false;
		}
		

		@Override
		public boolean onSubmit() {
			if(isSubmited||answered){
				return true;
			}else{
				boolean yesSelected = mYesRadio.isChecked();
				
				ImageView child = new ImageView(mContext);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.gravity = Gravity.CENTER_VERTICAL;
				child.setLayoutParams(lp);
				boolean correct = true;
				// Row mIndex holds "Yes" and row mIndex+1 holds "No". The mark goes on the row of
				// the chosen button.
				if(yesSelected){//选择了yes
					if (rightAnswer){//yes正确
						child.setBackgroundResource(R.drawable.question_right);
						((LinearLayout)getChildAt(mIndex+0)).addView(child);
					}
					else {//yes错误
						
						child.setBackgroundResource(R.drawable.question_wrong);
						((LinearLayout)getChildAt(mIndex+0)).addView(child);
						
						correct = false;
					}
				}
				else{//选择了no
					if(!rightAnswer){//no正确
						child.setBackgroundResource(R.drawable.question_right);
						((LinearLayout)getChildAt(mIndex+1)).addView(child);
					}
					else{//no错误
						child.setBackgroundResource(R.drawable.question_wrong);
						((LinearLayout)getChildAt(mIndex+1)).addView(child);
						correct = false;
					}
				}
				mChildQuestion.setAnswerResult(correct);
				mChildQuestion.setSubmitDate(Calendar.getInstance().getTime());
				mChildQuestion.setTotalTime((int) (mChildQuestion.getSubmitDate().getTime() - mStartDate.getTime()));
				mChildQuestion.setMyAnswer(yesSelected+"");
				
				mYesRadio.setEnabled(false);
				mNoRadio.setEnabled(false);
				
				answered = true;
				return true;
			}
		}

		@Override
		public void showAnswerPalin() {
			if(mAnswerXiangqingLayout == null){
				boolean yesSelected = mYesRadio.isChecked();
				// The correct row gets a tick only when the chosen answer was wrong; onSubmit
				// already marked the chosen row.
				if(yesSelected){//选择了yes
					if (!rightAnswer){//yes错误
						ImageView child = new ImageView(mContext);
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
						lp.gravity = Gravity.CENTER_VERTICAL;
						child.setLayoutParams(lp);
						child.setBackgroundResource(R.drawable.question_right);
						((LinearLayout)getChildAt(mIndex+1)).addView(child);
					}
				}
				else{//选择了no
					if(rightAnswer){//no错误
						ImageView child = new ImageView(mContext);
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
						lp.gravity = Gravity.CENTER_VERTICAL;
						child.setLayoutParams(lp);
						child.setBackgroundResource(R.drawable.question_right);
						((LinearLayout)getChildAt(mIndex+0)).addView(child);
					}
				}
				
				mAnswerXiangqingLayout = new LinearLayout(this.mContext);
				mAnswerXiangqingLayout.setOrientation(LinearLayout.VERTICAL);
				mAnswerXiangqingLayout.setLayoutParams(itemParams);
				mAnswerXiangqingLayout.setPadding(5, 10, 5, 10);

				this.addView(mAnswerXiangqingLayout);

				TextView tv = new TextView(mContext);
				tv.setLayoutParams(autoWH);
				tv.setTextColor(this.getResources().getColor(R.color.black_color));
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
				tv.setText("答案详情：");

				mAnswerXiangqingLayout.addView(tv);
				
				View view = createTextView(mChildQuestion.getAnswerJiex());
				
				mAnswerXiangqingLayout.addView(view);
			}
		}

		@Override
		public int getAnswer() {
			return 0;
		}

		@Override
		public boolean answerResult() {
			return false;
		}

		
		@Override
		public void onClick(View v) {
			RadioButton rb = (RadioButton) v;
			// The two buttons sit in separate rows, not in a RadioGroup, so exclusivity is kept by
			// hand here.
			if (rb.getText().toString().equals("Yes"))
			{
				mYesRadio.setChecked(true);
				mNoRadio.setChecked(false);
			}
			else 
			{
				mYesRadio.setChecked(false);
				mNoRadio.setChecked(true);
			}
			
		}
		
		@Override
		public boolean checkAnswered() {
			return false;
		}
	}
	

	private class RecordView extends AbstractQuestionView{
		public RecordView(Context context,AttributeSet attrs,Question q) {
			super(context,attrs,q);
		}
		
		@Override
		public void createView() {
			if (mChildQuestion.getTitle() != null && !mChildQuestion.getTitle().equals("")) {
				View view = createTextView(mChildQuestion.getTitle());
				this.addView(view);
			}

			if (mChildQuestion.getContent() != null && !mChildQuestion.getContent().equals("")) {
				View view = createTextView(mChildQuestion.getContent());
				this.addView(view);
			}
		}

		/**
		 * Only the timing is recorded; no answer text or result is set.
		 */
		@Override
		public boolean onSubmit() {
			if(isSubmited||answered){
				return true;
			}else{
				mChildQuestion.setSubmitDate(Calendar.getInstance().getTime());
				mChildQuestion.setTotalTime((int) (mChildQuestion.getSubmitDate().getTime() - mStartDate.getTime()));
				
				answered = true;
				return true;
			}
		}

		@Override
		public void showAnswerPalin() {
			
		}

		@Override
		public int getAnswer() {
			return 0;
		}

		@Override
		public boolean answerResult() {
			return false;
		}
		
		@Override
		public boolean checkAnswered() {
			return false;
		}
	}
	
	
	/**
	 * 简答题
	 */
	
	private class JianDView extends AbstractQuestionView {
		public JianDView(Context context,AttributeSet attrs,Question q) {
			super(context,attrs,q);
		}
		
		private LinearLayout mAnswerXiangqing;
		private LinearLayout mAnswerJieXi;

		@Override
		public void createView() {
			if (mChildQuestion.getTitle() != null && !mChildQuestion.getTitle().equals("")) {
				View view = createTextView(mChildQuestion.getTitle());
				this.addView(view);
			}

			if (mChildQuestion.getContent() != null && !mChildQuestion.getContent().equals("")) {
				View view = createTextView(mChildQuestion.getContent());
				this.addView(view);
			}
			// Open answers are counted correct up front; the submit date is set again on submit.
			mChildQuestion.setSubmitDate(Calendar.getInstance().getTime());
			mChildQuestion.setAnswerResult(true);
			
		}

		@Override
		public boolean onSubmit() {
			// Unlike the other views, this ignores the page-wide isSubmited and only checks its
			// own flag.
			if(answered){
				return true;
			}else{
				mChildQuestion.setSubmitDate(Calendar.getInstance().getTime());
				mChildQuestion.setTotalTime((int) (mChildQuestion.getSubmitDate().getTime() - mStartDate.getTime()));
				
				answered = true;
				return true;
			}
		}

		@Override
		public void showAnswerPalin() {
			if (!mIsShowAnswerPalin) {
				mIsShowAnswerPalin = true;
				if(mAnswerXiangqing == null){
					mAnswerXiangqing = new LinearLayout(mContext);
					mAnswerXiangqing.setOrientation(LinearLayout.VERTICAL);
					mAnswerXiangqing.setLayoutParams(itemParams);
					mAnswerXiangqing.setPadding(10, 10, 10, 10);

					TextView daanxiangqing = new TextView(mContext);
					daanxiangqing.setLayoutParams(autoWH);
					daanxiangqing.setText("参考答案：");
					daanxiangqing.setTextColor(this.getResources().getColor(R.color.black_color));
					daanxiangqing.setTextSize(TypedValue.COMPLEX_UNIT_SP,StyleUtil.getLearnPageTextSize());
					mAnswerXiangqing.addView(daanxiangqing);
					
					View v = createTextView(mChildQuestion.getRightAnswer());
					mAnswerXiangqing.addView(v);
					
					this.addView(mAnswerXiangqing);
					
					mAnswerJieXi = new LinearLayout(mContext);
					mAnswerJieXi.setOrientation(LinearLayout.VERTICAL);
					mAnswerJieXi.setLayoutParams(itemParams);
					mAnswerJieXi.setPadding(10, 10, 10, 10);
					TextView daanxiangqing1 = new TextView(mContext);
					daanxiangqing1.setLayoutParams(autoWH);
					daanxiangqing1.setText("答案详情：");
					daanxiangqing1.setTextColor(this.getResources().getColor(R.color.black_color));
					daanxiangqing1.setTextSize(TypedValue.COMPLEX_UNIT_SP,StyleUtil.getLearnPageTextSize());
					mAnswerJieXi.addView(daanxiangqing1);
					
					View v1 = createTextView(mChildQuestion.getAnswerJiex());
					mAnswerJieXi.addView(v1);

					this.addView(mAnswerJieXi);
				}
			}
		}

		@Override
		public int getAnswer() {
			return 0;
		}

		@Override
		public boolean answerResult() {
			return true;
		}

		
		@Override
		public boolean checkAnswered() {
			return false;
		}
	}



	private class ExplainView extends AbstractQuestionView {
		public ExplainView(Context context,AttributeSet attrs,Question q) {
			super(context,attrs,q);
		}
		
		
		@Override
		public void createView() {
			if (mChildQuestion.getTitle() != null && !mChildQuestion.getTitle().equals("")) {
				View view = createTextView(mChildQuestion.getTitle());
				this.addView(view);
			}

			if (mChildQuestion.getContent() != null && !mChildQuestion.getContent().equals("")) {
				View view = createTextView(mChildQuestion.getContent());
				this.addView(view);
			}
			
			// Counted correct as soon as the view is built.
			mChildQuestion.setAnswerResult(true);
		}

		@Override
		public boolean onSubmit() {
			if(answered||isSubmited){
				return true;
			}else{
				mChildQuestion.setSubmitDate(Calendar.getInstance().getTime());
				mChildQuestion.setTotalTime((int) (mChildQuestion.getSubmitDate().getTime() - mStartDate.getTime()));
				
				answered = true;
				return true;
			}
		}

		@Override
		public void showAnswerPalin() {
			
		}

		@Override
		public int getAnswer() {
			return 0;
		}

		@Override
		public boolean answerResult() {
			return false;
		}
		
		@Override
		public boolean checkAnswered() {
			return false;
		}
	}
	
}
