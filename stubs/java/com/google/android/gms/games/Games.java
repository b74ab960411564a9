package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the games service: it keeps the scores and unlocks it is given, and its screens are
 * plain Intents.
 */
public final class Games {
    public static final String API = "games";
    public static final String SCOPE_GAMES = "https://www.googleapis.com/auth/games";

    public static final class Leaderboards {
        public static final Map<String, Long> scores = new HashMap<>();

        public static Intent getAllLeaderboardsIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS");
        }

        public static void submitScore(GoogleApiClient client, String leaderboardId, long score) {
            // Keeps the latest score even if it is lower, while the service keeps each player's
            // best.
            scores.put(leaderboardId, score);
        }
    }

    public static final class Achievements {
        public static final Set<String> unlocked = new HashSet<>();

        public static Intent getAchievementsIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
        }

        public static void unlock(GoogleApiClient client, String achievementId) {
            // Recorded only in this process's set.
            unlocked.add(achievementId);
        }
    }
}
