/*
 * Collects a support request from a form, checks it in place and sends it to a web service. Text
 * watchers set up in initView hide each field's warning as soon as the user edits that field
 * again. submit checks the fields from top to bottom and stops at the first failure, showing its
 * notice and scrolling to it. Once the checks pass, it fills a FeedbackBean with the form values,
 * app details and a two-letter language code and hands it to sendFeedback. sendFeedback posts the
 * bean asynchronously, and the callback either closes the screen or shows a failure toast.
 */
package com.valbenia.engbird.module.settings;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.valbenia.engbird.R;
import com.valbenia.engbird.bean.FeedbackBean;
import com.valbenia.engbird.module.base.BaseActivity;
import com.valbenia.engbird.module.base.views.ViewHeaderBar;
import com.valbenia.engbird.module.settings.api.FeedbackApi;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class FeedbackActivity extends BaseActivity {

    /**
     * Input fields. Only product, problem and email are checked in submit; order and shop are sent
     * as typed, even when empty.
     */
    private EditText shopText;
    private EditText orderText;
    private EditText productText;
    private EditText problemText;
    private EditText emailText;
    private ScrollView scrollView;
    /**
     * Each notice label belongs to the field of the same name. submit shows it when that field
     * fails a check, and the field's text watcher hides it again on the next edit. The matching
     * layout is the row that submit scrolls to.
     */
    private TextView productNotice;
    private TextView problemNotice;
    private TextView emailNotice;
    private LinearLayout emailLayout;
    private LinearLayout productLayout;
    private LinearLayout problemLayout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        initView();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    private void initView(){
        scrollView = findViewById(R.id.sv_feedback);
        productLayout = findViewById(R.id.ll_product);
        problemLayout = findViewById(R.id.ll_description);
        emailLayout = findViewById(R.id.ll_address);
        productNotice = findViewById(R.id.tv_feedback_product_notice);
        problemNotice = findViewById(R.id.tv_feedback_problem_notice);
        emailNotice = findViewById(R.id.tv_feedback_email_notice);
        productText = findViewById(R.id.et_feedback_product);
        orderText = findViewById(R.id.et_feedback_order);
        shopText = findViewById(R.id.et_feedback_shop);
        problemText = findViewById(R.id.et_feedback_problem);
        emailText = findViewById(R.id.et_feedback_email);

        ViewHeaderBar viewHeaderBar = findViewById(R.id.view_header_bar);
        viewHeaderBar.leftButtonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


        // Any change in the product text hides its notice, so a warning from submit clears as soon
        // as the user starts to correct it. The problem and email watchers below do the same for
        // their own notices.
        productText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                productNotice.setVisibility(View.INVISIBLE);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        problemText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                problemNotice.setVisibility(View.INVISIBLE);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Keep the scroll view from stealing touches while the problem field is being scrolled
        problemText.setOnTouchListener((view, event) -> {
            // This only acts while the field has focus. ACTION_DOWN stops ancestors from
            // intercepting for the rest of the gesture, and UP or CANCEL gives control back so the
            // scroll view can scroll normally again.
            if (problemText.hasFocus()) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    view.getParent().requestDisallowInterceptTouchEvent(false);
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    view.getParent().requestDisallowInterceptTouchEvent(false);
                }
            }
            // Returning false leaves the event unconsumed, so the EditText still handles it for
            // cursor placement and its own scrolling.
            return false;
        });

        emailText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                emailNotice.setVisibility(View.INVISIBLE);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

    }

    /**
     * The View parameter lets the layout bind this method as a click handler. Checks run in screen
     * order, and each failure returns before any request is built.
     */
    public void submit(View view){
        if(productText.getText().toString().isEmpty()){
            productNotice.setVisibility(View.VISIBLE);
            scrollView.scrollTo(0, productLayout.getTop());
            return;
        }

        if(problemText.getText().toString().isEmpty()){
            problemNotice.setVisibility(View.VISIBLE);
            scrollView.scrollTo(0, problemLayout.getTop());
            return;
        }

        if(emailText.getText().toString().isEmpty()){
            emailNotice.setVisibility(View.VISIBLE);
            // The email notice carries two different messages, so its text is set each time it is
            // shown: one for an empty field here, one for a badly formed address below.
            emailNotice.setText(getString(R.string.personal_support_email_notice));
            scrollView.scrollTo(0, emailLayout.getTop());
            return;
        }
        if(!isEmail(emailText.getText().toString())) {
            emailNotice.setVisibility(View.VISIBLE);
            emailNotice.setText(getString(R.string.sign_user_email_address_error));
            scrollView.scrollTo(0, emailLayout.getTop());
            return;
        }


        // Order and shop are copied without checks, so the request carries empty strings when the
        // user leaves them blank.
        FeedbackBean feedbackBean = new FeedbackBean();
        feedbackBean.setProductType(productText.getText().toString());
        feedbackBean.setOrder(orderText.getText().toString());
        feedbackBean.setShopPing(shopText.getText().toString());
        feedbackBean.setProblem(problemText.getText().toString());
        feedbackBean.setEmail(emailText.getText().toString());
        feedbackBean.setSendEmail("support@feedback.example");
        feedbackBean.setAppName(this.getString(R.string.app_name) + " Android");
        feedbackBean.setAppVersion("2.3.5");
        // Only the first two characters of the language code are kept: "en" stays "en", and a
        // three-letter code such as "fil" becomes "fi". If the locale is null, no language is set
        // on the bean.
        Locale locale = getResources().getConfiguration().locale;
        if(locale != null){
            String language = locale.getLanguage();
            if(language != null){
                if(language.length() > 2){
                    feedbackBean.setLanguages(language.substring(0,2));
                }else{
                    feedbackBean.setLanguages(language);
                }
            }
        }
        sendFeedback(feedbackBean);
    }

    /**
     * A new Retrofit client is built for each submission. The base URL can be overridden with the
     * system property "feedback.base.url"; callbacks are always run on the main thread.
     */
    private void sendFeedback(FeedbackBean feedbackBean){
        // The method reference turns Handler.post into the Executor that Retrofit expects for
        // delivering callbacks.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("feedback.base.url", "https://api.service.example/v1/"))
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        FeedbackApi feedbackApi = retrofit.create(FeedbackApi.class);
        // enqueue sends the request off the main thread and returns at once. Each tap that passes
        // the checks sends a separate request.
        Call<JSONObject> call = feedbackApi.sendFeedback(feedbackBean);
        call.enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                // An error status is a failure too: the screen stays, so the user can send again.
                if (!response.isSuccessful()) {
                    onFailure(call, null);
                    return;
                }
                // On success the toast is shown and the activity finishes, which returns the user
                // to the previous screen.
                Toast.makeText(FeedbackActivity.this, getString(R.string.personal_support_submit_success), Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                // t is null when this is reached from onResponse, so this handler must not use it.
                Toast.makeText(FeedbackActivity.this, getString(R.string.personal_support_submit_fail), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Null or empty input returns false before the regex is compiled. The regex is compiled again
     * on every call.
     */
    public static boolean isEmail(String strEmail) {
        if(strEmail == null || strEmail.isEmpty())
            return false;

        String strPattern = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";
        Pattern p = Pattern.compile(strPattern);
        Matcher m = p.matcher(strEmail);
        return m.matches();
    }
}
