/*
 * Builds and shows an about dialog by inflating the about_dialog layout into an empty container
 * that serves as the dialog's view, then filling its version field with a fixed version string.
 */
package com.privavex.bowdometer_app;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Locale;

public class AboutDialog {

    private Context context;

    public AboutDialog(Context context) {
        this.context = context;
    }

    public void show() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        FrameLayout container = new FrameLayout(context);
        builder.setView(container);
        AlertDialog dialog = builder.create();
        LayoutInflater inflater = dialog.getLayoutInflater();
        // Passing the container as root attaches the layout to it, so the returned group is the
        // container itself and findViewById searches the inflated children.
        ViewGroup dialogView = (ViewGroup) inflater.inflate(R.layout.about_dialog, container);
        TextView versionNameView = dialogView.findViewById(R.id.about_version_name);
        versionNameView.setText(String.format(Locale.getDefault(), "Version %s", "0.2.2"));
        dialog.show();
    }
}
