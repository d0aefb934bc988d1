/*
 * Custom RelativeLayout that inflates view_device_place into itself and shows an icon with a title
 * read from the XML attribute, with setters for the icon, title, four edge spacers, a blank state
 * and a checked background. The constructor must finish inflating before any other method runs,
 * because each method works on child views found by id.
 */
package com.valbenia.engbird.module.device.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valbenia.engbird.R;

public class ViewDevicePlace extends RelativeLayout {
  private ImageView imageView;
  private TextView textView;

  private String titleText;
  private Integer imageSource;

  public ViewDevicePlace(Context context, AttributeSet attrs) {
    super(context, attrs);

    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ViewDevicePlace, 0, 0);

    // Index 1 of the ViewDevicePlace styleable holds the title; if the attribute is missing,
    // getString gives null.
    this.titleText = a.getString(1);

    // The TypedArray is recycled once the title has been copied into a field, so it is not read
    // after this line.
    a.recycle();

    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.view_device_place, this, true);


    imageView = findViewById(R.id.icon);
    textView = findViewById(R.id.title);

    textView.setText(titleText);
  }

  public void setIcon(Integer imageSourceID){
    imageView.setImageResource(imageSourceID);
  }

  public void setTitle(String text){
    textView.setText(text);
  }

  /**
   * The spacers are only ever made visible; nothing in this class hides them again.
   */
  public void showSpacerBottom(){
    this.findViewById(R.id.spacer_bottom).setVisibility(VISIBLE);
  }

  public void showSpacerRight(){
    this.findViewById(R.id.spacer_right).setVisibility(VISIBLE);
  }

  public void showSpacerLeft(){
    this.findViewById(R.id.spacer_left).setVisibility(VISIBLE);
  }

  public void showSpacerTop(){
    this.findViewById(R.id.spacer_top).setVisibility(VISIBLE);
  }

  /**
   * GONE rather than INVISIBLE, so a blank cell keeps no space for the text or icon.
   */
  public void setBlank(){
    textView.setVisibility(GONE);
    imageView.setVisibility(GONE);
  }

  /**
   * Only the background of out_layout changes: normalBackground when checked, normalWhite
   * otherwise.
   */
  public void setChecked(boolean checked){
    if(checked){
      this.findViewById(R.id.out_layout).setBackgroundResource(R.color.normalBackground);
    }else{
      this.findViewById(R.id.out_layout).setBackgroundResource(R.color.normalWhite);
    }
  }
}
