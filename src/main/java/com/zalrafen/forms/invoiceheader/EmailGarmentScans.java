/*
 * Emails garment scans for one customer, either to all of its contacts on file or to a single
 * address the user types. setScreen reads the customer from the Intent and loads contacts into
 * ContactsList, which bindData hands to ContactAdapter. Pressing the send button runs
 * sendGarmScans: on first use it builds the Sender and registers its broadcast receiver, then it
 * checks the input, builds the recipient string and starts the send. The Sender reports back
 * through the OnSendEventListener callbacks, which clear the keep-screen-on flag and then close
 * the form.
 */
package com.zalrafen.forms.invoiceheader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zalrafen.R;
import com.zalrafen.classes.DeviceRegistered;
import com.zalrafen.classes.SystemOptions;
import com.zalrafen.forms.connect.Sender;
import com.zalrafen.operations.ConnectOperations;
import com.zalrafen.operations.Helper;
import com.zalrafen.parents.ZalrafenForm;

import java.util.ArrayList;
import java.util.List;

public class EmailGarmentScans extends ZalrafenForm implements Sender.OnSendEventListener {
    private SystemOptions so;
    private String AcctBrDept;
    private String Name;
    /**
     * Read from the "cuid" extra in setScreen. It is both the contact query key and the id passed
     * to sendGarmentScans.
     */
    private int cuid = 0;
    /**
     * Both are created on the first send and reused on later presses of the send button.
     */
    private Sender garmentSender;
    private Sender.SendBroadcastReceiver sendReceiver;

    private RadioGroup GarmentEmailChoiceGroup;
    private RadioButton Contacts;
    private RadioButton OneTimeEmail;
    private TextView CustomerName;
    private TextView ABD;
    private EditText EmailAddress;
    private ListView EmailList;
    private Button SendEmail;

    /**
     * Loaded once in setScreen; the adapter shows this list and sendGarmScans reads its co_Email
     * values.
     */
    private List<Bundle> ContactsList;
    private ContactAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setScreen() {
        so = adb.getSystemOptions();

        Bundle extras = getIntent().getExtras();

        AcctBrDept = extras.getString("ABD");
        Name = extras.getString("name");
        cuid = extras.getInt("cuid");

        setContentView(R.layout.emailgarmentscans);

        ContactsList = getContacts();
    }

    @Override
    protected void initializeControls() {
        CustomerName = (TextView) findViewById(R.id.txt_GarmScansTitle);
        ABD = (TextView) findViewById(R.id.txt_abd);
        GarmentEmailChoiceGroup = (RadioGroup) findViewById(R.id.GarmentScansChoices);
        Contacts = (RadioButton) findViewById(R.id.GarmentScansOnFile);
        OneTimeEmail = (RadioButton) findViewById(R.id.GarmentScansOneTime);
        EmailList = (ListView) findViewById(R.id.EmailContacts);
        EmailAddress = (EditText) findViewById(R.id.EmailAddress);
        SendEmail = (Button) findViewById(R.id.SendGarmScansEmail);
    }

    @Override
    protected void startEventHandlers() {

        if (OneTimeEmail != null) {
            // The two radio buttons are kept exclusive by hand: checking one unchecks the other
            // and enables or disables the address field.
            OneTimeEmail.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    if (isChecked) {
                        EmailAddress.setEnabled(true);
                        EmailAddress.requestFocus();

                        if (Contacts != null) {
                            Contacts.setChecked(false);
                        }
                    }
                }
            });
        }

        if (Contacts != null) {
            Contacts.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    if (isChecked) {
                        EmailAddress.setEnabled(false);

                        if (OneTimeEmail != null) {
                            OneTimeEmail.setChecked(false);
                        }
                    }
                }
            });
        }

        if (SendEmail != null) {
            SendEmail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendGarmScans();
                }
            });
        }
    }

    @Override
    protected void bindData() {
        if (EmailList != null) {
            adapter = new ContactAdapter(this, ContactsList);
            EmailList.setAdapter(adapter);
        }

        if (CustomerName != null) {
            CustomerName.setText(Name.trim());
        }

        if (ABD != null) {
            ABD.setText(AcctBrDept.trim());
        }

        if (GarmentEmailChoiceGroup != null) {
            if (Contacts != null && OneTimeEmail != null) {
                // Contacts on file is the default choice. When rt_GarmScansNoOneTime is set, the
                // one-time option and the address field are both disabled.
                Contacts.setChecked(true);
                OneTimeEmail.setChecked(false);

                if (so.rt_GarmScansNoOneTime) {
                    OneTimeEmail.setEnabled(false);
                }
            }
        }

        if (EmailAddress != null && so.rt_GarmScansNoOneTime) {
            EmailAddress.setEnabled(false);
        }
    }

    private List<Bundle> getContacts() {
        List<Bundle> tempCustomerList = new ArrayList<>();
        Bundle[] tempContacts = getEmailContacts(cuid);

        // Copies the returned array into a list in the same order; an empty array gives an empty
        // list.
        for (int i = 0; i < tempContacts.length; i++) {
            tempCustomerList.add(tempContacts[i]);
        }

        return tempCustomerList;
    }

    private Bundle[] getEmailContacts(int customerID) {
        String SQL;

        // customerID is an int, so only digits are placed into the SQL text.
        SQL = "SELECT * FROM EmailContacts WHERE co_CUID=" + customerID + ";";

        return adb.getRecords(SQL);
    }

    public void sendGarmScans() {

        // Keeps the screen on while the send runs; each of the three send callbacks clears the
        // flag.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (garmentSender == null) {
            DeviceRegistered device = ConnectOperations.deviceRegistered(this);
            garmentSender = new Sender(this, adb, so, device.URL);
            garmentSender.setOnSendEventListener(this);
        }

        if (sendReceiver == null) {
            // SendBroadcastReceiver is an inner class of Sender, so the sender must exist before
            // this line. The null check means it is registered only once.
            sendReceiver = garmentSender.new SendBroadcastReceiver();
            IntentFilter filter = new IntentFilter("com.zalrafen.custom.intent.action.send.fail");
            filter.addAction("com.zalrafen.custom.intent.action.send.success");

            // On API 33 and later this registration passes RECEIVER_EXPORTED explicitly; earlier
            // versions use the two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                this.registerReceiver(sendReceiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                this.registerReceiver(sendReceiver, filter);
            }
        }

        String recipients = "";

        // All three controls must exist; otherwise nothing is sent.
        if (Contacts != null && OneTimeEmail != null && EmailAddress != null) {
            if (OneTimeEmail.isChecked()) {
                // A one-time address must be non-blank and contain "@"; either failure shows an
                // alert, moves focus to the field and returns before sending.
                if (EmailAddress.getText().toString().trim().equals("")) {
                    Helper.showAlert(this, "Zalrafen Systems", "Please enter a valid email", true);
                    EmailAddress.requestFocus();
                    return;
                } else if (EmailAddress.getText().toString().indexOf("@") == -1) {
                    Helper.showAlert(this, "Zalrafen Systems", "Please enter a valid email", true);
                    EmailAddress.requestFocus();
                    return;
                }

            }

            // With contacts chosen and none on file, the method returns before sending.
            if (Contacts.isChecked() && ContactsList.size() == 0) {
                Helper.showAlert(this, "Zalrafen Systems", "There are no contacts on file", true);
                return;
            }

            // Any state other than one-time checked sends to the contact list. Contacts A and B
            // give "A; B; ", and the trim at the send call turns this into "A; B;".
            if (OneTimeEmail.isChecked()) {
                recipients = EmailAddress.getText().toString().trim();
            } else {
                for (int i = 0; i < ContactsList.size(); i++) {
                    recipients += ContactsList.get(i).getString("co_Email").trim() + "; ";
                }
            }

            garmentSender.sendGarmentScans(cuid, recipients.trim());

        }
    }

    @Override
    public void onSendSuccess(boolean finished) {
        // Success and failure both show a dialog whose OK button goes to dialogComplete, which
        // sets the result and finishes.
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setMessage("Emailing scans successful.");
        adb.setTitle("Zalrafen Mobile");
        adb.setPositiveButton("Ok", dialogComplete);
        adb.show();

    }

    @Override
    public void onSendFailure(int code, String message, boolean retry, boolean finished) {
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setMessage("Emailing scans failed.");
        adb.setTitle("Zalrafen Mobile");
        adb.setPositiveButton("Ok", dialogComplete);
        adb.show();

    }

    @Override
    public void onSendCancelled() {
        // A cancelled send finishes at once without showing a dialog and without calling
        // setResult.
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        finish();
    }

    /**
     * Only the positive button, the one both dialogs here use, has an effect: it sets result code
     * 2 and finishes.
     */
    DialogInterface.OnClickListener dialogComplete = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case AlertDialog.BUTTON_POSITIVE:
                    setResult(2);
                    finish();
                    break;
                case AlertDialog.BUTTON_NEGATIVE:
                    break;
                case AlertDialog.BUTTON_NEUTRAL:
                    break;
            }
        }
    };

    /**
     * Each contact is a Bundle; the rows read its co_Name, co_Email and co_Title strings.
     */
    public class ContactAdapter extends BaseAdapter {
        private Context context;
        private List<Bundle> Contacts;
        private LayoutInflater inflater;

        public ContactAdapter(Context context, List<Bundle> Contacts) {
            this.context = context;
            this.Contacts = Contacts;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return Contacts.size();
        }

        @Override
        public Object getItem(int position) {
            return Contacts.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every item id is 0, which fits hasStableIds returning false.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Bundle tempContact = (Bundle) getItem(position);

            if (convertView == null) {
                // Inflated with a null parent, so the layout's root layout parameters are not
                // applied from the ListView.
                convertView = inflater.inflate(R.layout.emailgarmentscans_contact, null);
            }

            TextView contactName = (TextView) convertView.findViewById(R.id.txtContactName);

            if (contactName != null) {
                contactName.setText(tempContact.getString("co_Name").trim());
            }

            TextView email = (TextView) convertView.findViewById(R.id.txtContactEmail);

            if (email != null) {
                email.setText(tempContact.getString("co_Email").trim());
            }

            TextView title = (TextView) convertView.findViewById(R.id.txtContactTitle);

            if (title != null) {
                title.setText(tempContact.getString("co_Title").trim());
            }

            // The row is made non-focusable so that it does not take focus.
            convertView.setFocusable(false);

            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

    }
}
