/*
 * Custom header bar that inflates its own layout into this RelativeLayout, sets a title and shows
 * one optional left and one optional right button chosen by three XML attributes. The constructor
 * reads the attributes, inflates the layout and then calls initViews, which looks up the chosen
 * buttons and makes them visible. Callers get the shown buttons through the public View fields to
 * attach listeners; fields for buttons that were not chosen stay null.
 */
package com.valbenia.engbird.module.base.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valbenia.engbird.R;

public class ViewHeaderBar extends RelativeLayout {
    /**
     * These three are read once from XML in the constructor and steer which child views initViews
     * reveals.
     */
    private String titleText;
    private String leftButtonType;
    private String rightButtonType;

    private TextView textViewTitle;
    public View leftButtonBack;
    public View leftButtonSetting;
    public View rightButtonDone;
    public View rightButtonAdd;
    public View rightButtonMail;
    public View rightButtonTest;

    public ViewHeaderBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(
                attrs,
                R.styleable.ViewHeaderBar,
                0, 0);
        // attribute indices: title text, left button type, right button type
        titleText = a.getString(0);
        leftButtonType = a.getString(1);
        rightButtonType = a.getString(2);
        // The TypedArray must be recycled after reading; the strings are already copied into
        // fields.
        a.recycle();
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the layout's children become children of this view and
        // findViewById below can reach them.
        inflater.inflate(R.layout.view_header_bar, this, true);
        textViewTitle = (TextView) findViewById(R.id.action_bar_title);
        textViewTitle.setText(titleText);
        initViews();

    }

    public void initViews() {
        // Both type attributes must be set in the XML: the values are compared with equals on the
        // field, so a missing attribute leaves it null. An unknown value matches no branch and
        // shows no button on that side.
        if (leftButtonType.equals("back")) {
            leftButtonBack = findViewById(R.id.action_button_back);
            leftButtonBack.setVisibility(VISIBLE);
        } else if (leftButtonType.equals("setting")) {
            leftButtonSetting = findViewById(R.id.action_button_setting);
            leftButtonSetting.setVisibility(VISIBLE);
        }

        // Only one right button is chosen; for example rightButtonType "add" sets rightButtonAdd
        // and leaves rightButtonDone, rightButtonMail and rightButtonTest null.
        if (rightButtonType.equals("done")) {
            rightButtonDone = findViewById(R.id.action_button_done);
            rightButtonDone.setVisibility(VISIBLE);
        } else if (rightButtonType.equals("add")) {
            rightButtonAdd = findViewById(R.id.action_button_add);
            rightButtonAdd.setVisibility(VISIBLE);
        }else if (rightButtonType.equals("mail")) {
            rightButtonMail = findViewById(R.id.action_button_mail);
            rightButtonMail.setVisibility(VISIBLE);
        }
        else if (rightButtonType.equals("log")) {
            // The log and export views are stored in rightButtonMail too, so callers reach
            // whichever of mail, log or export was shown through that one field.
            rightButtonMail = findViewById(R.id.action_button_log);
            rightButtonMail.setVisibility(VISIBLE);
        }
        else if (rightButtonType.equals("export")) {
            rightButtonMail = findViewById(R.id.action_button_export);
            rightButtonMail.setVisibility(VISIBLE);
        }
        else if (rightButtonType.equals("test")) {
            // A "test" type fills rightButtonTest, its own field, unlike log and export.
            rightButtonTest = findViewById(R.id.action_button_test);
            rightButtonTest.setVisibility(VISIBLE);
        }
    }
}
