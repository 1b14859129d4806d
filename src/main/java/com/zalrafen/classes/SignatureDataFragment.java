package com.zalrafen.classes;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.zalrafen.parents.PaintView;

/**
 * Fragment with no UI, registered under the tag "data", that holds the captured signature bitmap
 * and the cash-collected flag while the activity is recreated.
 */
public class SignatureDataFragment extends Fragment {

    private boolean CashCollectedCalled;
    /**
     * Starts false and is set only by restoreSignatureAbstract when a stored bitmap was applied;
     * nothing here resets it.
     */
    public boolean SignatureWasLoaded = false;
    private Bitmap signature;
    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // retain this fragment
        setRetainInstance(true);
    }

    public void setSignature (Bitmap bitmap)
    {
        signature = bitmap;
    }

    public Bitmap getSignature ()
    {
        return signature;
    }

    public void setCashCollectedCalled (boolean called)
    {
        CashCollectedCalled = called ;
    }

    public boolean getCashCollectedCalled ()
    {
        return CashCollectedCalled;
    }


    /**
     * Attempt to find and retrieve signature from the fragment list
     * if there's none exists create else retrieve it
     * @param activity activity from which we're called
     * @param p PaintView  which we need initialize
     * @return the existing or newly created fragment
     */
    public static SignatureDataFragment restoreSignature (Activity activity, PaintView p)
    {
        return restoreSignatureAbstract (activity, p);
    }

    /**
     * Attempt to find and retrieve signature from the fragment list
     * if there's none exists create else retrieve it
     * @param activity activity from which we're called
     * @param p image view  which we need initialize
     * @return the existing or newly created fragment
     */
    public static SignatureDataFragment restoreSignature (Activity activity, ImageView p)
    {
        return restoreSignatureAbstract (activity, p);
    }
    /**
     * Attempt to find and retrieve signature from the fragment list
     * if there's none exists create else retrieve it
     * @param activity activity from which we're called
     * @param p signature view  which we need initialize
     * @return the existing or newly created fragment
     */
    private static SignatureDataFragment restoreSignatureAbstract (Activity activity, View p)
    {
        //setup signature retention
        FragmentManager fm = activity.getFragmentManager();
        SignatureDataFragment dataFragment =
                (SignatureDataFragment) fm.findFragmentByTag("data");
        // On the first call nothing is restored, and the new fragment returns with no signature
        // and SignatureWasLoaded false.
        if (dataFragment == null)
        {
            // add the fragment
            dataFragment = new SignatureDataFragment ();
            // A commit only schedules the add, so a lookup by tag made before the transaction runs
            // may not find this fragment yet.
            fm.beginTransaction().add (dataFragment, "data").commit();
        }
        else
        {
            //get signature, if there's one then load and tag information
            //to avoid cleaning data
            Bitmap b = dataFragment.getSignature();
            if (b != null)
            {
                // Only PaintView and ImageView receive the bitmap. Another view type draws
                // nothing, but the loaded flag below is still set.
                if (p instanceof PaintView)
                {
                    ((PaintView)p).setSig(b);
                }
                else if (p instanceof ImageView)
                {
                    ((ImageView)p).setImageBitmap(b);
                }
                dataFragment.SignatureWasLoaded = true;
            }

        }
        return dataFragment;
    }

}
