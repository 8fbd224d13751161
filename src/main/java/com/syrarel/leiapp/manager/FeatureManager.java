/*
 * Fetches the feature list through a lazily created FeatureLoader that is reused across calls,
 * forwarding successes to the callback from the latest request.
 */
package com.syrarel.leiapp.manager;

import android.content.Context;

import com.syrarel.leiapp.loader.FeatureLoader;
import com.syrarel.leiapp.model.Feature;

import java.util.List;

public class FeatureManager {

	private FeatureLoader featureLoader;
	private Context context;
	private FeatureManagerCallback mCallback;

	public FeatureManager(Context context) {
		this.context = context;
	}

	public void requestFeatures(FeatureManagerCallback callback) {
		// Set before the request, because the loader's callback reads the field when the result
		// arrives.
		mCallback = callback;
		if (featureLoader == null) {
			featureLoader = new FeatureLoader(context);
			featureLoader.setCallBack(new FeatureLoader.FeatureLoaderCallback() {
				@Override
				public void onFeaturesRequestSuccessed(List<Feature> features) {
					// Called without a null check, so a non-null callback must be passed in.
					mCallback.onRequestFeaturesSuccess(features);
				}

			});
		}
		featureLoader.requestFeatures();
	}
	
	public interface FeatureManagerCallback {
		void onRequestFeaturesSuccess(List<Feature> features);

		void onRequestFeaturesFail(String msg);
	}

}
