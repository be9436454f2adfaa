package com.tencent.qqmusic.third.api.contract;

import android.os.Binder;
import android.os.Bundle;
import android.os.RemoteException;

/** Replacement for QQ Music's API contract: the answer to an asynchronous command. */
public interface IQQMusicApiCallback {
    void onReturn(Bundle result) throws RemoteException;

    /**
     * Unlike AIDL, no onTransact dispatches calls.
     */
    abstract class Stub extends Binder implements IQQMusicApiCallback {
    }
}
