/*
 * Title bar built from title_layout with a centre title and left, right and middle buttons, each a
 * container holding an image and a text. createViews inflates the layout, caches child views and
 * resources, and routes clicks on the three containers to onClick. onClick then passes each click
 * to the single OnTitleClickListener, chosen by container id. The text setters treat -1 in any
 * argument as "leave unchanged", and colour arguments are resource ids looked up through the
 * cached Resources.
 */
package com.syrarel.leiapp.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrarel.leiapp.R;
import com.syrarel.leiapp.util.DipPxUtils;
import com.syrarel.leiapp.util.StringUtil;
import com.syrarel.leiapp.util.ViewUtil;

public class TitleView extends RelativeLayout implements OnClickListener {

	/**
	 * May be null; clicks are then dropped.
	 */
	private OnTitleClickListener listener;
	private Context mContext;
	private TextView mTitle;

	private RelativeLayout mLeftButton;
	private RelativeLayout mRightButton;
	private RelativeLayout mMiddleButton;
	private ImageView mLeftImage;
	private ImageView mRightImage;
	private ImageView mMiddleImage;
	private TextView mLeftText;
	private TextView mRightText;
	private TextView mMiddleText;
	private TextView mMiddleRedPoint;
	/**
	 * Set in createViews and used by every colour setter to turn colour resource ids into colour
	 * values.
	 */
	private Resources resources;

	/**
	 * These getters expose the containers and images so callers can change them in ways the
	 * setters don't cover.
	 */
	public RelativeLayout getmLeftButton() {
		return mLeftButton;
	}

	public RelativeLayout getmRightButton() {
		return mRightButton;
	}

	public RelativeLayout getmMiddleButton() {
		return mMiddleButton;
	}

	public ImageView getmLeftImage() {
		return mLeftImage;
	}

	public ImageView getmRightImage() {
		return mRightImage;
	}

	public ImageView getmMiddleImage() {
		return mMiddleImage;
	}

	public TitleView(Context context) {
		super(context);
		this.mContext = context;
		createViews();
	}

	public TitleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		createViews();
	}

	public void setOnTitleClickListener(OnTitleClickListener listener) {
		this.listener = listener;
	}

	public void setTitle(int resourceId) {
		mTitle.setText(resourceId);
	}

	public void setTitle(String resourceStr) {
		mTitle.setText(resourceStr);
	}

	/**
	 * colorId is a colour resource id, not an ARGB value.
	 */
	public void setTitleColor(int colorId) {
		mTitle.setTextColor(resources.getColor(colorId));
	}

	/**
	 * The text is always made visible, and each other argument of -1 skips its step. The
	 * background colour is applied before the background resource, so passing both leaves the
	 * resource. For example, a string id, -1, -1 and a drawable id set the text and the drawable
	 * background and keep the current text colour.
	 */
	public void setLeftButtonText(int resourceId, int color, int imageColor,
			int imageResource) {
		mLeftText.setVisibility(View.VISIBLE);
		if (resourceId != -1) {
			mLeftText.setText(resourceId);
		}
		if (color != -1) {
			mLeftText.setTextColor(resources.getColor(color));
		}
		if (imageColor != -1) {
			mLeftText.setBackgroundColor(resources.getColor(imageColor));
		}
		if (imageResource != -1) {
			mLeftText.setBackgroundResource(imageResource);
		}
	}

	/**
	 * The image is shown even when -1 leaves its drawable unchanged.
	 */
	public void setLeftButtonImage(int resourceId) {
		mLeftImage.setVisibility(View.VISIBLE);
		if (resourceId != -1) {
			mLeftImage.setImageResource(resourceId);
		}
	}

	/**
	 * Sizes are in dp and converted to px. The new parameters carry no rules or margins, so any
	 * placement the layout gave the image is dropped.
	 */
	public void setLeftButtonImageParams(int wight, int height) {
		RelativeLayout.LayoutParams params = new LayoutParams(
				DipPxUtils.dip2px(getContext(), wight),
				DipPxUtils.dip2px(getContext(), height));
		mLeftImage.setLayoutParams(params);
	}

	public void setRightButtonText(int resourceId, int color, int imageColor,
			int imageResource) {
		mRightText.setVisibility(View.VISIBLE);
		if (resourceId != -1) {
			mRightText.setText(resourceId);
		}
		if (color != -1) {
			mRightText.setTextColor(resources.getColor(color));
		}
		if (imageColor != -1) {
			mRightText.setBackgroundColor(resources.getColor(imageColor));
		}
		if (imageResource != -1) {
			mRightText.setBackgroundResource(imageResource);
		}
	}

	/**
	 * Same steps as the id version, but the text is set only when StringUtil.valid accepts it.
	 */
	public void setRightButtonText(String resourceId, int color,
			int imageColor, int imageResource) {
		mRightText.setVisibility(View.VISIBLE);
		if (StringUtil.valid(resourceId)) {
			mRightText.setText(resourceId);
		}
		if (color != -1) {
			mRightText.setTextColor(resources.getColor(color));
		}
		if (imageColor != -1) {
			mRightText.setBackgroundColor(resources.getColor(imageColor));
		}
		if (imageResource != -1) {
			mRightText.setBackgroundResource(imageResource);
		}
	}

	public void setRightButtonImage(int resourceId) {
		mRightImage.setVisibility(View.VISIBLE);
		if (resourceId != -1) {
			mRightImage.setImageResource(resourceId);
		}
	}

	/**
	 * Same -1 rules as setLeftButtonText, applied to the middle text.
	 */
	public void setMiddleButtonText(int resourceId, int color, int imageColor,
			int imageResource) {
		mMiddleText.setVisibility(View.VISIBLE);
		if (resourceId != -1) {
			mMiddleText.setText(resourceId);
		}
		if (color != -1) {
			mMiddleText.setTextColor(resources.getColor(color));
		}
		if (imageColor != -1) {
			mMiddleText.setBackgroundColor(resources.getColor(imageColor));
		}
		if (imageResource != -1) {
			mMiddleText.setBackgroundResource(imageResource);
		}
	}

	public void setMiddleButtonImage(int resourceId) {
		mMiddleImage.setVisibility(View.VISIBLE);
		if (resourceId != -1) {
			mMiddleImage.setImageResource(resourceId);
		}
	}

	/**
	 * Uses GONE rather than INVISIBLE, so the hidden dot takes no space.
	 */
	public void showMiddleRedPoint(boolean flag) {
		mMiddleRedPoint.setVisibility(flag ? View.VISIBLE : View.GONE);
	}

	private void createViews() {
		// Inflating must come first, because every findViewById below searches the children it
		// adds.
		ViewUtil.inflate(mContext, this, R.layout.title_layout);
		setBackgroundColor(this.getContext().getResources()
				.getColor(R.color.white_bg));
		resources = this.getContext().getResources();
		mTitle = (TextView) findViewById(R.id.title_tv);

		mLeftButton = (RelativeLayout) findViewById(R.id.left_button_rela);
		mLeftImage = (ImageView) findViewById(R.id.left_image);
		mLeftText = (TextView) findViewById(R.id.left_text);

		mRightButton = (RelativeLayout) findViewById(R.id.right_button_rela);
		mRightImage = (ImageView) findViewById(R.id.right_image);
		mRightText = (TextView) findViewById(R.id.right_text);

		mMiddleButton = (RelativeLayout) findViewById(R.id.middle_button_rela);
		mMiddleImage = (ImageView) findViewById(R.id.middle_image);
		mMiddleText = (TextView) findViewById(R.id.middle_text);

		mMiddleRedPoint = (TextView) findViewById(R.id.red_point);

		// The containers themselves get the handler, so onClick receives those views and matches
		// their ids below.
		mLeftButton.setOnClickListener(this);
		mRightButton.setOnClickListener(this);
		mMiddleButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Each branch checks the listener, so a tap before setOnTitleClickListener is ignored.
		if (id == R.id.left_button_rela) {
			if (listener != null) {
				listener.onLeftButtonClick(v);
			}
		} else if (id == R.id.right_button_rela) {
			if (listener != null) {
				listener.onRightButtonClick(v);
			}
		} else if (id == R.id.middle_button_rela) {
			if (listener != null) {
				listener.onMiddleButtonClick(v);
			}
		}
	}

	/**
	 * Implementers receive the tapped container view and must supply all three callbacks, even for
	 * buttons they leave unused.
	 */
	public interface OnTitleClickListener {

		public void onLeftButtonClick(View v);

		public void onRightButtonClick(View v);

		public void onMiddleButtonClick(View v);
	}

}
