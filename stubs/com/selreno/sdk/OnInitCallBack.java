package com.selreno.sdk;

/**
 * Stand-in for the tracker SDK's init callback (the glasses' SDK is not in this repository).
 */
public interface OnInitCallBack {
    void onInitSuccess();

    void onInitFailure(int flag);
}
