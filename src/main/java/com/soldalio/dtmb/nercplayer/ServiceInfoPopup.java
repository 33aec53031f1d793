/*
 * Shows a service's name, current and next event, and tuning details in a centred popup. The
 * constructor inflates the service_info layout into a focusable PopupWindow three quarters of the
 * screen wide and caches the name and event TextViews. The detail fields are found through
 * getTextView on each call. The setters fill the views, resetFields blanks them, and show displays
 * the popup once and then lets AppSettings adjust it.
 */
package com.soldalio.dtmb.nercplayer;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

public class ServiceInfoPopup {
    private Context context;
    private PopupWindow popupWindow;
    private View contentView = null;
    TextView serviceName = null;
    TextView currentEventTime = null;
    TextView currentEventDescription = null;
    TextView nextEventTime = null;
    TextView nextEventDescription = null;

    public ServiceInfoPopup(Context context) {
        this.context = context;
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        int nWidth = ((Activity) context).getWindowManager().getDefaultDisplay().getWidth();
        int nHeight = ((Activity) context).getWindowManager().getDefaultDisplay().getHeight();
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.contentView = inflater.inflate(R.layout.service_info, null);
        // Width keeps three quarters of the screen, e.g. 1280 minus 320 gives 960; height wraps
        // the content, and true makes the popup focusable so it takes key input.
        this.popupWindow = new PopupWindow(this.contentView, nWidth - (nWidth / 4), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        this.popupWindow.setOutsideTouchable(true);
        // An empty background drawable goes with setOutsideTouchable so that a touch outside the
        // popup can dismiss it.
        this.popupWindow.setBackgroundDrawable(new BitmapDrawable());
        this.serviceName = (TextView) this.contentView.findViewById(R.id.service_name);
        this.currentEventTime = (TextView) this.contentView.findViewById(R.id.current_event_time);
        this.currentEventDescription = (TextView) this.contentView.findViewById(R.id.current_event_description);
        this.nextEventTime = (TextView) this.contentView.findViewById(R.id.next_event_time);
        this.nextEventDescription = (TextView) this.contentView.findViewById(R.id.next_event_description);
    }

    /**
     * Returns the second space-separated token, e.g. "x 12:30:00" gives "12:30:00"; the text needs
     * at least one space.
     */
    private String extractValue(String txt) {
        return txt.split(" ")[1];
    }

    /**
     * Each call runs findViewById again rather than caching the view; SPLP and any unmapped key
     * return null.
     */
    public TextView getTextView(ServiceInfoField field) {
        switch (field) {
            case ROTATION:
                return (TextView) this.contentView.findViewById(R.id.text_rotation);
            case FEC:
                return (TextView) this.contentView.findViewById(R.id.text_fec);
            case CONSTELLATION:
                return (TextView) this.contentView.findViewById(R.id.text_constellation);
            case CODE_RATE:
                return (TextView) this.contentView.findViewById(R.id.text_code_rate);
            case GUARD_INTERVAL:
                return (TextView) this.contentView.findViewById(R.id.text_guard_interval);
            case MPLP:
                return (TextView) this.contentView.findViewById(R.id.text_mplp);
            case ENCRYPT:
                return (TextView) this.contentView.findViewById(R.id.text_service_info_encrypt);
            case FFT:
                return (TextView) this.contentView.findViewById(R.id.text_fft);
            case PP:
                return (TextView) this.contentView.findViewById(R.id.text_pilot_pp);
            case CH_NO:
                return (TextView) this.contentView.findViewById(R.id.text_channel_no);
            case PROGRAM_NO:
                return (TextView) this.contentView.findViewById(R.id.text_program_no);
            case BAND:
                return (TextView) this.contentView.findViewById(R.id.text_band);
            case FREQUENCY:
                return (TextView) this.contentView.findViewById(R.id.text_freq);
            case VPID:
                return (TextView) this.contentView.findViewById(R.id.text_vpid);
            case APID:
                return (TextView) this.contentView.findViewById(R.id.text_apid);
            case QUALITY:
                return (TextView) this.contentView.findViewById(R.id.text_quality);
            default:
                return null;
        }
    }

    /**
     * A null einfo leaves the views unchanged; an empty start time clears both views; otherwise
     * the time reads "start - end" from the second token of each field.
     */
    public void setCurrentEvent(EventInfo einfo) {
        if (einfo != null) {
            if (einfo.startTime.equals("")) {
                this.currentEventTime.setText("");
                this.currentEventDescription.setText("");
                return;
            }
            if (this.currentEventTime != null) {
                String startTime = extractValue(einfo.startTime);
                String endTime = extractValue(einfo.endTime);
                this.currentEventTime.setText(startTime + " - " + endTime);
            }
            if (this.currentEventDescription != null) {
                // Selecting the view lets a marquee ellipsize, if the layout uses one, scroll long
                // descriptions.
                this.currentEventDescription.setSelected(true);
                this.currentEventDescription.setText(einfo.description);
            }
        }
    }

    /**
     * Null values and keys without a view, such as SPLP, are skipped silently.
     */
    public void setFieldText(ServiceInfoField field, String value) {
        TextView textView;
        if (value != null && (textView = getTextView(field)) != null) {
            textView.setText(value);
        }
    }

    public void setServiceName(String sn) {
        if (sn != null && this.serviceName != null) {
            this.serviceName.setText(sn);
        }
    }

    public boolean isShowing() {
        return this.popupWindow.isShowing();
    }

    /**
     * The isShowing check prevents showing twice, and adjustPopupWindow runs only after the popup
     * is on screen.
     */
    public void show() {
        if (this.popupWindow != null && !this.popupWindow.isShowing()) {
            this.popupWindow.showAtLocation(this.contentView, Gravity.CENTER, 0, 0);
            AppSettings.adjustPopupWindow(this.context, this.popupWindow);
        }
    }

    public void setNextEvent(EventInfo einfo) {
        if (einfo != null) {
            if (einfo.startTime.equals("")) {
                this.nextEventTime.setText("");
                this.nextEventDescription.setText("");
                return;
            }
            if (this.nextEventTime != null) {
                String startTime = extractValue(einfo.startTime);
                String endTime = extractValue(einfo.endTime);
                this.nextEventTime.setText(startTime + " - " + endTime);
            }
            if (this.nextEventDescription != null) {
                this.nextEventDescription.setSelected(true);
                this.nextEventDescription.setText(einfo.description);
            }
        }
    }

    public void dismiss() {
        this.popupWindow.dismiss();
    }

    /**
     * Sets ten of the detail fields to the "not available" text; CH_NO, PROGRAM_NO, BAND,
     * FREQUENCY, VPID and APID keep whatever they showed before.
     */
    public void resetFields() {
        this.serviceName.setText("");
        this.currentEventTime.setText("");
        this.currentEventDescription.setText("");
        this.nextEventTime.setText("");
        this.nextEventDescription.setText("");
        String strText = AppSettings.getString(this.context, R.string.str_not_available);
        setFieldText(ServiceInfoField.ROTATION, strText);
        setFieldText(ServiceInfoField.FEC, strText);
        setFieldText(ServiceInfoField.CONSTELLATION, strText);
        setFieldText(ServiceInfoField.CODE_RATE, strText);
        setFieldText(ServiceInfoField.GUARD_INTERVAL, strText);
        setFieldText(ServiceInfoField.MPLP, strText);
        setFieldText(ServiceInfoField.ENCRYPT, strText);
        setFieldText(ServiceInfoField.FFT, strText);
        setFieldText(ServiceInfoField.PP, strText);
        setFieldText(ServiceInfoField.QUALITY, strText);
    }
}
