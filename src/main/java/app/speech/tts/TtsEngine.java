/*
 * Controls a speech engine for callers: speed, speaker choice, starting, pausing, resuming and
 * stopping speech, plus engine startup.
 */
package app.speech.tts;

public interface TtsEngine {
    float getSpeed();

    void setSpeed(float fSpeed);

    TtsManager.TtsSpeaker getSpeaker();

    void setSpeaker(TtsManager.TtsSpeaker tCurSpeaker);

    boolean startSpeaking(String szText, SpeakingListener tListener );

    void stopSpeaking();

    void pauseSpeaking();

    void resumeSpeaking();

    boolean isSpeaking();

    void startEngine();
}
