/*
 * Stand-in for Amazon's in-app purchasing model (see com.amazon.device.iap.PurchasingService): the answer to getUserData.
 */
package com.amazon.device.iap.model;

/**
 * Pairs a user lookup's status with the user's data, fixed at construction.
 */
public final class UserDataResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

    private final RequestStatus requestStatus;
    private final UserData userData;

    public UserDataResponse(RequestStatus requestStatus, UserData userData) {
        this.requestStatus = requestStatus;
        this.userData = userData;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public UserData getUserData() {
        return userData;
    }
}
