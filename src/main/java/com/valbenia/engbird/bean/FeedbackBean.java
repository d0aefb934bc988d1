package com.valbenia.engbird.bean;

/**
 * Feedback request body. Gson writes these fields as the JSON body, under the field names.
 */
public class FeedbackBean {
    private String productType;
    private String order;
    private String shopPing;
    private String problem;
    private String email;
    private String sendEmail;
    private String appName;
    private String appVersion;
    private String languages;

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public void setShopPing(String shopPing) {
        this.shopPing = shopPing;
    }

    public void setProblem(String problem) {
        this.problem = problem;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setSendEmail(String sendEmail) {
        this.sendEmail = sendEmail;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setLanguages(String languages) {
        this.languages = languages;
    }
}
