/*
 * Routes comment requests for a course, a comment's replies and a user's comments through one
 * CommentLoader. The loader is created lazily and its results pass through a single fixed adapter.
 * That adapter forwards each result to whichever CommentManagerCallback the most recent request
 * supplied. The loader is configured on first use with the token, user ID and user name read from
 * the shared AccountManager, and those values are not refreshed later. Every request replaces the
 * callback and cancels whatever the loader was doing, so each call supersedes the one before it.
 */
package com.syrarel.leiapp.manager;

import android.content.Context;

import com.syrarel.leiapp.courseparse.Comment;
import com.syrarel.leiapp.loader.CommentLoader;

import java.util.ArrayList;

public class CommentManager {

    /**
     * Created by checkCommentLoader on the first request and reused for all later ones.
     */
    private CommentLoader mCommentLoader;
    private Context mContext;
    /**
     * Replaced by every request method; the adapter drops results while it is null.
     */
    private CommentManagerCallback mCommentManagerCallback;

    /**
     * Fixed adapter handed to the loader once. Each method forwards one-to-one and reads
     * mCommentManagerCallback when the result arrives, not when the request was made.
     */
    private CommentLoader.CommentLoaderCallback mCommentLoaderCallback = new CommentLoader.CommentLoaderCallback() {

        @Override
        public void onCommentsCountRequestFinish(int count) {
            if (mCommentManagerCallback != null) {
                mCommentManagerCallback.onCommentsCountRequestFinish(count);
            }
        }

        @Override
        public void onCommentsCountRequestFail(String msg) {
            if (mCommentManagerCallback != null) {
                mCommentManagerCallback.onCommentsCountRequestFail(msg);
            }
        }

        // The total count is passed through unchanged next to the page of comments.
        @Override
        public void onCommentsRequestFinish(ArrayList<Comment> comments,
                                            int count) {
            if (mCommentManagerCallback != null) {
                mCommentManagerCallback.onCommentsRequestFinish(comments,
                        count);
            }
        }

        @Override
        public void onCommentsRequestFail(String msg) {
            if (mCommentManagerCallback != null) {
                mCommentManagerCallback.onCommentsRequestFail(msg);
            }
        }

        @Override
        public void onCommentCreateRequestFinish(Comment comment) {
            if (mCommentManagerCallback != null) {
                mCommentManagerCallback.onCommentCreateRequestFinish(comment);
            }
        }

        @Override
        public void onCommentCreateRequestFail(String msg) {
            if (mCommentManagerCallback != null) {
                mCommentManagerCallback.onCommentCreateRequestFail(msg);
            }
        }

        @Override
        public void onCommentDeleteRequestFinish(String commentId) {
            if (mCommentManagerCallback != null) {
                mCommentManagerCallback
                        .onCommentDeleteRequestFinish(commentId);
            }
        }

        @Override
        public void onCommentDeleteRequestFail(String msg) {
            if (mCommentManagerCallback != null) {
                mCommentManagerCallback.onCommentDeleteRequestFail(msg);
            }
        }

        @Override
        public void onCommentsReplyRequestFinish(ArrayList<Comment> comments) {
            if (mCommentManagerCallback != null) {
                mCommentManagerCallback
                        .onCommentsReplyRequestFinish(comments);
            }
        }

        @Override
        public void onCommentsReplyRequestFail(String msg) {
            if (mCommentManagerCallback != null) {
                mCommentManagerCallback.onCommentsReplyRequestFail(msg);
            }
        }

        @Override
        public void onCommentReplyRequestFinish(Comment comment) {
            if (mCommentManagerCallback != null) {
                mCommentManagerCallback.onCommentReplyRequestFinish(comment);
            }
        }

        @Override
        public void onCommentReplyRequestFail(String msg) {
            if (mCommentManagerCallback != null) {
                mCommentManagerCallback.onCommentReplyRequestFail(msg);
            }
        }

        @Override
        public void onCommentsUserRequestFinish(ArrayList<Comment> comments) {
            if (mCommentManagerCallback != null) {
                mCommentManagerCallback
                        .onCommentsUserRequestFinish(comments);
            }
        }

        @Override
        public void onCommentsUserRequestFail(String msg) {
            if (mCommentManagerCallback != null) {
                mCommentManagerCallback.onCommentsUserRequestFail(msg);
            }
        }
    };

    public CommentManager(Context context) {
        // The application context is stored so the manager does not hold on to an Activity.
        mContext = context.getApplicationContext();
    }

    /**
     * The callback is set before checkCommentLoader cancels any earlier request, and then the new
     * request starts. The offset is passed through unchanged for paging.
     */
    public void requestComments(String courseId, int offset,
                                CommentManagerCallback callback) {
        mCommentManagerCallback = callback;
        checkCommentLoader();
        mCommentLoader.requestComments(courseId, offset);
    }

    /**
     * Same order as requestComments: set the callback, cancel or build the loader, then start the
     * count request.
     */
    public void requestCommentsCount(String courseId,
                                     CommentManagerCallback callback) {
        mCommentManagerCallback = callback;
        checkCommentLoader();
        mCommentLoader.requestCommentsCount(courseId);
    }

    /**
     * Keyed by the parent comment's id rather than a course id.
     */
    public void requestReplyComments(String commentId,
                                     CommentManagerCallback callback) {
        mCommentManagerCallback = callback;
        checkCommentLoader();
        mCommentLoader.requestReplyComments(commentId);
    }

    /**
     * Like requestComments, but results arrive through the onCommentsUser pair.
     */
    public void requestUserComments(String courseId, int offset,
                                    CommentManagerCallback callback) {
        mCommentManagerCallback = callback;
        checkCommentLoader();
        mCommentLoader.requestUserComments(courseId, offset);
    }

    public void requestCreateComment(String courseId, String content,
                                     CommentManagerCallback callback) {
        mCommentManagerCallback = callback;
        checkCommentLoader();
        mCommentLoader.requestCreateComment(courseId, content);
    }

    /**
     * A reply needs both the course id and the id of the comment being answered.
     */
    public void requestReplyComment(String courseId, String commentId,
                                    String content, CommentManagerCallback callback) {
        mCommentManagerCallback = callback;
        checkCommentLoader();
        mCommentLoader.requestReplyComment(courseId, commentId, content);
    }

    /**
     * On success the loader reports back the deleted comment's id.
     */
    public void requestDeleteComment(String commentId,
                                     CommentManagerCallback callback) {
        mCommentManagerCallback = callback;
        checkCommentLoader();
        mCommentLoader.requestDeleteComment(commentId);
    }

    /**
     * The first call builds and configures the loader; later calls cancel its current work. For
     * example, calling requestComments and then requestCommentsCount right away cancels the list
     * request, and only the count request carries on.
     */
    private void checkCommentLoader() {
        if (mCommentLoader == null) {
            mCommentLoader = new CommentLoader(mContext);

            AccountManager accountManager = ManagerFactory.managerFactory()
                    .accountManager();
            // Identity is read once here, so a login that happens after the first request is not
            // reflected in later requests.
            mCommentLoader.setToken(accountManager.getToken());
            // The integer user ID is turned into text by concatenation, for example 42 becomes
            // "42".
            mCommentLoader.setUserId("" + accountManager.getUserId());
            mCommentLoader.setUserName(accountManager.getUserName());
            // The same adapter is reused for the life of the loader.
            mCommentLoader.setCommentLoaderCallback(mCommentLoaderCallback);
        } else {
            mCommentLoader.cancel();
        }
    }

    /**
     * Each request type has a finish and fail pair; which pair fires depends on the request method
     * called.
     */
    public interface CommentManagerCallback {
        void onCommentsCountRequestFinish(int count);

        void onCommentsCountRequestFail(String msg);

        void onCommentsRequestFinish(ArrayList<Comment> comments, int count);

        void onCommentsRequestFail(String msg);

        void onCommentCreateRequestFinish(Comment comment);

        void onCommentCreateRequestFail(String msg);

        void onCommentDeleteRequestFinish(String commentId);

        void onCommentDeleteRequestFail(String msg);

        void onCommentsReplyRequestFinish(ArrayList<Comment> comments);

        void onCommentsReplyRequestFail(String msg);

        void onCommentReplyRequestFinish(Comment comment);

        void onCommentReplyRequestFail(String msg);

        void onCommentsUserRequestFinish(ArrayList<Comment> comments);

        void onCommentsUserRequestFail(String msg);

    }
}
