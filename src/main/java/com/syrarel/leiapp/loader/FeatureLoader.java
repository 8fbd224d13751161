/*
 * Fetches the app's feature list from the backend and turns the JSON array into Feature objects.
 * requestFeatures issues the GET, handleResponse parses the body and stores the list in features,
 * and handleSucceed hands that stored list to the callback set through setCallBack.
 */
package com.syrarel.leiapp.loader;

import android.content.Context;
import android.util.Log;

import com.syrarel.leiapp.model.Feature;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.ParseException;

public class FeatureLoader extends BaseLoader {
	private static final String GET_FEATURE_LIST = "%s/feature/list?role=9";
	private FeatureLoaderCallback callback;
	private List<Feature> features;

	public interface FeatureLoaderCallback {

		public void onFeaturesRequestSuccessed(List<Feature> features);
	}

	public FeatureLoader(Context context) {
		super(context);
	}

	public void setCallBack(FeatureLoaderCallback callBack) {
		this.callback = callBack;
	}

	/**
	 * A body of JSON null gives an empty list and success. A non-array body, or an element that is
	 * not an object, throws ClassCastException and returns false.
	 */
	@Override
	public boolean handleResponse(String repsonse) {

		boolean succeed = false;
		JSONArray array = null;
		try {
			array = (JSONArray) JSONValue.parseWithException(repsonse);
			features = pareseFeatures(array);
			succeed = true;
		} catch (ParseException e) {

			e.printStackTrace();
		} catch (ClassCastException e) {

			e.printStackTrace();
		}
		return succeed;

	}

	public List<Feature> pareseFeatures(JSONArray array) {
		List<Feature> features = new ArrayList<Feature>();
		if (array != null) {
			Feature feature = null;

			for (int i = 0; i < array.size(); i++) {
				feature = new Feature();
				JSONObject j_feature = (JSONObject) array.get(i);
				try {
					// Concatenating with an empty string turns a missing key into the text "null"
					// rather than a null field.
					feature.setDesc("" + j_feature.get("desc"));
					feature.setFeatureName("" + j_feature.get("featureName"));
					feature.setFeatureWebUrl("" + j_feature.get("featureWebUrl"));
					feature.setIconUrl("" + j_feature.get("iconUrl"));

				} catch (Exception e) {
					Log.e("error", e.getMessage());
					e.printStackTrace();
				}

				// The feature is added even if a setter threw, keeping whatever fields were set
				// before that point.
				features.add(feature);

			}
		}
		return features;

	}

	@Override
	public void handleSucceed() {
		callback.onFeaturesRequestSuccessed(features);
	}

	@Override
	public void handleCancel() {

	}

	@Override
	public void handleFail() {

	}

	@Override
	public void handleDestroy() {

	}

	public void requestFeatures() {

		setUrl(String.format(GET_FEATURE_LIST, BACKEND_SERVICE_HOST));

		this.executeGet();
	}

}
