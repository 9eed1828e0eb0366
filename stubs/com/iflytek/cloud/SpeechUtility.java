// Stand-in for the face SDK's SpeechUtility: its set-up needs nothing here.
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {

    public static SpeechUtility createUtility(Context context, String params) {
        return new SpeechUtility();
    }
}
