/*
 * Shows the day's employee and consumer health surveys in two tabs, lets the user add, edit,
 * delete, check out and export them, and records surveys from scanned QR tokens. Every read and
 * write goes through the hosting MainActivity, which the fragment casts from getActivity(). Each
 * save or delete is followed by a call to setEmployeesData or setConsumersData, so the counters
 * and lists are rebuilt from fresh data. A scan runs from a tap through the camera-permission
 * check to the ZXing integrator and back into onActivityResult, where ConfigHelper decrypts and
 * verifies the token and a result popup shows the outcome. currentMode, set by the tabs, decides
 * whether a QR result becomes an employee or a consumer survey, and mPopupWindow holds whichever
 * popup was built last.
 */
package org.evlato.virus;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.UiThread;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.evlato.virus.models.Company;
import org.evlato.virus.models.ConsumerSurvey;
import org.evlato.virus.models.EmployeeSurvey;
import org.evlato.virus.utils.ConfigHelper;

/**
 * Receives the edit and checkout callbacks from the two list adapters, which are built with this
 * fragment as their listener. Those callbacks lead to the same popups as the add buttons.
 */
public class DocumentationFragment extends Fragment implements EmployeeSurveyRecyclerViewAdapter.EmployeeSurveyRecyclerViewAdapterListener, ConsumerSurveyRecyclerViewAdapter.ConsumerSurveyRecyclerViewAdapterListener{

    // variables
    private static final int CONSUMERS_MODE = 1;
    /**
     * Values for currentMode. Only these two are passed to changeMode here, and the QR popup
     * records a consumer survey for any mode other than EMPLOYEES_MODE.
     */
    private static final int EMPLOYEES_MODE = 2;

    /**
     * Root layout of the inflated view. Every popup is shown centred on it, so it must be bound
     * before any popup is posted.
     */
    private RelativeLayout documentation_fragment_container;
    private RelativeLayout employees_rl;
    private RelativeLayout consumers_rl;
    private TextView employees_button;
    private TextView consumers_button;
    private TextView company_name;
    private TextView department;

    private RelativeLayout scan_employee_rl;
    private TextView scan_employee_tv;
    private ImageView scan_employee_iv;

    private RelativeLayout document_employee_rl;
    private TextView document_employee_tv;
    private ImageView document_employee_iv;

    private TextView employees_survey_count;
    private RecyclerView employees_recycler_view;
    private RecyclerView.Adapter employeesAdapter;
    private RecyclerView.LayoutManager employeesLayoutManager;

    private RecyclerView consumers_recycler_view;
    private RecyclerView.Adapter consumersAdapter;
    private RecyclerView.LayoutManager consumersLayoutManager;
    private TextView consumers_survey_count;
    private TextView consumers_survey_active;

    private RelativeLayout document_consumer_rl;
    private TextView document_consumer_tv;
    private ImageView document_consumer_iv;

    private RelativeLayout scan_consumer_rl;
    private TextView scan_consumer_tv;
    private ImageView scan_consumer_iv;

    /**
     * Selected tab. setModeClicks starts it at EMPLOYEES_MODE and changeMode overwrites it.
     * displayPopupQrResult reads it when the popup is built, not when its button is tapped.
     */
    private int currentMode;
    /**
     * Daily counters are recomputed from the list on every refresh, never incremented, and shown
     * as the number, a space, then the label text.
     */
    private int dailyEmployeesSurveysCount = 0;
    private int dailyConsumersSurveysCount = 0;
    /**
     * Consumers whose check_out is still -1. For 5 daily surveys with 2 checked out, this is 3.
     */
    private int activeConsumersSurveysCount = 0;

    /**
     * Does the decrypt, validate, verify and parse steps for scanned tokens.
     */
    private ConfigHelper helper;
    /**
     * Created once in onCreate and reused by every scan tap.
     */
    private IntentIntegrator integrator;

    /**
     * Raw text and format of the most recent scan result, overwritten on each onActivityResult.
     */
    private String codeContent;
    private String codeFormat;

    /**
     * Last popup built by any of the three display methods. Each build replaces it, which is why
     * the QR popup's buttons capture a local copy.
     */
    private PopupWindow mPopupWindow ;

    /**
     * Fetched from MainActivity when the view is built. When it is null, the header texts stay as
     * laid out.
     */
    private Company company;

    /**
     * Decrypted text of the latest scan. It is only written when decryption succeeds, so after a
     * failed decrypt it still holds the earlier token.
     */
    private String decryptContent;

    /**
     * Container that takes the employee export click. The consumer export has its own container in
     * export_consumer_daily_survey_rl.
     */
    private RelativeLayout export_daily_survey_rl;
    private TextView export_employee_daily_survey_tv;
    private ImageView export_employee_daily_survey_iv;

    private RelativeLayout export_consumer_daily_survey_rl;
    private TextView export_consumer_daily_survey_tv;
    private ImageView export_consumer_daily_survey_iv;

    // methods
    public DocumentationFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        helper = new ConfigHelper();
        // forSupportFragment sends the scan result to this fragment's onActivityResult rather than
        // only to the activity's.
        this.integrator = IntentIntegrator.forSupportFragment(this);
        // The scanner accepts only QR codes, which matches the QR_CODE check in onActivityResult.
        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
        integrator.setPrompt("Scan the QR now!");
        integrator.setCameraId(0);
    }

    /**
     * Factory with no arguments. Nothing is put in a Bundle, so all state comes from MainActivity
     * when the view is built.
     */
    public static DocumentationFragment newInstance() {
        DocumentationFragment fragment = new DocumentationFragment();
        return fragment;
    }

    /**
     * Inflates without a parent, binds every view, then wires data and clicks. The set* calls must
     * follow all the findViewById lines because each writes to the bound views, and they require
     * getActivity() to be a MainActivity.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = getLayoutInflater().inflate(R.layout.documentation_fragment, null);

        documentation_fragment_container = view.findViewById(R.id.documentation_fragment_container);
        company_name = view.findViewById(R.id.company_name);
        department = view.findViewById(R.id.department);
        employees_rl = view.findViewById(R.id.employees_rl);
        consumers_rl = view.findViewById(R.id.consumers_rl);
        employees_button = view.findViewById(R.id.employees_button);
        consumers_button = view.findViewById(R.id.consumers_button);

        scan_employee_rl = view.findViewById(R.id.scan_employee_rl);
        scan_employee_tv = view.findViewById(R.id.scan_employee_tv);
        scan_employee_iv = view.findViewById(R.id.scan_employee_iv);

        document_employee_rl = view.findViewById(R.id.document_employee_rl);
        document_employee_tv = view.findViewById(R.id.document_employee_tv);
        document_employee_iv = view.findViewById(R.id.document_employee_iv);

        employees_survey_count =  view.findViewById(R.id.employees_survey_count);
        employees_recycler_view = view.findViewById(R.id.employees_recycler_view);

        consumers_recycler_view = view.findViewById(R.id.consumers_recycler_view);
        consumers_survey_count =  view.findViewById(R.id.consumers_survey_count);
        consumers_survey_active =  view.findViewById(R.id.consumers_survey_active);

        document_consumer_rl = view.findViewById(R.id.document_consumer_rl);
        document_consumer_tv = view.findViewById(R.id.document_consumer_tv);
        document_consumer_iv = view.findViewById(R.id.document_consumer_iv);

        scan_consumer_rl = view.findViewById(R.id.scan_consumer_rl);
        scan_consumer_tv = view.findViewById(R.id.scan_consumer_tv);
        scan_consumer_iv = view.findViewById(R.id.scan_consumer_iv);

        export_daily_survey_rl = view.findViewById(R.id.export_daily_survey_rl);

        export_employee_daily_survey_tv = view.findViewById(R.id.export_employee_daily_survey_tv);
        export_employee_daily_survey_iv = view.findViewById(R.id.export_employee_daily_survey_iv);

        export_consumer_daily_survey_rl = view.findViewById(R.id.export_consumer_daily_survey_rl);
        export_consumer_daily_survey_tv = view.findViewById(R.id.export_consumer_daily_survey_tv);
        export_consumer_daily_survey_iv = view.findViewById(R.id.export_consumer_daily_survey_iv);

        // Order: company header, then tab clicks (which set currentMode), then both lists, then
        // the scan buttons. All listeners are attached again each time the view is recreated.
        setCompanyDetails();
        setModeClicks();
        setEmployeesData();
        setConsumersData();
        setScanner();

        return view;
    }

    /**
     * Runs after onCreateView has returned, so the loader is hidden only once both lists have been
     * filled.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // hide the loader once the view is created
        ((MainActivity)getActivity()).showLoader(false);
    }

    /**
     * Both tabs' scan controls share one listener, so one scan path serves employees and
     * consumers. currentMode decides the record type later, in the result popup.
     */
    private void setScanner(){

        View.OnClickListener scanClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkScanPermissions();
            }
        };

        scan_consumer_rl.setOnClickListener(scanClick);
        scan_consumer_tv.setOnClickListener(scanClick);
        scan_consumer_iv.setOnClickListener(scanClick);
        scan_employee_rl.setOnClickListener(scanClick);
        scan_employee_tv.setOnClickListener(scanClick);
        scan_employee_iv.setOnClickListener(scanClick);
    }

    /**
     * Without CAMERA permission this only asks for it and returns, so the tap starts no scan. A
     * later tap, once permission is granted, reaches loadScanner.
     */
    private void checkScanPermissions(){
        // check if the permissions are granted
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
            // permission not yet granted, lets request the user
            ActivityCompat.requestPermissions( getActivity(), new String[]{ Manifest.permission.CAMERA},  11);
            return;
        }
        loadScanner();
    }

    /**
     * initiateScan starts the scanner activity, and its result comes back through onActivityResult
     * below.
     */
    private void loadScanner(){
        // lets launch the qr scanner
        integrator.initiateScan();
    }

    /**
     * parseActivityResult turns the returned intent into contents and a format name. Only when
     * both are non-null is any event sent or popup shown; otherwise the method leaves the screen
     * as it is.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        // check if our activity got our qr scan result
        this.codeContent = scanningResult.getContents();
        this.codeFormat = scanningResult.getFormatName();

        // Cast to MainActivity, as everywhere in this fragment, to reach its event and survey
        // methods.
        MainActivity parentActivity = (MainActivity) getActivity();

        // check if the content was scanned and that they was a QR Code Blob
        if ( (this.codeContent != null) && (this.codeFormat != null) ) {
            // lets decode the results
            int decodingError = -1; // defaults to general decoding error
            // decodingError stays -1 unless three things hold: the format is QR, decryption
            // succeeds, and validateTokenContent accepts the text. Then it takes
            // tokenDataVerification's code.
            if( IntentIntegrator.QR_CODE.equals(this.codeFormat)){
                try { // test if the codeContent is an encrypted object
                    // Any exception in these steps is caught below. decodingError keeps the last
                    // value it was given, or -1 if none was given.
                    this.decryptContent = helper.decrypt(this.codeContent);
                    if( helper.validateTokenContent(this.decryptContent)){
                        // 0 from tokenDataVerification is the only value the popup treats as
                        // approved. The scanResult event then carries the decrypted text from its
                        // first "qrVer" onward.
                        decodingError = helper.tokenDataVerification(this.decryptContent);
                        // report the scanned content
                        parentActivity.sendEvent("scanResult", this.decryptContent.substring(this.decryptContent.indexOf("qrVer")));
                    }
                }catch (Exception e){
                    // The failure is only logged. The flow continues to report the current code
                    // and show the popup.
                    e.printStackTrace();
                }
            }
            // A failed scan sends scanResult with the numeric code instead. For example, code 2
            // sends "errCode=2", and the popup then shows qr_expired. Success and failure both
            // reach displayPopupQrResult with the same code.
            if(decodingError != 0){
                // send error code
                parentActivity.sendEvent("scanResult", "errCode="+decodingError);
            }
            // send the formated response
            displayPopupQrResult(decodingError);
        }
    }

    /**
     * Builds the approve or deny popup for one scan. For code 0 the layout's own approved state
     * stays. Any other code hides the approved block, shows the denied one and picks a message.
     * Its bottom button turns an accepted token into a survey.
     */
    @UiThread
    public void displayPopupQrResult(int decodingError) {

        //We need to get the instance of the LayoutInflater, use the context of this activity
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        //Inflate the view from a predefined XML layout
        View layout = inflater.inflate(R.layout.qr_result_popup, null);

        mPopupWindow = new PopupWindow(layout, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

        mPopupWindow.setElevation(5.0F);
        // A later scan replaces the field, the content and may change the tab, so this popup's
        // buttons keep their own.
        final PopupWindow popup = mPopupWindow;
        final String content = this.decryptContent;
        final int mode = this.currentMode;

        // Codes -1, 1, 2 and 3 each select a message string. Any other non-zero code still shows
        // the denied image but keeps the layout's default message text.
        if(decodingError != 0){
            layout.findViewById(R.id.img_approved_rl).setVisibility(View.GONE);
            layout.findViewById(R.id.img_denied_rl).setVisibility(View.VISIBLE);

            TextView qr_message = layout.findViewById(R.id.qr_message);
            switch (decodingError){
                case -1:
                    qr_message.setText(R.string.qr_invalid);
                    break;
                case 1:
                    qr_message.setText(R.string.qr_unmatched_protocol);
                    break;
                case 2:
                    qr_message.setText(R.string.qr_expired);
                    break;
                case 3:
                    qr_message.setText(R.string.qr_not_allowed);
                    break;
            }
        }

        // Set the close listener to the little x icon X
        ImageButton ib_close = layout.findViewById(R.id.ib_close);
        ib_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
            }
        });

        // Set the submit listener to the bottom button
        Button btn_close = layout.findViewById(R.id.btn_close);
        // The label follows the mode at the time the popup is built, as does the record type.
        if(this.currentMode == EMPLOYEES_MODE)
            btn_close.setText(R.string.employee_survey_submit);
        else
            btn_close.setText(R.string.consumer_survey_submit);

        // The bottom button both records and closes. For a non-zero code it only closes, so a
        // denied token never reaches parseTokenContent.
        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(decodingError != 0){ // the scanned token was not verified, nothing to record
                    popup.dismiss();
                    return;
                }
                // Parses the content captured when the popup was built. Both record types need
                // q.temp_history and q.proximity_covid as integer text, because Integer.parseInt
                // throws NumberFormatException on a missing or non-numeric entry.
                HashMap<String,String> decryptData = helper.parseTokenContent(content);
                // The survey type is the mode when the popup opened. Any mode other than
                // EMPLOYEES_MODE records a consumer survey.
                if(mode == EMPLOYEES_MODE){ // employee survey
                    EmployeeSurvey employeeSurvey = new EmployeeSurvey();
                    employeeSurvey.name = decryptData.get("name");
                    employeeSurvey.tvuid = decryptData.get("scanTvuid");
                    // The token's phone value is stored as the employee id, and scanTvuid fills
                    // tvuid.
                    employeeSurvey.employee_id = decryptData.get("phone");
                    employeeSurvey.temp_history = Integer.parseInt( decryptData.get("q.temp_history"));
                    employeeSurvey.symptoms = decryptData.get("q.symptoms");
                    employeeSurvey.proximity_covid = Integer.parseInt( decryptData.get("q.proximity_covid"));
                    // Check-in is the time of the button tap, in milliseconds since the epoch, not
                    // the time of the scan.
                    employeeSurvey.check_in = new Date().getTime();

                    ((MainActivity)getActivity()).updateEmployeeSurvey(employeeSurvey);
                    // refresh employee surveys
                    setEmployeesData();
                } else { // consumer survey
                    // check_out is not set here. The consumer list shows the record as active only
                    // while its check_out is -1.
                    ConsumerSurvey consumerSurvey = new ConsumerSurvey();
                    consumerSurvey.name = decryptData.get("name");
                    consumerSurvey.phone = decryptData.get("phone");
                    consumerSurvey.tvuid = decryptData.get("scanTvuid");
                    consumerSurvey.temp_history = Integer.parseInt( decryptData.get("q.temp_history"));
                    consumerSurvey.symptoms = decryptData.get("q.symptoms");
                    consumerSurvey.proximity_covid = Integer.parseInt( decryptData.get("q.proximity_covid"));
                    consumerSurvey.check_in = new Date().getTime();

                    ((MainActivity)getActivity()).updateConsumerSurvey(consumerSurvey);
                    // refresh consumer surveys
                    setConsumersData();
                }
                 // Closes the captured popup, not mPopupWindow, which a newer popup may have
                 // replaced.
                 popup.dismiss();
            }
        });

        // The show is posted to the main looper, so it runs after the current call returns. The
        // runnable reads the mPopupWindow field at that moment.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Finally, show the popup window at the center location of root relative layout
                mPopupWindow.showAtLocation(documentation_fragment_container, Gravity.CENTER, 0, 0);
            }
        });
    }

    /**
     * Starts in employee mode without calling changeMode, so the tab visuals stay as the layout
     * defines them until a tab is tapped. Every later switch goes through changeMode.
     */
    public void setModeClicks(){

        this.currentMode = EMPLOYEES_MODE;

        this.employees_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeMode( EMPLOYEES_MODE);
            }
        });

        this.consumers_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeMode(CONSUMERS_MODE);
            }
        });
    }

    /**
     * A null company, or a null or empty name, leaves company_name untouched. department is made
     * visible only when it has text, so an empty department keeps the layout's visibility. Each
     * label is the string resource, a space, then the value.
     */
    public void setCompanyDetails(){

        this.company = ((MainActivity)getActivity()).getCompanyDetails();

        if(this.company != null){

            if(this.company.name != null && !this.company.name.equals("")){
                this.company_name.setText(getResources().getString(R.string.company) + " " + company.name);
            }

            if(this.company.department != null && !this.company.department.equals("")){
                this.department.setVisibility(View.VISIBLE);
                this.department.setText(getResources().getString(R.string.department) + " " + company.department);
            }
        }
    }

    /**
     * Stores the mode first, then swaps the visible section and styles the active tab with a black
     * border and text and the other with gray. A value matching neither constant is stored but
     * changes nothing on screen.
     */
    public void changeMode(int mode){

        this.currentMode = mode;

        if(CONSUMERS_MODE == this.currentMode){
            this.employees_rl.setVisibility(View.GONE);
            this.consumers_rl.setVisibility(View.VISIBLE);

            this.employees_button.setBackground(getResources().getDrawable(R.drawable.bottom_border_gray));
            this.consumers_button.setBackground(getResources().getDrawable(R.drawable.bottom_border_black));
            this.employees_button.setTextColor(getResources().getColor(R.color.gray_light));
            this.consumers_button.setTextColor(getResources().getColor(R.color.black));

        }else if(EMPLOYEES_MODE == this.currentMode){
            this.employees_rl.setVisibility(View.VISIBLE);
            this.consumers_rl.setVisibility(View.GONE);

            this.employees_button.setBackground(getResources().getDrawable(R.drawable.bottom_border_black));
            this.consumers_button.setBackground(getResources().getDrawable(R.drawable.bottom_border_gray));
            this.employees_button.setTextColor(getResources().getColor(R.color.black));
            this.consumers_button.setTextColor(getResources().getColor(R.color.gray_light));
        }
    }

    // EMPLOYEES SECTION
    public void setEmployeesData(){

        // getEmployeeSurveys(true) supplies the list shown, and the label is its size; for
        // example, 4 surveys show "4 " followed by daily_survey. Each call builds a new layout
        // manager and adapter and re-attaches all click listeners, replacing the previous ones, so
        // this method is both setup and refresh.
        ArrayList<EmployeeSurvey> dailySurveys = ((MainActivity) getActivity()).getEmployeeSurveys(true);

        this.dailyEmployeesSurveysCount = dailySurveys.size();

        this.employees_survey_count.setText(this.dailyEmployeesSurveysCount + " " + getResources().getString(R.string.daily_survey));

        // setHasFixedSize tells RecyclerView that changes in the adapter's content do not resize
        // the view itself.
        this.employees_recycler_view.setHasFixedSize(true);
        // use a linear layout manager
        this.employeesLayoutManager = new LinearLayoutManager(getContext());
        employees_recycler_view.setLayoutManager(this.employeesLayoutManager);
        // create the specialized adapter
        this.employeesAdapter = new EmployeeSurveyRecyclerViewAdapter(dailySurveys, this);
        this.employees_recycler_view.setAdapter(this.employeesAdapter);
        // add click listeners
        View.OnClickListener addEmployeeSurveyClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayEmployeeSurveyPopup(null);
            }
        };

        // The add controls open the popup with null, which gives an empty form that saves a new
        // survey.
        this.document_employee_tv.setOnClickListener(addEmployeeSurveyClick);
        this.document_employee_iv.setOnClickListener(addEmployeeSurveyClick);
        this.document_employee_rl.setOnClickListener(addEmployeeSurveyClick);

        // The export clicks for both survey kinds are wired here, the consumer ones included.
        // setConsumersData does not touch them, so they are bound only through this method.
        final View.OnClickListener exportEmployeeDailyClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).exportSurveys(3);
            }
        };

        this.export_employee_daily_survey_tv.setOnClickListener(exportEmployeeDailyClick);
        this.export_employee_daily_survey_iv.setOnClickListener(exportEmployeeDailyClick);
        // The employee export click is also set on the shared export_daily_survey_rl container.
        this.export_daily_survey_rl.setOnClickListener(exportEmployeeDailyClick);

        // export daily consumers surveys listener
        final View.OnClickListener exportConsumerDailyClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).exportSurveys(4);
            }
        };

        export_consumer_daily_survey_rl.setOnClickListener(exportConsumerDailyClick);
        export_consumer_daily_survey_tv.setOnClickListener(exportConsumerDailyClick);
        export_consumer_daily_survey_iv.setOnClickListener(exportConsumerDailyClick);
    }

    /**
     * Adapter callback for a tapped row. It opens the form filled from that survey.
     */
    @Override
    public void editEmployeeSurvey(EmployeeSurvey employeeSurvey) {
        displayEmployeeSurveyPopup(employeeSurvey);
    }

    /**
     * Builds a focusable form popup. Given a survey, it pre-selects the stored answers and shows
     * delete. Given null, it creates an empty EmployeeSurvey so the listeners below always have a
     * non-null target. The answer choices live only in the answer views' text color, which submit
     * reads back.
     */
    @UiThread
    public void displayEmployeeSurveyPopup(EmployeeSurvey employeeSurvey) {

        //We need to get the instance of the LayoutInflater, use the context of this activity
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        //Inflate the view from a predefined XML layout
        View layout = inflater.inflate(R.layout.employee_survey_popup, null);

        // The true argument makes the popup focusable, so its EditTexts can take keyboard input.
        this.mPopupWindow = new PopupWindow(layout, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);

        mPopupWindow.setElevation(5.0F);

        final EditText employee_name = layout.findViewById(R.id.employee_name);
        final EditText employee_id = layout.findViewById(R.id.employee_id);

        final TextView temp_res_no = layout.findViewById(R.id.temp_res_no);
        final TextView temp_res_yes = layout.findViewById(R.id.temp_res_yes);

        final TextView isolation_res_no = layout.findViewById(R.id.isolation_res_no);
        final TextView isolation_res_yes = layout.findViewById(R.id.isolation_res_yes);

        final TextView symptoms_res_no = layout.findViewById(R.id.symptoms_res_no);
        final TextView symptoms_res_yes = layout.findViewById(R.id.symptoms_res_yes);

        final TextView deleteButton = layout.findViewById(R.id.delete);

        ImageButton ib_close = layout.findViewById(R.id.ib_close);
        final TextView cancelButton = layout.findViewById(R.id.cancel);
        final TextView submitButton = layout.findViewById(R.id.submit);

        // The delete button is made visible only for an existing survey.
        if(employeeSurvey != null){
            deleteButton.setVisibility(View.VISIBLE);

            //Loading the data on each field
            if(employeeSurvey.name != null && !employeeSurvey.name.equals("")){
                employee_name.setText(employeeSurvey.name);
            }

            if(employeeSurvey.employee_id != null && !employeeSurvey.employee_id.equals("")){
                employee_id.setText(employeeSurvey.employee_id);
            }

            // -1 means no stored answer and leaves both choices as laid out. 0 selects no, 1
            // selects yes, and any other value is ignored.
            if(employeeSurvey.temp_history != -1){
                if(employeeSurvey.temp_history == 0){
                    temp_res_no.setBackground(getResources().getDrawable(R.drawable.shape_square_pink));
                    temp_res_no.setTextColor(getResources().getColor(R.color.white));

                    temp_res_yes.setBackground(getResources().getDrawable(R.drawable.shape_square_gray));
                    temp_res_yes.setTextColor(getResources().getColor(R.color.black));

                }else if(employeeSurvey.temp_history == 1){
                    temp_res_yes.setBackground(getResources().getDrawable(R.drawable.shape_square_pink));
                    temp_res_yes.setTextColor(getResources().getColor(R.color.white));

                    temp_res_no.setBackground(getResources().getDrawable(R.drawable.shape_square_gray));
                    temp_res_no.setTextColor(getResources().getColor(R.color.black));
                }
            }

            // Symptoms are stored as the strings "yes" and "no". Any other text leaves both
            // choices as laid out.
            if(employeeSurvey.symptoms != null && !employeeSurvey.symptoms.equals("")){

                if(employeeSurvey.symptoms.equals("no")){
                    symptoms_res_no.setBackground(getResources().getDrawable(R.drawable.shape_square_pink));
                    symptoms_res_no.setTextColor(getResources().getColor(R.color.white));

                    symptoms_res_yes.setBackground(getResources().getDrawable(R.drawable.shape_square_gray));
                    symptoms_res_yes.setTextColor(getResources().getColor(R.color.black));

                }else if(employeeSurvey.symptoms.equals("yes")){
                    symptoms_res_yes.setBackground(getResources().getDrawable(R.drawable.shape_square_pink));
                    symptoms_res_yes.setTextColor(getResources().getColor(R.color.white));

                    symptoms_res_no.setBackground(getResources().getDrawable(R.drawable.shape_square_gray));
                    symptoms_res_no.setTextColor(getResources().getColor(R.color.black));
                }
            }

            // Same -1/0/1 scheme as temp_history, used for the isolation question.
            if(employeeSurvey.proximity_covid != -1){ // person with covid

                if(employeeSurvey.proximity_covid == 0){
                    isolation_res_no.setBackground(getResources().getDrawable(R.drawable.shape_square_pink));
                    isolation_res_no.setTextColor(getResources().getColor(R.color.white));

                    isolation_res_yes.setBackground(getResources().getDrawable(R.drawable.shape_square_gray));
                    isolation_res_yes.setTextColor(getResources().getColor(R.color.black));

                }else if(employeeSurvey.proximity_covid== 1){
                    isolation_res_yes.setBackground(getResources().getDrawable(R.drawable.shape_square_pink));
                    isolation_res_yes.setTextColor(getResources().getColor(R.color.white));

                    isolation_res_no.setBackground(getResources().getDrawable(R.drawable.shape_square_gray));
                    isolation_res_no.setTextColor(getResources().getColor(R.color.black));
                }
            }
        }else{
            // A new entry gets an empty survey object so the delete and submit listeners can read
            // its id.
            employeeSurvey = new EmployeeSurvey();
        }

        // Copied to a final local so the anonymous listeners can capture it.
        final EmployeeSurvey finalEmployeeSurvey = employeeSurvey;

        // Each answer pair acts like a radio group: tapping one paints it pink with white text and
        // resets the other to gray with black text. Submit later detects the choice only by the
        // white text color, so these colors must stay in step with the check there.
        temp_res_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                temp_res_no.setBackground(getResources().getDrawable(R.drawable.shape_square_pink));
                temp_res_no.setTextColor(getResources().getColor(R.color.white));

                temp_res_yes.setBackground(getResources().getDrawable(R.drawable.shape_square_gray));
                temp_res_yes.setTextColor(getResources().getColor(R.color.black));
            }
        });

        temp_res_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                temp_res_yes.setBackground(getResources().getDrawable(R.drawable.shape_square_pink));
                temp_res_yes.setTextColor(getResources().getColor(R.color.white));

                temp_res_no.setBackground(getResources().getDrawable(R.drawable.shape_square_gray));
                temp_res_no.setTextColor(getResources().getColor(R.color.black));
            }
        });

        symptoms_res_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                symptoms_res_no.setBackground(getResources().getDrawable(R.drawable.shape_square_pink));
                symptoms_res_no.setTextColor(getResources().getColor(R.color.white));

                symptoms_res_yes.setBackground(getResources().getDrawable(R.drawable.shape_square_gray));
                symptoms_res_yes.setTextColor(getResources().getColor(R.color.black));
            }
        });

        symptoms_res_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                symptoms_res_yes.setBackground(getResources().getDrawable(R.drawable.shape_square_pink));
                symptoms_res_yes.setTextColor(getResources().getColor(R.color.white));

                symptoms_res_no.setBackground(getResources().getDrawable(R.drawable.shape_square_gray));
                symptoms_res_no.setTextColor(getResources().getColor(R.color.black));
            }
        });

        isolation_res_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isolation_res_no.setBackground(getResources().getDrawable(R.drawable.shape_square_pink));
                isolation_res_no.setTextColor(getResources().getColor(R.color.white));

                isolation_res_yes.setBackground(getResources().getDrawable(R.drawable.shape_square_gray));
                isolation_res_yes.setTextColor(getResources().getColor(R.color.black));
            }
        });

        isolation_res_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isolation_res_yes.setBackground(getResources().getDrawable(R.drawable.shape_square_pink));
                isolation_res_yes.setTextColor(getResources().getColor(R.color.white));

                isolation_res_no.setBackground(getResources().getDrawable(R.drawable.shape_square_gray));
                isolation_res_no.setTextColor(getResources().getColor(R.color.black));
            }
        });

        // Set the close listener to the little x icon X
        ib_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopupWindow.dismiss();
            }
        });

        // Set the close listener to the cancel button
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopupWindow.dismiss();
            }
        });

        // Deletes by the survey's id, reloads the list, then closes.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).deleteEmployeeSurvey(finalEmployeeSurvey.id);
                // reload data
                setEmployeesData();
                mPopupWindow.dismiss();
            }
        });

        // Builds a brand-new survey from the form rather than changing the passed-in one.
        // errorCount adds one for an empty name or id, counted together, and one per unanswered
        // question. A form missing the name and the symptoms answer gives 2, and any non-zero
        // count shows missing_params and keeps the popup open.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                EmployeeSurvey employeeSurvey = new EmployeeSurvey();
                employeeSurvey.name = employee_name.getText().toString();
                employeeSurvey.employee_id = employee_id.getText().toString();

                int errorCount = 0;
                // Text with only spaces counts as filled, since only the empty string is rejected.
                if(employeeSurvey.name == null || employeeSurvey.name.equals("") || employeeSurvey.employee_id == null || employeeSurvey.employee_id.equals("")){
                    errorCount++;
                }

                // a selected answer is shown with white text
                if(temp_res_yes.getCurrentTextColor() ==  getResources().getColor(R.color.white)){
                    // Yes is tested before no. After the radio-style listeners, at most one of a
                    // pair has white text unless the layout starts both white.
                    employeeSurvey.temp_history = 1;
                }else if(temp_res_no.getCurrentTextColor() == getResources().getColor(R.color.white)){
                    employeeSurvey.temp_history = 0;
                }else{
                    errorCount++;
                }

                if(symptoms_res_yes.getCurrentTextColor() ==  getResources().getColor(R.color.white)){
                    employeeSurvey.symptoms = "yes";
                }else if(symptoms_res_no.getCurrentTextColor() == getResources().getColor(R.color.white)){
                    employeeSurvey.symptoms = "no";
                }else{
                    errorCount++;
                }

                if(isolation_res_yes.getCurrentTextColor() ==  getResources().getColor(R.color.white)){
                    employeeSurvey.proximity_covid = 1;
                }else if(isolation_res_no.getCurrentTextColor() == getResources().getColor(R.color.white)){
                    employeeSurvey.proximity_covid = 0;
                }else{
                    errorCount++;
                }

                if(errorCount != 0){
                    //Error on the form
                    Toast.makeText(getContext(), getResources().getString(R.string.missing_params), Toast.LENGTH_SHORT).show();
                }else {
                    // we are ready to save the results
                    employeeSurvey.check_in = new Date().getTime();
                    // Only the id is copied from an edited survey. Its check_in becomes now, and
                    // fields not on the form, such as tvuid, come from the new object. An id of -1
                    // marks a new survey, so no id is set then.
                    if(finalEmployeeSurvey.id != -1) // we are doing an edit
                        employeeSurvey.id = finalEmployeeSurvey.id;

                    ((MainActivity)getActivity()).updateEmployeeSurvey(employeeSurvey);
                    // reload data
                    setEmployeesData();
                    // The popup closes only after a successful save. On validation errors it stays
                    // open with the user's input.
                    mPopupWindow.dismiss();
                }
            }
        });

        // Posted like the QR popup, so the popup appears after this method returns.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Finally, show the popup window at the center location of root relative layout
                mPopupWindow.showAtLocation(documentation_fragment_container, Gravity.CENTER, 0, 0);
            }
        });
    }

    // CONSUMERS SECTION
    public void setConsumersData(){

        // Counts all of today's consumer surveys but lists only the active ones, those whose
        // check_out is -1. With 5 daily surveys of which 2 are checked out, the labels read 5 and
        // 3 and the list holds 3 rows.
        ArrayList<ConsumerSurvey> consumerSurveys = ((MainActivity) getActivity()).getConsumerSurveys(true);

        this.dailyConsumersSurveysCount = consumerSurveys.size();

        this.consumers_survey_count.setText(this.dailyConsumersSurveysCount + " " + getResources().getString(R.string.daily_survey));

        ArrayList<ConsumerSurvey> consumerActiveSurveys = new ArrayList<>();

        for(ConsumerSurvey consumerSurvey : consumerSurveys) {
            if(consumerSurvey.check_out == -1){
                consumerActiveSurveys.add(consumerSurvey);
            }
        }

        this.activeConsumersSurveysCount = consumerActiveSurveys.size();

        this.consumers_survey_active.setText(this.activeConsumersSurveysCount + " " + getResources().getString(R.string.active_daily_survey));

        // The layout manager and adapter are rebuilt on every call, as in the employee list, so
        // this method is also the consumer refresh.
        this.consumers_recycler_view.setHasFixedSize(true);
        // use a linear layout manager
        this.consumersLayoutManager = new LinearLayoutManager(getContext());
        this.consumers_recycler_view.setLayoutManager(this.consumersLayoutManager);
        // create the specialized adapter
        this.consumersAdapter = new ConsumerSurveyRecyclerViewAdapter(consumerActiveSurveys, this);
        this.consumers_recycler_view.setAdapter(this.consumersAdapter);
        // add click listeners
        View.OnClickListener addConsumerSurveyClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // null opens an empty form that saves a new consumer survey.
                displayConsumerSurveyPopup(null);
            }
        };
        this.document_consumer_tv.setOnClickListener(addConsumerSurveyClick);
        this.document_consumer_iv.setOnClickListener(addConsumerSurveyClick);
        this.document_consumer_rl.setOnClickListener(addConsumerSurveyClick);

    }

    // listeners
    @Override
    public void editConsumerSurvey(ConsumerSurvey consumerSurvey) {
        // Adapter callback for a tapped row. It opens the form filled from that survey.
        displayConsumerSurveyPopup(consumerSurvey);
    }

    @Override
    public void documentConsumerCheckout(ConsumerSurvey consumerSurvey) {
        // Check-out applies only to saved surveys, whose id is not -1. It stamps the current time,
        // saves through MainActivity and reloads. The survey then drops out of the active list but
        // still counts in the daily total.
        if(consumerSurvey.id != -1){
            consumerSurvey.check_out = new Date().getTime();
            ((MainActivity)getActivity()).updateConsumerSurvey(consumerSurvey);
            // reload data
            setConsumersData();
        }
    }

    /**
     * Same form flow as the employee popup, with phone in place of the employee id and the
     * consumer survey calls on MainActivity.
     */
    @UiThread
    public void displayConsumerSurveyPopup(ConsumerSurvey consumerSurvey) {

        //We need to get the instance of the LayoutInflater, use the context of this activity
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        //Inflate the view from a predefined XML layout
        View layout = inflater.inflate(R.layout.consumer_survey_popup, null);

        this.mPopupWindow = new PopupWindow(layout, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);

        mPopupWindow.setElevation(5.0F);

        final EditText consumer_name = layout.findViewById(R.id.name);
        final EditText consumer_phone = layout.findViewById(R.id.phone);

        final TextView temp_res_no = layout.findViewById(R.id.temp_res_no);
        final TextView temp_res_yes = layout.findViewById(R.id.temp_res_yes);

        final TextView isolation_res_no = layout.findViewById(R.id.isolation_res_no);
        final TextView isolation_res_yes = layout.findViewById(R.id.isolation_res_yes);

        final TextView symptoms_res_no = layout.findViewById(R.id.symptoms_res_no);
        final TextView symptoms_res_yes = layout.findViewById(R.id.symptoms_res_yes);

        final TextView deleteButton = layout.findViewById(R.id.delete);

        ImageButton ib_close = layout.findViewById(R.id.ib_close);
        final TextView cancelButton = layout.findViewById(R.id.cancel);
        final TextView submitButton = layout.findViewById(R.id.submit);

        // An existing survey shows delete and has its stored answers pre-selected, with the same
        // -1/0/1 and "yes"/"no" rules as the employee form.
        if(consumerSurvey != null){

            deleteButton.setVisibility(View.VISIBLE);

            //Loading the data on each field
            if(consumerSurvey.name != null && !consumerSurvey.name.equals("")){
                consumer_name.setText(consumerSurvey.name);
            }
            if(consumerSurvey.phone != null && !consumerSurvey.phone.equals("")){
                consumer_phone.setText(consumerSurvey.phone);
            }

            if(consumerSurvey.temp_history != -1){
                if(consumerSurvey.temp_history == 0){
                    temp_res_no.setBackground(getResources().getDrawable(R.drawable.shape_square_pink));
                    temp_res_no.setTextColor(getResources().getColor(R.color.white));

                    temp_res_yes.setBackground(getResources().getDrawable(R.drawable.shape_square_gray));
                    temp_res_yes.setTextColor(getResources().getColor(R.color.black));

                }else if(consumerSurvey.temp_history == 1){
                    temp_res_yes.setBackground(getResources().getDrawable(R.drawable.shape_square_pink));
                    temp_res_yes.setTextColor(getResources().getColor(R.color.white));

                    temp_res_no.setBackground(getResources().getDrawable(R.drawable.shape_square_gray));
                    temp_res_no.setTextColor(getResources().getColor(R.color.black));
                }
            }

            if(consumerSurvey.symptoms != null && !consumerSurvey.symptoms.equals("")){

                if(consumerSurvey.symptoms.equals("no")){
                    symptoms_res_no.setBackground(getResources().getDrawable(R.drawable.shape_square_pink));
                    symptoms_res_no.setTextColor(getResources().getColor(R.color.white));

                    symptoms_res_yes.setBackground(getResources().getDrawable(R.drawable.shape_square_gray));
                    symptoms_res_yes.setTextColor(getResources().getColor(R.color.black));

                }else if(consumerSurvey.symptoms.equals("yes")){
                    symptoms_res_yes.setBackground(getResources().getDrawable(R.drawable.shape_square_pink));
                    symptoms_res_yes.setTextColor(getResources().getColor(R.color.white));

                    symptoms_res_no.setBackground(getResources().getDrawable(R.drawable.shape_square_gray));
                    symptoms_res_no.setTextColor(getResources().getColor(R.color.black));
                }
            }

            if(consumerSurvey.proximity_covid != -1){ // person with covid

                if(consumerSurvey.proximity_covid == 0){
                    isolation_res_no.setBackground(getResources().getDrawable(R.drawable.shape_square_pink));
                    isolation_res_no.setTextColor(getResources().getColor(R.color.white));

                    isolation_res_yes.setBackground(getResources().getDrawable(R.drawable.shape_square_gray));
                    isolation_res_yes.setTextColor(getResources().getColor(R.color.black));

                }else if(consumerSurvey.proximity_covid== 1){
                    isolation_res_yes.setBackground(getResources().getDrawable(R.drawable.shape_square_pink));
                    isolation_res_yes.setTextColor(getResources().getColor(R.color.white));

                    isolation_res_no.setBackground(getResources().getDrawable(R.drawable.shape_square_gray));
                    isolation_res_no.setTextColor(getResources().getColor(R.color.black));
                }
            }
        }else{
            consumerSurvey = new ConsumerSurvey();
        }

        final ConsumerSurvey finalConsumerSurvey = consumerSurvey;

        // Radio-style answer pairs. The white text color is the only record of the choice that
        // submit reads.
        temp_res_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                temp_res_no.setBackground(getResources().getDrawable(R.drawable.shape_square_pink));
                temp_res_no.setTextColor(getResources().getColor(R.color.white));

                temp_res_yes.setBackground(getResources().getDrawable(R.drawable.shape_square_gray));
                temp_res_yes.setTextColor(getResources().getColor(R.color.black));
            }
        });

        temp_res_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                temp_res_yes.setBackground(getResources().getDrawable(R.drawable.shape_square_pink));
                temp_res_yes.setTextColor(getResources().getColor(R.color.white));

                temp_res_no.setBackground(getResources().getDrawable(R.drawable.shape_square_gray));
                temp_res_no.setTextColor(getResources().getColor(R.color.black));
            }
        });

        symptoms_res_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                symptoms_res_no.setBackground(getResources().getDrawable(R.drawable.shape_square_pink));
                symptoms_res_no.setTextColor(getResources().getColor(R.color.white));

                symptoms_res_yes.setBackground(getResources().getDrawable(R.drawable.shape_square_gray));
                symptoms_res_yes.setTextColor(getResources().getColor(R.color.black));
            }
        });

        symptoms_res_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                symptoms_res_yes.setBackground(getResources().getDrawable(R.drawable.shape_square_pink));
                symptoms_res_yes.setTextColor(getResources().getColor(R.color.white));

                symptoms_res_no.setBackground(getResources().getDrawable(R.drawable.shape_square_gray));
                symptoms_res_no.setTextColor(getResources().getColor(R.color.black));
            }
        });

        isolation_res_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isolation_res_no.setBackground(getResources().getDrawable(R.drawable.shape_square_pink));
                isolation_res_no.setTextColor(getResources().getColor(R.color.white));

                isolation_res_yes.setBackground(getResources().getDrawable(R.drawable.shape_square_gray));
                isolation_res_yes.setTextColor(getResources().getColor(R.color.black));
            }
        });

        isolation_res_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isolation_res_yes.setBackground(getResources().getDrawable(R.drawable.shape_square_pink));
                isolation_res_yes.setTextColor(getResources().getColor(R.color.white));

                isolation_res_no.setBackground(getResources().getDrawable(R.drawable.shape_square_gray));
                isolation_res_no.setTextColor(getResources().getColor(R.color.black));
            }
        });

        // Set the close listener to the little x icon X
        ib_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopupWindow.dismiss();
            }
        });

        // Set the close listener to the cancel button
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopupWindow.dismiss();
            }
        });

        // Deletes by id, then reloads the consumer counters and list before closing.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).deleteConsumerSurvey(finalConsumerSurvey.id);
                // reload data
                setConsumersData();
                mPopupWindow.dismiss();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A new object is filled from the form. An edit therefore keeps only the id, gets
                // a new check_in, and does not copy check_out from the edited survey.
                ConsumerSurvey consumerSurvey = new ConsumerSurvey();
                consumerSurvey.name = consumer_name.getText().toString();
                consumerSurvey.phone = consumer_phone.getText().toString();

                int errorCount = 0;
                // errorCount works as in the employee form: one for a missing name or phone, plus
                // one per unanswered question.
                if(consumerSurvey.name == null || consumerSurvey.name.equals("") || consumerSurvey.phone == null || consumerSurvey.phone.equals("")){
                    errorCount++;
                }
                // a selected answer is shown with white text
                if(temp_res_yes.getCurrentTextColor() ==  getResources().getColor(R.color.white)){
                    consumerSurvey.temp_history = 1;
                }else if(temp_res_no.getCurrentTextColor() == getResources().getColor(R.color.white)){
                    consumerSurvey.temp_history = 0;
                }else{
                    errorCount++;
                }

                if(symptoms_res_yes.getCurrentTextColor() ==  getResources().getColor(R.color.white)){
                    consumerSurvey.symptoms = "yes";
                }else if(symptoms_res_no.getCurrentTextColor() == getResources().getColor(R.color.white)){
                    consumerSurvey.symptoms = "no";
                }else{
                    errorCount++;
                }

                if(isolation_res_yes.getCurrentTextColor() ==  getResources().getColor(R.color.white)){
                    consumerSurvey.proximity_covid = 1;
                }else if(isolation_res_no.getCurrentTextColor() == getResources().getColor(R.color.white)){
                    consumerSurvey.proximity_covid = 0;
                }else{
                    errorCount++;
                }

                if(errorCount != 0){
                    //Error on the form
                    Toast.makeText(getContext(), getResources().getString(R.string.missing_params), Toast.LENGTH_SHORT).show();
                }else {
                    // we are ready to save the results
                    consumerSurvey.check_in = new Date().getTime();
                    // An id of -1 means a new survey. Otherwise the old id is copied, so
                    // updateConsumerSurvey receives the same id.
                    if(finalConsumerSurvey.id != -1) // we are doing an edit
                        consumerSurvey.id = finalConsumerSurvey.id;

                    ((MainActivity)getActivity()).updateConsumerSurvey(consumerSurvey);
                    // reload data
                    setConsumersData();
                    // The popup stays open on validation errors so the input is not lost.
                    mPopupWindow.dismiss();
                }
            }
        });

        // Posted to the main looper so the popup is shown after this method returns.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Finally, show the popup window at the center location of root relative layout
                mPopupWindow.showAtLocation(documentation_fragment_container, Gravity.CENTER, 0, 0);
            }
        });
    }
}
