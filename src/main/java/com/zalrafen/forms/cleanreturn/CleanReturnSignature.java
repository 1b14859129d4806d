/*
 * Captures or shows the route audit signatures for a clean return: the route service rep signs
 * first, then the manager. The "View" and "SignatureType" intent extras choose the mode. In
 * capture mode a PaintView is drawn into the frame layout, and accepting writes the JPEG image,
 * the timestamp and the trimmed initials into the raRteAuditSigs table before opening the
 * manager's capture screen. In view mode the stored blob and initials are loaded and shown
 * read-only, and the single Ok button steps from the rep's signature to the manager's.
 */
package com.zalrafen.forms.cleanreturn;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrafen.R;
import com.zalrafen.classes.InvoiceSignature;
import com.zalrafen.classes.SignatureDataFragment;
import com.zalrafen.classes.SystemOptions;
import com.zalrafen.operations.Helper;
import com.zalrafen.parents.ZalrafenForm;
import com.zalrafen.parents.PaintView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class CleanReturnSignature extends ZalrafenForm implements View.OnClickListener {
    /**
     * Set from the View extra in setScreen and checked by most later steps; true means a stored
     * signature is shown read-only and no PaintView exists.
     */
    private boolean viewing;
    private FrameLayout fl;
    private PaintView pView;
    private Button cmdAccept;
    private Button cmdClear;
    private Button cmdCancel;
    private TextView lblSignatureType;
    private TextView lblAmount;
    private EditText txtInitials;
    private SignatureType sigType;
    private String dataDate;
    private SystemOptions so;
    private InvoiceSignature sigData;
    private SignatureDataFragment dataFragment;
    double invoiceTotal;

    public enum SignatureType {
        RouteServiceRep, Manager
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // viewing and pView are read only after super.onCreate returns, so this relies on
        // setScreen having set them during that call.
        super.onCreate(savedInstanceState);
        if (!viewing) {
            // Only capture mode has a PaintView, so only it restores a drawing kept in the
            // retained fragment.
            dataFragment = SignatureDataFragment.restoreSignature(this, pView);
        }
    }

    @Override
    protected void setScreen() {
        setContentView(R.layout.signatureprompt);
        // getExtras() must be non-null, and both extras are expected, since SignatureType decides
        // every label, column and navigation branch.
        viewing = getIntent().getExtras().getBoolean("View");
        fl = (FrameLayout) findViewById(R.id.frameLayout1);
        sigType = (SignatureType) getIntent().getExtras().get("SignatureType");
        if (!viewing) {
            pView = new PaintView(this, null);
            fl.addView(pView);
        }
    }

    @Override
    protected void initializeControls() {
        cmdAccept = (Button) findViewById(R.id.cmdAccept);
        cmdClear = (Button) findViewById(R.id.cmdClear);
        cmdCancel = (Button) findViewById(R.id.cmdCancel);
        txtInitials = (EditText) findViewById(R.id.txtInitials);
        lblSignatureType = (TextView) findViewById(R.id.lblInvoice);
        lblAmount = (TextView) findViewById(R.id.lblAmount);
        // The amount label is hidden in both modes.
        lblAmount.setVisibility(View.GONE);
        if (viewing) {
            cmdAccept.setVisibility(View.GONE);
            cmdClear.setVisibility(View.VISIBLE);
            cmdCancel.setVisibility(View.GONE);
            // In view mode Clear is the only visible button, and onClick treats it as the Ok
            // navigation button rather than a clear.
            cmdClear.setText("Ok");
        }
    }

    @Override
    protected void startEventHandlers() {
        if (!viewing) {
            // Accept and Cancel get listeners only in capture mode, where they are visible.
            cmdAccept.setOnClickListener(this);
            cmdCancel.setOnClickListener(this);
        }
        cmdClear.setOnClickListener(this);
        txtInitials.addTextChangedListener(new TextWatcher() {
            // Only the first apostrophe is removed per call, but replace fires this watcher again,
            // so pasted text such as "O'B'" loses both apostrophes one at a time.
            public void afterTextChanged(Editable e) {
                String str = e.toString();
                if (str.contains("'"))
                    e.replace(str.indexOf("'"), str.indexOf("'") + 1, "");
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }
        });

    }

    @Override
    protected void bindData() {
        adb.open();

        so = adb.getSystemOptions();
        if (sigType == SignatureType.RouteServiceRep) {
            lblSignatureType.setText("Route Service Rep's Signature");
        } else {
            lblSignatureType.setText("Manager's Signature");
        }
        if (!viewing) {
            if (sigType == SignatureType.RouteServiceRep) {

            } else {

            }
        } else {
            loadSignature();
        }

        Cursor cur;
        // DayInfo must hold at least one row; its date is stamped as rs_date when saveSignatures
        // inserts the row.
        cur = adb.rawQuery("SELECT Date FROM DayInfo");
        cur.moveToFirst();
        dataDate = cur.getString(0);
        cur.close();
        if (viewing) {
            // The stored image is added as a view over the frame layout, and the initials field is
            // locked so that it only shows the saved text.
            ImageView image = new ImageView(this);
            image.setImageBitmap(sigData.createBitmap());
            fl.addView(image);
            txtInitials.setEnabled(false);
            txtInitials.setFocusable(false);
            txtInitials.setText(sigData.initials);
        }
    }

    @Override
    public Object getLastNonConfigurationInstance() {
        // Hands the drawing across a configuration change; this is null in view mode, where no
        // PaintView exists.
        return pView == null?null:pView.getBitmap();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (!viewing) {		// If not viewing
            // Puts the unsaved drawing into the retained fragment so that a recreated capture
            // screen can restore it in onCreate.
            if (dataFragment != null)
                dataFragment.setSignature(pView.getSig(false, false));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.cmdAccept:
            // The signature is checked before the initials, so only the first missing item is
            // reported.
            if (!pView.IsSigned) {
                Helper.showAlert(this, "Accept", "Signature is required");
                return;
            }
            if (txtInitials.getText().toString().trim().equals("")) {
                Helper.showAlert(this, "Accept", "Initials are required");
                txtInitials.requestFocus();
                return;
            }
            acceptSignature();

            break;

        case R.id.cmdClear:
            if (!viewing) {
                pView.clear();
                break;
            } else {
                // In view mode this branch does not break, so both paths fall into the cancel case
                // and finish with RESULT_CANCELED.
                if (sigType == SignatureType.RouteServiceRep)
                    viewManagerSignature();
                else
                    finish();
            }
            // falls through to cancel when viewing
        case R.id.cmdCancel:
            setResult(RESULT_CANCELED);
            finish();
            break;
        }
    }

    private void acceptSignature() {
        saveSignatures();
        // After the rep accepts, a new capture screen opens for the manager and this one finishes,
        // so the manager signs next.
        if (sigType == SignatureType.RouteServiceRep) {
            Intent intepainter = new Intent(this, CleanReturnSignature.class);
            intepainter.putExtra("View", false);
            intepainter.putExtra("SignatureType", SignatureType.Manager);
            startActivity(intepainter);
            finish();
        } else
            finish();
    }

    /**
     * Renders the PaintView drawing and compresses it as a JPEG at quality 50; the result is null
     * when getSig yields no bitmap.
     */
    public byte[] getSignatureData(boolean trim) {
        Bitmap signatureBitmap = pView.getSig(trim, true);
        byte[] byteArray = null;
        if (signatureBitmap != null) {
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                signatureBitmap.compress(Bitmap.CompressFormat.JPEG, 50, bos);
                byteArray = bos.toByteArray();
                bos.close();
            } catch (IOException e) {
            }
        }
        return byteArray;
    }

    public void saveSignatures() {
        adb.open();

        ContentValues values = new ContentValues();
        // Each role writes only its own three columns, so the rep's and the manager's saves fill
        // different fields of the same row.
        if (sigType == SignatureType.RouteServiceRep) {
            values.put("rs_rtemanSig", getSignatureData(false));
            values.put("rs_rtemanSigDate", Helper.getDateTime());
            values.put("rs_rtemanInits", txtInitials.getText().toString()
                    .trim());
        } else {
            values.put("rs_mgrSig", getSignatureData(false));
            values.put("rs_mgrSigDate", Helper.getDateTime());
            values.put("rs_mgrInits", txtInitials.getText().toString().trim());
        }

        Cursor cur;
        cur = adb.rawQuery("SELECT * FROM raRteAuditSigs");
        // The table is treated as a single row: the update with an empty where clause changes
        // every existing row, and an insert happens only when the table is empty.
        if (cur.getCount() > 0) {
            cur.close();
            adb.update("raRteAuditSigs", values, "", new String[0]);
        } else {
            cur.close();
            // Fields that identify the row are set only on first insert and rely on so and
            // dataDate, which bindData sets.
            values.put("rdCount", adb.getRDCount());
            values.put("rs_branch", so.rt_branch);
            values.put("rs_route", so.rt_route);
            values.put("rs_date", dataDate);
            adb.insert("raRteAuditSigs", values);
        }
    }

    /**
     * Fills sigData from the first row's columns for the current role, and leaves its fields unset
     * when the table is empty.
     */
    private void loadSignature() {
        sigData = new InvoiceSignature();
        Cursor cur;
        if (sigType == SignatureType.RouteServiceRep)
            cur = adb.rawQuery("SELECT rs_rtemanSig, rs_rtemanInits FROM raRteAuditSigs");
        else
            cur = adb.rawQuery("SELECT rs_mgrSig, rs_mgrInits FROM raRteAuditSigs");

        if (cur.getCount() > 0) {
            cur.moveToFirst();
            sigData.signature = cur.getBlob(0);
            sigData.initials = cur.getString(1);
        }
        cur.close();

    }

    private void viewManagerSignature() {
        // Opens the manager's stored signature read-only, then closes the rep's view.
        Intent intepainter = new Intent(this, CleanReturnSignature.class);
        intepainter.putExtra("View", true);
        intepainter.putExtra("SignatureType", SignatureType.Manager);
        startActivity(intepainter);
        finish();
    }
}
