/*
 * Callbacks a TtsEngine uses to report a speaking task's start, progress, pause, resume, cancel,
 * error and end, each keyed by a task id string.
 */
package app.speech.tts;

public interface SpeakingListener
{
    void onSpeakingStart( String szTaskId );

    void onSpeakingProgress( String szTaskId, int nBegin, int nEnd, int nFrameId );

    void onSpeakingPaused( String szTaskId );

    void onSpeakingResumed( String szTaskId );

    void onSpeakingCancel( String szTaskId );

    void onSpeakingError( int nErrorCode, String szTaskId );

    void onSpeakingEnd( String szTaskId );
}
