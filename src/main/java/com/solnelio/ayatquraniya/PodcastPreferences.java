package com.solnelio.ayatquraniya;

import android.content.Context;

final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The player type stored under "PLAYER_TYPE" in the audio settings; STREAM when none is set.
     */
    static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences("com.solnelio.ayatquraniya.AudioActivity", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
