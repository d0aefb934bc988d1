/*
 * A row for a single-choice list, made of a title, a check icon and a bottom border, inflated from
 * a layout into this RelativeLayout. The constructor reads three styled attributes, inflates the
 * layout, looks up the child views and applies the initial state through the same public setters.
 * Callers then change the title, the check mark and the border through those setters.
 */
package com.valbenia.engbird.module.settings.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valbenia.engbird.R;

/**
 * 单选列表项
 */
public class ViewLanguageSettingsRow extends RelativeLayout {

    private String titleText;
    private boolean isChecked;
    private boolean showBorderBottom;

    private TextView textViewTitle;
    private ImageView imageViewCheck;
    private View borderBottom;

    public ViewLanguageSettingsRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The attributes are read by position in the ViewLanguageSettingsRow styleable array, so
        // the indices used below depend on that array's order.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ViewLanguageSettingsRow, 0, 0);

        // 属性下标：0 选中，1 显示下边框，2 标题
        titleText = typedArray.getString(2);
        // When the XML leaves them out, both booleans default to true, so a row starts checked and
        // with a border.
        isChecked = typedArray.getBoolean(0, true);
        showBorderBottom = typedArray.getBoolean(1, true);
        // The array is recycled only after the last read, because it must not be used once
        // recycled.
        typedArray.recycle();

        // 绑定布局
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this with attachToRoot true places the layout's children inside this row, which
        // lets the findViewById calls below find them.
        inflater.inflate(R.layout.view_language_setting_row, this, true);

        // 绑定UI
        textViewTitle = findViewById(R.id.title);
        textViewTitle.setText(titleText);
        imageViewCheck = findViewById(R.id.ic_check);
        borderBottom = findViewById(R.id.border_bottom);
        // 初始化
        setCheck(isChecked);
        showBorderBottom(showBorderBottom);
    }

    /**
     * 设置名称
     *
     * @param title
     */
    public void setTitle(String title) {
        textViewTitle.setText(title);
    }

    /**
     * 是否选中
     *
     * @param check
     */
    public void setCheck(boolean check) {
        // GONE rather than INVISIBLE, so a hidden icon also gives up its space in the layout.
        if (check) {
            imageViewCheck.setVisibility(VISIBLE);
        } else {
            imageViewCheck.setVisibility(GONE);
        }
    }

    /**
     * 是否显示下边框
     *
     * @param show
     */
    public void showBorderBottom(boolean show) {
        if (show) {
            borderBottom.setVisibility(VISIBLE);
        } else {
            borderBottom.setVisibility(GONE);
        }
    }
}
