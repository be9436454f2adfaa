package com.tencent.qqmusic.third.api.contract;

import android.os.Binder;
import android.os.Bundle;
import android.os.RemoteException;

/** Replacement for QQ Music's API contract: a listener of the events it registers for. */
public interface IQQMusicApiEventListener {
    void onEvent(String event, Bundle extra) throws RemoteException;

    /**
     * Unlike AIDL, remote events go undispatched.
     */
    abstract class Stub extends Binder implements IQQMusicApiEventListener {
    }
}
