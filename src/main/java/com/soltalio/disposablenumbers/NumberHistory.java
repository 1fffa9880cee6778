/*
 * Holds one entry of a number's activity log, such as a call, voicemail or text, as given by its
 * raw status, type and direction strings. It also has mutable flags that track sending and
 * voicemail playback. getStatus turns type, direction and raw status into a display label. The
 * other getters return the stored values unchanged.
 */
package com.soltalio.disposablenumbers;

import java.util.Date;

public final class NumberHistory {
    private String mStatus;
    private String mType;
    private String mCallType;
    private String mOtherNumber;
    private Date mEventDate;
    private String mMessage;
    private String mSID;
    /**
     * Boxed Booleans, set to non-null defaults in the constructor. They become null only if a
     * setter is passed null.
     */
    private Boolean mSent;
    private Boolean mPlaying;
    private Boolean mBuffering;

    /**
     * callType is the call direction compared against "inbound". New rows start as sent,
     * not buffering and not playing.
     */
    public NumberHistory(String status, String type, String callType, String other_number, Date event_date) {
        mStatus = status;
        mType = type;
        mCallType = callType;
        mOtherNumber = other_number;
        mEventDate = event_date;
        mSent = true;
        mBuffering = false;
        mPlaying = false;
    }

    public void setMessage(String message){
        mMessage = message;
    }

    public void setSID(String sid) {
        mSID = sid;
    }

    public void setSent(Boolean sent) {
        mSent = sent;
    }

    public void setBuffering(Boolean buffering) {
        mBuffering = buffering;
    }

    public void setPlaying(Boolean playing) {
        // Any change of play state also ends buffering, whether playback starts or stops.
        mBuffering = false;
        mPlaying = playing;
    }

    /**
     * mType and mCallType must be non-null, and for an inbound call so must mStatus, since the
     * switch and equals dereference them. Type "call", inbound, status "busy" gives "Missed Call".
     * Status "completed" gives "Incoming Call". Any non-inbound direction gives "Outgoing Call".
     * Type "voicemail" gives "Voicemail". Any other type gives "Received Message" if inbound, else
     * "Sent Message".
     */
    public String getStatus() {
        if ( mType.equals("call") ) {
            if (mCallType.equals("inbound"))
                switch (mStatus) {
                    case "no-answer":
                    case "busy":
                        return "Missed Call";
                    default:
                        return "Incoming Call";
                }
            else
                return "Outgoing Call";
        } else if (mType.equals("voicemail"))
            return "Voicemail";
        else
            return (mCallType.equals("inbound")) ? "Received Message" : "Sent Message";
    }

    /**
     * The status string as passed to the constructor, before any mapping.
     */
    public String getRawStatus() {
        return mStatus;
    }

    public String getType() {
        return mType;
    }

    public String getCallType() {
        return mCallType;
    }

    public String getOtherNumber() {
        return mOtherNumber;
    }

    public Date getEventDate() {
        return mEventDate;
    }

    public String getMessage() { return mMessage; }

    public String getSID() {
        return mSID;
    }

    public Boolean isSent(){
        return mSent;
    }

    public Boolean isBuffering(){
        return mBuffering;
    }

    public Boolean isPlaying(){
        return mPlaying;
    }
}
