package com.valbenia.engbird.module.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.valbenia.engbird.MainApplication;
import com.valbenia.engbird.R;
import com.valbenia.engbird.lib.LanguageUtil;
import com.valbenia.engbird.lib.SimpleSharedPreferences;

import java.util.Locale;

/**
 * Base of every screen: applies the saved language before the subclass inflates its layout, and
 * offers the HUDs, alert dialogs and keyboard helpers the screens use.
 */
public class BaseActivity extends Activity {

    /**
     * The language code in use, as saved under "language" by SettingsLanguageActivity, or the
     * system language when none is saved.
     */
    protected String language;

    public Handler baseHand = new Handler(Looper.getMainLooper());

    private Dialog messageHUD;
    private Dialog progressHUD;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Subclasses call setContentView after this returns, so their views use this language.
        language = SimpleSharedPreferences.getString("language", Locale.getDefault().getLanguage());
        LanguageUtil.updateResources(this, language);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MainApplication.getIntance().lastOnPauseTime = System.currentTimeMillis();
    }

    @Override
    protected void onDestroy() {
        // Nothing posted through baseHand runs on a destroyed screen.
        baseHand.removeCallbacksAndMessages(null);
        if (messageHUD != null && messageHUD.isShowing()) {
            messageHUD.dismiss();
        }
        dismissProgressHUD();
        super.onDestroy();
    }

    /**
     * A small dialog with the icon and the text, dismissed after millis.
     */
    public void showMessageHUD(int icon, int millis, String text) {
        if (messageHUD != null && messageHUD.isShowing()) {
            messageHUD.dismiss();
        }
        final Dialog dialog = createHUD();
        ImageView imageView = dialog.findViewById(R.id.base_hud_icon);
        imageView.setImageResource(icon);
        imageView.setVisibility(View.VISIBLE);
        TextView textView = dialog.findViewById(R.id.base_hud_text);
        textView.setText(text);
        textView.setVisibility(View.VISIBLE);
        messageHUD = dialog;
        dialog.show();

        baseHand.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (messageHUD == dialog) {
                    messageHUD = null;
                }
            }
        }, millis);
    }

    /**
     * A modal spinner. Showing it while it is shown does nothing.
     */
    public void showProgressHUD() {
        if (progressHUD != null && progressHUD.isShowing()) {
            return;
        }
        progressHUD = createHUD();
        progressHUD.findViewById(R.id.base_hud_progress).setVisibility(View.VISIBLE);
        progressHUD.setCancelable(false);
        progressHUD.show();
    }

    public void dismissProgressHUD() {
        if (progressHUD != null) {
            if (progressHUD.isShowing()) {
                progressHUD.dismiss();
            }
            progressHUD = null;
        }
    }

    private Dialog createHUD() {
        Dialog dialog = new Dialog(this, R.style.NormalDialog);
        dialog.setContentView(R.layout.base_dialog_hud);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    public void showAlertDialog(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.btn_confirm, null)
                .show();
    }

    /**
     * Like showAlertDialog, but OK also closes the screen; the dialog cannot be cancelled.
     */
    public void showAlertDialogThenFinish(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.btn_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .show();
    }

    public void hideKeyboard() {
        View view = getCurrentFocus();
        if (view == null) {
            view = getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private final View.OnTouchListener keyboardHideTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            hideKeyboard();
            return false;
        }
    };

    /**
     * Touching any view of this tree that is not an EditText hides the keyboard. It replaces any
     * touch listener those views already have.
     */
    public void setupKeyboardHideListener(View view) {
        if (view == null) {
            return;
        }
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(keyboardHideTouchListener);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setupKeyboardHideListener(group.getChildAt(i));
            }
        }
    }
}
