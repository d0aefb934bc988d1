/*
 * Row view for an interval setting: it inflates view_device_settings_interval_row into itself,
 * sets the title from XML, and shows or hides a check mark and a bottom border. The starting check
 * and border states come from XML attributes, both visible by default, and setCheck and
 * showBorderBottom can change them later. seconds2Title turns a count of seconds into a label
 * using string resources.
 */
package com.valbenia.engbird.module.device.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valbenia.engbird.MainApplication;
import com.valbenia.engbird.R;

public class ViewDeviceSettingsIntervalRow extends RelativeLayout {
  private ImageView imageViewCheck;
  private TextView textViewTitle;
  private View borderBottom;

  private String titleText;
  private boolean isChecked;
  private boolean showBorderBottom;

  public ViewDeviceSettingsIntervalRow(Context context, AttributeSet attrs) {
    super(context, attrs);

    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ViewDeviceSettingsIntervalRow, 0, 0);

    // Styleable indices: 2 is the title, 0 the checked flag and 1 the bottom-border flag; both
    // flags default to true when unset.
    this.titleText = a.getString(2);
    this.isChecked = a.getBoolean(0, true);
    this.showBorderBottom = a.getBoolean(1, true);

    a.recycle();

    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.view_device_settings_interval_row, this, true);


    textViewTitle = findViewById(R.id.title);
    textViewTitle.setText(titleText);

    imageViewCheck = findViewById(R.id.ic_check);

    borderBottom = findViewById(R.id.border_bottom);

    // Applies the XML states only after the child views are found, since both setters use them.
    setCheck(isChecked);
    showBorderBottom(showBorderBottom);
  }

  public void setTitle(String text){
    textViewTitle.setText(text);
  }

  /**
   * GONE rather than INVISIBLE, so an unchecked row does not keep space for the icon.
   */
  public void setCheck(boolean checked){
    if(checked){
      imageViewCheck.setVisibility(VISIBLE);
    }else{
      imageViewCheck.setVisibility(GONE);
    }
  }

  public void showBorderBottom(boolean showBorder){
    if(showBorder){
      borderBottom.setVisibility(VISIBLE);
    }else{
      borderBottom.setVisibility(GONE);
    }
  }

  /**
   * Values under 60 are shown in seconds; otherwise in whole minutes, with the remainder dropped
   * by integer division. For example, 45 gives "45" plus the seconds suffix, and 150 gives "2"
   * plus the minutes suffix. Negative values take the seconds branch. The suffixes come from the
   * application context, not this view's context.
   */
  public String seconds2Title(int dataReferenceValue){
    String summaryText = "";

    if (dataReferenceValue < 60) {
      summaryText = String.valueOf(dataReferenceValue) + MainApplication.getContext().getString(R.string.device_setting_interval_s);
    } else {
      summaryText = String.valueOf(dataReferenceValue / 60) + MainApplication.getContext().getString(R.string.device_setting_interval_min);
    }

    return summaryText;
  }

}
