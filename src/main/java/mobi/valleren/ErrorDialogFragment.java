package mobi.valleren;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * A fragment to display an error dialog.
 */
public class ErrorDialogFragment extends DialogFragment {
	private Dialog mDialog = null;

	public ErrorDialogFragment() {
	}

	/**
	 * Set the dialog to display.
	 */
	public void setDialog(Dialog dialog) {
		mDialog = dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// This returns whatever setDialog stored, or null if it was never called.
		return mDialog;
	}
}
