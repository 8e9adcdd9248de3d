/*
 * Declares the download, install, launch, web-page and deep-link events that one item's listener
 * hears; here Stub adds nothing to Binder, so incoming binder calls never reach these methods.
 */
package com.miui.systemAdSolution.landingPage;

import android.os.RemoteException;

/**
 * Stand-in for the system ad service's callback interface (download and install events for one
 * item), which no registry serves.
 */
public interface ILandingPageListener {
    void onDownloadStart() throws RemoteException;

    void onDownloadPause(String reason) throws RemoteException;

    void onDownloadResume() throws RemoteException;

    void onDownloadPaused() throws RemoteException;

    void onDownloadSuccess() throws RemoteException;

    void onDownloadCancel() throws RemoteException;

    void onDownloadFail(String reason) throws RemoteException;

    void onInstallStart() throws RemoteException;

    void onInstallSuccess() throws RemoteException;

    void onInstallFail(String reason) throws RemoteException;

    void onLanuchAppSuccess() throws RemoteException;

    void onLanuchAppFail() throws RemoteException;

    void onH5Success() throws RemoteException;

    void onH5Fail() throws RemoteException;

    void onDeeplinkSuccess() throws RemoteException;

    void onDeeplinkFail() throws RemoteException;

    void onStartDownloadFail() throws RemoteException;

    void onDownloadProgress(int progress) throws RemoteException;

    void onMarketDownloadDenied() throws RemoteException;

    abstract class Stub extends android.os.Binder implements ILandingPageListener {
    }
}
