/*
 * Captures a camera photo and stores it, with a file name and description, as a JPEG row in the
 * ServiceAttach table for one invoice. The invoice, date, cuid, level, line and rdCount come from
 * intent extras and are copied into the inserted row. The photo is written to a fixed file through
 * a URI kept in imageUri. After the camera returns, it is loaded into the attachment bitmap.
 * Across activity recreation, imageUri goes through the saved-instance bundle and the bitmap goes
 * through a SignatureDataFragment. Saving requires both a picture and a non-blank file name, and
 * it finishes the screen after the insert.
 */
package com.zalrafen.forms.invoiceheader;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import com.zalrafen.R;
import com.zalrafen.classes.SignatureDataFragment;
import com.zalrafen.classes.SystemOptions;
import com.zalrafen.operations.Helper;
import com.zalrafen.operations.InvoiceOperations;
import com.zalrafen.parents.ZalrafenForm;
import com.zalrafen.widgets.ZalrafenEditText;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class InvoiceAddServiceAttachment extends ZalrafenForm {
    /**
     * Request code that ties onActivityResult back to the camera launch in doPictureClick.
     */
    private static final int CAMERA_PIC_REQUEST = 100;

    private String invoice;
    private String invoiceDate;
    private String level;
    private SignatureDataFragment dataFragment;
    /**
     * Defaults to 0 when the caller sends no cuid extra, and it is used both for numbering and in
     * the inserted row.
     */
    private int cuid;
    private int rdCount;
    private int line;

    private SystemOptions so;

    private ZalrafenEditText etDesc;
    private ZalrafenEditText etFile;
    private Button btnSave;
    private Button btnCancel;
    private Button btnPicture;
    private ImageView img;
    private Bitmap attachment;
    private Uri imageUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the camera target URI so a photo taken while the activity was recreated can
        // still be loaded in onActivityResult.
        if (savedInstanceState != null)
            imageUri = savedInstanceState.getParcelable("imageUri");

        // The bitmap itself is not put in the bundle. It is kept by the fragment and recovered
        // here, and bindData then shows it.
        dataFragment = SignatureDataFragment.restoreSignature(this, img);

        if (dataFragment != null && dataFragment.SignatureWasLoaded)
            attachment = dataFragment.getSignature();
    }

    @Override
    protected void setScreen() {
        //Retrieve data from intent extra
        invoice = this.getIntent().getExtras().getString("Invoice");
        invoiceDate = this.getIntent().getExtras().getString("InvoiceDate");
        cuid = this.getIntent().getExtras().getInt("cuid",0);
        rdCount = this.getIntent().getExtras().getInt("rdCount");
        level = this.getIntent().getExtras().getString("level");
        line = this.getIntent().getExtras().getInt("line");

        int currentOrientation = getResources().getConfiguration().orientation;
        // In portrait the layout goes through InvoiceOperations.setFrame with the invoice and
        // date. In landscape it is set directly.
        if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            InvoiceOperations.setFrame(this, adb, so, invoice, invoiceDate, R.layout.invoiceaddserviceattachment);
        } else {
            setContentView(R.layout.invoiceaddserviceattachment);
        }
    }

    @Override
    protected void initializeControls() {
        etFile = this.findViewById(R.id.isn_et_filename);
        etDesc = this.findViewById(R.id.isn_et_desc);
        btnSave = this.findViewById(R.id.isn_btn_save);
        btnCancel = this.findViewById(R.id.isn_btn_cancel);
        btnPicture = this.findViewById(R.id.isn_btn_picture);
        img = this.findViewById(R.id.isn_et_attachment);
    }

    @Override
    protected void startEventHandlers() {
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doSaveClick();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doCancelClick();
            }
        });

        btnPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doPictureClick();
            }
        });
    }

    @Override
    protected void bindData() {
        Helper.hideSoftKeyboard2(this, etDesc);
        img.setImageBitmap(attachment);
    }

    private void doSaveClick() {
        // A picture is checked before the file name, so with neither present only the picture
        // alert appears.
        if (attachment == null){
            Helper.showAlert(this, "Zalrafen Mobile", "Please add a picture to attach.");
            return;
        }

        if (etFile.getText().toString().trim().equals("")){
            Helper.showAlert(this, "Zalrafen Mobile", "File name is required");
            return;
        }

        AddAttachment();
        finish();
    }

    private void AddAttachment(){
        // The new sa_id is the number of rows already stored for this cuid and level, plus one.
        // For example, two existing rows give sa_id 3.
        Cursor cr = adb.rawQuery("SELECT sa_id FROM ServiceAttach WHERE sa_cuid=" + String.valueOf(cuid) + " AND sa_level = " + DatabaseUtils.sqlEscapeString(level) + ";");

        ContentValues cv = new ContentValues();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // JPEG quality 25 of 100 keeps the stored blob small. sa_size below records the compressed
        // byte count, not the bitmap size.
        attachment.compress(Bitmap.CompressFormat.JPEG, 25,stream);
        byte[] byteArray = stream.toByteArray();

        cv.put("sa_cuid", cuid);
        cv.put("sa_id", cr.getCount() + 1);
        cv.put("sa_attachment", byteArray);
        cv.put("sa_type", "JPG");
        cv.put("sa_desc", etDesc.getText().toString().trim());
        cv.put("sa_date", invoiceDate);
        cv.put("sa_size", byteArray.length);
        // The extension is appended to the trimmed name, so an entry of "front door" is stored as
        // "front door.jpg".
        cv.put("sa_filename", etFile.getText().toString().trim() + ".jpg");
        cv.put("sa_level", level);
        // New rows start unsent, with was_sent set to 0.
        cv.put("was_sent", 0);
        cv.put("rdCount", rdCount);
        cv.put("sa_line", line);
        cv.put("sa_invoice", invoice);

        adb.insert("ServiceAttach", cv);
        cr.close();
    }

    private void doCancelClick() {
        this.finish();
    }

    private void doPictureClick(){
        Intent i = new Intent("android.media.action.IMAGE_CAPTURE");
        File photo;

        // On Android M and later, the photo goes to the app's private files directory and is
        // shared with the camera through a FileProvider URI using the package name plus
        // ".provider" as authority. Earlier versions use a plain file URI on external storage.
        // Both paths use the same "Pic.jpg" name, so each capture overwrites the previous one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            photo = new File(getFilesDir(), "Pic.jpg");

            imageUri = FileProvider.getUriForFile(InvoiceAddServiceAttachment.this, getApplicationContext().getPackageName() + ".provider", photo);
        } else {
            photo = new File(Environment.getExternalStorageDirectory(), "Pic.jpg");
            imageUri = Uri.fromFile(photo);
        }

        // With EXTRA_OUTPUT set, the camera writes the full image to imageUri rather than
        // returning it in the result intent.
        i.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        startActivityForResult(i, CAMERA_PIC_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent i){
        super.onActivityResult(requestCode, resultCode, i);

        // The result intent is not read. The image is loaded from the URI remembered when the
        // camera was launched.
        Uri selectedImage = imageUri;

        if (requestCode == CAMERA_PIC_REQUEST && resultCode == RESULT_OK){
            getContentResolver().notifyChange(selectedImage, null);
            ContentResolver cr = getContentResolver();

            try {
                Bitmap loaded = MediaStore.Images.Media.getBitmap(cr, selectedImage);

                // The loaded bitmap is passed with its URI to Helper.rotateImageIfRequired before
                // it becomes the attachment.
                attachment = Helper.rotateImageIfRequired(this, loaded, selectedImage);

                img.setImageBitmap(attachment);
            }
            catch (Exception e) {
                Helper.showAlert(this, "Zalrafen Mobile", "Unable to load the picture.");
                return;
            }

        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Pairs with the restore in onCreate. The URI goes in the bundle, and the bitmap goes to
        // the fragment only when a picture exists.
        savedInstanceState.putParcelable("imageUri", imageUri);

        if(attachment != null)
            dataFragment.setSignature(attachment);
    }

}
