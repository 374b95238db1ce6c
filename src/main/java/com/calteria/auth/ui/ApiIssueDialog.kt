/*
 * Shows the outdated-API message, built from the update URL in storage, either as a dialog
 * fragment or as a long toast. The companion show() picks between them and passes the
 * finish-on-dismiss flag through the fragment arguments, which onDismiss later reads to close the
 * host activity.
 */
package com.calteria.auth.ui

import android.app.Activity
import android.app.Dialog
import android.app.DialogFragment
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import com.calteria.auth.R
import com.calteria.auth.util.InjectorUtil
import com.calteria.auth.util.Utils
import com.calteria.auth.util.showToast

class ApiIssueDialog : DialogFragment() {

    companion object {
        private const val TAG = "ApiIssueDialog"
        private const val ARG_FINISH_ON_DISMISS = "arg_finish_on_dismiss"

        /**
         * Only an Activity offers the fragment manager used here. Any other Context falls through
         * to the toast. So does an Activity that already holds a fragment under TAG, so a second
         * call while the dialog is up shows the toast as well.
         */
        fun show(ctx: Context, finishOnDismiss: Boolean = false) {
            if (ctx is Activity) {
                var dialog = ctx.fragmentManager.findFragmentByTag(TAG)
                if (dialog == null) {
                    dialog = ApiIssueDialog()
                    dialog.arguments = bundleOf(ARG_FINISH_ON_DISMISS to finishOnDismiss)
                    dialog.show(ctx.fragmentManager, TAG)
                    return
                }
            }
            // No dialog could be shown, fall back to a toast
            val storage = InjectorUtil.provideStorage(ctx)

            val apiUpdateUrl = storage.getApiUpdateUrl()

            val message =
                ctx.getString(R.string.com_calteria_sdk_api_issue_dialog_message, apiUpdateUrl)

            ctx.showToast(message, Toast.LENGTH_LONG)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val storage = InjectorUtil.provideStorage(activity!!)

        val apiUpdateUrl = storage.getApiUpdateUrl()

        val message =
            getString(R.string.com_calteria_sdk_api_issue_dialog_message, apiUpdateUrl)

        // With a null update URL the positive button only dismisses the dialog, since there is no
        // URL to launch.
        val dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.com_calteria_sdk_api_issue_dialog_title)
            .setMessage(message)
            .setPositiveButton(R.string.com_calteria_sdk_api_issue_dialog_pos_button) { dialog, which ->
                apiUpdateUrl?.let { Utils.launchUrl(activity!!, it) }
            }.create()

        // The dialog's buttons are reachable only once it is shown, so the accent colour is set
        // from the show listener rather than on the freshly built dialog.
        dialog.setOnShowListener {
            val positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            positive.setTextColor(
                ContextCompat.getColor(
                    activity,
                    R.color.com_calteria_sdk_color_accent
                )
            )
        }

        return dialog
    }

    override fun onDismiss(di: DialogInterface?) {
        super.onDismiss(di)
        // Requires the arguments set by show(). A dialog created any other way has none, and the
        // !! throws here.
        val autoFinish = arguments!!.getBoolean(ARG_FINISH_ON_DISMISS, false)
        if (autoFinish) {
            activity?.finish()
        }
    }
}
