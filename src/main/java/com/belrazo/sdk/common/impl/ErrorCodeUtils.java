package com.belrazo.sdk.common.impl;

/**
 * Maps the server's error codes to the SDK's error kinds (see MepClientInternal.toSdkErrorCode).
 */
public class ErrorCodeUtils {

    public static int convertToSDKErrorCode(int serverCode) {
        switch (serverCode) {
            case 400:
                return 2;
            case 401:
                return 1;
            case 403:
                return 6;
            case 404:
                return 7;
            case 408:
            case 3000:
                return 11;
            case 409:
                return 5;
            default:
                return 0;
        }
    }
}
