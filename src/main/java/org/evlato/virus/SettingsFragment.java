/*
 * Builds the settings screen and routes its actions to the host activity. onCreateView inflates
 * the layout and gives each text-and-icon pair one shared listener that forwards to a MainActivity
 * method. It also keeps a language spinner in step with the locale resource. Every handler casts
 * getActivity() to MainActivity, so the fragment depends on that host. The business-mode flag is
 * read once when the view is created and sets both the settings label and the popup's buttons.
 * displayChangeAppMode builds a company form, fills it from the activity's stored company, and on
 * submit stores a new Company and switches mode through the activity.
 */
package org.evlato.virus;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.UiThread;
import androidx.fragment.app.Fragment;

import org.evlato.virus.data.TrackvirusDbHelper;
import org.evlato.virus.models.Company;

public class SettingsFragment extends Fragment {

    private TrackvirusDbHelper dbHelper;
    /**
     * Holds the popup most recently built by displayChangeAppMode; the popup's listeners read this
     * field when clicked, so they act on whichever window was stored last.
     */
    private PopupWindow mPopupWindow;
    /**
     * Assigned only when the popup's submit passes its checks; it is the object passed to
     * updateCompanyDetails.
     */
    private Company company;
    RelativeLayout settings_fragment_container;
    /**
     * Copied from MainActivity.getAppBusinessMode in onCreateView and not refreshed later, so the
     * label and the popup's buttons follow the mode as it was when the view was built.
     */
    boolean businessMode;
    Spinner language_spinner;
    /**
     * Spinner position of the active locale; the selection listener compares against it to tell a
     * real change from a repeat of the current position.
     */
    int currentLangIndex;
    String appLocale;
    ImageView change_lang_arrow, business_mode_iv, share_iv, export_iv, report_bug_iv, how_it_works_iv, tou_iv, united, linkedin_iv, facebook_iv, twitter_iv;
    TextView business_mode_tv, share_tv, export_tv, report_bug_tv, how_it_works_tv, tou_tv;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null parent the view is not attached here; the fragment system adds the returned
        // view to container.
        View view = getLayoutInflater().inflate(R.layout.settings_fragment, null);
        // Throws ClassCastException if the host is not MainActivity; every other handler below
        // casts the same way.
        businessMode =  ( (MainActivity) getActivity()).getAppBusinessMode();
        settings_fragment_container = view.findViewById(R.id.settings_fragment_container);

        how_it_works_tv = view.findViewById(R.id.how_it_works_tv);
        how_it_works_iv = view.findViewById(R.id.how_it_works_iv);
        // The text and the icon share this listener, so tapping either calls loadingIntro with 2,
        // while the terms entry below passes 3.
        View.OnClickListener how_it_works_listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).loadingIntro(2);
            }
        };
        how_it_works_tv.setOnClickListener(how_it_works_listener);
        how_it_works_iv.setOnClickListener(how_it_works_listener);

        report_bug_tv = view.findViewById(R.id.report_bug_tv);
        report_bug_iv = view.findViewById(R.id.report_bug_iv);
        View.OnClickListener report_bug_listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).report();
            }
        };
        report_bug_iv.setOnClickListener(report_bug_listener);
        report_bug_tv.setOnClickListener(report_bug_listener);

        tou_tv = view.findViewById(R.id.tou_tv);
        tou_iv = view.findViewById(R.id.tou_iv);
        View.OnClickListener tou_listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).loadingIntro(3);
            }
        };
        tou_iv.setOnClickListener(tou_listener);
        tou_tv.setOnClickListener(tou_listener);


        export_tv = view.findViewById(R.id.export_tv);
        export_iv = view.findViewById(R.id.export_iv);
        View.OnClickListener export_listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ( (MainActivity) getActivity()).export();
            }
        };
        export_iv.setOnClickListener(export_listener);
        export_tv.setOnClickListener(export_listener);

        share_tv = view.findViewById(R.id.share_tv);
        share_iv = view.findViewById(R.id.share_iv);
        View.OnClickListener share_listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ( (MainActivity) getActivity()).sharing();
            }
        };
        share_iv.setOnClickListener(share_listener);
        share_tv.setOnClickListener(share_listener);

        business_mode_tv = view.findViewById(R.id.business_mode_tv);
        business_mode_iv = view.findViewById(R.id.business_mode_iv);
        View.OnClickListener business_mode_listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                displayChangeAppMode();
            }
        };
        business_mode_iv.setOnClickListener(business_mode_listener);
        business_mode_tv.setOnClickListener(business_mode_listener);
        // Business mode shows the same profile_update string that the popup's submit button shows
        // in that mode; private mode invites the change to a business profile.
        if (businessMode) {
            business_mode_tv.setText( getResources().getString(R.string.profile_update ));
        } else {
            business_mode_tv.setText( getResources().getString(R.string.business_profile_change ));
        }

        united = view.findViewById(R.id.united);
        // Each logo opens its own fixed address through MainActivity.openLink, so the fragment
        // itself starts no intent.
        united.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ( (MainActivity) getActivity()).openLink("https://org.example/app/");
            }
        });

        linkedin_iv = view.findViewById(R.id.linkedin_iv);
        linkedin_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).openLink("https://www.linkedin.com/company/exampleapp/");
            }
        });
        facebook_iv = view.findViewById(R.id.facebook_iv);
        facebook_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).openLink("https://www.facebook.com/ExampleApp/");
            }
        });
        twitter_iv = view.findViewById(R.id.twitter_iv);
        twitter_iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).openLink("https://twitter.com/ExampleApp");
            }
        });


        language_spinner = view.findViewById(R.id.language_spinner);
        language_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                // setSelection below can report the current position through this listener;
                // without the equality check, changeAppLocale would run with the locale already in
                // use.
                if (position != currentLangIndex) {
                    currentLangIndex = position;
                    // Index order must match the spinner entries and the locale switch below: 0 is
                    // "en", 1 is "he", 2 is "ar". Any other index leaves appLocale as it was, so
                    // changeAppLocale gets the previous locale string.
                    switch (currentLangIndex) {
                        case 0:
                            appLocale = "en";
                            break;
                        case 1:
                            appLocale = "he";
                            break;
                        case 2:
                            appLocale = "ar";
                            break;
                    }
                    ((MainActivity) getActivity()).changeAppLocale(appLocale);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Gets the active locale code from a string resource that each localized resource set can
        // define differently. It maps codes to positions in the same order as the listener. For
        // "he", currentLangIndex becomes 1 and the spinner selects the second entry. Any other
        // code leaves the field at its default 0, so the first entry is shown.
        appLocale = getResources().getString(R.string.app_locale);
        switch(appLocale) {
            case "en":
                currentLangIndex = 0;
                break;
            case "he":
                currentLangIndex = 1;
                break;
            case "ar":
                currentLangIndex = 2;
                break;
        }
        language_spinner.setSelection(currentLangIndex);
        change_lang_arrow = view.findViewById(R.id.change_lang_arrow);
        change_lang_arrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the spinner's dropdown so the arrow acts like a tap on the spinner itself.
                language_spinner.performClick();
            }
        });

        try {
            // The version label is set from a literal; an exception here is printed and the screen
            // is still returned.
            TextView app_version_text = view.findViewById(R.id.app_version_text);
            String versionName = "1.31";
            app_version_text.setText(versionName);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Hides the activity's loader once the view hierarchy exists.
        super.onViewCreated(view, savedInstanceState);
        ((MainActivity)getActivity()).showLoader(false);
    }

    /**
     * Attaches no arguments bundle; everything the fragment needs comes from MainActivity at view
     * creation.
     */
    public static SettingsFragment newInstance() {
        SettingsFragment fragment = new SettingsFragment();
        return fragment;
    }

    @UiThread
    public void displayChangeAppMode(){


        // May be null, for example when no company was stored; the fill-in below then leaves every
        // field as inflated.
        Company companyDetails = ( (MainActivity)getActivity()).getCompanyDetails();

        LayoutInflater layoutInflater = (LayoutInflater)getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Uses the activity's inflater and a null parent because a popup's content has no parent
        // view to attach to.
        View popupView = layoutInflater.inflate(R.layout.change_app_mode_popup, null);

        // The last argument makes the window focusable, which lets its EditTexts take keyboard
        // input.
        mPopupWindow = new PopupWindow(
                popupView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                true
        );

        mPopupWindow.setElevation(5.0f);

        final EditText company_name= popupView.findViewById(R.id.company_name);
        final EditText company_id= popupView.findViewById(R.id.company_id);
        final EditText company_department= popupView.findViewById(R.id.company_department);
        final EditText company_employee = popupView.findViewById(R.id.company_employee);

        // Only non-null, non-empty values are copied, so a partly filled company fills only the
        // matching fields.
        if (companyDetails != null) {
            if (companyDetails.name != null && !companyDetails.name.equals("")) {
                company_name .setText(companyDetails.name, TextView.BufferType.EDITABLE);
            }
            if (companyDetails.company_id != null && !companyDetails.company_id.equals("")) {
                company_id.setText(companyDetails.company_id, TextView.BufferType.EDITABLE);
            }
            if (companyDetails.department != null && !companyDetails.department.equals("")) {
                company_department.setText(companyDetails.department, TextView.BufferType.EDITABLE);
            }
            if (companyDetails.employee != null && !companyDetails.employee.equals("")) {
                company_employee.setText(companyDetails.employee, TextView.BufferType.EDITABLE);
            }
        }

        ImageButton imgbtnclose = popupView.findViewById(R.id.ib_close);
        TextView tv_cancel = popupView.findViewById(R.id.cancel);
        // The close icon and the cancel text only dismiss; nothing typed is kept or saved.
        View.OnClickListener b_listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopupWindow.dismiss();
            }
        };
        imgbtnclose.setOnClickListener(b_listener);
        tv_cancel.setOnClickListener(b_listener);

        TextView mysubmit = popupView.findViewById(R.id.submit);
        mysubmit.setOnClickListener(new View.OnClickListener(){

            public void onClick(View v){
                final String company_name_txt = company_name.getText().toString();
                final String company_id_txt = company_id.getText().toString();
                final String company_department_txt = company_department.getText().toString();
                final String company_employee_txt = company_employee.getText().toString();

                // Name and company id are required, while department and employee may be empty. On
                // failure a toast appears and the popup stays open for correction.
                if (company_name_txt == null || company_name_txt.equals("") || company_id_txt == null || company_id_txt.equals("")) {
                    Toast.makeText(getContext(), getResources().getString(R.string.missing_params), Toast.LENGTH_SHORT).show();
                } else {

                    // The details are stored before the switch to business mode, so the mode
                    // change can rely on the new company. The popup closes only after both calls
                    // return.
                    company = new Company( company_name_txt, company_id_txt, company_department_txt, company_employee_txt);
                    ((MainActivity)getActivity()).updateCompanyDetails(company);
                    ( (MainActivity) getActivity()).changeAppMode(true) ;
                    mPopupWindow.dismiss();
                }
            }
        });

        TextView myprivate_profile = popupView.findViewById(R.id.private_profile);
        // Switches back to private mode without changing the stored company, so reopening the form
        // in business mode fills it again from the activity.
        myprivate_profile.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                ((MainActivity) getActivity()).changeAppMode(false);
                mPopupWindow.dismiss();

            }
        });

        // In business mode the form offers an update and a return to private mode. Otherwise the
        // private option is hidden, since the app is already private, and submit reads as saving
        // the change.
        if (businessMode) {
            myprivate_profile.setVisibility(View.VISIBLE);
            mysubmit.setText( getResources().getString(R.string.profile_update ));
        } else {
            myprivate_profile.setVisibility(View.GONE);
            mysubmit.setText( getResources().getString(R.string.business_profile_save_change ));
        };

        // Posting to the main looper shows the popup after the current click has been handled. The
        // container view provides the window token and anchor, and the popup is centered with zero
        // offsets.
        new Handler(Looper.getMainLooper ()  ).post(new Runnable() {
            @Override
            public void run() {
                mPopupWindow.showAtLocation(settings_fragment_container, Gravity.CENTER, 0, 0);
            }
        });
    }
}
