package com.duokan.kernel.epublib;

import com.duokan.kernel.DkFlowPosition;

/**
 * Stand-in for the native book engine's audio text: a part of a chapter read aloud by a media file
 * of the book, from a start to an end time; it only carries its fields.
 */
public class DkeAudioText {
    public DkFlowPosition mStartPos = new DkFlowPosition();
    public DkFlowPosition mEndPos = new DkFlowPosition();
    public float mStartTime;
    public float mEndTime;
    public String mAudioUrl = "";
}
