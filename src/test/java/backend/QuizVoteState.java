package backend;

/** Changes a teacher makes to the server stand-in's class tests, for tests. */
public final class QuizVoteState {
	private QuizVoteState() {
	}

	/** Moves the end of the test to ms from now. */
	public static void endQuizIn(BackendServer server, int quizId, long ms) {
		QuizVoteRoutes.STATE.get(server).quiz(quizId).endDate = System.currentTimeMillis() + ms;
	}
}
