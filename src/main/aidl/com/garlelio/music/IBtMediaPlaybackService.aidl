package com.garlelio.music;

/** The phone's music player, as BtAppUtils and PlayerControler drive it. */
interface IBtMediaPlaybackService {
    void play();
    void pause();
    boolean isPlaying();
    void next();
    void prev();
    String getTrackName();
}
