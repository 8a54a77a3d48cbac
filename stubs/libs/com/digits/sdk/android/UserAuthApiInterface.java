// Stand-in for the Digits SDK's UserAuthApiInterface (com.digits.sdk.android): the signed-in
// user's API service; joinNotify() tells the server the user joined and gets back their invites.
package com.digits.sdk.android;

public interface UserAuthApiInterface {
    Call<ApiResponse<JoinNotifyResponse>> joinNotify();
}
