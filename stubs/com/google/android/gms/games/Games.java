// Stand-in for Google Play Games, which no registry reached here serves: scores are kept on the
// client, and the leaderboard screen's Intent carries them.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.List;

public final class Games {
    public static final String API = "games";
    public static final String SCOPE_GAMES = "games";

    public static final class Leaderboards {
        /**
         * Accepts scores even while the client is disconnected; the real call needs a connected
         * client.
         */
        public static void submitScore(GoogleApiClient client, String leaderboardId, long score) {
            client.scores.computeIfAbsent(leaderboardId, k -> new ArrayList<>()).add(score);
        }

        public static Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
            List<Long> recorded = client.scores.getOrDefault(leaderboardId, new ArrayList<>());
            long[] scores = new long[recorded.size()];
            for (int i = 0; i < scores.length; i++) {
                scores[i] = recorded.get(i);
            }
            return new Intent("com.google.android.gms.games.SHOW_LEADERBOARD")
                    .putExtra("leaderboardId", leaderboardId)
                    .putExtra("scores", scores);
        }
    }
}
