/*
 * Runs a one-screen daily health self-survey. Tapping an answer writes one entry into the shared
 * report map and redraws every option: all gray first, then pink for each chosen answer.
 * initReportValues fills the map from the survey MainActivity holds, so it has to run after the
 * views are bound and before the first redraw, which casts the map's entries. Submitting reads the
 * temperature field and copies the map into SharedPreferences and into that survey. It then hands
 * the survey back to MainActivity and posts a JSON copy of the map. A popup explains the screen
 * until a stored flag records that it was shown.
 */
package org.evlato.virus;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.fragment.app.Fragment;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.evlato.virus.models.SelfSurvey;

/**
 * Must be hosted by MainActivity: several methods cast getActivity() to it, which throws
 * ClassCastException under any other activity.
 */
public class SurveyFragment extends Fragment {
  /**
   * Answer codes for the status and test questions. They are stored in the report, saved and sent
   * as they are, and updateReportView's switches match against the same constants, so changing a
   * value changes both what is sent and which option lights up.
   */
  private static final String FEELING_WELL = "feeling_well";
  private static final String NOT_FEELING_WELL = "not_feeling_well";
  private static final String HAVE_SYMPTOMS = "have_symptoms";
  private static final String TEST_NO = "no";
  private static final String TEST_YES_NEGATIVE = "yes_negative";
  private static final String TEST_YES_POSITIVE = "yes_positive";
  private static final String TEST_YES_WAITING = "yes_waiting";

  /**
   * These names are used inside the symptoms map and also as SharedPreferences and JSON keys. TEMP
   * is the exception: it keys the temperature in the top-level report map and is not a symptom.
   */
  private static final String TEMP = "temp";
  private static final String TIRED = "tired";
  private static final String DRY_COUGH = "dry_cough";
  private static final String PHLEGM = "phlegm";
  private static final String HEADACHE = "headache";
  private static final String TROUBLE_BREATHING = "trouble_breathing";
  private static final String JOINT_PAIN = "joint_pain";
  private static final String SORE_THROAT = "sore_throat";

  /**
   * Holds the answers being edited, under TEMP, "proximity_covid", "temp_history", "status",
   * "covid_test" and "symptoms". The "symptoms" entry is a map from each symptom key to 0 (off) or
   * 1 (on). Readers cast entries without null checks, so initReportValues must fill every key
   * first.
   */
  Map<String, Object> report = new HashMap<>();

  Button survey_submit;
  TextView isolation_question_yes, isolation_question_no;
  TextView temp_question_yes, temp_question_no;
  TextView not_feeling_well, feeling_well, i_have_symptoms;
  TextView covid_test_no, yes_and_found_negative, yes_and_found_positive, yes_waiting_for_response;
  TextView temp, tired, dry_cough, phlegm, headache, trouble_breathing, joint_pain, sore_throat;
  EditText temp_val;
  /**
   * Loaded in initReportValues; saveReportData writes the submitted answers back into this same
   * object.
   */
  SelfSurvey selfSurvey;
  /**
   * Reassigned to the "MyPref" file by each preference method before use.
   */
  SharedPreferences pref;
  /**
   * Set only when the first-run message is shown; closing it and onDestroyView dismiss it.
   */
  private PopupWindow mPopupWindow;
  RelativeLayout survey_fragment_container;

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    // Inflated without a parent, so the layout_ attributes of the XML root are not resolved
    // against a container.
    View view = getLayoutInflater().inflate(R.layout.survey_fragment, null);

    survey_fragment_container = view.findViewById(R.id.survey_fragment_container);

    // Isolation
    isolation_question_yes = view.findViewById(R.id.isolation_question_yes);
    // Isolation and temperature-history answers are stored as 1 for yes and 0 for no;
    // updateReportView highlights only those two values.
    isolation_question_yes.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        updateIsolation(1);
      }
    });
    isolation_question_no = view.findViewById(R.id.isolation_question_no);
    isolation_question_no.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        updateIsolation(0);
      }
    });

    // Temperature history
    temp_question_yes = view.findViewById(R.id.temp_question_yes);
    temp_question_yes.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        updateTemp(1);
      }
    });
    temp_question_no = view.findViewById(R.id.temp_question_no);
    temp_question_no.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        updateTemp(0);
      }
    });

    // Status
    feeling_well = view.findViewById(R.id.feeling_well);
    // Each status and test button stores its own constant. Tapping another button in the same
    // question replaces the value, so at most one option per question is highlighted.
    feeling_well.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        updateStatus(FEELING_WELL);
      }
    });
    not_feeling_well = view.findViewById(R.id.not_feeling_well);
    not_feeling_well.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        updateStatus(NOT_FEELING_WELL);
      }
    });
    i_have_symptoms = view.findViewById(R.id.i_have_symptoms);
    i_have_symptoms.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        updateStatus(HAVE_SYMPTOMS);
      }
    });

    // Covid-19 test
    covid_test_no = view.findViewById(R.id.covid_test_no);
    covid_test_no.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        updateCovidTest(TEST_NO);
      }
    });
    yes_and_found_negative = view.findViewById(R.id.yes_and_found_negative);
    yes_and_found_negative.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        updateCovidTest(TEST_YES_NEGATIVE);
      }
    });
    yes_and_found_positive = view.findViewById(R.id.yes_and_found_positive);
    yes_and_found_positive.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        updateCovidTest(TEST_YES_POSITIVE);
      }
    });
    yes_waiting_for_response = view.findViewById(R.id.yes_waiting_for_response);
    yes_waiting_for_response.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        updateCovidTest(TEST_YES_WAITING);
      }
    });

    // Symptoms
    tired = view.findViewById(R.id.tired);
    // Symptom buttons toggle independently. The -1 has no effect here, because updateSymptoms uses
    // its value argument only for the TEMP name.
    tired.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        updateSymptoms(TIRED, -1);
      }
    });
    dry_cough = view.findViewById(R.id.dry_cough);
    dry_cough.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        updateSymptoms(DRY_COUGH, -1);
      }
    });
    phlegm = view.findViewById(R.id.phlegm);
    phlegm.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        updateSymptoms(PHLEGM, -1);
      }
    });
    headache = view.findViewById(R.id.headache);
    headache.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        updateSymptoms(HEADACHE, -1);
      }
    });
    trouble_breathing = view.findViewById(R.id.trouble_breathing);
    trouble_breathing.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        updateSymptoms(TROUBLE_BREATHING, -1);
      }
    });
    joint_pain = view.findViewById(R.id.joint_pain);
    joint_pain.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        updateSymptoms(JOINT_PAIN, -1);
      }
    });
    sore_throat = view.findViewById(R.id.sore_throat);
    sore_throat.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        updateSymptoms(SORE_THROAT, -1);
      }
    });

    // Must be bound before initReportValues, which writes the saved temperature into it.
    temp_val = view.findViewById(R.id.temp_val);

    // Submit
    survey_submit = view.findViewById(R.id.survey_submit);
    survey_submit.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        submitReport();
      }
    });

    // Order matters here. updateReportView unboxes proximity_covid and temp_history and iterates
    // the symptoms map, so it would throw NullPointerException on the still-empty map before this
    // fill.
    initReportValues();

    updateReportView();

    // The flag is stored right after the popup is scheduled, not when it is dismissed, so leaving
    // the screen without closing it still keeps it from showing again.
    if(!isSelfReportMessageDisplayed())
    {
      displaySurveyMessage();
      setSelfReportMessageDisplayed();
    }

    return view;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    ((MainActivity) getActivity()).showLoader(false);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // The first-time popup goes with the screen that showed it.
    if (mPopupWindow != null) mPopupWindow.dismiss();
  }

  public void initReportValues() {
    // With a null result, a fresh SelfSurvey supplies the field defaults instead.
    selfSurvey = ((MainActivity) getActivity()).getSelfSurvey(false);
    if(selfSurvey == null) {
      selfSurvey = new SelfSurvey();
    }

    // A survey saved on an earlier day is treated as a new one
    if(selfSurvey.str_date != null && !selfSurvey.str_date.equals(""))
    {
      // The date string is built the same way as in saveReportData; the two must match exactly for
      // a same-day survey to keep its id.
      Calendar calendar = new GregorianCalendar();
      int year = calendar.get(Calendar.YEAR);
      // Calendar.MONTH counts from 0, hence the +1. There is no zero padding, so day 5 of month 3
      // gives "5/3/" followed by the year.
      int month = calendar.get(Calendar.MONTH)+1;
      int day = calendar.get(Calendar.DAY_OF_MONTH);

      String currDate = day+"/"+month+"/"+year;
      if(!selfSurvey.str_date.equals(currDate))
      {
        // Only the id is reset; the earlier answers still prefill the form below.
        selfSurvey.id = -1;
      }
    }

    // A new map on each load, so toggles edit this map and not the survey's fields until
    // saveReportData copies them back.
    Map<String, Integer> symptoms = new HashMap<>();
    symptoms.put(TIRED, selfSurvey.tired);
    symptoms.put(DRY_COUGH, selfSurvey.dry_cough);
    symptoms.put(PHLEGM, selfSurvey.phlegm);
    symptoms.put(HEADACHE, selfSurvey.headache);
    symptoms.put(TROUBLE_BREATHING, selfSurvey.trouble_breathing);
    symptoms.put(JOINT_PAIN, selfSurvey.joint_pain);
    symptoms.put(SORE_THROAT, selfSurvey.sore_throat);

    report.put(TEMP, selfSurvey.temp);
    report.put("proximity_covid", selfSurvey.proximity_covid);
    report.put("temp_history", selfSurvey.temp_history);
    report.put("status", selfSurvey.status);
    report.put("covid_test", selfSurvey.covid_test);
    report.put("symptoms", symptoms);

    // Shows the stored temperature as its decimal string; for example 36.6 becomes "36.6".
    temp_val.setText(String.valueOf(selfSurvey.temp));
  }

  /**
   * The temperature field is read only at submit time, so typing alone never changes the report.
   * For example, "36,6" is stored as 36.6, while "abc" leaves the earlier value in place.
   */
  public void submitReport() {
    String temp_str = temp_val.getText().toString();
    // An empty field keeps the previous temp, as does text that is no number. A decimal comma
    // reads as a point.
    if(!temp_str.equals("")) {
      try {
        report.put(TEMP, Double.parseDouble(temp_str.replace(',', '.')));
      } catch (NumberFormatException e) {
        e.printStackTrace();
      }
    }
    // Saving first stamps today's date on the survey. The JSON is then built from the same report
    // map, so both carry identical answers; a null from buildJsonReport is passed on as is.
    saveReportData();
    ((MainActivity) getActivity()).postReport(buildJsonReport());
  }

  /**
   * Copies the report into a JSONObject with top-level proximity_covid, temp_history, status,
   * covid_test and temp, plus a nested symptoms object holding the 0/1 value for each key. Any
   * exception, such as a missing entry or one of another type, is printed and makes the method
   * return null instead of a partial object.
   */
  public JSONObject buildJsonReport() {
    try {
      JSONObject report_json = new JSONObject();
      report_json.put("proximity_covid", ((Integer) report.get("proximity_covid")).intValue());
      report_json.put("temp_history", ((Integer) report.get("temp_history")).intValue());
      report_json.put("status", (String) report.get("status"));
      report_json.put("covid_test", (String) report.get("covid_test"));
      report_json.put("temp", (Double)report.get("temp"));

      Map<String, Integer> symptoms = (Map<String, Integer>) report.get("symptoms");
      JSONObject symptoms_json = new JSONObject();
      symptoms_json.put(TIRED, symptoms.get(TIRED));
      symptoms_json.put(DRY_COUGH, symptoms.get(DRY_COUGH));
      symptoms_json.put(PHLEGM, symptoms.get(PHLEGM));
      symptoms_json.put(HEADACHE, symptoms.get(HEADACHE));
      symptoms_json.put(TROUBLE_BREATHING, symptoms.get(TROUBLE_BREATHING));
      symptoms_json.put(JOINT_PAIN, symptoms.get(JOINT_PAIN));
      symptoms_json.put(SORE_THROAT, symptoms.get(SORE_THROAT));

      report_json.put("symptoms", symptoms_json);
      return report_json;
    } catch(Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Each of these setters replaces a single entry and redraws the whole form. None of them saves,
   * so answers persist only through submitReport.
   */
  public void updateCovidTest(String test_result) {
    report.put("covid_test", test_result);
    updateReportView();
  }

  public void updateStatus(String status) {
    report.put("status", status);
    updateReportView();
  }

  public void updateIsolation(int answer) {
    report.put("proximity_covid", answer);
    updateReportView();
  }

  public void updateTemp(int answer) {
    report.put("temp_history", answer);
    updateReportView();
  }

  /**
   * Toggles a symptom: 0 becomes 1 and any other value becomes 0, so tapping a stored 1 twice
   * returns it to 1. Only for the TEMP name is the given value stored instead of toggled. The map
   * is changed in place, and the put stores the same object back.
   */
  public void updateSymptoms(String name, int value) {
    Map<String, Integer> symptoms = (Map<String, Integer>) report.get("symptoms");
    int v = symptoms.get(name);
    if(!name.equals(TEMP)) {
      if (v == 0) v = 1;
      else v = 0;
    }else{
      v = value;
    }
    symptoms.put(name, v);
    report.put("symptoms", symptoms);
    updateReportView();
  }

  /**
   * Redraws from the report map alone, so it can run after any change. initView grays every
   * option, then the chosen ones get white text on pink; values outside the known answers leave
   * that question all gray.
   */
  @UiThread
  public void updateReportView() {
    // Reset report view
    initView();

    // Colour and backgrounds for selected options
    int selectedTextColor = getResources().getColor(R.color.white);
    Drawable textBackgroundPink = getResources().getDrawable(R.drawable.shape_square_pink);
    Drawable textBackgroundPinkOval = getResources().getDrawable(R.drawable.oval_pink);

    // 1 lights yes and 0 lights no; any other stored integer leaves both gray.
    int proximity_covid = (int) report.get("proximity_covid");
    if (proximity_covid == 1) {
      isolation_question_yes.setTextColor(selectedTextColor);
      isolation_question_yes.setBackground(textBackgroundPink);
    } else if (proximity_covid == 0) {
      isolation_question_no.setTextColor(selectedTextColor);
      isolation_question_no.setBackground(textBackgroundPink);
    }

    // A null or empty status is skipped before the switch, since switching on a null String throws
    // NullPointerException.
    String status = (String) report.get("status");
    if (status != null && !status.equals("")) {
      switch (status) {
        case FEELING_WELL:
          feeling_well.setTextColor(selectedTextColor);
          feeling_well.setBackground(textBackgroundPinkOval);
          break;
        case NOT_FEELING_WELL:
          not_feeling_well.setTextColor(selectedTextColor);
          not_feeling_well.setBackground(textBackgroundPinkOval);
          break;
        case HAVE_SYMPTOMS:
          i_have_symptoms.setTextColor(selectedTextColor);
          i_have_symptoms.setBackground(textBackgroundPinkOval);
          break;
        default:
          break;
      }
    }

    String covid_test = (String) report.get("covid_test");
    if (covid_test != null && !covid_test.equals("")) {
      switch (covid_test) {
        case TEST_NO:
          covid_test_no.setTextColor(selectedTextColor);
          covid_test_no.setBackground(textBackgroundPink);
          break;
        case TEST_YES_NEGATIVE:
          yes_and_found_negative.setTextColor(selectedTextColor);
          yes_and_found_negative.setBackground(textBackgroundPink);
          break;
        case TEST_YES_POSITIVE:
          yes_and_found_positive.setTextColor(selectedTextColor);
          yes_and_found_positive.setBackground(textBackgroundPink);
          break;
        case TEST_YES_WAITING:
          yes_waiting_for_response.setTextColor(selectedTextColor);
          yes_waiting_for_response.setBackground(textBackgroundPink);
          break;
        default:
          break;
      }
    }

    int temp_history = (int) report.get("temp_history");
    if (temp_history == 1) {
      temp_question_yes.setTextColor(selectedTextColor);
      temp_question_yes.setBackground(textBackgroundPink);
    } else if (temp_history == 0) {
      temp_question_no.setTextColor(selectedTextColor);
      temp_question_no.setBackground(textBackgroundPink);
    }

    // Map order does not matter: each key lights only its own view, and any nonzero value counts
    // as selected.
    Map<String, Integer> symptoms = (Map<String, Integer>) report.get("symptoms");
    for (String symptom_key : symptoms.keySet()) {
      int symptom_value = symptoms.get(symptom_key);
      if (symptom_value == 0) continue;

      switch (symptom_key) {
        case TIRED:
          tired.setTextColor(selectedTextColor);
          tired.setBackground(textBackgroundPink);
          break;
        case DRY_COUGH:
          dry_cough.setTextColor(selectedTextColor);
          dry_cough.setBackground(textBackgroundPink);
          break;
        case PHLEGM:
          phlegm.setTextColor(selectedTextColor);
          phlegm.setBackground(textBackgroundPink);
          break;
        case HEADACHE:
          headache.setTextColor(selectedTextColor);
          headache.setBackground(textBackgroundPink);
          break;
        case TROUBLE_BREATHING:
          trouble_breathing.setTextColor(selectedTextColor);
          trouble_breathing.setBackground(textBackgroundPink);
          break;
        case JOINT_PAIN:
          joint_pain.setTextColor(selectedTextColor);
          joint_pain.setBackground(textBackgroundPink);
          break;
        case SORE_THROAT:
          sore_throat.setTextColor(selectedTextColor);
          sore_throat.setBackground(textBackgroundPink);
          break;
        default:
          break;
      }
    }
  }

  /**
   * Needed before each highlight pass, because updateReportView only paints selected options;
   * without this reset a deselected option would stay pink. Status options use the oval shapes and
   * all others the square ones.
   */
  @UiThread
  public void initView() {
    int colorGray = getResources().getColor(R.color.gray_text);
    Drawable textBackgroundGray = getResources().getDrawable(R.drawable.shape_square_gray);
    Drawable textBackgroundGrayOval = getResources().getDrawable(R.drawable.oval_gray);

    isolation_question_yes.setTextColor(colorGray);
    isolation_question_yes.setBackground(textBackgroundGray);
    isolation_question_no.setTextColor(colorGray);
    isolation_question_no.setBackground(textBackgroundGray);

    feeling_well.setTextColor(colorGray);
    feeling_well.setBackground(textBackgroundGrayOval);
    not_feeling_well.setTextColor(colorGray);
    not_feeling_well.setBackground(textBackgroundGrayOval);
    i_have_symptoms.setTextColor(colorGray);
    i_have_symptoms.setBackground(textBackgroundGrayOval);

    covid_test_no.setTextColor(colorGray);
    covid_test_no.setBackground(textBackgroundGray);
    yes_and_found_negative.setTextColor(colorGray);
    yes_and_found_negative.setBackground(textBackgroundGray);
    yes_and_found_positive.setTextColor(colorGray);
    yes_and_found_positive.setBackground(textBackgroundGray);
    yes_waiting_for_response.setTextColor(colorGray);
    yes_waiting_for_response.setBackground(textBackgroundGray);

    temp_question_yes.setTextColor(colorGray);
    temp_question_yes.setBackground(textBackgroundGray);
    temp_question_no.setTextColor(colorGray);
    temp_question_no.setBackground(textBackgroundGray);

    tired.setTextColor(colorGray);
    tired.setBackground(textBackgroundGray);
    dry_cough.setTextColor(colorGray);
    dry_cough.setBackground(textBackgroundGray);
    phlegm.setTextColor(colorGray);
    phlegm.setBackground(textBackgroundGray);
    headache.setTextColor(colorGray);
    headache.setBackground(textBackgroundGray);
    trouble_breathing.setTextColor(colorGray);
    trouble_breathing.setBackground(textBackgroundGray);
    joint_pain.setTextColor(colorGray);
    joint_pain.setBackground(textBackgroundGray);
    sore_throat.setTextColor(colorGray);
    sore_throat.setBackground(textBackgroundGray);
  }

  /**
   * Builds the fragment with no arguments; its answers come from MainActivity through
   * initReportValues.
   */
  public static SurveyFragment newInstance() {
    SurveyFragment fragment = new SurveyFragment();
    return fragment;
  }

  /**
   * Builds the first-run popup. Both the close icon and the confirm text only dismiss it; nothing
   * is stored on dismissal.
   */
  @UiThread
  public void displaySurveyMessage() {
    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    View popupView = inflater.inflate(R.layout.survey_message_popup, null);
    // WRAP_CONTENT sizes the window to the popup layout, and the elevation of 5 lifts it above the
    // survey.
    mPopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    mPopupWindow.setElevation(5.0f);

    ImageButton closeButton = popupView.findViewById(R.id.ib_close);
    closeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mPopupWindow.dismiss();
      }
    });

    TextView survey_message_understand = popupView.findViewById(R.id.survey_message_understand);
    survey_message_understand.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        mPopupWindow.dismiss();
      }
    });

    // Showing is deferred to a later main-thread message. During onCreateView the container is not
    // yet attached to a window, and showAtLocation needs that window.
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        mPopupWindow.showAtLocation(survey_fragment_container, Gravity.CENTER, 0, 0);
      }
    });
  }

  /**
   * Reads false when the flag was never written, so the popup shows on first use.
   */
  public boolean isSelfReportMessageDisplayed()
  {
    // isSelfReportMessageDisplayed, setSelfReportMessageDisplayed and
    // saveReportData share the "MyPref" file, so their key names must stay in step.
    pref = getActivity().getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
    return pref.getBoolean("selfReportMessageDisplayed", false);
  }

  public void setSelfReportMessageDisplayed()
  {
    pref = getActivity().getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = pref.edit();
    editor.putBoolean("selfReportMessageDisplayed", true);
    // apply updates the in-memory preferences at once and writes the file in the background, so a
    // following read in this process already sees true.
    editor.apply();
  }

  /**
   * Copies every answer twice: into "MyPref" under the same keys the report uses, and into
   * selfSurvey. It then gives selfSurvey, stamped with today's date, back to MainActivity. Callers
   * must have filled report through initReportValues, since each entry is unboxed or cast without
   * a check.
   */
  public void saveReportData()
  {
    Map<String, Integer> symptoms = (Map<String, Integer>) report.get("symptoms");

    pref = getActivity().getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = pref.edit();

    // The temperature is narrowed from double to float for putFloat, so 36.6, for example, is kept
    // as the nearest float and not the exact double.
    float temp = (float) ((double) report.get(TEMP));
    editor.putFloat(TEMP, temp);
    selfSurvey.temp = temp;

    editor.putInt("proximity_covid", (int) report.get("proximity_covid"));
    selfSurvey.proximity_covid = (int) report.get("proximity_covid");

    editor.putInt("temp_history", (int) report.get("temp_history"));
    selfSurvey.temp_history = (int) report.get("temp_history");

    editor.putString("status", (String) report.get("status"));
    selfSurvey.status = (String) report.get("status");

    editor.putString("covid_test", (String) report.get("covid_test"));
    selfSurvey.covid_test = (String) report.get("covid_test");

    editor.putInt(TIRED, symptoms.get(TIRED));
    selfSurvey.tired = symptoms.get(TIRED);

    editor.putInt(DRY_COUGH, symptoms.get(DRY_COUGH));
    selfSurvey.dry_cough = symptoms.get(DRY_COUGH);

    editor.putInt(PHLEGM, symptoms.get(PHLEGM));
    selfSurvey.phlegm = symptoms.get(PHLEGM);

    editor.putInt(HEADACHE, symptoms.get(HEADACHE));
    selfSurvey.headache = symptoms.get(HEADACHE);

    editor.putInt(TROUBLE_BREATHING, symptoms.get(TROUBLE_BREATHING));
    selfSurvey.trouble_breathing = symptoms.get(TROUBLE_BREATHING);

    editor.putInt(JOINT_PAIN, symptoms.get(JOINT_PAIN));
    selfSurvey.joint_pain = symptoms.get(JOINT_PAIN);

    editor.putInt(SORE_THROAT, symptoms.get(SORE_THROAT));
    selfSurvey.sore_throat = symptoms.get(SORE_THROAT);


    // Same day/month/year format as initReportValues; on a later day that comparison fails and the
    // next load resets the id.
    Calendar calendar = new GregorianCalendar();
    int year = calendar.get(Calendar.YEAR);
    int month = calendar.get(Calendar.MONTH)+1;
    int day = calendar.get(Calendar.DAY_OF_MONTH);

    String currDate = day+"/"+month+"/"+year;
    selfSurvey.str_date = currDate;

    // All puts are committed together here, and apply returns before the disk write finishes.
    editor.apply();

    ((MainActivity) getActivity()).updateSelfSurvey(selfSurvey);
  }
}
