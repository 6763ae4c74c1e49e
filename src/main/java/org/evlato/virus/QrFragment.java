/*
 * Shows a QR code built from the user's name, phone and a self-survey, and scans other QR codes to
 * verify them. onCreate loads the saved name and phone from SharedPreferences and fetches the
 * survey and an id from MainActivity. onCreateView wires the edit fields so every keystroke saves
 * the value and redraws the code through initView. initView asks ConfigHelper to build and then
 * encrypt the content, which TextToImageEncode renders as a bitmap. Scanning runs
 * checkScanPermissions, loadScanner, the zxing scanner and then onActivityResult, which decrypts
 * and validates the scan and hands an error code to displayPopupQrResult.
 */
package org.evlato.virus;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.UiThread;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import org.evlato.virus.models.SelfSurvey;
import org.evlato.virus.utils.ConfigHelper;

public class QrFragment extends Fragment {

    private static final int REQUEST_CAMERA = 1;
    private Bitmap bitmap;
    private ImageView qr_iv;
    private RelativeLayout qr_fragment_container;

    /**
     * The last scan's raw text, format name and decrypted text, overwritten on each
     * onActivityResult.
     */
    private String codeContent;
    private String codeFormat;
    private String decryptContent;

    /**
     * The most recently built result popup; displayPopupQrResult replaces it on every scan.
     */
    private PopupWindow mPopupWindow;

    private IntentIntegrator integrator;
    private ImageView scanner_iv;
    private TextView scanner_tv;
    private RelativeLayout scanner_rl;
    private RelativeLayout missing_survey_details_rl;
    private TextView missing_survey_details_tv;
    private ImageView missing_survey_details_iv;

    /**
     * Holds the saved name and phone under the keys user_full_name and user_phone.
     */
    private SharedPreferences pref;

    /**
     * Also the stride that TextToImageEncode passes to setPixels, since the encoder makes each
     * pixel row this long.
     */
    private static final int QRcodeWidth = 500;
    private static final int QRcodeHeight = 500;
    private EditText user_name_edit;
    private EditText user_phone_edit;
    private RelativeLayout user_details;
    private TextView missing_details;

    private String user_full_name;
    private String user_phone;
    private SelfSurvey selfSurvey;
    private ConfigHelper helper;
    /**
     * Id obtained from MainActivity and fed into the QR content; it stays null until onCreate
     * reads it.
     */
    private String tvuid = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The helper must exist before onCreateView calls initView, which the fragment lifecycle
        // guarantees by running onCreate first.
        helper = new ConfigHelper();
        // forSupportFragment sends the scan result back to this fragment's onActivityResult rather
        // than only to the activity.
        integrator = IntentIntegrator.forSupportFragment(this);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
        integrator.setPrompt("Scan the QR now!");
        integrator.setCameraId(0);  // Use a specific camera of the device

        // Read here, before onCreateView, so the edit fields can be pre-filled and the first
        // initView sees any saved values.
        pref = getActivity().getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        user_full_name = pref.getString("user_full_name", null);
        user_phone = pref.getString("user_phone", null);

        MainActivity activity = (MainActivity) getActivity();
        // A null survey keeps initView showing the missing-details message instead of a code.
        selfSurvey = activity.getSelfSurvey(true);
        tvuid = activity.getTvuId();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = getLayoutInflater().inflate(R.layout.qr_fragment, null);

        qr_fragment_container = v.findViewById(R.id.qr_fragment_container);

        user_details = v.findViewById(R.id.user_details);
        user_name_edit = v.findViewById(R.id.user_name);
        user_phone_edit = v.findViewById(R.id.user_phone);

        qr_iv = v.findViewById(R.id.qr_iv);
        missing_details = v.findViewById(R.id.missing_details);
        missing_survey_details_rl = v.findViewById(R.id.missing_survey_details_rl);
        missing_survey_details_tv = v.findViewById(R.id.missing_survey_details_tv);
        missing_survey_details_iv = v.findViewById(R.id.missing_survey_details_iv);

        // One listener is shared by the box, its text and its icon, so a tap anywhere on the
        // missing-survey area opens the self report.
        final View.OnClickListener goToSelfReport = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).goToSelfReport();
            }
        };
        missing_survey_details_rl.setOnClickListener(goToSelfReport);
        missing_survey_details_tv.setOnClickListener(goToSelfReport);
        missing_survey_details_iv.setOnClickListener(goToSelfReport);

        scanner_rl = v.findViewById(R.id.scanner_rl);
        scanner_tv = v.findViewById(R.id.scanner_tv);
        scanner_iv = v.findViewById(R.id.scanner_iv);

        // The scanner box, text and icon share one listener, so a tap anywhere on them starts the
        // permission check.
        final View.OnClickListener scanQr = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkScanPermissions();
            }
        };
        scanner_rl.setOnClickListener(scanQr);
        scanner_tv.setOnClickListener(scanQr);
        scanner_iv.setOnClickListener(scanQr);

        // Pre-filling happens before the watchers below are attached, so it triggers no save and
        // no extra redraw.
        if (user_full_name != null) {
            user_name_edit.setText(user_full_name);
        }

        if (user_phone != null) {
            user_phone_edit.setText(user_phone);
        }

        // User Data Listeners
        user_name_edit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Saves on every keystroke and regenerates the code. A cleared field stores an empty
            // string, not null, so initView still builds a code from it.
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                SharedPreferences.Editor editor = pref.edit();
                editor.putString("user_full_name", s.toString());
                user_full_name = s.toString();
                // apply writes in the background, so the field is updated directly to let initView
                // use the new value at once.
                editor.apply();
                initView();
            }
        });

        user_phone_edit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

                SharedPreferences.Editor editor = pref.edit();
                editor.putString("user_phone", s.toString());
                user_phone = s.toString();
                editor.apply();

                initView();
            }
        });

        // Draws either the code or the missing-details message once the views exist, before any
        // typing.
        initView();

        return v;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState){
        super.onViewCreated(v, savedInstanceState);
        ((MainActivity) getActivity()).showLoader(false);
    }

    @UiThread
    public void initView() {
        // All three must be present. For example, a saved name and phone with no survey still
        // shows missing_details.
        if (selfSurvey != null && user_full_name != null && user_phone != null) {
            qr_iv.setVisibility(View.VISIBLE);
            missing_details.setVisibility(View.GONE);

            try {
                // need to encrypt the data
                String qrContent = helper.generateQrCode(tvuid, user_full_name, user_phone, selfSurvey);

                // The encrypted string, not the plain content, is rendered. A WriterException is
                // only printed and leaves qr_iv unchanged.
                bitmap = TextToImageEncode(helper.encrypt(qrContent));
                qr_iv.setImageBitmap(bitmap);
            } catch (WriterException e) {
                e.printStackTrace();
            }
        } else {
            missing_details.setVisibility(View.VISIBLE);
            qr_iv.setVisibility(View.GONE);
        }
    }

    public static QrFragment newInstance() {
        QrFragment myFragment = new QrFragment();
        return myFragment;
    }

    /**
     * Encodes text as a QR BitMatrix of the requested size and copies it cell by cell into an ARGB
     * pixel array, black for set cells and white otherwise. An IllegalArgumentException from the
     * encoder returns null, which setImageBitmap shows as no image.
     */
    private Bitmap TextToImageEncode(String text) throws WriterException {
        BitMatrix bitMatrix;
        try {
            bitMatrix = new MultiFormatWriter().encode(
                    text,
                    BarcodeFormat.QR_CODE,
                    QRcodeWidth, QRcodeHeight, null
            );

        } catch (IllegalArgumentException e) {
            return null;
        }
        int bitMatrixWidth = bitMatrix.getWidth();
        int bitMatrixHeight = bitMatrix.getHeight();
        int[] pixels = new int[bitMatrixWidth * bitMatrixHeight];

        for (int y = 0; y < bitMatrixHeight; y++) {
            // Row-major index: pixel (x, y) sits at y * width + x, so (3, 2) in a 500-wide matrix
            // is index 1003.
            int offset = y * bitMatrixWidth;
            for (int x = 0; x < bitMatrixWidth; x++) {
                pixels[offset + x] = bitMatrix.get(x, y) ?
                        getResources().getColor(R.color.black):getResources().getColor(R.color.white);
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(bitMatrixWidth, bitMatrixHeight, Bitmap.Config.ARGB_4444);
        bitmap.setPixels(pixels, 0, QRcodeWidth, 0, 0, bitMatrixWidth, bitMatrixHeight);
        return bitmap;
    }

    /**
     * This method starts the scanner only when CAMERA is already granted; otherwise it asks for
     * the permission with request code 11 and returns.
     */
    public void checkScanPermissions() {
        if (ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {

            // Permission is not granted
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.CAMERA},
                    11);
        } else {
            loadScanner();
        }
    }

    public void loadScanner() {
        ((MainActivity) getActivity()).sendEvent("scanning", null);
        integrator.initiateScan();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

        // Both values are null when no code was read, and then no popup is shown at all.
        codeContent = scanningResult.getContents();
        codeFormat = scanningResult.getFormatName();

        MainActivity activity = ((MainActivity) getActivity());
        if (codeContent != null && codeFormat != null) {
            // Stays -1 unless validateTokenContent accepts the decrypted text and
            // tokenDataVerification returns, so a decryption failure or a non-QR format ends in
            // the invalid message.
            int errCode = -1;
            if (IntentIntegrator.QR_CODE.equals(codeFormat)) {
                try {
                    decryptContent = helper.decrypt(codeContent);
                    Log.e("helper.decrypt", "decrypted " + decryptContent.length() + " chars");
                    if (helper.validateTokenContent(decryptContent)) {
                        errCode = helper.tokenDataVerification(decryptContent);
                        // Sends only the part of the decrypted text that starts at its qrVer
                        // marker.
                        activity.sendEvent("scanResult", decryptContent.substring(decryptContent.indexOf("qrVer")));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Any non-zero result, including the -1 default, is reported with its code, for
            // example errCode=2.
            if (errCode != 0) {
                activity.sendEvent("scanResult", "errCode=" + errCode);
            }

            this.displayPopupQrResult(errCode);
        }
    }

    @UiThread
    public void displayPopupQrResult(int errCode) {
        LayoutInflater inflater = (LayoutInflater)
                getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View customView = inflater.inflate(R.layout.qr_result_popup,null);
        /*
         * Public PopupWindow (View contentView, int width, int height)
         * Create a new non focusable popup window which can display the contentView.
         * The dimension of the window must be passed to this constructor.
         * The popup does not provide any background. This should be handled by the content view.
         */
        mPopupWindow = new PopupWindow(
                customView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        /*
         * public void setElevation (float elevation)
         * Set the default elevation for the popup window.
         * It can be overridden by Transitions.
         * Parameters
         * elevation : Elevation for the popup in pixels.
         */
        mPopupWindow.setElevation(5.0f);

        if (errCode != 0) {
            customView.findViewById(R.id.img_approved_rl).setVisibility(View.GONE);
            customView.findViewById(R.id.img_denied_rl).setVisibility(View.VISIBLE);

            final TextView qr_message = customView.findViewById(R.id.qr_message);
            switch (errCode) {
                case 1:
                    qr_message.setText(R.string.qr_unmatched_protocol);
                    break;
                case 2:
                    qr_message.setText(R.string.qr_expired);
                    break;
                case 3:
                    qr_message.setText(R.string.qr_not_allowed);
                    break;
                case -1:
                    qr_message.setText(R.string.qr_invalid);
                    break;
            }
        }

        // Both close buttons dismiss the popup built here, even after a later scan replaced the
        // field.
        final PopupWindow popup = mPopupWindow;
        ImageButton closeButton = customView.findViewById(R.id.ib_close);
        // Set a click listener for the popup window close button
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismiss the popup window
                popup.dismiss();
            }
        });

        Button close_btn = customView.findViewById(R.id.btn_close);
        // Set a click listener for the popup window close button
        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismiss the popup window
                popup.dismiss();
            }
        });

        // Showing is posted to the main looper, so it runs after the current callback returns and
        // centres the popup over qr_fragment_container.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mPopupWindow.showAtLocation(qr_fragment_container, Gravity.CENTER, 0, 0);
            }
        });
    }
}
