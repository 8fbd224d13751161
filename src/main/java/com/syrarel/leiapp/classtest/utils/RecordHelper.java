/*
 * Keeps the shared state of one open class test in a single lazily created instance: the test
 * detail, the flat list of sub-question IDs, the outer pager over questions, one inner pager per
 * question, the registered media players and the answer records. setClassTestDetail must run
 * before navigation, since it builds idList, which scrollToNextBySubId walks to find the next
 * sub-question before viewScrollTo moves both pagers to it. Past the last sub-question, control
 * moves to the test card screen instead. clearData drops this state so the instance can serve
 * another test.
 */
package com.syrarel.leiapp.classtest.utils;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.syrarel.leiapp.classtest.activity.ClassTestActivity;
import com.syrarel.leiapp.classtest.activity.TestCardActivity;
import com.syrarel.leiapp.classtest.audio.Player;
import com.syrarel.leiapp.classtest.model.ClassTestDetail;
import com.syrarel.leiapp.classtest.model.ClassTestRecord;
import com.syrarel.leiapp.classtest.video.SurfacePlayer;
import com.syrarel.leiapp.classtest.view.ClassTestFirstViewPager;

import java.util.ArrayList;
import java.util.List;

public class RecordHelper {

    public ClassTestDetail classTestDetail;
    public List<ViewPager> secondViewPager = new ArrayList<ViewPager>();
    public List<SurfacePlayer> surfacePlayers = new ArrayList<SurfacePlayer>();
    public List<Player> players = new ArrayList<Player>();
    public ClassTestFirstViewPager firstViewPager;
    public List<Integer> idList;
    public ClassTestActivity classTestActivity;
    public List<ClassTestRecord> classTestRecordList;

    public void addPlayers(Player player) {
        players.add(player);
    }

    public void addSurfacePlayers(SurfacePlayer player) {
        surfacePlayers.add(player);
    }


    public void setFirstViewPager(ClassTestFirstViewPager firstViewPager) {
        this.firstViewPager = firstViewPager;
    }

    private static RecordHelper recordHelper = null;

    public static RecordHelper getInstance() {
        if (recordHelper == null) {
            recordHelper = new RecordHelper();
        }
        return recordHelper;
    }


    public List<Integer> getIdList() {
        return idList;
    }

    public RecordHelper getRecordHelper() {
        return recordHelper;
    }

    public List<ClassTestRecord> getClassTestRecordList() {
        return classTestRecordList;
    }

    public void setClassTestRecordList(List<ClassTestRecord> classTestRecordList) {
        this.classTestRecordList = classTestRecordList;
    }

    /**
     * Pauses every registered audio player, then every video surface player; neither list is
     * emptied here.
     */
    public void mediaPause() {
        if (players.size() > 0) {
            for (Player player : players) {
                player.pause();
            }
        }

        if (surfacePlayers.size() > 0) {
            for (SurfacePlayer player : surfacePlayers) {
                player.pause();
            }
        }
    }


    public void mediaStop() {
        if (players.size() > 0) {
            for (Player player : players) {
                player.stop();
            }
        }

        if (surfacePlayers.size() > 0) {
            for (SurfacePlayer player : surfacePlayers) {
                player.stop();
            }
        }

    }

    public ClassTestDetail getClassTestDetail() {
        return classTestDetail;
    }

    /**
     * Flattens sub-question IDs in question order, so questions holding sub-questions 11 and 12,
     * then 21, give idList [11, 12, 21]. The list is replaced on each call, not appended to.
     */
    public void setClassTestDetail(ClassTestDetail classTestDetail) {
        idList = new ArrayList<>();
        for (int i = 0; i < classTestDetail.getDetail().getQuestions().size(); i++) {
            for (int j = 0; j < classTestDetail.getDetail().getQuestions().get(i).getSubQuestions().size(); j++) {
                idList.add(classTestDetail.getDetail().getQuestions().get(i).getSubQuestions().get(j).getId());
            }
        }
        this.classTestDetail = classTestDetail;
    }

    public ClassTestActivity getClassTestActivity() {
        return classTestActivity;
    }

    public void setClassTestActivity(ClassTestActivity classTestActivity) {
        this.classTestActivity = classTestActivity;
    }

    public List<ViewPager> getSecondViewPager() {
        return secondViewPager;
    }

    public void addSecondViewPager(ViewPager viewPager) {
        secondViewPager.add(viewPager);
    }

    /**
     * idList is created only in setClassTestDetail, so that must have run first. The activity
     * reference is left in place.
     */
    public void clearData() {
        classTestDetail = null;
        secondViewPager.clear();
        firstViewPager = null;
        idList.clear();
        surfacePlayers.clear();
        players.clear();
        if (classTestRecordList != null) {
            classTestRecordList.clear();
        }
    }

    /**
     * Takes the last index whose ID equals subId, or 0 when none matches. With idList [11, 12,
     * 21], subId 12 gives index 1 and scrolls to 21; subId 21 is last, so the current answers are
     * read from the outer pager and the test card screen opens with request code 1.
     */
    public void scrollToNextBySubId(int subId) {
        int position = 0;
        for (int i = 0; i < idList.size(); i++) {
            if (subId == idList.get(i).intValue()) {
                position = i;
            }
        }
        if (position == idList.size() - 1) {
            Intent intent = new Intent(classTestActivity, TestCardActivity.class);
            this.classTestRecordList = firstViewPager.getData();
            intent.putExtra("classId", classTestActivity.classId);
            intent.putExtra("quizId", classTestActivity.quizId);
            classTestActivity.startActivityForResult(intent, 1);
        } else {
            viewScrollTo(idList.get(position + 1).intValue());
        }
    }

    /**
     * The inner pager at index i must belong to question i, so inner pagers have to be added in
     * question order. For ID 21 above, inner pager 1 goes to page 0 and the outer pager to page 1;
     * an ID of -1 or one not found moves nothing.
     */
    public void viewScrollTo(int scrollId) {
        if (scrollId != -1) {
            for (int i = 0; i < classTestDetail.getDetail().getQuestions().size(); i++) {
                for (int j = 0; j < classTestDetail.getDetail().getQuestions().get(i).getSubQuestions().size(); j++) {
                    if (classTestDetail.getDetail().getQuestions().get(i).getSubQuestions().get(j).getId() == scrollId) {
                        secondViewPager.get(i).setCurrentItem(j);
                        firstViewPager.setCurrentItem(i);
                    }
                }
            }
        }
    }
}
