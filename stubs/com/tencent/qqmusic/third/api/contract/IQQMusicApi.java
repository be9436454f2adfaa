package com.tencent.qqmusic.third.api.contract;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.List;

/**
 * Replacement for QQ Music's third-party API contract (no registry here serves it), with the
 * members the bridge calls. Only the service's own binder in this process is understood.
 */
public interface IQQMusicApi {
    Bundle execute(String action, Bundle params) throws RemoteException;

    void executeAsync(String action, Bundle params, IQQMusicApiCallback callback) throws RemoteException;

    void registerEventListener(List<String> events, IQQMusicApiEventListener listener) throws RemoteException;

    void unregisterEventListener(List<String> events, IQQMusicApiEventListener listener) throws RemoteException;

    abstract class Stub extends Binder implements IQQMusicApi {
        public static IQQMusicApi asInterface(IBinder binder) {
            // Only a local binder is returned here; a generated AIDL asInterface wraps a remote
            // binder in a proxy.
            return binder instanceof IQQMusicApi ? (IQQMusicApi) binder : null;
        }
    }
}
