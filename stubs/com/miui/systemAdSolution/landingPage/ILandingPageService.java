package com.miui.systemAdSolution.landingPage;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

/**
 * Stand-in for the system ad service's binder interface (the vendor's landing-page/download
 * service), which no registry serves. A binder from a real service is not understood: asInterface
 * gives null unless the binder is a local ILandingPageService, so the app treats the service as
 * unbound.
 */
public interface ILandingPageService {
    void registerListener(String item, ILandingPageListener listener) throws RemoteException;

    void startDownload(String item, Bundle args) throws RemoteException;

    void resumeDownload(String packageName) throws RemoteException;

    abstract class Stub extends android.os.Binder implements ILandingPageService {
        public static ILandingPageService asInterface(IBinder binder) {
            return binder instanceof ILandingPageService ? (ILandingPageService) binder : null;
        }
    }
}
