/*
 * Lists a sub-question's attached media files, one row per file name in links. setData stores the
 * context and names and installs QuestionsListAdapter. Each row hides its image, audio and video
 * areas, then shows the one whose type MediaFile recognises. Image rows load through
 * LEIApplication's bitmap utility, and tapping one opens showPopupWindow with the same name. Audio
 * rows hand their controls to PlayAudio, and video rows hand the name to VideoRelative.
 */
package com.syrarel.leiapp.classtest.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.syrarel.leiapp.LEIApplication;
import com.syrarel.leiapp.R;
import com.syrarel.leiapp.classtest.audio.PlayAudio;
import com.syrarel.leiapp.classtest.model.ClassTestDetail.DetailEntity.QuestionsEntity;
import com.syrarel.leiapp.classtest.utils.MediaFile;
import com.syrarel.leiapp.classtest.video.VideoRelative;

import java.util.ArrayList;
import java.util.List;

public class ClassTestQuestionsList extends ListView {
	
	private List<QuestionsEntity.SubQuestionsEntity.OptionsEntity> optionsEntityList;
	/**
	 * Taken from LEIApplication when the view is constructed; showPopupWindow anchors the popup to
	 * this activity's classtest_rela view.
	 */
	private Activity mActivity = LEIApplication.getInstance().getLastActivity();
	private Context context;
	private PopupWindow popupWindow;
	private List<String> links = new ArrayList<String>();
	
	public ClassTestQuestionsList(Context context) {
		super(context);
	}
	
	public ClassTestQuestionsList(Context context,AttributeSet attrs){
		super(context, attrs);
	}
	
	/**
	 * The list shows nothing until this runs, because the adapter is set here and the context is
	 * needed to inflate rows.
	 */
	public void setData(Context mContext, List<String> links){
		this.context = mContext;
		this.links = links;
		creatViews();
	}
	
	private void creatViews(){
		setAdapter(new QuestionsListAdapter());
	}
	
	class QuestionsListAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return links.size();
		}

		@Override
		public Object getItem(int position) {
			return links.get(position);
		}

		@Override
		public long getItemId(int position) {
			return links.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			final String fileName = links.get(position);
			final ViewHolder holder;
			// Views found once are kept in a ViewHolder tag, so recycled rows skip the
			// findViewById calls.
			if(convertView == null){
				convertView = LayoutInflater.from(context).inflate(R.layout.classtest_test_question_item, null);
				holder = new ViewHolder();
				holder.rela = (RelativeLayout) convertView.findViewById(R.id.test_audio);
				holder.test_image = (ImageView) convertView.findViewById(R.id.test_image);
				holder.test_image_rela = (RelativeLayout) convertView.findViewById(R.id.test_image_rela);
				holder.test_music_progress = (SeekBar) convertView.findViewById(R.id.test_music_progress);
				holder.test_audio_time = (TextView) convertView.findViewById(R.id.test_audio_time);
				holder.test_audio_play = (ImageView) convertView.findViewById(R.id.test_audio_play);
				holder.test_content_rela = (RelativeLayout) convertView.findViewById(R.id.test_content_rela);
				holder.test_video = (VideoRelative) convertView.findViewById(R.id.test_video);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Rows are recycled, so all three media areas are hidden first; otherwise a row could
			// keep the area shown for its previous file.
			holder.test_image_rela.setVisibility(View.GONE);
			holder.rela.setVisibility(View.GONE);
			holder.test_video.setVisibility(View.GONE);
			
			if (fileName!=null&&!fileName.equals("") && MediaFile.isImageFileType(fileName)){
				holder.test_image_rela.setVisibility(View.VISIBLE);
				String newFileName;
				if(fileName.startsWith("http://") || fileName.startsWith("https://")){
					newFileName = fileName;
				}else{
					newFileName =  "http://files.example/"+fileName;
				}
				LEIApplication.getBitmapUtils()
						.configDefaultLoadingImage(R.drawable.remind_imag_load)
						.display(holder.test_image, newFileName);
				holder.test_image_rela.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The popup receives the raw name and applies the same prefix rule itself.
						showPopupWindow(fileName);
					}
				});
			} else if (MediaFile.isAudioFileType(fileName)) {
				holder.rela.setVisibility(View.VISIBLE);
				// A new PlayAudio is constructed on every bind, including binds of recycled rows.
				new PlayAudio(holder.test_audio_play, fileName, holder.test_music_progress, holder.test_audio_time);
			} else if (MediaFile.isVideoFileType(fileName)) {
				holder.test_video.setVisibility(View.VISIBLE);
				holder.test_video.setData(fileName, context);
			}
			
			return convertView;
		}
		
		class ViewHolder{
			TextView test_audio_time;
			ImageView test_image;
			RelativeLayout rela;
			RelativeLayout test_image_rela;
			ImageView test_audio_play;
			RelativeLayout test_content_rela;
			SeekBar test_music_progress;
			VideoRelative test_video;
		}
		
	}

	/**
	 * Builds a new PopupWindow on each call and stores it in popupWindow, replacing any earlier
	 * one. The window is sized to the display's width and height and shown at the bottom centre of
	 * the activity's classtest_rela view. A tap anywhere on its content dismisses it.
	 */
	public void showPopupWindow(String fileName) {
		
		View view = LayoutInflater.from(context).inflate(
				R.layout.activity_vote_image, null);
		ImageView imageView = (ImageView) view
				.findViewById(R.id.vote_image_info);
		String url;
		if (fileName != null && (fileName.startsWith("http://") || fileName.startsWith("https://"))) {
			url = fileName;
		} else {
			url = "http://files.example/" + fileName;
		}
		LEIApplication.getBitmapUtils()
				.configDefaultLoadingImage(R.drawable.remind_imag_load)
				.display(imageView, url);
		WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		popupWindow = new PopupWindow(view, manager.getDefaultDisplay()
				.getWidth(), manager.getDefaultDisplay().getHeight());
		popupWindow.setAnimationStyle(R.style.PopupAnimation);
		popupWindow.showAtLocation((View) mActivity.findViewById(R.id.classtest_rela),
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		view.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});
	}
	
	// measure at full content height so the list can sit inside a scrolling parent
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The size is shifted right by two because the top two bits of a MeasureSpec hold the
		// mode.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
				MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
	
	
}
