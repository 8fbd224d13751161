/*
 * Fetches training data for the current user over HTTP and turns the JSON replies into model
 * objects, which it delivers through a Callback. Tag, ranking report and timestamp requests each
 * set requestType, then run through the base loader's executeGet. Its handleResponse parses the
 * reply according to requestType, and handleSucceed or handleFail then picks the matching callback
 * method. Question lists are posted on a separate thread, parsed there by parseQuestion and
 * parseOne, and passed straight to the callback. Answer records are posted on another thread by
 * syncAnswers, with no callback. Because requestType and the result fields are shared, start one
 * request at a time, and call setCallback first.
 */
package com.syrarel.leiapp.loader;

import android.content.Context;

import com.syrarel.leiapp.manager.ManagerFactory;
import com.syrarel.leiapp.model.Question;
import com.syrarel.leiapp.model.QuestionItem;
import com.syrarel.leiapp.model.QuestionTag;
import com.syrarel.leiapp.util.EscapeUtil;
import com.syrarel.leiapp.util.StringUtil;
import com.syrarel.leiapp.util.URLConnectionUtil;
import com.syrarel.leiapp.util.WebURLConstans;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.simple.JSONArray;
import org.json.simple.JSONValue;
import org.json.simple.parser.ParseException;

public class QuestionLoader extends BaseLoader {
    private List<QuestionTag> mTags;
    private List<Question> mQuestions;
    private String mTimestamp;
    /**
     * Ranking figures from the report request, keyed paiM, paiMingAll, accuracyPaiM and
     * accuracyPaiMingAll; a new map is built on each report response.
     */
    private Map<String, Integer> mReportMap;

    /**
     * Scope and tag ids from the last requestQuestions call, copied onto every parsed question and
     * child question.
     */
    private int mScopeID;
    private int mQuestionTagID;
    private Callback mCallback;


    /**
     * Sent as the level query parameter of tag requests, and it also picks the tag parser: 1 or 3
     * read tagID/tagTitle, 2 reads tagTypeID/typeTitle, and any other value leaves mTags as it
     * was. Set it with setLevel before calling requestQuestionTags.
     */
    private int level;

    public QuestionLoader(Context context) {
        super(context);
    }

    /**
     * Values of requestType; handleResponse, handleSucceed and handleFail switch on them to decide
     * what to parse and which callback to fire.
     */
    private final int QUESTION_TIMESTAMP_REQUEST = 0;
    private final int QUESTION_TAG_REQUEST = 1;
    private final int QUESTIONS_REQUEST = 2;
    private final int QUESTION_REPORT = 3;

    /**
     * Every request method sets this before it starts, so starting a second request before the
     * first completes changes how the first one's response is parsed and reported.
     */
    private int requestType;
    /**
     * The %s takes the level; requestQuestionTags may append a questionTagID parameter after it.
     */
    private final String requestTagURL
            = WebURLConstans.LEI_HOST + "/lei/user/autoTraining.do?operation=getTags&level=%s";


    /**
     * Filled with orgID first and userID second, in that order.
     */
    private final String requestReportURL =
            WebURLConstans.LEI_HOST + "/lei/user/autoTraining.do?operation=getRanking&orgID=%s&userID=%s";

    private final String requestQuestionURL =
            WebURLConstans.LEI_HOST + "/lei/user/autoTraining.do?operation=getQuestions";

    /**
     * Target of syncAnswers; the body is a single record form field that holds JSON text.
     */
    private final String postSaveAnswerURL = WebURLConstans.LEI_HOST + "/lei/user/autoTraining.do?operation=saveAnswer";

    public void setCallback(Callback callback) {
        this.mCallback = callback;
    }

    @Override
    public boolean handleResponse(String repsonse) {
        // Returns false only when a tag response fails to parse as JSON; question and report
        // responses always return true, even when nothing could be read from them.
        switch (requestType) {
            // The body is not read here: any response stores an empty string, which handleSucceed
            // then passes to the callback.
            case QUESTION_TIMESTAMP_REQUEST:
                mTimestamp = "";
                break;
            case QUESTION_TAG_REQUEST:
                // /lei/user/autoTraining.do?operation=getTags&level=1
                if (level == 1 || level == 3) {
                    try {
                        // Cleared first, so a parse failure leaves null instead of the previous
                        // request's tags.
                        mTags = null;
                        // 解析json
                        JSONArray array = (JSONArray) JSONValue
                                .parseWithException(repsonse);
                        mTags = parseQuestionTag(array);
                    } catch (ParseException e) {
                        e.printStackTrace();
                        return false;
                    }
                } else if (level == 2) {
                    try {
                        mTags = null;
                        // 解析json
                        JSONArray array = (JSONArray) JSONValue
                                .parseWithException(repsonse);
                        mTags = parseQuestionTypeTags(array);
                    } catch (ParseException e) {
                        e.printStackTrace();
                        return false;
                    }
                }
                break;
            case QUESTIONS_REQUEST:
                // Starts empty, so a malformed body yields an empty list rather than null or a
                // stale list.
                mQuestions = new ArrayList<Question>();
                parseQuestion(repsonse);
                break;
            case QUESTION_REPORT:
                mReportMap = new HashMap<String, Integer>();
                // Each getInt throws on a missing key and the catch ignores it, so the map keeps
                // whatever was read before the failure: if correctRanking is missing, it holds
                // only paiM and paiMingAll.
                try {
                    JSONObject json = new JSONObject(repsonse);
                    mReportMap.put("paiM", json.getInt("countRanking"));
                    mReportMap.put("paiMingAll", json.getInt("countRankingSize"));
                    mReportMap.put("accuracyPaiM", json.getInt("correctRanking"));
                    mReportMap.put("accuracyPaiMingAll", json.getInt("correctRankingSize"));
                } catch (Exception e) {
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Appends to mQuestions, which the caller must create first; a body that is not a JSON array
     * adds nothing. A failure inside parseOne drops only that question, but a missing type field
     * throws out of the loop and ends parsing, keeping the questions added so far.
     */
    private void parseQuestion(String json) {
        try {
            org.json.JSONArray jsonA = new org.json.JSONArray(json);
            for (int i = 0; i < jsonA.length(); i++) {
                JSONObject obj = jsonA.getJSONObject(i);
                // Questions of type 16 or 0 are left out before parseOne runs.
                if (obj.getInt("type") == 16 || obj.getInt("type") == 0) {// 跳过类型16和0
                    continue;
                }
                try {
                    Question question = parseOne(obj);
                    // parseOne returns null for the grouped types when the question has no
                    // children and no options.
                    if (question != null) {
                        mQuestions.add(question);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a Question with decoded title, content, answer and explanation, plus its child
     * questions and options. It throws when questionID, title, type, correctReply or
     * childQuestions is missing, and the caller then skips that question.
     */
    private Question parseOne(JSONObject obj) throws Exception {
        Question question = new Question();
        question.setQuestionID(obj.getInt("questionID"));
        String title = obj.getString("title");
        title = EscapeUtil.unescape(title);// 解码
        question.setTitle(title);
        question.setType(obj.getInt("type"));

        String content;
        if (question.getType() == 2) {
        } else if (question.getType() == 12) {
        }
        String rightA, jiex;
        // A JSON null or an absent conent field becomes an empty string before unescaping.
        content = obj.isNull("conent") ? "" : obj.getString("conent");
        if (content != null) {
            content = EscapeUtil.unescape(content);
        }
        question.setScope(mScopeID);
        question.setTagType(mQuestionTagID);
        question.setContent(content);
        rightA = obj.isNull("correctAnswer") ? null : obj.getString("correctAnswer");
        // The answer is trimmed before unescaping; a null or absent answer becomes an empty
        // string.
        rightA = rightA == null ? ""
                : EscapeUtil.unescape(rightA.trim());
        question.setRightAnswer(rightA);

        jiex = obj.getString("correctReply");
        // When StringUtil.valid rejects the explanation, a fixed placeholder text is stored
        // instead.
        jiex = StringUtil.valid(jiex) ? EscapeUtil.unescape(jiex) : "暂无解析";
        question.setAnswerJiex(jiex);

        // 子问题list
        List<Question> childQuestions = new ArrayList<Question>();
        // The list is attached before the loop, so children added below show up on the question.
        question.setChildQuestions(childQuestions);
        org.json.JSONArray ja = obj.getJSONArray("childQuestions");
        for (int i = 0; i < ja.length(); i++) {// 遍历子问题
            JSONObject childObj = ja.getJSONObject(i);
            Question childQuestion = new Question();
            childQuestion.setQuestionID(childObj.getInt("questionID"));
            String childQuestionTitle = childObj.getString("title");
            childQuestionTitle = EscapeUtil.unescape(childQuestionTitle);
            childQuestion.setTitle(childQuestionTitle);

            childQuestion.setType(childObj.getInt("type"));
            childQuestion.setTagType(mQuestionTagID);
            childQuestion.setScope(mScopeID);
            int type = childQuestion.getType();
            // Child questions of types 8 to 11 and 14 to 16 are dropped after their id, title and
            // type are read, so they never reach childQuestions.
            if (type == 8
                    || type == 9
                    || type == 10
                    || type == 11
                    || type == 14
                    || type == 15
                    || type == 16) {
                continue;
            }
            content = childObj.isNull("conent") ? "" : childObj.getString("conent");
            if (content != null) {
                content = EscapeUtil.unescape(content);
            }
            childQuestion.setContent(content);
            rightA = childObj.isNull("correctAnswer") ? null
                    : childObj.getString("correctAnswer");
            rightA = rightA == null ? "" : EscapeUtil.unescape(rightA
                    .trim());
            childQuestion.setRightAnswer(rightA); // 设置标准答案
            jiex = childObj.getString("correctReply");
            jiex = StringUtil.valid(jiex) ? EscapeUtil.unescape(jiex)
                    : "暂无详解";
            childQuestion.setAnswerJiex(jiex); // 设置问题详解

            List<QuestionItem> items = new ArrayList<QuestionItem>();
            childQuestion.setItems(items);
            // Child options are optional, and an option whose title is null or absent keeps an
            // empty string.
            if (!childObj.isNull("choiceItems")) {
                org.json.JSONArray choiceJA = childObj
                        .getJSONArray("choiceItems");
                for (int j = 0; j < choiceJA.length(); j++) {// 遍历子选项
                    QuestionItem item = new QuestionItem();
                    // The index is the option's position in choiceItems, starting at 0.
                    item.setIndex(j);
                    String itemTitle = "";
                    if (!choiceJA.getJSONObject(j).isNull("title")) {
                        itemTitle = choiceJA.getJSONObject(j).getString(
                                "title");
                    }
                    if (itemTitle != null) {
                        itemTitle = EscapeUtil.unescape(itemTitle);
                    }
                    item.setItemText(itemTitle);
                    items.add(item);
                }
            }
            childQuestions.add(childQuestion);
        }

        List<QuestionItem> items = new ArrayList<QuestionItem>();
        question.setItems(items);
        // Top-level options read title with getString and no isNull check, so an option with no
        // title throws and the whole question is skipped.
        if (!obj.isNull("choiceItems")) {
            org.json.JSONArray choiceJA = obj.getJSONArray("choiceItems");
            for (int j = 0; j < choiceJA.length(); j++) {// 遍历选项
                QuestionItem item = new QuestionItem();
                item.setIndex(j);
                String itemTitle = choiceJA.getJSONObject(j)
                        .getString("title");
                if (itemTitle != null) {
                    itemTitle = EscapeUtil.unescape(itemTitle);
                }
                item.setItemText(itemTitle);
                items.add(item);
            }
        }

        // Questions of the grouped types are discarded when they end up with neither children nor
        // options. For example, a type 9 question whose children were all filtered out, and which
        // has no choiceItems, returns null.
        int type = question.getType();
        if ((type == 8 || type == 9
                || type == 10
                || type == 11
                || type == 14
                || type == 15 || type == 16)
                && question.getChildQuestions().size() == 0
                && question.getItems().size() == 0) {
            question = null;
        }
        return question;
    }

    /**
     * 解析 tagID / tagTitle 格式的标签（level 1、3）
     */
    private List<QuestionTag> parseQuestionTag(JSONArray tagData) {
        // Entries without a tagID key are skipped; json-simple gives ids as Long, which are
        // narrowed to int.
        List<QuestionTag> tags = new ArrayList<QuestionTag>();
        if (tagData != null) {
            for (int i = 0; i < tagData.size(); i++) {
                org.json.simple.JSONObject obj = (org.json.simple.JSONObject) tagData.get(i);
                QuestionTag tag = new QuestionTag();
                if (obj.containsKey("tagID")) {
                    long tagID = (Long) obj.get("tagID");
                    String title = (String) obj.get("tagTitle");
                    tag.setId((int) tagID);
                    tag.setTitle(title);
                    tags.add(tag);
                }
            }
        }
        return tags;
    }

    /**
     * 解析 tagTypeID / typeTitle 格式的标签（level 2）
     */
    private List<QuestionTag> parseQuestionTypeTags(JSONArray tagData) {
        List<QuestionTag> tags = new ArrayList<QuestionTag>();
        if (tagData != null) {
            for (int i = 0; i < tagData.size(); i++) {
                org.json.simple.JSONObject obj = (org.json.simple.JSONObject) tagData.get(i);
                QuestionTag tag = new QuestionTag();
                // Unlike parseQuestionTag, no entry is skipped here; each entry is expected to
                // carry tagTypeID and typeTitle.
                long tagID = (Long) obj.get("tagTypeID");
                String title = (String) obj.get("typeTitle");
                tag.setId((int) tagID);
                tag.setTitle(title);
                tags.add(tag);
            }
        }
        return tags;
    }

    /**
     * Posts on its own thread instead of through executeGet, so the question callbacks run on
     * that thread. If doPost returns null, onQuestionsRequestFailed is called. Parameters are
     * appended without encoding.
     */
    public void requestQuestions(int scopeID, int questionTagID,
                                 String questionTypeIDs, String hardLevel, int count) {
        // Set before the thread starts because parseOne reads them on that thread.
        requestType = QUESTIONS_REQUEST;
        this.mScopeID = scopeID;
        this.mQuestionTagID = questionTagID;
        final String userID = ManagerFactory.managerFactory().accountManager().getUserId() + "";
        final String orgID = ManagerFactory.managerFactory().accountManager().getOrgID() + "";
        StringBuffer postBody = new StringBuffer();
        // For scopeID 3, tag 5, types "1,2", hardLevel "1" and count 20, the body starts
        // scopeID=3&questionTagID=5&questionTypeIDs=1,2&hardLevel=1&count=20, followed by userID
        // and orgID.
        postBody.append("scopeID=" + scopeID)
                .append("&questionTagID=" + questionTagID)
                .append("&questionTypeIDs=" + questionTypeIDs)
                .append("&hardLevel=" + hardLevel).append("&count=" + count)
                .append("&userID=" + userID).append("&orgID=" + orgID);
        new Thread() {
            @Override
            public void run() {
                String content = URLConnectionUtil.doPost(requestQuestionURL,
                        postBody.toString());
                if (content != null) {
                    // Each response gets a new list, so a later request does not append to the
                    // list already handed to the callback.
                    mQuestions = new ArrayList<Question>();
                    parseQuestion(content);
                    // This runs on the worker thread and not through handleSucceed, so mCallback
                    // must already be set when the request is made.
                    mCallback.onQuestionsRequestSuccessed(mQuestions);
                } else {
                    mCallback.onQuestionsRequestFailed();
                }
            }
        }.start();
    }

    /**
     * Only the first argument is used, appended as questionTagID; with no arguments the URL
     * carries just the level. For example, level 2 with the argument 7 requests
     * getTags&level=2&questionTagID=7.
     */
    public void requestQuestionTags(int... args) {
        requestType = QUESTION_TAG_REQUEST;
        if (args != null && args.length > 0) {
            setUrl(String.format(requestTagURL, level) + "&questionTagID="
                    + args[0]);
        } else {
            setUrl(String.format(requestTagURL, level));
        }

        executeGet();
    }


    public void requestReport() {
        // The ranking map parsed from this reply reaches onQuestionReportSuccessed, built from
        // whatever keys handleResponse could read.
        requestType = QUESTION_REPORT;
        String orgID = ManagerFactory.managerFactory().accountManager().getOrgID() + "";
        String userID = ManagerFactory.managerFactory().accountManager().getUserId() + "";
        setUrl(String.format(requestReportURL, orgID, userID));
        executeGet();
    }


    public void requestQuestionTimestamp() {
        mTimestamp = null;
        requestType = QUESTION_TIMESTAMP_REQUEST;
        executeGet();
    }

    /**
     * Wraps the maps into an object with userID and an answerQuestions array, then posts it as the
     * record form field on a background thread. The server's reply is ignored and no callback
     * fires. Keys missing from a map are left out, because org.json removes a key that is put with
     * null. If building the JSON throws, nothing is sent.
     */
    public void syncAnswers(List<Map<String, Object>> syncData) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("userID", ManagerFactory.managerFactory().accountManager().getUserId());
            org.json.JSONArray ja = new org.json.JSONArray();
            for (int i = 0; i < syncData.size(); i++) {// 遍历同步数据
                Map<String, Object> data = syncData.get(i);
                JSONObject jsonData = new JSONObject();
                jsonData.put("myAnswer", data.get("myAnswer"));
                jsonData.put("rightAnswer", data.get("rightAnswer"));
                jsonData.put("questionID", data.get("questionID"));
                jsonData.put("submitDate", data.get("submitDate"));
                jsonData.put("totalTime", data.get("totalTime"));
                ja.put(jsonData);
            }
            obj.put("answerQuestions", ja);
            final StringBuffer postBody = new StringBuffer();
            postBody.append("record=" + obj.toString());
            new Thread() {
                @Override
                public void run() {
                    URLConnectionUtil.doPost(postSaveAnswerURL, postBody.toString());
                }
            }.start();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands the field that handleResponse filled to the callback method chosen by requestType;
     * mCallback is used without a null check.
     */
    @Override
    public void handleSucceed() {

        switch (requestType) {
            case QUESTION_TIMESTAMP_REQUEST:
                mCallback.onQuestionTimestampRequestSuccessed(mTimestamp);
                break;
            case QUESTION_TAG_REQUEST:
                mCallback.onQuestionTagsRequestSuccessed(mTags);
                break;
            case QUESTIONS_REQUEST:
                mCallback.onQuestionsRequestSuccessed(mQuestions);
                break;
            case QUESTION_REPORT:
                mCallback.onQuestionReportSuccessed(mReportMap);
                break;
            default:
                break;
        }
    }

    @Override
    public void handleCancel() {

    }

    @Override
    public void handleFail() {
        switch (requestType) {
            case QUESTION_TIMESTAMP_REQUEST:
                mCallback.onQuestionTimestampRequestFailed();
                break;
            case QUESTION_TAG_REQUEST:
                mCallback.onQuestionTagsRequestFailed();
                break;
            case QUESTIONS_REQUEST:
                mCallback.onQuestionsRequestFailed();
                break;
            case QUESTION_REPORT:
                mCallback.onQuestionReportFailed();
            default:
                break;
        }
    }

    @Override
    public void handleDestroy() {
        mTimestamp = null;
        mTags = null;
        mQuestions = null;
    }

    /**
     * Each request kind has a success method and a failure method. Tag, report and timestamp
     * results arrive through handleSucceed and handleFail, while question results come from the
     * posting thread.
     */
    public static interface Callback {

        void onQuestionTimestampRequestSuccessed(String timeStamp);

        void onQuestionTimestampRequestFailed();

        void onQuestionTagsRequestSuccessed(List<QuestionTag> tags);

        void onQuestionTagsRequestFailed();

        void onQuestionsRequestSuccessed(List<Question> questions);

        void onQuestionsRequestFailed();

        void onQuestionReportSuccessed(Map<String, Integer> map);

        void onQuestionReportFailed();

    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

}
