package se.galvilor.stoneridge.dds.android.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.IOException;
import java.util.Locale;

import se.galvilor.stoneridge.dds.android.R;

public class EulaDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
	
	private final static String BASE_DIR_URL = "file:///android_asset/";
	private final static String EULA_FILE_NAME = "/eula.html";
	private final static String EULA_DEFAULT_URL = BASE_DIR_URL + "en" + EULA_FILE_NAME;
	
	public static EulaDialogFragment newInstance() {
		return new EulaDialogFragment();
	}
	
	private DialogInterface.OnClickListener mOnClickListener;

	/**
	 * Get the current OnClickListener used by this dialog.
	 */
	public DialogInterface.OnClickListener getOnClickListener() {
	    return mOnClickListener;
    }

	/**
	 * Set the on click listener that will be called when the dialog 
	 * receives a positive/negative click as well as on cancel 
	 * (with equivalent meaning)
	 */
	public void setOnClickListener(DialogInterface.OnClickListener onClickListener) {
	    mOnClickListener = onClickListener;
    }

	/**
	 * Runs when the dialog is cancelled (back key or a touch outside), not after a button click,
	 * so an accepted EULA is reported once. The fragment's own dismissal is left to the parent.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if (mOnClickListener != null) {
			// On cancel, forward it as a click on the negative button.
			mOnClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
		}
	}

	@Override
    public void onClick(DialogInterface dialog, int which) {
		if (mOnClickListener != null) {
			mOnClickListener.onClick(dialog, which);
		}
    }

	/**
	 * Both buttons use this fragment as their listener, so every click is forwarded through
	 * onClick.
	 */
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
	    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    builder
	    	.setTitle(R.string.eula_dialog_title)
	    	.setView(dialogView())
	    	.setPositiveButton(R.string.eula_button_accept, this)
	    	.setNegativeButton(R.string.eula_button_reject, this);
	    return builder.create();
    }
	
	private String getLocalizedEulaUrl(){
        String url = EULA_DEFAULT_URL;
        
        String lang = Locale.getDefault().getLanguage();
    
        String assets[] = null;
        try {
            assets = getActivity().getAssets().list(lang);
        } catch (IOException e1) {
        }
        // A non-empty folder is enough here; the folder is not checked for eula.html itself.
        if(assets!=null && assets.length!=0)
        	url = BASE_DIR_URL + lang + EULA_FILE_NAME;
        
        return url;
    }
	
	@SuppressWarnings("deprecation")
    private View dialogView() {
		final WebView webView = new WebView(getActivity());
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		webView.setLayoutParams(lp);
		webView.loadUrl(getLocalizedEulaUrl());
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
	    return webView;
	}
	
}
