/*
 * Activity that lets the user pick a From day and a To day, then exports one device's stored
 * temperature and humidity history for that span as a tab-separated UTF-16LE file and offers it
 * through the system share chooser. The confirm button calls exportDATA, which runs loadDATA to
 * read, calibrate and merge readings into dataList, then exportCSV to name, write and share the
 * file. The fields dataList, datelineBegin, datelineEnd, deviceData and filePathCsv carry results
 * between those steps, so loadDATA must run before exportCSV. The written file is deleted when the
 * chooser returns to onActivityResult.
 */
package com.valbenia.engbird.module.history;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.valbenia.engbird.MainApplication;
import com.valbenia.engbird.R;
import com.valbenia.engbird.bean.DateRange;
import com.valbenia.engbird.lib.SimpleDB;
import com.valbenia.engbird.lib.SimpleSharedPreferences;
import com.valbenia.engbird.lib.SimpleTools;
import com.valbenia.engbird.module.base.BaseActivity;
import com.valbenia.engbird.module.base.views.ViewHeaderBar;
import com.valbenia.engbird.module.history.view.ViewCalendar;
import com.valbenia.engbird.module.history.view.ViewHistoryCalendarSwitch;
import com.valbenia.inkbirdchart2019.lib.HistoryTool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public class HistoryExportActivity extends BaseActivity {

  /**
   * Device key from the launching intent; it is used for every database lookup and is written into
   * the file header.
   */
  private String macAddr;
  /**
   * When true, the file has only Time and Temperature columns; humidity is still loaded and merged
   * but not written.
   */
  private Boolean onlyTemp = true;

  private ViewHistoryCalendarSwitch viewHistoryCalendarSwitch_From;
  private ViewHistoryCalendarSwitch viewHistoryCalendarSwitch_To;

  private Map<String, Object> deviceData;
  private Map<String, String> markData;

  /**
   * Merged rows from loadDATA; each row may hold a "temp" map, a "hum" map or both, each with a
   * dateline and a value.
   */
  private ArrayList<Map<String, Object>> dataList;

  /**
   * Epoch seconds, inclusive at both ends; loadDATA sets them and exportCSV reuses them for the
   * file name.
   */
  private long datelineBegin;
  private long datelineEnd;


  private int timeInterval;
  private String tempUnit;
  private String tempUnitString;
  /**
   * Path of the last written export, kept so onActivityResult can delete it after sharing.
   */
  private String filePathCsv;
  /**
   * Request code that links the chooser's result to the file deletion in onActivityResult.
   */
  private static int EXPORT_CSV = 1001;

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_history_export);

    macAddr = getIntent().getStringExtra("macAddr");
    onlyTemp = getIntent().getBooleanExtra("onlyTemp", true);
    // The unit is read once when the screen is created and passed to writeCsvFile for the header
    // and conversion.
    tempUnit = MainApplication.getIntance().getTempUnit();

    tempUnitString = SimpleTools.getTemperatureUnitString(tempUnit);

    initViews();
  }

  private void initViews() {
    ViewHeaderBar viewHeaderBar = findViewById(R.id.view_header_bar);

    //返回键
    viewHeaderBar.leftButtonBack.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            finish();
          }
        }
    );

    viewHistoryCalendarSwitch_From = findViewById(R.id.view_calendar_switch_from);
    // 不显示日期切换
    viewHistoryCalendarSwitch_From.layout_button.setVisibility(View.GONE);
    viewHistoryCalendarSwitch_From.btn_arrow_left.setVisibility(View.GONE);
    viewHistoryCalendarSwitch_From.btn_arrow_right.setVisibility(View.GONE);
    // A width and height of -1 equal MATCH_PARENT, so the date text fills the switch once its
    // arrows and button are hidden; the same params object is also given to view_text_select.
    RelativeLayout.LayoutParams params_old = (RelativeLayout.LayoutParams) viewHistoryCalendarSwitch_From.lay_out_text.getLayoutParams();
    params_old.width = -1;
    params_old.height = -1;
    viewHistoryCalendarSwitch_From.lay_out_text.setLayoutParams(params_old);
    viewHistoryCalendarSwitch_From.view_text_select.setLayoutParams(params_old);

    viewHistoryCalendarSwitch_To = findViewById(R.id.view_calendar_switch_to);
    // 不显示日期切换
    viewHistoryCalendarSwitch_To.layout_button.setVisibility(View.GONE);
    viewHistoryCalendarSwitch_To.btn_arrow_left.setVisibility(View.GONE);
    viewHistoryCalendarSwitch_To.btn_arrow_right.setVisibility(View.GONE);
    RelativeLayout.LayoutParams params_old_to = (RelativeLayout.LayoutParams) viewHistoryCalendarSwitch_To.lay_out_text.getLayoutParams();
    params_old_to.width = -1;
    params_old_to.height = -1;
    viewHistoryCalendarSwitch_To.lay_out_text.setLayoutParams(params_old_to);
    viewHistoryCalendarSwitch_To.view_text_select.setLayoutParams(params_old_to);

    // Tapping either date text opens the calendar for that switch; the chosen day is stored in the
    // switch, and loadDATA reads it back from there.
    viewHistoryCalendarSwitch_From.lay_out_text
        .setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                showCalendarDialog(viewHistoryCalendarSwitch_From);
              }
            }
        );

    viewHistoryCalendarSwitch_To.lay_out_text
        .setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                showCalendarDialog(viewHistoryCalendarSwitch_To);
              }
            }
        );

    findViewById(R.id.button_confirm)
        .setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                exportDATA();
              }
            }
        );
  }


  /**
   * Opens a full-screen calendar set to the switch's current range start and range type. Confirm
   * copies the selected day into the switch and refreshes its text, while a null selection leaves
   * the switch unchanged. Both buttons close the dialog.
   */
  private void showCalendarDialog(ViewHistoryCalendarSwitch viewHistoryCalendarSwitch) {
    final Dialog dialog = new Dialog(this, R.style.NormalDialog);
    View popView = View.inflate(this, R.layout.dialog_calendar, null);
    dialog.setContentView(popView);

    ViewCalendar viewCalendar = popView.findViewById(R.id.view_calendar);
    DateRange currentDateRange = viewHistoryCalendarSwitch.getCurrentDatelineRange();

    viewCalendar.setDatelineRangeType(viewHistoryCalendarSwitch.getRangeType());

    viewCalendar.setOrResetCalendarView(currentDateRange.dateBegin.getTime());

    Window dialogWindow = dialog.getWindow();

    dialogWindow.setGravity(Gravity.CENTER);

    dialogWindow.setWindowAnimations(R.style.NormalDialog);

    dialogWindow.setLayout(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

    dialog.show();

    // The buttons are looked up inside viewCalendar, so this finds the dialog's button_confirm
    // rather than the activity's button with the same id.
    viewCalendar.findViewById(R.id.button_confirm)
        .setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                Date selectedDate = viewCalendar.getSelectedDateBegin();

                if (selectedDate != null) {
                  viewHistoryCalendarSwitch.setCurrentDate(selectedDate);
                  viewHistoryCalendarSwitch.setTextByDatelineRangeType();
                }

                dialog.dismiss();
              }
            }
        );

    viewCalendar.findViewById(R.id.button_cancel)
        .setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                dialog.dismiss();
              }
            }
        );
  }

  /**
   * Runs on the UI thread: first load, then write and share. The HUD is dismissed in exportCSV
   * when there is no data or no app to share with, or when the chooser returns.
   */
  private void exportDATA() {
    showProgressHUD();
    loadDATA();
    exportCSV();
  }

  //获取数据
  public void loadDATA() {
    // macAddr must name a stored device, since deviceData is dereferenced below and again in
    // exportCSV.
    deviceData = SimpleDB.getDevice(macAddr);
    dataList = new ArrayList<>();

    // 获取时间范围
    DateRange drFrom = viewHistoryCalendarSwitch_From.getCurrentDatelineRange(),
        drTo = viewHistoryCalendarSwitch_To.getCurrentDatelineRange();
    // Both bounds are epoch seconds and the filter includes both. Taking the From day's begin and
    // the To day's last second makes both chosen days inclusive, and the next day's midnight out.
    datelineBegin = drFrom.dateBegin.getTime() / 1000;
    datelineEnd = drTo.dateEnd.getTime() / 1000 - 1;

    //确保 datelineBegin 到 datelineEnd 有意义。
    if (datelineBegin >= datelineEnd) {
      datelineBegin = drTo.dateBegin.getTime() / 1000;
      datelineEnd = drFrom.dateEnd.getTime() / 1000 - 1;
    }

    //数据时间间隔 (the sensor's interval, as HistoryActivity stores it; 60 when unknown)
    timeInterval = deviceData.get("cfgData_interval") != null ? Integer.parseInt(deviceData.get("cfgData_interval").toString()) : 60;

    //读取全部 温度数据 到 tempList中
    ArrayList<Map<String, Object>> tempList = HistoryTool.getSubDatalistWithTimeRange(SimpleDB.getDeviceHistoryDataOfTemp(macAddr), datelineBegin, datelineEnd);
    boolean existTempExt = false;

    // A missing or null flag means the internal probe.
    if (deviceData.containsKey("existTempExt") && deviceData.get("existTempExt") != null) {
      existTempExt = Boolean.parseBoolean(deviceData.get("existTempExt").toString());
    }

    // 数据校准
    if(existTempExt){
      //外探
      float ca_out = 0F;
      if (deviceData.containsKey("cfgData_ca_out")) {
        ca_out = Float.parseFloat(deviceData.get("cfgData_ca_out").toString());
      }
      ca_out = ca_out / 100;

      //温度校准
      for (int i = 0; i < tempList.size(); i++) {
        Map<String, Object> dataOfIndex = tempList.get(i);

        // The value must already be a Float, or the cast throws.
        dataOfIndex.put("value", (Float) dataOfIndex.get("value") + ca_out);
      }
    }else{
      //内探
      float ca_in_temp = 0F;
      if (deviceData.containsKey("cfgData_ca_in_temp")) {
        ca_in_temp = Float.parseFloat(deviceData.get("cfgData_ca_in_temp").toString());
      }
      ca_in_temp = ca_in_temp / 100;

      //温度校准
      for (int i = 0; i < tempList.size(); i++) {
        Map<String, Object> dataOfIndex = tempList.get(i);

        dataOfIndex.put("value", (Float) dataOfIndex.get("value") + ca_in_temp);
      }
    }

    //读取全部 湿度数据 到 humList 中
    ArrayList<Map<String, Object>> humList = HistoryTool.getSubDatalistWithTimeRange(SimpleDB.getDeviceHistoryDataOfHum(macAddr), datelineBegin, datelineEnd);

    boolean existHumExt = false;

    //湿度数据校准
    if(deviceData.containsKey("existHumExt") && deviceData.get("existHumExt") != null){
      existHumExt = Boolean.parseBoolean(deviceData.get("existHumExt").toString());
    }

    // Both branches read cfgData_ca_hum in hundredths, so a stored -250 lowers each humidity value
    // by 2.5.
    if(existHumExt){
      //外探
      float ca_out = 0F;
      if (deviceData.containsKey("cfgData_ca_hum")) {
        ca_out = Float.parseFloat(deviceData.get("cfgData_ca_hum").toString());
      }
      ca_out = ca_out / 100;

      //湿度校准
      for (int i = 0; i < humList.size(); i++) {
        Map<String, Object> dataOfIndex = humList.get(i);

        dataOfIndex.put("value", (Float) dataOfIndex.get("value") + ca_out);
      }
    }else{
      //内探
      float ca_in_temp = 0F;
      if (deviceData.containsKey("cfgData_ca_hum")) {
        ca_in_temp = Float.parseFloat(deviceData.get("cfgData_ca_hum").toString());
      }
      ca_in_temp = ca_in_temp / 100;

      //湿度校准
      for (int i = 0; i < humList.size(); i++) {
        Map<String, Object> dataOfIndex = humList.get(i);

        dataOfIndex.put("value", (Float) dataOfIndex.get("value") + ca_in_temp);
      }
    }

    // 合并温度数据和湿度数据
    dataList = HistoryTool.MergeArrayTempAndArrayHum(tempList, humList, timeInterval);
  }

  private void exportCSV() {
    // With no rows in range, no file is written and the HUD is closed here, because no chooser
    // result will come back.
    if (dataList == null || dataList.size() == 0) {
      dismissProgressHUD();
      return;
    }

    SimpleDateFormat sdfShort = new SimpleDateFormat("yyyyMMdd");
    String dateStringFrom = sdfShort.format(new Date(datelineBegin * 1000));
    // The end is the To day's last second, so the name gives the last covered day.
    String dateStringTo = sdfShort.format(new Date(datelineEnd * 1000 - 1));
    sdfShort.format(new Date());

    // 本地存储 （csv格式）
    filePathCsv = getExternalFilesDir("csvFiles").getPath() + File.separator + "engbird_log_from_" + dateStringFrom + "_to_" + dateStringTo + ".csv";
    if (deviceData.containsKey("placeName")) {
      // 使用devicename做文件名
      String devicePlaceName = deviceData.get("placeName").toString();
      filePathCsv = getExternalFilesDir("csvFiles").getPath() + File.separator + devicePlaceName + "_log_from_" + dateStringFrom + "_to_" + dateStringTo + ".csv";
    }

    // A write error is only logged inside writeCsvFile, and sharing still goes ahead afterwards.
    writeCsvFile(dataList, tempUnit, filePathCsv);

    // 弹出分享对话框 csv格式
    if (filePathCsv != null) {
      Intent intent = new Intent(Intent.ACTION_SEND);
      File file = new File(filePathCsv);
      // From API 24 the app shares a content URI from its FileProvider; older versions share a
      // plain file URI.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        //如果SDK版本>=24，即：Build.VERSION.SDK_INT >= 24
        Uri contentUri = FileProvider.getUriForFile(getApplication(), MainApplication.getContext().getPackageName() + ".fileprovider", file);
        intent.putExtra(Intent.EXTRA_STREAM, contentUri);
      } else {
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
      }
      intent.setType("*/*");
      Intent intentChoose = Intent.createChooser(intent, "Share history file");
      // The chooser is started only if some activity can handle the send intent; if none can,
      // the HUD goes away here, as no result will come back.
      if (intent.resolveActivity(getPackageManager()) != null) {
        startActivityForResult(intentChoose, EXPORT_CSV);
      } else {
        dismissProgressHUD();
      }
    }
  }

  /**
   * Rebuilds the file each time: it deletes any existing file, builds the whole tab-separated text
   * in memory, then appends it in a single write.
   */
  public <T> void writeCsvFile(ArrayList<Map<String, T>> datas, String tempUnit, String filePath) {
    File file = new File(filePath);

    if (file.exists()) {
      file.delete();
    }

    if (tempUnit.equals("℃")) {

    } else if (tempUnit.equals("℉")) {

    }

    // Header
    String csvContent = "MAC Address\t" + macAddr + "\n";

    if (onlyTemp) {
      csvContent += "Time\tTemperature(" + tempUnit + ")\n";
    } else {
      csvContent += "Time\tTemperature(" + tempUnit + ")\t" + "Humidity(%RH)\n";
    }

    for (int dataReferenceIndex = 0; dataReferenceIndex < datas.size(); dataReferenceIndex++) {
      Map<String, T> dataOfIndex = datas.get(dataReferenceIndex);

      long dateline = 0;
      String tempDataFormatted = "";
      float tempData = 0;
      String humDataFormatted = "";
      float humData = 0;

      // A row may lack either part, and the missing column then stays empty. The time comes from
      // whichever part is present, with hum overriding temp when both are present. A row with
      // neither part gets dateline 0.
      if (dataOfIndex.containsKey("temp")) {
        Map<String, T> tempMap = (Map<String, T>) dataOfIndex.get("temp");
        dateline = (Long) tempMap.get("dateline");
        tempData = (Float) tempMap.get("value");

        //华摄氏度
        if (tempUnit.equals("F")) {
          tempData = tempData * 1.8F + 32F;
        }

        // Rounds to two decimal places; String.format uses the default locale, so the decimal
        // separator follows the device's locale.
        tempDataFormatted = String.format("%.2f", Double.parseDouble(String.valueOf(tempData)));
      }

      if (dataOfIndex.containsKey("hum")) {
        Map<String, T> humMap = (Map<String, T>) dataOfIndex.get("hum");
        dateline = (Long) humMap.get("dateline");
        humData = (Float) humMap.get("value");

        humDataFormatted = String.format("%.2f", Double.parseDouble(String.valueOf(humData)));
      }

      /**
       * 格式化阶段
       */
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      // Datelines are epoch seconds, formatted in the device's default time zone.
      String dateDateline = sdf.format(new Date(dateline * 1000));

      if (onlyTemp) {
        csvContent += dateDateline + "\t" + tempDataFormatted + "\n";
      } else {
        csvContent += dateDateline + "\t" + tempDataFormatted + "\t" + humDataFormatted + "\n";
      }
    }

    try {
      // Java's "UTF-16" encoder writes a big-endian byte order mark, FE FF. Unless the first byte
      // is already FF, each byte pair is swapped, which turns the mark into FF FE and the text
      // into UTF-16LE; for example, "M" as 00 4D becomes 4D 00. The encoded length is always even,
      // so the loop covers every pair.
      byte[] bytes = csvContent.getBytes("UTF-16");
      byte[] bytesLeEndian = new byte[bytes.length];

      if (bytes[0] != (byte) 0xFF) {
        //需要反转
        for (int index = 1; index < bytes.length; index = index + 2) {
          bytesLeEndian[index - 1] = bytes[index];
          bytesLeEndian[index] = bytes[index - 1];
        }
        bytes = bytesLeEndian;
      }

      FileOutputStream fos = new FileOutputStream(file, true);
      fos.write(bytes);
      fos.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // The HUD shown in exportDATA closes here whether the user shared the file or cancelled.
    dismissProgressHUD();

    try {
      // The exported file is deleted once the chooser returns, and any exception during this
      // cleanup is ignored.
      if (requestCode == EXPORT_CSV) {
        File file = new File(filePathCsv);
        if (file.exists()) {
          file.delete();
        }
      }
    } catch (Exception e) {
    }
  }
}
