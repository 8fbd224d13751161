/*
 * Handles broadcasts that carry a scanned code string in the "msg" extra; only the course-learn
 * action does any work. For that action it takes a course id from the string, and searches the
 * user's stored courses with status 3 for that id. It then looks the whole string up in that
 * course's zxing map to get a lesson and page position. It opens CourseLearnActivity at that
 * position, or shows a toast if nothing matches.
 */
package com.syrarel.zxing.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.syrarel.leiapp.activity.CourseLearnActivity;
import com.syrarel.leiapp.courseparse.StoreCourse;
import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.util.LogUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class ZxingResultReceiver extends BroadcastReceiver {

	public static final String ACTION_ACTIVIE = "com.syrarel.active";
	public static final String ACTION_JOINCLASS = "com.syrarel.joinclass";
	public static final String ACTION_COURSELEARN = "com.syrarel.courselearn";

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		// Read before the action check, so every action expects a Bundle with a "msg" extra.
		String msg = bundle.getString("msg");
		if (ACTION_ACTIVIE.equals(intent.getAction())) {

		} else if (ACTION_JOINCLASS.equals(intent.getAction())) {

		} else if (ACTION_COURSELEARN.equals(intent.getAction())) {
			ArrayList<StoreCourse> myStoreCourse = ManagerFactory.managerFactory().courseManager().getMyStoreCourses();
			if (myStoreCourse != null) {
                // The id is the text after the first ':' in the part before the first ';'. For
                // example, "c:42;p:7" gives "42".
                String couresId = msg.split(";")[0].split(":")[1];
                StoreCourse foundCourse = null;
                int lessonIndex = -1;
                int pageIndex = -1;
                for (StoreCourse storeCourse : myStoreCourse) {
                    // Only courses with status 3 and a matching id are checked; if a course's map
                    // lacks the string, the loop moves on to the next course.
                    if (storeCourse.getStatus() == 3 && storeCourse.getId().equals(couresId)) {
                        long time = Calendar.getInstance().getTimeInMillis();
                        HashMap<String,String> zxingMap=ManagerFactory.managerFactory().courseManager().getZxingMap(storeCourse.getId());
                        // Logs how many milliseconds getZxingMap took.
                        LogUtil.err(Calendar.getInstance().getTimeInMillis()-time+"");
                        if (zxingMap.containsKey(msg)){
                            // value format: "lessonIndex-pageIndex"
                            String position=zxingMap.get(msg);
                            foundCourse = storeCourse;
                            String[] indexes=position.split("-");
                            // A map value such as "3-7" yields lessonIndex 3 and pageIndex 7.
                            lessonIndex=Integer.valueOf(indexes[0]);
                            pageIndex=Integer.valueOf(indexes[1]);
                            break;
                        }else{
                            continue;
                        }
                    }
                }
				// pageIndex stays -1 unless a map entry was found, so both checks fail together
				// when no course matched.
				if (foundCourse == null||pageIndex==-1) {
                    Toast.makeText(context, "无法定位到课程页面，请联系客服！", Toast.LENGTH_SHORT).show();
                } else {
					Intent learnIntent = new Intent(context, CourseLearnActivity.class);
					learnIntent.putExtra("GenericActivityCoursePositionInt",
							foundCourse.getIndex());
					learnIntent.putExtra("GenericActivityCourseLessonPositionInt",
							lessonIndex);
					learnIntent.putExtra("GenericActivityCourseLessonSectionPositionInt",
							pageIndex);
					// Needed because the activity is started from a receiver's Context rather than
					// from an Activity.
					learnIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(learnIntent);
				}
			}
		}

	}

}
