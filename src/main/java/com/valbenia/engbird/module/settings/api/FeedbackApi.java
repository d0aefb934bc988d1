/*
 * Declares a Retrofit endpoint that sends a FeedbackBean as the JSON body of a PUT to the relative
 * path sendEmail, with the response typed as a fastjson JSONObject.
 */
package com.valbenia.engbird.module.settings.api;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSONObject;
import com.valbenia.engbird.bean.FeedbackBean;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.PUT;

/**
 * feedback
 */
public interface FeedbackApi {

    @PUT("sendEmail")
    @NonNull
    @Headers({
            "Accept: application/json",
            "Content-Type: application/json"
    })
    Call<JSONObject> sendFeedback(@NonNull @Body FeedbackBean bean);

}
