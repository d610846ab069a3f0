package com.raldatro.callrecorder;

public class C {

    // Recordings folder under external storage; file names are appended to it directly.
    public static final String folder = "CallRecorder/";
}
