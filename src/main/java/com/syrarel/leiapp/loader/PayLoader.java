/*
 * Asks the backend to create an order for a course and hands back the payment link it returns.
 * requestOrder clears the last order and POSTs a JSON body with the user id and course id.
 * handleResponse keeps the body only when it is an https link, and handleSucceed reports success
 * with that link, or failure when none was kept; setUserId must come before requestOrder.
 */
package com.syrarel.leiapp.loader;

import android.content.Context;

import java.io.IOException;
import java.io.StringWriter;

import org.json.simple.JSONObject;

public class PayLoader extends BaseLoader
{
	public interface PayLoaderCallback
	{
		public void onPaySucceed(String order);
		
		public void onPayFail(String err_msg);
	}
	
	private static final String PAY_REQUEST_FORMAT = "%s/order";
	
	private String mUserId;
	
	private PayLoaderCallback mPayLoaderCallback;
	
	/**
	 * Link from the last response; null until a valid one arrives, and cleared at each request and
	 * on destroy.
	 */
	private String mOrder;
		
	public PayLoader(Context context)
	{
		super(context);
	}
		
	public void setPayLoaderCallback(PayLoaderCallback payLoaderCallback)
	{
		mPayLoaderCallback = payLoaderCallback;;
	}
	
	public void setUserId(String userId)
	{
		mUserId = userId;
	}
	
	public String getUserId()
	{
		return mUserId;
	}
	
	public void requestOrder(String courseId)
	{
		// Cleared first so a link from an earlier request can never be reported for this one.
		mOrder = null;
		setUrl(String.format(PAY_REQUEST_FORMAT, BACKEND_SERVICE_HOST));
		
		JSONObject obj = new JSONObject();
		// For user u7 and course 12 the posted body is a JSON object with userid u7 and courseid
		// 12.
		obj.put("userid", mUserId);
		obj.put("courseid", courseId);
		StringWriter out = new StringWriter();
		try
		{
			obj.writeJSONString(out);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		executePost(out.toString());
	}

	@Override
	public boolean handleResponse(String content)
	{
		// Only an https link is accepted as the order
		if ((content != null) && (content.length() > 0))
		{
			if (content.startsWith("https://"))
			{
                mOrder = new String(content);
			}
		}

		return true;
	}

	@Override
	public void handleSucceed()
	{
		if (mPayLoaderCallback != null)
		{
			// A response that was not an https link still counts as a succeeded request, so it is
			// reported here as a failure with a null message.
			if (mOrder == null)
			{
				mPayLoaderCallback.onPayFail(null);
			}
			else
			{
				mPayLoaderCallback.onPaySucceed(mOrder);
			}
		}
	}

	@Override
	public void handleCancel()
	{

	}

	@Override
	public void handleFail()
	{
		if (mPayLoaderCallback != null)
		{
			mPayLoaderCallback.onPayFail(null);
		}
	}

	@Override
	public void handleDestroy()
	{
        mOrder = null;
	}
}
