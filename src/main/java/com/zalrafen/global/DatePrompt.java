package com.zalrafen.global;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalrafen.R;
import com.zalrafen.operations.Helper;
import com.zalrafen.parents.ZalrafenForm;
import com.zalrafen.widgets.CalendarView;

import java.util.Calendar;

/**
 * Asks for one date and returns it as SelectedDate (yyyy-MM-dd) with RESULT_OK. Extras: Title,
 * SelectedDate (yyyy-MM-dd) and, optionally, ValidDays (boolean[7], Monday first) with
 * InvalidDayMessage, and MinDate (yyyy-MM-dd, itself allowed) with BelowErrorMessage. Without
 * ValidDays every day is allowed; without MinDate there is no floor.
 */
public class DatePrompt extends ZalrafenForm implements View.OnClickListener {
    private String Title;
    private String SelectedDate;
    private boolean[] ValidDays;
    private String InvalidDayMessage;
    private String MinDate;
    private String BelowErrorMessage;

    private TextView lblTitle;
    private CalendarView cvDate;
    private Button cmdOK;
    private Button cmdCancel;

    @Override
    protected void setScreen() {
        Bundle extras = getIntent().getExtras();
        Title = extras.getString("Title");
        SelectedDate = extras.getString("SelectedDate");
        ValidDays = extras.getBooleanArray("ValidDays");
        InvalidDayMessage = extras.getString("InvalidDayMessage");
        MinDate = extras.getString("MinDate");
        BelowErrorMessage = extras.getString("BelowErrorMessage");

        setContentView(R.layout.dateprompt);
    }

    @Override
    protected void initializeControls() {
        lblTitle = (TextView)findViewById(R.id.lblTitle);
        cvDate = (CalendarView)findViewById(R.id.cvDate);
        cmdOK = (Button)findViewById(R.id.cmdOK);
        cmdCancel = (Button)findViewById(R.id.cmdCancel);
    }

    @Override
    protected void startEventHandlers() {
        cmdOK.setOnClickListener(this);
        cmdCancel.setOnClickListener(this);
        // The pick is kept so that bindData, which runs on every start, shows it again.
        cvDate.setOnSelectedDayChangedListener(new CalendarView.OnSelectedDayChangedListener() {
            @Override
            public void onSelectedDayChanged(CalendarView sender) {
                SelectedDate = Helper.formatDate(sender.getSelectedDay(), 2);
            }
        });
    }

    @Override
    protected void bindData() {
        lblTitle.setText(Title);
        cvDate.setSelectedDate(SelectedDate);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cmdOK:
                Calendar c = cvDate.getSelectedDay();
                // Helper.getDOW gives 0 for Monday, the order of ValidDays.
                if (ValidDays != null && !ValidDays[Helper.getDOW(c)]) {
                    Helper.showAlert(this, "Zalrafen Mobile", InvalidDayMessage);
                    return;
                }
                if (MinDate != null && c.before(Helper.ParseDate(MinDate))) {
                    Helper.showAlert(this, "Zalrafen Mobile", BelowErrorMessage);
                    return;
                }

                Intent returnIntent = new Intent();
                returnIntent.putExtra("SelectedDate", Helper.formatDate(c, 2));
                setResult(RESULT_OK, returnIntent);
                finish();
                break;
            case R.id.cmdCancel:
                setResult(RESULT_CANCELED);
                finish();
                break;
        }
    }
}
